/* STAND-IN: permissions of the Samsung Health Data SDK (see HealthDataService.kt). */
package com.samsung.android.sdk.health.data.permission

import com.samsung.android.sdk.health.data.request.DataType

enum class AccessType { READ, WRITE }

/** Access of one kind to one data type; equal when both match. */
data class Permission(val dataType: DataType, val accessType: AccessType) {
    companion object {
        @JvmStatic
        fun of(dataType: DataType, accessType: AccessType): Permission = Permission(dataType, accessType)
    }
}
