/* STAND-IN: the Samsung Health Data SDK's error that the user can resolve (see HealthDataService.kt). */
package com.samsung.android.sdk.health.data.error

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Samsung Health is missing or out of date; resolving opens its store page. */
class ResolvablePlatformException(message: String, private val packageName: String) : Exception(message) {
    val hasResolution: Boolean get() = true

    fun resolve(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    }
}
