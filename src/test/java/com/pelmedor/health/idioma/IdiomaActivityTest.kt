package com.pelmedor.health.idioma

import bilingual.LocaleManager
import com.pelmedor.health.R
import com.pelmedor.health.appContext
import com.pelmedor.health.openLink
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdiomaActivityTest {
    private val ctx = appContext()

    @Test
    fun valorSwitchesLaterTextsAndAnUnknownValueKeepsTheLanguage() {
        openLink(IdiomaActivity::class.java, "pelmedor://idioma?valor=pt")
        assertEquals("Hora de beber água", LocaleManager.text(ctx, R.string.titulo_agua))

        openLink(IdiomaActivity::class.java, "pelmedor://idioma?valor=en")
        assertEquals("Time to drink water", LocaleManager.text(ctx, R.string.titulo_agua))
        assertEquals("en", LocaleManager.language(ctx))
        // pick returns its English argument once the language is en.
        assertEquals("sent", LocaleManager.pick("enviado", "sent"))

        // fr is not accepted, so en stays in effect.
        openLink(IdiomaActivity::class.java, "pelmedor://idioma?valor=fr")
        assertEquals("en", LocaleManager.language(ctx))
    }
}
