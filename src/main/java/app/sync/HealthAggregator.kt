/*
 * Reads a time window of health data through a HealthConnectClient and turns it into one flat
 * JSONArray of JSONObject entries. buildDailyRecords is the only public entry point. It clears the
 * shared errorLog, then reads nine record types record by record over start..end. Next it adds
 * per-day heart-rate and total-calorie aggregates over heartStart..end, and finally publishes
 * errorLog as lastResults. Each entry comes from buildMeasurementRecord (one per stored record,
 * keyed by its record id) or buildAggregateRecord (one per metric and day). A type that fails is
 * logged and noted in errorLog instead of aborting the other types.
 */
package app.sync

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import com.pelmedor.health.sync.HealthStepsSync
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId

/**
 * Because this is an object, there is one errorLog and one lastResults for the whole process, so
 * each buildDailyRecords call replaces what the previous call published.
 */
object HealthAggregator {

    private const val TAG = "NimbusSync"

    // Um identificador por tipo de registo lido nesta coleta.
    val supportedTypes: Set<String> = setOf(
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(HeightRecord::class),
        HealthPermission.getReadPermission(BodyFatRecord::class),
        HealthPermission.getReadPermission(BasalMetabolicRateRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(BloodPressureRecord::class),
        HealthPermission.getReadPermission(BloodGlucoseRecord::class),
        HealthPermission.getReadPermission(OxygenSaturationRecord::class),
        HealthPermission.getReadPermission(Vo2MaxRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
    )

    // Falhas da última coleta, p.ex. "tipo(erro)" ou "fc(erro:N)".
    @Volatile var lastResults: List<String> = emptyList()
        private set

    /**
     * Every reading helper appends here during one buildDailyRecords call; it is cleared at that
     * call's start and copied into lastResults at its end, so its contents only describe the call
     * in progress.
     */
    private val errorLog = mutableListOf<String>()

    // ----------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------

    private fun JSONArray.appendAll(other: JSONArray) {
        // Adds every element of other to the end of this array in index order, leaving other
        // unchanged.
        for (i in 0 until other.length()) put(other.get(i))
    }

    /**
     * One entry per stored record: source_record_id is the Health Connect record id, recorded_at
     * is the record's Instant in ISO-8601 UTC form, and value2 is written only when lower is
     * given, which in buildDailyRecords happens just for blood pressure.
     */
    private fun buildMeasurementRecord(
        id: String,
        metric: String,
        value: Double,
        lower: Double? = null,
        unit: String,
        recorded: java.time.Instant,
        zone: ZoneId,
    ): JSONObject = JSONObject()
        .put("source_record_id", id)
        .put("metric_type", metric)
        .put("value", value)
        .put("unit", unit)
        .put("recorded_at", recorded.toString())
        .apply { if (lower != null) put("value2", lower) }

    /**
     * One entry per metric and day: for day D the id is agg-<metric>-D, so running again over the
     * same day gives the same id. recorded_at is the start of D in zone plus 12 hours as a UTC
     * instant; plusHours on a ZonedDateTime adds elapsed time, so on a day when the clocks shift
     * it lands at 11:00 or 13:00 local instead of noon.
     */
    private fun buildAggregateRecord(
        metric: String,
        value: Double,
        unit: String,
        startLocal: java.time.LocalDate,
        zone: ZoneId,
    ): JSONObject = JSONObject()
        .put("source_record_id", "agg-$metric-$startLocal")
        .put("metric_type", metric)
        .put("value", value)
        .put("unit", unit)
        .put(
            "recorded_at",
            startLocal.atStartOfDay(zone).plusHours(12).toInstant().toString(),
        )

    // ----------------------------------------------------------------
    // Frequência cardíaca
    // ----------------------------------------------------------------

    // Agregado diário de batimento (média/mínima/máxima) filtrado pelas origens
    // dadas; null se nenhum período tiver os três valores positivos.
    private suspend fun readHeartRateAggregate(
        client: HealthConnectClient,
        start: LocalDateTime,
        end: LocalDateTime,
        dataOrigins: Set<DataOrigin>,
    ): Triple<Double, Double, Double>? {
        // Requests all three BPM metrics in one-day buckets, restricted to dataOrigins; an empty
        // set applies no origin filter, which the unfiltered second attempt in
        // collectHeartRateRecords relies on.
        val results = client.aggregateGroupByPeriod(
            AggregateGroupByPeriodRequest(
                setOf(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MIN, HeartRateRecord.BPM_MAX),
                TimeRangeFilter.between(start, end),
                Period.ofDays(1),
                dataOrigins,
            )
        )
        // Buckets are checked in the order returned and the first with all three values present
        // and positive wins; a bucket missing any value is skipped by continue, not treated as an
        // error.
        for (result in results) {
            val avg = result.result.get(HeartRateRecord.BPM_AVG) ?: continue
            val min = result.result.get(HeartRateRecord.BPM_MIN) ?: continue
            val max = result.result.get(HeartRateRecord.BPM_MAX) ?: continue
            if (avg > 0 && min > 0 && max > 0) {
                // The BPM metrics come back as Long values, hence the conversions to Double.
                return Triple(avg.toDouble(), min.toDouble(), max.toDouble())
            }
        }
        return null
    }

    // Fallback: lê as amostras cruas de batimento e calcula média/mínima/máxima,
    // ignorando valores fora de 20..250 bpm.
    private suspend fun readHeartRateStats(
        client: HealthConnectClient,
        start: LocalDateTime,
        end: LocalDateTime,
    ): Triple<Double, Double, Double>? {
        // Running totals across every page and record. min and max start at the extreme doubles so
        // the first valid sample replaces both; they are only returned when count > 0, so the
        // starting values never leave this function.
        var sum = 0.0
        var count = 0
        var min = Double.MAX_VALUE
        var max = -Double.MAX_VALUE
        var token: String? = null
        // Pages through every HeartRateRecord in start..end with no origin filter; the loop stops
        // once the returned page token is null or empty.
        do {
            val response = client.readRecords(
                ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter.between(start, end), pageToken = token)
            )
            for (record in response.records) {
                for (sample in record.samples) {
                    val bpm = sample.beatsPerMinute.toDouble()
                    // Samples outside 20..250 bpm (both ends included) never reach sum, count, min
                    // or max. Example: samples 60, 80 and 300 give sum 140 and count 2, so the
                    // result is (70.0, 60.0, 80.0).
                    if (bpm !in 20.0..250.0) continue
                    sum += bpm
                    count++
                    if (bpm < min) min = bpm
                    if (bpm > max) max = bpm
                }
            }
            token = response.pageToken
        } while (!token.isNullOrEmpty())
        // No sample in range yields null, so the caller treats the day as having no data rather
        // than as zero bpm.
        if (count == 0) return null
        return Triple(sum / count, min, max)
    }

    // Agregado diário de uma métrica, filtrado pelas origens atuais; em erro
    // regista a falha e devolve um array vazio.
    private suspend fun <T : Any> readMetricAggregate(
        client: HealthConnectClient,
        start: LocalDateTime,
        end: LocalDateTime,
        metric: AggregateMetric<T>,
        metricKey: String,
        unit: String,
        zone: ZoneId,
        transform: (T) -> Double,
    ): JSONArray {
        val arr = JSONArray()
        try {
            // The origin set is fetched from HealthStepsSync.currentSourceSet() on every call, so
            // each slice filters on whatever that returns at that moment.
            val results = client.aggregateGroupByPeriod(
                AggregateGroupByPeriodRequest(
                    setOf(metric),
                    TimeRangeFilter.between(start, end),
                    Period.ofDays(1),
                    HealthStepsSync.currentSourceSet(),
                )
            )
            for (result in results) {
                // A bucket with no value for the metric is skipped, so a day without data produces
                // no entry rather than a zero.
                val raw = result.result.get(metric) ?: continue
                // For calories, transform is energy.inKilocalories, turning each Energy into a
                // plain kcal number.
                val value = transform(raw)
                // The bucket's local start date labels the entry, becoming both the id suffix and
                // the base of the noon timestamp.
                val day = result.startTime.toLocalDate()
                arr.put(buildAggregateRecord(metricKey, value, unit, day, zone))
            }
        } catch (e: Exception) {
            Log.i(TAG, "Agregado $metricKey falhou em $start..$end: ${e.message}")
            // An error is recorded once per failing call; collectDailyRecords calls this once per
            // slice, so a failure across three slices adds calorias_totais(erro) three times.
            errorLog.add("$metricKey(erro)")
            // Whatever was already put into arr for this slice is dropped, so a slice contributes
            // all of its buckets or none.
            return JSONArray()
        }
        return arr
    }

    // Percorre o intervalo dia a dia; null se algo falhar fora de readMetricAggregate.
    private suspend fun <T : Any> collectDailyRecords(
        client: HealthConnectClient,
        start: LocalDateTime,
        end: LocalDateTime,
        metric: AggregateMetric<T>,
        metricKey: String,
        unit: String,
        zone: ZoneId,
        transform: (T) -> Double,
    ): JSONArray? = try {
        // Each slice runs from current to one day later, clipped to end. Example: start day1 00:00
        // and end day3 10:00 give day1 00:00–day2 00:00, day2 00:00–day3 00:00 and day3 00:00–day3
        // 10:00. If start is not before end the loop never runs and an empty array is returned.
        val arr = JSONArray()
        var current = start
        while (current.isBefore(end)) {
            val next = current.plusDays(1).let { if (it.isBefore(end)) it else end }
            val dayArray = readMetricAggregate(
                client = client,
                start = current,
                end = next,
                metric = metric,
                metricKey = metricKey,
                unit = unit,
                zone = zone,
                transform = transform,
            )
            // Slices are appended in time order; a slice whose read failed adds nothing but does
            // not stop the later slices.
            arr.appendAll(dayArray)
            current = next
        }
        arr
    } catch (e: Exception) {
        // Only failures outside readMetricAggregate's own try reach here; the null result makes
        // buildDailyRecords add nothing for this metric, with no errorLog entry.
        Log.i(TAG, "Agregado $metricKey indisponivel: ${e.message}")
        null
    }

    // Tentativa em ordem: agregadores da origem filtrada → agregadores globais
    // (mesma agregação mas sem filtro de origem) → crua. A primeira que
    // devolver dados ganha. Devolve, por dia, registos com média/mínima/máxima;
    // dias sem dados ficam de fora. Erros ficam registados como falha,
    // distinta da ausência genuína.
    private suspend fun collectHeartRateRecords(
        client: HealthConnectClient,
        start: LocalDateTime,
        end: LocalDateTime,
        zone: ZoneId,
    ): JSONArray {
        val out = JSONArray()
        // Fetched once and reused for every slice, so all days in one call filter on the same
        // origins.
        val origins = HealthStepsSync.currentSourceSet()
        // Per-call day counters: errors counts days left without stats whose raw read threw, raws
        // counts days filled from raw samples, empties counts days with no data and no raw error,
        // and oks counts days that produced entries. They feed the summary entries added after the
        // loop.
        var errors = 0
        var raws = 0
        var empties = 0
        var oks = 0
        var current = start
        while (current.isBefore(end)) {
            // Same slicing as collectDailyRecords. Each slice is labelled with the local date of
            // its start.
            val nextEnd = current.plusDays(1).let { if (it.isBefore(end)) it else end }
            // The date of the slice start labels all three entries for this slice.
            val day = current.toLocalDate()
            var dayStats: Triple<Double, Double, Double>? = null
            // Both aggregate attempts share this try: if the filtered call throws, the unfiltered
            // retry is skipped and the day goes straight to the raw fallback. A thrown aggregate
            // is only logged and does not count toward errors.
            try {
                dayStats = readHeartRateAggregate(client, current, nextEnd, origins)
                // sem dados da origem filtrada: repete o agregado sem filtro de origem.
                if (dayStats == null && origins.isNotEmpty()) {
                    // When origins is empty the first call already ran unfiltered, so the retry is
                    // skipped to avoid repeating the same query.
                    dayStats = readHeartRateAggregate(
                        client, current, nextEnd, emptySet<DataOrigin>()
                    )
                }
            } catch (e: Exception) {
                Log.i(TAG, "Agregado de batimento falhou em $day: ${e.message}")
            }
            var rawError = false
            // Reached when both aggregates gave nothing or threw; the raw read applies no origin
            // filter and keeps only samples in 20..250 bpm.
            if (dayStats == null) {
                try {
                    val fallback = readHeartRateStats(client, current, nextEnd)
                    if (fallback != null) {
                        dayStats = fallback
                        // Days that needed the fallback are reported as fc(cru:N) even though they
                        // still produce entries.
                        raws++
                    }
                } catch (e: Exception) {
                    Log.i(TAG, "Leitura crua de batimento falhou em $day: ${e.message}")
                    rawError = true
                }
            }
            when {
                // A day with stats yields three entries sharing the same date and timestamp, with
                // ids agg-fc_media-D, agg-fc_minima-D and agg-fc_maxima-D.
                dayStats != null -> {
                    oks++
                    val avg = Math.round(dayStats.first * 10) / 10.0
                    // Only the mean is rounded, to one decimal: 72.46 becomes Math.round(724.6) =
                    // 725, then 72.5. The minimum and maximum are written as returned.
                    out.put(
                        buildAggregateRecord(
                            "fc_media", avg, "bpm", day, zone
                        )
                    )
                    out.put(
                        buildAggregateRecord(
                            "fc_minima", dayStats.second, "bpm", day, zone
                        )
                    )
                    out.put(
                        buildAggregateRecord(
                            "fc_maxima", dayStats.third, "bpm", day, zone
                        )
                    )
                }
                // rawError is only set while stats were still missing, so a day counts as an error
                // only when no route produced data and the last one threw.
                rawError -> errors++
                else -> empties++
            }
            // Moving to the clipped end also finishes the loop after the last, possibly partial,
            // slice.
            current = nextEnd
        }
        // Example: with 7 slices where 5 produced stats (2 of those from raw samples), 1 raw read
        // threw and 1 had no data, errorLog gets fc(erro:1), fc(cru:2) and fc(vazio:1). Empty days
        // are reported only when at least one day had data, so a window with no heart rate at all
        // adds nothing.
        if (errors > 0) errorLog.add("fc(erro:$errors)")
        if (raws > 0) errorLog.add("fc(cru:$raws)")
        if (empties > 0 && oks > 0) errorLog.add("fc(vazio:$empties)")
        return out
    }

    // ----------------------------------------------------------------
    // Coleta de dados diários
    // ----------------------------------------------------------------

    suspend fun buildDailyRecords(
        client: HealthConnectClient,
        start: LocalDateTime,
        heartStart: LocalDateTime,
        end: LocalDateTime,
        zone: ZoneId,
    ): JSONArray {
        val out = JSONArray()
        // Clearing first means errorLog, and so lastResults, describe only this call.
        errorLog.clear()
        // One filter over start..end is shared by all nine per-record reads; heart rate and
        // calories use heartStart..end instead.
        val range = TimeRangeFilter.between(start, end)

        // Every record type below follows this pattern in its own try: page through all records,
        // map each to a measurement entry, and on any exception log it, add SimpleName(erro) such
        // as WeightRecord(erro), and yield null. Because arr is local to the try, pages read
        // before a failure are dropped, so a type contributes all its records or none, and one
        // failing type does not stop the rest.
        val weights = try {
            val arr = JSONArray()
            var token: String? = null
            do {
                val response = client.readRecords(ReadRecordsRequest(WeightRecord::class, range, pageToken = token))
                for (r in response.records) {
                    arr.put(
                        buildMeasurementRecord(
                            id = r.metadata.id,
                            metric = "peso",
                            value = r.weight.inKilograms,
                            unit = "kg",
                            recorded = r.time,
                            zone = zone,
                        )
                    )
                }
                token = response.pageToken
            } while (!token.isNullOrEmpty())
            arr
        } catch (e: Exception) {
            Log.i(TAG, "Tipo ${WeightRecord::class.simpleName} indisponivel: ${e.message}")
            errorLog.add("${WeightRecord::class.simpleName}(erro)")
            null
        }
        // Types are appended in a fixed order: weight, height, body fat, basal rate, blood
        // pressure, glucose, oxygen, VO2 max, sleep, then heart rate and calories.
        weights?.let { out.appendAll(it) }

        val heights = try {
            val arr = JSONArray()
            var token: String? = null
            do {
                // Heights are stored in meters, while weights above are stored in kilograms.
                val response = client.readRecords(ReadRecordsRequest(HeightRecord::class, range, pageToken = token))
                for (r in response.records) {
                    arr.put(
                        buildMeasurementRecord(
                            id = r.metadata.id,
                            metric = "altura",
                            value = r.height.inMeters,
                            unit = "m",
                            recorded = r.time,
                            zone = zone,
                        )
                    )
                }
                token = response.pageToken
            } while (!token.isNullOrEmpty())
            arr
        } catch (e: Exception) {
            Log.i(TAG, "Tipo ${HeightRecord::class.simpleName} indisponivel: ${e.message}")
            errorLog.add("${HeightRecord::class.simpleName}(erro)")
            null
        }
        heights?.let { out.appendAll(it) }

        val bodyFat = try {
            val arr = JSONArray()
            var token: String? = null
            do {
                val response = client.readRecords(ReadRecordsRequest(BodyFatRecord::class, range, pageToken = token))
                for (r in response.records) {
                    arr.put(
                        buildMeasurementRecord(
                            id = r.metadata.id,
                            metric = "gordura_corporal",
                            value = r.percentage.value,
                            unit = "%",
                            recorded = r.time,
                            zone = zone,
                        )
                    )
                }
                token = response.pageToken
            } while (!token.isNullOrEmpty())
            arr
        } catch (e: Exception) {
            Log.i(TAG, "Tipo ${BodyFatRecord::class.simpleName} indisponivel: ${e.message}")
            errorLog.add("${BodyFatRecord::class.simpleName}(erro)")
            null
        }
        bodyFat?.let { out.appendAll(it) }

        val basalRates = try {
            val arr = JSONArray()
            var token: String? = null
            do {
                val response = client.readRecords(ReadRecordsRequest(BasalMetabolicRateRecord::class, range, pageToken = token))
                for (r in response.records) {
                    arr.put(
                        buildMeasurementRecord(
                            id = r.metadata.id,
                            metric = "taxa_metabolica_basal",
                            value = r.basalMetabolicRate.inKilocaloriesPerDay,
                            unit = "kcal",
                            recorded = r.time,
                            zone = zone,
                        )
                    )
                }
                token = response.pageToken
            } while (!token.isNullOrEmpty())
            arr
        } catch (e: Exception) {
            Log.i(TAG, "Tipo ${BasalMetabolicRateRecord::class.simpleName} indisponivel: ${e.message}")
            errorLog.add("${BasalMetabolicRateRecord::class.simpleName}(erro)")
            null
        }
        basalRates?.let { out.appendAll(it) }

        val pressures = try {
            val arr = JSONArray()
            var token: String? = null
            do {
                val response = client.readRecords(ReadRecordsRequest(BloodPressureRecord::class, range, pageToken = token))
                for (r in response.records) {
                    // Blood pressure is the only type that fills value2: systolic goes into value
                    // and diastolic into value2, both in mmHg.
                    arr.put(
                        buildMeasurementRecord(
                            id = r.metadata.id,
                            metric = "pressao_arterial",
                            value = r.systolic.inMillimetersOfMercury,
                            lower = r.diastolic.inMillimetersOfMercury,
                            unit = "mmHg",
                            recorded = r.time,
                            zone = zone,
                        )
                    )
                }
                token = response.pageToken
            } while (!token.isNullOrEmpty())
            arr
        } catch (e: Exception) {
            Log.i(TAG, "Tipo ${BloodPressureRecord::class.simpleName} indisponivel: ${e.message}")
            errorLog.add("${BloodPressureRecord::class.simpleName}(erro)")
            null
        }
        pressures?.let { out.appendAll(it) }

        val glucose = try {
            val arr = JSONArray()
            var token: String? = null
            do {
                val response = client.readRecords(ReadRecordsRequest(BloodGlucoseRecord::class, range, pageToken = token))
                for (r in response.records) {
                    arr.put(
                        buildMeasurementRecord(
                            id = r.metadata.id,
                            metric = "glicose",
                            value = r.level.inMilligramsPerDeciliter,
                            unit = "mg/dL",
                            recorded = r.time,
                            zone = zone,
                        )
                    )
                }
                token = response.pageToken
            } while (!token.isNullOrEmpty())
            arr
        } catch (e: Exception) {
            Log.i(TAG, "Tipo ${BloodGlucoseRecord::class.simpleName} indisponivel: ${e.message}")
            errorLog.add("${BloodGlucoseRecord::class.simpleName}(erro)")
            null
        }
        glucose?.let { out.appendAll(it) }

        val oxygen = try {
            val arr = JSONArray()
            var token: String? = null
            do {
                val response = client.readRecords(ReadRecordsRequest(OxygenSaturationRecord::class, range, pageToken = token))
                for (r in response.records) {
                    arr.put(
                        buildMeasurementRecord(
                            id = r.metadata.id,
                            metric = "oxigenacao",
                            value = r.percentage.value,
                            unit = "%",
                            recorded = r.time,
                            zone = zone,
                        )
                    )
                }
                token = response.pageToken
            } while (!token.isNullOrEmpty())
            arr
        } catch (e: Exception) {
            Log.i(TAG, "Tipo ${OxygenSaturationRecord::class.simpleName} indisponivel: ${e.message}")
            errorLog.add("${OxygenSaturationRecord::class.simpleName}(erro)")
            null
        }
        oxygen?.let { out.appendAll(it) }

        val vo2 = try {
            val arr = JSONArray()
            var token: String? = null
            do {
                val response = client.readRecords(ReadRecordsRequest(Vo2MaxRecord::class, range, pageToken = token))
                for (r in response.records) {
                    arr.put(
                        buildMeasurementRecord(
                            id = r.metadata.id,
                            metric = "vo2_max",
                            value = r.vo2MillilitersPerMinuteKilogram,
                            unit = "ml/kg/min",
                            recorded = r.time,
                            zone = zone,
                        )
                    )
                }
                token = response.pageToken
            } while (!token.isNullOrEmpty())
            arr
        } catch (e: Exception) {
            Log.i(TAG, "Tipo ${Vo2MaxRecord::class.simpleName} indisponivel: ${e.message}")
            errorLog.add("${Vo2MaxRecord::class.simpleName}(erro)")
            null
        }
        vo2?.let { out.appendAll(it) }

        val sleep = try {
            val arr = JSONArray()
            var token: String? = null
            do {
                val response = client.readRecords(ReadRecordsRequest(SleepSessionRecord::class, range, pageToken = token))
                for (r in response.records) {
                    // Duração em minutos.
                    val minutes = (r.endTime.epochSecond - r.startTime.epochSecond) / 60.0
                    // The duration is computed from whole epoch seconds, so fractions of a second
                    // are dropped; for example, a 27000 s session gives 450.0 min. The entry is
                    // stamped with the session start, not its end.
                    arr.put(
                        buildMeasurementRecord(
                            id = r.metadata.id,
                            metric = "sono",
                            value = minutes,
                            unit = "min",
                            recorded = r.startTime,
                            zone = zone,
                        )
                    )
                }
                token = response.pageToken
            } while (!token.isNullOrEmpty())
            arr
        } catch (e: Exception) {
            Log.i(TAG, "Tipo ${SleepSessionRecord::class.simpleName} indisponivel: ${e.message}")
            errorLog.add("${SleepSessionRecord::class.simpleName}(erro)")
            null
        }
        sleep?.let { out.appendAll(it) }

        // Frequência cardíaca a partir de heartStart.
        out.appendAll(collectHeartRateRecords(client, heartStart, end, zone))

        // Calorias totais por dia, a partir de heartStart.
        collectDailyRecords(
            client = client,
            start = heartStart,
            end = end,
            metric = TotalCaloriesBurnedRecord.ENERGY_TOTAL,
            metricKey = "calorias_totais",
            unit = "kcal",
            zone = zone,
        ) { energy: Energy -> energy.inKilocalories }
            ?.let { out.appendAll(it) }

        // lastResults receives a copy made by toList, so clearing errorLog on the next call leaves
        // the published list unchanged.
        lastResults = errorLog.toList()
        return out
    }
}
