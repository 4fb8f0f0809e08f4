/*
 * Reads health measurements from the Samsung Health Data SDK and turns them into flat JSON
 * records. requestPermissions tries the permission sets from largest to smallest and moves on only
 * when the SDK rejects a set on policy grounds. hasAnyPermission and hasBloodPressurePermission
 * check the grants one type at a time through collectGrantedPermissions. readRecords needs at
 * least one grant and builds a single local-time filter, then reads the five types in a fixed
 * order; each mapper turns a data point into zero or more records through buildRecord. lastError
 * is shared state written by both the permission request and the reads.
 */
package app.sync

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import bilingual.LocaleManager as BilingualText
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.error.ResolvablePlatformException
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.LocalTimeFilter
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ponte com o Samsung Health Data SDK: lê pressão arterial, composição
 * corporal, apneia do sono, ritmo cardíaco irregular e temperatura da pele.
 */
object SamsungHealthSync {

    /**
     * Tipos lidos. Todos são pedidos juntos no primeiro pedido de permissão.
     */
    private val dataTypes = listOf(
        DataTypes.BLOOD_PRESSURE,
        DataTypes.BODY_COMPOSITION,
        DataTypes.SLEEP_APNEA,
        DataTypes.IRREGULAR_HEART_RHYTHM_NOTIFICATION,
        DataTypes.SKIN_TEMPERATURE,
    )

    /**
     * One READ permission per entry in dataTypes. It is both the first, largest request and the
     * set that collectGrantedPermissions checks one by one.
     */
    private val readPermissions = dataTypes.map { Permission.of(it, AccessType.READ) }.toSet()

    /** Última mensagem de erro pronta para mostrar na tela. */
    @Volatile
    var lastError: String? = null
        /**
         * Only this object writes it. requestPermissions sets or clears it, while readRecords only
         * sets it when a type fails, so an old message can outlive later successful reads.
         */
        private set

    /**
     * Os pedidos de permissão, do mais completo ao menor. Se um pedido é
     * recusado por estar fora da política do SDK, tenta-se o seguinte.
     */
    private val permissionSets: List<Set<Permission>> = listOf(
        readPermissions,
        listOf(DataTypes.BLOOD_PRESSURE, DataTypes.BODY_COMPOSITION, DataTypes.SKIN_TEMPERATURE)
            .map { Permission.of(it, AccessType.READ) }.toSet(),
        setOf(Permission.of(DataTypes.BLOOD_PRESSURE, AccessType.READ)),
    )

    /**
     * Every public entry point checks this first and returns false or an empty result below API
     * level 29.
     */
    val isSupported: Boolean
        get() = Build.VERSION.SDK_INT >= 29  // SDK mínimo: Android 10

    /**
     * The store always gets the application context, even when requestPermissions passes an
     * Activity.
     */
    private fun getStore(context: Context): HealthDataStore =
        HealthDataService.getStore(context.applicationContext)

