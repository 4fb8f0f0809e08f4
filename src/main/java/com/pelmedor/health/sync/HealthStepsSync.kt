package com.pelmedor.health.sync

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import bilingual.LocaleManager
import app.sync.HealthAggregator
import app.sync.SamsungHealthSync
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId

/**
 * Coleta passos, exercicios e metricas diarias do Health Connect e monta o
 * payload de sync. Os passos vem agregados por dia da fonte preferida
 * (Samsung Health, senao a unica fonte, senao todas as fontes).
 */
object HealthStepsSync {

    /** Permissoes minimas para sincronizar passos/treinos. */
    private val corePermissions: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
    )

    /**
     * Includes the background-read permission, so hasAllPermissions is false without it even when
     * hasCorePermissions is true.
     */
    val requiredPermissions: Set<String> =
        corePermissions + HealthAggregator.supportedTypes + "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

    /** Fonte de passos escolhida na ultima coleta; nulo = todas as fontes. */
    @Volatile private var sourcePackage: String? = null

    fun healthConnectClient(context: Context): HealthConnectClient =
        HealthConnectClient.getOrCreate(context)

    fun isHealthConnectAvailable(context: Context): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    suspend fun hasAllPermissions(client: HealthConnectClient): Boolean =
        client.permissionController.getGrantedPermissions().containsAll(requiredPermissions)

    /** "Ler dados em background" concedida - necessaria para o sync automatico funcionar. */
    suspend fun hasBackgroundPermission(client: HealthConnectClient): Boolean =
        client.permissionController.getGrantedPermissions()
            .contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")

    suspend fun hasCorePermissions(client: HealthConnectClient): Boolean =
        client.permissionController.getGrantedPermissions().containsAll(corePermissions)

    /** Rotulo amigavel do app de origem (Samsung Health -> "Samsung Health"). */
    private fun appLabel(context: Context, packageName: String): String {
        // Checked before the system-source test and before the package manager lookup, so the
        // label does not depend on the app being visible.
        if (packageName == "com.sec.android.app.shealth") return "Samsung Health"
        // Fontes do sistema (android, com.android.healthconnect.*) sao o contador do
        // celular - o rotulo mostra o nome limpo em vez do pacote tecnico.
        if (isSystemSource(packageName)) {
            return LocaleManager.text(
                context,
                "Contador do celular",
                "Phone step counter",
            )
        }
        // If the package is not installed or not visible, the raw package name is shown.
        return try {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (e: Exception) {
            packageName
        }
    }

    /** Fontes do proprio sistema (contador de passos do celular). */
    private fun isSystemSource(packageName: String): Boolean =
        packageName == "android" || packageName.startsWith("com.android.healthconnect.")

    /** Pacotes de origem que registraram passos entre [start] e [end]. */
    private suspend fun fetchSourceIds(
        client: HealthConnectClient,
        start: LocalDateTime,
        end: LocalDateTime,
    ): Set<String> {
        val resp = client.aggregate(
            AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
        )
        return resp.dataOrigins.map { it.packageName }.toSet()
    }

    /**
     * Apps que registraram passos no Health Connect hoje, com o total de
     * passos de cada um, do maior para o menor.
     */
    suspend fun listSourceLabels(
        context: Context,
        client: HealthConnectClient,
    ): List<Pair<String, Long>> {
        return try {
            val end = LocalDateTime.now()
            // The window runs from local midnight today until now.
            val start = end.toLocalDate().atStartOfDay()
            val packages = fetchSourceIds(client, start, end)
            // One aggregate call per package. The list is sorted so the app with the most steps
            // today comes first.
            packages.map { pkg -> appLabel(context, pkg) to sumSteps(client, start, end, pkg) }
                .sortedByDescending { it.second }
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao listar passos por app", e)
            emptyList()
        }
    }

    /**
     * Nomes dos apps que registraram passos no Health Connect nos ultimos 7 dias
     * (para listar as fontes possiveis na tela de configuracao).
     */
    suspend fun recentAppLabels(context: Context, client: HealthConnectClient): List<String> {
        return try {
            val end = LocalDateTime.now()
            // The window runs from midnight seven days ago, so it covers up to eight calendar
            // days.
            val start = end.toLocalDate().minusDays(7).atStartOfDay()
            // Uses the package manager label directly, falling back to the package name, without
            // the Samsung or system names that appLabel gives.
            fetchSourceIds(client, start, end).map { pkg ->
                try {
                    val pm = context.packageManager
                    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                } catch (e: Exception) {
                    pkg
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Revoga todas as permissoes do Health Connect concedidas a este app -
     * para a proxima abertura pedir tudo de novo (inclusive leitura em
     * segundo plano), ja que o sistema so mostra o dialogo de permissoes
     * quando nao ha nenhuma concedida.
     */
    suspend fun revokePermissions(client: HealthConnectClient) {
        try {
            // A failure is only logged, so the caller cannot tell whether permissions were
            // revoked.
            client.permissionController.revokeAllPermissions()
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao revogar permissoes", e)
        }
    }

    private suspend fun sumSteps(
        client: HealthConnectClient,
        start: LocalDateTime,
        end: LocalDateTime,
        sourcePackage: String?,
    ): Long {
        // An empty origin set means no filter, so all sources are summed.
        val origins = if (sourcePackage != null) setOf(DataOrigin(sourcePackage)) else emptySet()
        val resp = client.aggregate(
            AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
                dataOriginFilter = origins,
            )
        )
        // A missing total, such as no records in the range, counts as 0.
        return resp[StepsRecord.COUNT_TOTAL] ?: 0L
    }

    /**
     * Passos agregados por dia da fonte escolhida (todas as fontes quando nula);
     * dias sem passos ficam de fora.
     */
    private suspend fun aggregateStepsByDay(
        client: HealthConnectClient,
        start: LocalDateTime,
        end: LocalDateTime,
        sourcePackage: String?,
    ): Map<String, Long> {
        // A null sourcePackage gives an empty filter, which sums steps from all sources.
        val origins = if (sourcePackage != null) setOf(DataOrigin(sourcePackage)) else emptySet()
        val buckets = client.aggregateGroupByPeriod(
            AggregateGroupByPeriodRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
                timeRangeSlicer = Period.ofDays(1),
                dataOriginFilter = origins,
            )
        )
        // Keys are the local start date of each one-day bucket in ISO form (yyyy-MM-dd), matching
        // the keys from aggregateDistanceCalories. toMap keeps the bucket order.
        return buckets
            .map { it.startTime.toLocalDate().toString() to (it.result[StepsRecord.COUNT_TOTAL] ?: 0L) }
            .filter { it.second > 0 }
            .toMap()
    }

    /** Filtro de origem com a fonte escolhida na ultima coleta de passos; vazio = todas. */
    fun currentSourceSet(): Set<DataOrigin> {
        // Returns an empty set, meaning all sources, until readSteps has chosen a single source.
        val pkg = sourcePackage ?: return emptySet()
        return setOf(DataOrigin(pkg))
    }

    /** De qual fonte vem a contagem, conforme as origens de passos dos ultimos 7 dias. */
    suspend fun checkStepSource(client: HealthConnectClient): StepSource {
        return try {
            val end = LocalDateTime.now()
            val start = end.toLocalDate().minusDays(7).atStartOfDay()
            val packages = fetchSourceIds(client, start, end)
            // The order matters: a device with both Samsung Health and the system counter reports
            // SAMSUNG.
            when {
                packages.isEmpty() -> StepSource.VAZIO
                "com.sec.android.app.shealth" in packages -> StepSource.SAMSUNG
                packages.any { isSystemSource(it) } -> StepSource.APARELHO
                else -> StepSource.OUTRA_FONTE
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao verificar a fonte dos passos", e)
            StepSource.DESCONHECIDO
        }
    }

    /** Acrescenta todos os itens de [source] ao fim de [target]. */
    private fun appendAll(target: JSONArray, source: JSONArray) {
        // Copies element by element, leaving source unchanged.
        for (i in 0 until source.length()) target.put(source.get(i))
    }

    /** Origem detectada da contagem de passos. */
    enum class StepSource { SAMSUNG, APARELHO, OUTRA_FONTE, VAZIO, DESCONHECIDO }

    /**
     * Monta o payload de sync a partir de [sinceMillis] (com folga de 48h; sem
     * sync anterior, os ultimos 7 dias). Registros cujo id o servidor ja conhece
     * ([existingIds]) ficam de fora; os ids novos enviados vao em
     * [SyncPayload.newRecords]. Retorna null quando nao ha nada a enviar.
     */
    suspend fun collectSyncPayload(
        client: HealthConnectClient,
        sinceMillis: Long,
        context: Context?,
        existingIds: Set<String>,
    ): SyncPayload? {
        val zone = ZoneId.systemDefault()
        val end = LocalDateTime.now(zone)
        // A sinceMillis of 0 or less means there was no previous sync.
        val start = if (sinceMillis <= 0L) {
            end.toLocalDate().minusDays(7).atStartOfDay()
        } else {
            // Folga de 48h para registros que chegam atrasados ao Health Connect.
            LocalDateTime.ofInstant(Instant.ofEpochMilli(sinceMillis), zone).minusHours(48)
        }
        // Passos sempre em dias inteiros, a partir da meia-noite.
        val stepsFrom = start.toLocalDate().atStartOfDay()
        // Must run before readExercises and buildDailyRecords: readSteps sets sourcePackage, and
        // the session distance and calorie lookups filter by currentSourceSet(), so swapping the
        // order would filter by the previous collection's source.
        val steps = readSteps(client, stepsFrom, end)
        val exercises = readExercises(client, start, end, zone)
        val metrics = HealthAggregator.buildDailyRecords(
            client = client,
            start = start,
            heartStart = stepsFrom,
            end = end,
            zone = zone,
        )
        // Registros lidos direto do Samsung Health entram junto nas metricas.
        if (context != null) {
            // Samsung Health records always cover the last 30 days, whatever start is. Repeats are
            // removed afterwards by existingIds.
            appendAll(metrics, SamsungHealthSync.readRecords(context, end.minusDays(30), end, zone))
        }
        val sentIds = ArrayList<String>()
        // Both calls append to the same sentIds, so SyncPayload.newRecords lists new exercise ids
        // first, then new metric ids.
        val newExercises = dropDuplicateRecords(exercises, existingIds, sentIds)
        val newMetrics = dropDuplicateRecords(metrics, existingIds, sentIds)
        // Returns null only when all three arrays are empty after deduplication. Steps are never
        // deduplicated.
        if (steps.length() == 0 && newExercises.length() == 0 && newMetrics.length() == 0) return null
        val payload = JSONObject()
            .put("steps", steps)
            .put("exercises", newExercises)
            .put("metrics", newMetrics)
        return SyncPayload(payload, sentIds)
    }

    /** Corpo do sync e os `source_record_id` novos enviados nele. */
    class SyncPayload(val payload: JSONObject, val newRecords: List<String>)

    /**
     * Remove os registros que o servidor ja conhece e anota em [sentIds] os ids
     * novos. Registros sem id ou com id agregado ("agg-") passam sem anotacao.
     */
    private fun dropDuplicateRecords(
        records: JSONArray,
        existingIds: Set<String>,
        sentIds: MutableList<String>,
    ): JSONArray {
        /**
         * When all three are empty, nothing can be filtered, so the same (empty) array is
         * returned.
         */
        if (existingIds.isEmpty() && sentIds.isEmpty() && records.length() == 0) return records
        val out = JSONArray()
        for (i in 0 until records.length()) {
            // Entries that are not JSON objects are dropped silently.
            val item = records.optJSONObject(i) ?: continue
            val id = item.optString("source_record_id", "")
            val hasRealId = id.isNotEmpty() && !id.startsWith("agg-")
            // Items without a real id (empty or "agg-") always pass and are never recorded. Items
            // with a real id pass only when the server does not know them yet.
            if (!hasRealId || id !in existingIds) {
                if (hasRealId) sentIds.add(id)
                out.put(item)
            }
        }
        return out
    }

    /** Por dia, da fonte escolhida: (metros, kcal ativas). Falha => mapa vazio. */
    private suspend fun aggregateDistanceCalories(
        client: HealthConnectClient,
        start: LocalDateTime,
        end: LocalDateTime,
    ): Map<String, Pair<Double?, Double?>> {
        return try {
            val buckets = client.aggregateGroupByPeriod(
                AggregateGroupByPeriodRequest(
                    metrics = setOf(
                        DistanceRecord.DISTANCE_TOTAL,
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                    ),
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    timeRangeSlicer = Period.ofDays(1),
                    dataOriginFilter = currentSourceSet(),
                )
            )
            val result = LinkedHashMap<String, Pair<Double?, Double?>>()
            for (bucket in buckets) {
                val day = bucket.startTime.toLocalDate().toString()
                // A day is present even when both values are null, so callers must check each
                // side.
                result[day] = Pair(
                    bucket.result[DistanceRecord.DISTANCE_TOTAL]?.inMeters,
                    bucket.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories,
                )
            }
            result
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao agregar distancia/calorias", e)
            emptyMap()
        }
    }

    private suspend fun readSteps(client: HealthConnectClient, start: LocalDateTime, end: LocalDateTime): JSONArray {
        val out = JSONArray()
        val zone = ZoneId.systemDefault()
        val origins = try {
            fetchSourceIds(client, start, end)
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao ler passos", e)
            return out
        }
        // With no step origins in the window, nothing is sent and sourcePackage keeps its last
        // value.
        if (origins.isEmpty()) return out
        // Samsung Health tem preferencia; senao a unica origem; com varias, todas as fontes.
        val source = when {
            "com.sec.android.app.shealth" in origins -> "com.sec.android.app.shealth"
            origins.size == 1 -> origins.first()
            else -> null
        }
        // Saved before the per-day aggregation so a later failure still leaves this run's choice.
        // The early returns above leave the previous value in place.
        sourcePackage = source
        val days = try {
            aggregateStepsByDay(client, start, end, source)
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao somar passos por dia", e)
            return out
        }
        Log.i(TAG, "Passos de ${source ?: "todas as fontes"}: ${days.size} dia(s); origens: $origins")
        // Distancia e calorias por dia; uma falha aqui nao derruba os passos.
        val distanceCaloriesByDay = aggregateDistanceCalories(client, start, end)
        for ((day, count) in days) {
            val row = JSONObject().put("day", day).put("steps", count)
            // When a day has no distance or calorie total, the key is left out rather than written
            // as null.
            distanceCaloriesByDay[day]?.let { (meters, kcal) ->
                meters?.let { row.put("distance_m", it) }
                kcal?.let { row.put("active_kcal", it) }
            }
            out.put(row)
        }
        return out
    }

    private suspend fun readExercises(
        client: HealthConnectClient,
        start: LocalDateTime,
        end: LocalDateTime,
        zone: ZoneId,
    ): JSONArray {
        val out = JSONArray()
        var pageToken: String? = null
        // Pages are read until the token is null or empty. A failure on a later page returns the
        // sessions from the earlier pages.
        do {
            val resp = try {
                client.readRecords(
                    ReadRecordsRequest(
                        recordType = ExerciseSessionRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(start, end),
                        pageToken = pageToken,
                    )
                )
            } catch (e: Exception) {
                // Ex.: permissão de exercícios não concedida => segue só com passos.
                Log.w(TAG, "Falha ao ler sessoes de exercicio", e)
                return out
            }
            for (record in resp.records) {
                val session = JSONObject()
                    .put("source_record_id", record.metadata.id)
                    .put("exercise_type", exerciseTypeName(record.exerciseType))
                    .put("started_at", record.startTime.toString())
                    .put("ended_at", record.endTime.toString())
                // Blank titles are left out of the payload.
                record.title?.takeIf { it.isNotBlank() }?.let { session.put("title", it) }
                // Each session gets its own aggregate call over its exact time span, limited to
                // the chosen step source. A failure or no data leaves the key out.
                readCalories(client, record.startTime, record.endTime)?.let { session.put("active_kcal", it) }
                readDistance(client, record.startTime, record.endTime)?.let { session.put("distance_m", it) }
                out.put(session)
            }
            pageToken = resp.pageToken
        } while (!pageToken.isNullOrEmpty())
        return out
    }

    /**
     * Any failure becomes null, so one session's missing permission or error does not stop the
     * loop.
     */
    private suspend fun readDistance(client: HealthConnectClient, start: Instant, end: Instant): Double? = try {
        client.aggregate(
            AggregateRequest(
                metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
                dataOriginFilter = currentSourceSet(),
            )
        )[DistanceRecord.DISTANCE_TOTAL]?.inMeters
    } catch (e: Exception) {
        null
    }

    private suspend fun readCalories(client: HealthConnectClient, start: Instant, end: Instant): Double? = try {
        client.aggregate(
            AggregateRequest(
                metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
                dataOriginFilter = currentSourceSet(),
            )
        )[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories
    } catch (e: Exception) {
        null
    }

    /** ExerciseSessionRecord.EXERCISE_TYPE_* -> nome em portugues. */
    private fun exerciseTypeName(type: Int): String = when (type) {
        // Indoor and outdoor variants map to the same name. Every other type is sent as "outro".
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "bicicleta"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING,
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "caminhada"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "corrida"
        else -> "outro"
    }

    private const val TAG = "HealthSync"
}
