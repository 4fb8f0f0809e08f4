/*
 * STAND-IN: the Samsung Health Data SDK is not served by any registry and Samsung Health is an
 * app on the device. This plain stand-in keeps, in memory, what that app would hold: the read
 * permissions the user granted to this app and the data points it recorded. Only the members
 * that app.sync.SamsungHealthSync calls are here.
 */
package com.samsung.android.sdk.health.data

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.error.ResolvablePlatformException
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.ReadDataRequest

object HealthDataService {
    private var store: HealthDataStore? = null

    /** The store over Samsung Health on this device, one for the application. */
    @JvmStatic
    @Synchronized
    fun getStore(context: Context): HealthDataStore =
        store?.takeIf { it.context === context.applicationContext }
            ?: HealthDataStore(context.applicationContext).also { store = it }
}

/** Answer of [HealthDataStore.readData]. */
class DataResponse<T>(val dataList: List<T>)

class HealthDataStore internal constructor(internal val context: Context) {
    private val granted = LinkedHashSet<Permission>()

    /** Points that Samsung Health recorded on this device. */
    val points: MutableList<HealthDataPoint> = mutableListOf()

    private fun requireApp() {
        try {
            context.packageManager.getPackageInfo(SAMSUNG_HEALTH, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            throw ResolvablePlatformException("Samsung Health is not installed", SAMSUNG_HEALTH)
        }
    }

    /** Samsung Health's permission screen: the user grants what is asked. */
    suspend fun requestPermissions(permissions: Set<Permission>, activity: Activity): Set<Permission> {
        requireApp()
        synchronized(granted) { granted += permissions }
        return getGrantedPermissions(permissions)
    }

    suspend fun getGrantedPermissions(permissions: Set<Permission>): Set<Permission> {
        requireApp()
        return synchronized(granted) { permissions.filterTo(LinkedHashSet()) { it in granted } }
    }

    /** The points of the request's type whose local start time falls in its window. */
    suspend fun <T> readData(request: ReadDataRequest<T>): DataResponse<T> {
        requireApp()
        if (!synchronized(granted) { Permission.of(request.type, AccessType.READ) in granted }) {
            throw SecurityException("no read permission for ${request.type.name}")
        }
        val filter = request.filter
        @Suppress("UNCHECKED_CAST")
        val found = synchronized(points) {
            points.filter { p ->
                p.type == request.type && (filter == null ||
                    (!p.localStart.isBefore(filter.start) && p.localStart.isBefore(filter.end)))
            }
        } as List<T>
        return DataResponse(found)
    }

    private companion object {
        const val SAMSUNG_HEALTH = "com.sec.android.app.shealth"
    }
}