    /**
     * Answers through the per-type check, so a type whose check threw counts as not granted. The
     * catch covers anything thrown outside those per-type catches.
     */
    suspend fun hasBloodPressurePermission(context: Context): Boolean {
        if (!isSupported) return false
        return try {
            collectGrantedPermissions(context)
                .contains(Permission.of(DataTypes.BLOOD_PRESSURE, AccessType.READ))
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Abre a tela de permissão do Samsung Health, pedindo primeiro todos os
     * tipos juntos.
     *
     * Se o pedido é recusado por estar fora da política do SDK
     * (`status 2003`), tenta-se um conjunto menor; qualquer outro erro
     * encerra o pedido.
     *
     * Devolve `true` se alguma permissão foi concedida.
     */
    suspend fun requestPermissions(activity: Activity): Boolean {
        // Sets a message and returns before the SDK is touched, so the caller can show why nothing
        // happened.
        if (!isSupported) {
            lastError = BilingualText.pick(
                "A leitura pelo Samsung Health precisa de Android 10 ou mais novo.",
                "Reading from Samsung Health needs Android 10 or newer.",
            )
            return false
        }
        try {
            var accepted: Set<Permission>? = null
            var lastRejection: Throwable? = null
            // Example: if the five-type request throws with "2003" in its message, the three-type
            // set (blood pressure, body composition, skin temperature) is tried next, then blood
            // pressure alone.
            for (request in permissionSets) {
                try {
                    // accepted is what the SDK reports as granted, which may be smaller than the
                    // request or even empty.
                    accepted = getStore(activity).requestPermissions(request, activity)
                    Log.i(
                        "PelmedorSync",
                        "Samsung Health: pedido de ${request.size} tipo(s) aceito — ${accepted.size} concedido(s)",
                    )
                    // Stops at the first set the SDK answers without throwing, even if that answer
                    // grants nothing.
                    break
                } catch (e: Throwable) {
                    // Any error that is not a policy rejection leaves the loop at once and reaches
                    // the outer catch blocks.
                    if (!isPolicyRejection(e)) throw e
                    lastRejection = e
                    Log.i(
                        "PelmedorSync",
                        "Samsung Health: ${request.size} tipo(s) fora da política, tentando menos — ${e.message}",
                    )
                }
            }
            // accepted is still null only when every set was rejected on policy grounds. The last
            // rejection is rethrown so the generic catch turns it into a message.
            accepted ?: throw (lastRejection ?: IllegalStateException("sem resposta do Samsung Health"))
            lastError = null
            // True as soon as any type was granted, even if the others were refused.
            return accepted.isNotEmpty()
        } catch (e: ResolvablePlatformException) {
            // Returns false even after resolve, so the caller has to request again once the user
            // has acted. This catch must stay before the Throwable one, or it would never run.
            if (e.hasResolution) e.resolve(activity)
            lastError = BilingualText.pick("O Samsung Health precisa de um ajuste", "Samsung Health needs an adjustment") + ": ${e.message}"
            return false
        } catch (e: Throwable) {
            // Also reached when the last policy rejection is rethrown.
            lastError = toUserMessage(e)
            Log.i("PelmedorSync", "Samsung Health: pedido recusado — ${e.message}")
            return false
        }
    }

    /**
     * Devolve uma mensagem que diz o que aconteceu, em vez da exceção crua.
     */
    private fun toUserMessage(e: Throwable): String {
        // A null message becomes empty and falls through to the generic text. The branches match
        // case-insensitive substrings and the first match wins, so a message with both "signature"
        // and "not installed" gets the signing text.
        val detail = e.message ?: ""
        return when {
            detail.contains("signature", ignoreCase = true) || detail.contains("not registered", ignoreCase = true) ->
                BilingualText.pick(
                    "O Samsung Health não reconheceu este app. Provavelmente o APK instalado foi assinado com outra chave — reinstale o do site.",
                    "Samsung Health didn't recognize this app. The installed APK was probably signed with another key — reinstall the one from the site.",
                )
            // "resolve" matches anywhere in the message, for example in "cannot resolve".
            detail.contains("not installed", ignoreCase = true) || detail.contains("resolve", ignoreCase = true) ->
                BilingualText.pick("O Samsung Health precisa ser instalado ou atualizado.", "Samsung Health needs to be installed or updated.")
            else -> BilingualText.pick("Não foi possível ler do Samsung Health.", "Couldn't read from Samsung Health.")
        }
    }

    /** O erro que manda tentar em menos — `2003` ou "SDK policy", "fora da política". */
    private fun isPolicyRejection(e: Throwable): Boolean {
        // "2003" is matched as plain digits anywhere in the message, while "SDK policy" ignores
        // case.
        val detail = e.message ?: ""
        return detail.contains("2003") || detail.contains("SDK policy", ignoreCase = true)
    }

    /**
     * Checks each permission separately so that a throw for one type does not hide the grants for
     * the others. Returns the union, which is empty when every check throws.
     */
    private suspend fun collectGrantedPermissions(context: Context): Set<Permission> {
        val all = mutableSetOf<Permission>()
        for (perm in readPermissions) {
            try {
                val store = getStore(context)
                all += store.getGrantedPermissions(setOf(perm))
            } catch (_: Throwable) {
                // keep checking the remaining data types
            }
        }
        return all
    }

    /**
     * True when at least one of the five types is granted, not necessarily blood pressure.
     */
    suspend fun hasAnyPermission(context: Context): Boolean {
        if (!isSupported) return false
        return try {
            collectGrantedPermissions(context).isNotEmpty()
        } catch (e: Throwable) {
            Log.i("PelmedorSync", "Samsung Health: sem autorização — ${e.message}")
            false
        }
    }

    /**
     * Returns an empty array when no type is granted or the filter cannot be built. All five types
     * are still requested after that, granted or not. A type that fails only sets lastError and
     * contributes nothing.
     */
    suspend fun readRecords(
        context: Context,
        start: LocalDateTime,
        end: LocalDateTime,
        zone: ZoneId
    ): JSONArray {
        val out = JSONArray()
        if (!hasAnyPermission(context)) return out

        val filter = try {
            LocalTimeFilter.of(start, end)
        } catch (e: Throwable) {
            return out
        }

        // Appends into the shared out array, so records come out grouped by type in the order of
        // the calls below.
        suspend fun readType(
            type: DataType,
            mapper: (HealthDataPoint) -> List<JSONObject>
        ) {
            // Uma falha na leitura de um tipo não interrompe a leitura dos outros.
            try {
                // The cast exposes setLocalTimeFilter. If a type does not fit it, the cast throws
                // and the catch below handles it like any other read failure.
                val request = (type as DataType.Readable<HealthDataPoint, ReadDataRequest.DualTimeBuilder<HealthDataPoint>>)
                    .readDataRequestBuilder
                    .setLocalTimeFilter(filter).build()
                val response = getStore(context).readData(request)
                // Counts records, not points: one body composition point can yield up to five.
                var collected = 0
                for (point in response.dataList) {
                    for (rec in mapper(point)) {
                        out.put(rec); collected++
                    }
                }
                if (collected > 0) {
                    Log.i("PelmedorSync", "Samsung Health: ${type.name} deu $collected medida(s)")
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so that stopping the coroutine is not logged or shown
                // as a read error.
                if (e is CancellationException) throw e
                // Each failing type overwrites the message, so the last type to fail in the order
                // below is the one reported.
                lastError = toUserMessage(e)
                Log.i("PelmedorSync", "Samsung Health: ${type.name} falhou — ${e.message}")
            }
        }

        // Order: blood pressure, body composition, sleep apnea, irregular rhythm, skin
        // temperature.
        readType(DataTypes.BLOOD_PRESSURE) { point -> bloodPressureRecords(point) }
        readType(DataTypes.BODY_COMPOSITION) { point -> bodyCompositionRecords(point) }
        readType(DataTypes.SLEEP_APNEA) { point -> sleepApneaRecords(point) }
        readType(DataTypes.IRREGULAR_HEART_RHYTHM_NOTIFICATION) { point -> irregularRhythmRecords(point) }
        readType(DataTypes.SKIN_TEMPERATURE) { point -> skinTemperatureRecords(point) }

        return out
    }

    /**
     * source_record_id joins the point uid and the metric type. A point with uid U gives
     * "shd:U:agua_corporal", so several records from one point get distinct ids, and reading the
     * same point again gives the same id. value2 is written only when it is non-null.
     */
    private fun buildRecord(
        point: HealthDataPoint,
        metricType: String,
        value: Double,
        unit: String,
        value2: Double? = null,
    ): JSONObject {
        val obj = JSONObject()
            .put("source_record_id", "shd:${point.uid}:$metricType")
            .put("metric_type", metricType)
            .put("value", value)
            .put("unit", unit)
            .put("recorded_at", point.startTime.toString())
        if (value2 != null) obj.put("value2", value2)
        return obj
    }

    // --- Mappers ---

    private fun bloodPressureRecords(point: HealthDataPoint): List<JSONObject> {
        // Both readings are required, or no record is made. Example: 120/80 gives value 120.0 and
        // value2 80.0, both in mmHg.
        val systolic = point.getValue(DataType.BloodPressureType.SYSTOLIC)
        val diastolic = point.getValue(DataType.BloodPressureType.DIASTOLIC)
        return if (systolic != null && diastolic != null) {
            listOf(
                buildRecord(
                    point,
                    "pressao_arterial",
                    systolic.toDouble(),
                    "mmHg",
                    diastolic.toDouble(),
                )
            )
        } else {
            emptyList()
        }
    }

    /**
     * Makes one record per field present, from zero to five; missing fields are skipped without
     * error.
     */
    private fun bodyCompositionRecords(point: HealthDataPoint): List<JSONObject> {
        val row = mutableListOf<JSONObject>()
        point.getValue(DataType.BodyCompositionType.SKELETAL_MUSCLE_MASS)?.let {
            row += buildRecord(point, "massa_muscular_esqueletica", it.toDouble(), "kg")
        }
        point.getValue(DataType.BodyCompositionType.MUSCLE_MASS)?.let {
            row += buildRecord(point, "massa_muscular", it.toDouble(), "kg")
        }
        point.getValue(DataType.BodyCompositionType.BODY_FAT_MASS)?.let {
            row += buildRecord(point, "massa_de_gordura", it.toDouble(), "kg")
        }
        point.getValue(DataType.BodyCompositionType.FAT_FREE_MASS)?.let {
            row += buildRecord(point, "massa_livre_de_gordura", it.toDouble(), "kg")
        }
        point.getValue(DataType.BodyCompositionType.TOTAL_BODY_WATER)?.let {
            row += buildRecord(point, "agua_corporal", it.toDouble(), "L")
        }
        return row
    }

    /**
     * DETECTED maps to 1.0 and NOT_DETECTED to 0.0. A null or any other sign yields no record.
     */
    private fun sleepApneaRecords(point: HealthDataPoint): List<JSONObject> {
        val sign = point.getValue(DataType.SleepApneaType.DETECTED_SIGN)
        return when (sign) {
            DataType.SleepApneaType.DetectedSign.DETECTED ->
                listOf(buildRecord(point, "apneia_do_sono", 1.0, "sinal"))
            DataType.SleepApneaType.DetectedSign.NOT_DETECTED ->
                listOf(buildRecord(point, "apneia_do_sono", 0.0, "sinal"))
            else -> emptyList()
        }
    }

    /**
     * Only DETECTED yields a record (1.0). Unlike sleep apnea, any other status produces nothing
     * rather than a 0.0.
     */
    private fun irregularRhythmRecords(point: HealthDataPoint): List<JSONObject> {
        val status = point.getValue(DataType.IrregularHeartRhythmNotificationType.STATUS)
        return if (status == DataType.IrregularHeartRhythmNotificationType.IrregularHeartRhythmStatus.DETECTED) {
            listOf(buildRecord(point, "ritmo_irregular", 1.0, "sinal"))
        } else {
            emptyList()
        }
    }

    /**
     * Makes up to three records (average, minimum, maximum), each only when its value is present.
     */
    private fun skinTemperatureRecords(point: HealthDataPoint): List<JSONObject> {
        val row = mutableListOf<JSONObject>()
        point.getValue(DataType.SkinTemperatureType.SKIN_TEMPERATURE)?.let {
            row += buildRecord(point, "temperatura_pele", it.toDouble(), "C")
        }
        point.getValue(DataType.SkinTemperatureType.MIN_SKIN_TEMPERATURE)?.let {
            row += buildRecord(point, "temperatura_pele_min", it.toDouble(), "C")
        }
        point.getValue(DataType.SkinTemperatureType.MAX_SKIN_TEMPERATURE)?.let {
            row += buildRecord(point, "temperatura_pele_max", it.toDouble(), "C")
        }
        return row
    }
}
