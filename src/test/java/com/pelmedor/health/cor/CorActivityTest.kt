package com.pelmedor.health.cor

import android.content.ComponentName
import android.content.pm.PackageManager
import app.launcher.LauncherIconSwitcher
import com.pelmedor.health.appContext
import com.pelmedor.health.openLink
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CorActivityTest {
    private val ctx = appContext()
    /**
     * Reads the enabled setting of a launcher alias, given its short name.
     */
    private fun state(name: String) =
        ctx.packageManager.getComponentEnabledSetting(ComponentName(ctx, "com.pelmedor.health.$name"))

    @Test
    fun azulThenMagentaSwitchesTheColourAndTheLauncherComponent() {
        openLink(CorActivity::class.java, "pelmedor://cor?valor=azul")
        assertEquals("azul", LauncherIconSwitcher.INSTANCE.savedColor(ctx))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("LauncherAzul"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LauncherActivity"))
        assertEquals("com.pelmedor.health.LauncherAzul", LauncherIconSwitcher.launcherComponent(ctx).className)

        openLink(CorActivity::class.java, "pelmedor://cor?valor=magenta")
        assertEquals("magenta", LauncherIconSwitcher.INSTANCE.savedColor(ctx))
        // Back on magenta, the blue alias returns to DEFAULT, its manifest state, rather than
        // DISABLED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("LauncherAzul"))
        assertEquals("magenta", LauncherIconSwitcher.INSTANCE.currentColor(ctx))
    }

    @Test
    fun iconeZeroChangesOnlyTheColourAndAnUnknownValueNothing() {
        // icone=0 saves azul but keeps the magenta icon in use.
        openLink(CorActivity::class.java, "pelmedor://cor?valor=azul&icone=0")
        assertEquals("azul", LauncherIconSwitcher.INSTANCE.savedColor(ctx))
        assertEquals("magenta", LauncherIconSwitcher.INSTANCE.currentColor(ctx))

        // Neither an unknown colour nor a link without valor changes anything, so azul stays
        // saved.
        openLink(CorActivity::class.java, "pelmedor://cor?valor=verde")
        openLink(CorActivity::class.java, "pelmedor://cor")
        assertEquals("azul", LauncherIconSwitcher.INSTANCE.savedColor(ctx))
        assertEquals("magenta", LauncherIconSwitcher.INSTANCE.currentColor(ctx))
    }
}
