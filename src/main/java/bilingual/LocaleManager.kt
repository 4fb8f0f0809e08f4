package bilingual

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * O idioma do app: "pt" ou "en", escolhido por `pelmedor://idioma` e salvo nas preferencias;
 * sem escolha, segue o idioma do sistema. Escolhe entre um texto em portugues e um em ingles,
 * le strings de recurso nesse idioma e embrulha um Context nele.
 */
object LocaleManager {
    private const val PREFS = "pelmedor_idioma"
    private const val KEY = "idioma"

    /** O idioma lido por [init] ou gravado por [setLocale], para [pick] sem Context. */
    @Volatile
    private var atual: String? = null

    @JvmStatic
    fun init(context: Context) {
        atual = language(context)
    }

    /** "pt" ou "en"; qualquer outro valor vira null. */
    private fun normalize(idioma: String?): String? =
        idioma?.trim()?.lowercase(Locale.ROOT)?.take(2)?.takeIf { it == "pt" || it == "en" }

    /** Grava o idioma escolhido; um valor que nao e pt nem en nao muda nada. */
    @JvmStatic
    fun setLocale(context: Context, idioma: String?) {
        val novo = normalize(idioma) ?: return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, novo).apply()
        atual = novo
    }

    @JvmStatic
    fun systemLanguage(): String = Resources.getSystem().configuration.locales[0].language

    @JvmStatic
    fun language(context: Context): String =
        normalize(
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null),
        ) ?: if (systemLanguage() == "en") "en" else "pt"

    @JvmStatic
    fun isEnglish(context: Context): Boolean = language(context) == "en"

    @JvmStatic
    fun locale(context: Context): Locale =
        if (isEnglish(context)) Locale.ENGLISH else Locale.forLanguageTag("pt-BR")

    /** Um Context cujos recursos vem no idioma escolhido. */
    @JvmStatic
    fun wrap(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale(context))
        return context.createConfigurationContext(config)
    }

    @JvmStatic
    fun text(context: Context, resId: Int): String = wrap(context).getString(resId)

    @JvmStatic
    fun text(context: Context, pt: String, en: String): String = if (isEnglish(context)) en else pt

    @JvmStatic
    fun format(context: Context, resId: Int, vararg args: Any?): String =
        wrap(context).getString(resId, *args)

    /** Como [text], no idioma lido por [init], para quem nao tem um Context a mao. */
    @JvmStatic
    fun pick(pt: String, en: String): String =
        if ((atual ?: if (systemLanguage() == "en") "en" else "pt") == "en") en else pt
}
