package com.pelmedor.health.run;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/** Dias de calendário entre dois instantes, no fuso dado. */
public final class DayDiff {
    public static final DayDiff INSTANCE = new DayDiff();

    private DayDiff() {
    }

    /**
     * Quantos dias de calendário se passaram de {@code desde} até {@code agora} (0 = mesmo dia,
     * 1 = ontem). null quando não há instante (null ou 0 = nunca usado) ou quando ele cai num dia
     * depois de hoje.
     */
    public final Integer daysBetween(Long desde, long agora, ZoneId fuso) {
        if (desde == null || desde <= 0L) {
            return null;
        }
        LocalDate dia = Instant.ofEpochMilli(desde).atZone(fuso).toLocalDate();
        LocalDate hoje = Instant.ofEpochMilli(agora).atZone(fuso).toLocalDate();
        long dias = ChronoUnit.DAYS.between(dia, hoje);
        return dias < 0 ? null : (int) Math.min(dias, Integer.MAX_VALUE);
    }
}
