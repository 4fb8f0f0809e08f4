/*
 * Converts a long count of milliseconds into a java.time.Duration, with the same body as
 * DurationMillisConverter. Metric uses this instance for mappedDurationOf and the other for
 * durationOf; equality and hashing go through a(), the k_2 describing Duration.ofMillis.
 */
package app.metrics;

import f5.h_2;
import f5.k_2;
import f5.m_2;

import java.time.Duration;

import r4.c_2;

final class DurationMillisMapper implements Metric.Converter.LongConverter, h_2 {
    public static final DurationMillisMapper INSTANCE = new DurationMillisMapper();

    @Override
    public final c_2 a() {
        return new k_2(1, Duration.class, "ofMillis", "ofMillis(J)Ljava/time/Duration;", 0);
    }

    public final Duration toDuration(long j) {
        return Duration.ofMillis(j);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if ((obj instanceof Metric.Converter.LongConverter) && (obj instanceof h_2)) {
            return m_2.b(a(), ((h_2) obj).a());
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return a().hashCode();
    }

    @Override
    public Object invoke(Object obj) {
        // A fractional input such as a Double 2.9 is cut to 2 by longValue before conversion.
        return toDuration(((Number) obj).longValue());
    }
}
