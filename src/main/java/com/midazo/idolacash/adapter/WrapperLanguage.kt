/*
 * Builds a context whose resources resolve in the given language, setting the locale on a copy of
 * the configuration so the passed context stays unchanged.
 */
package com.midazo.idolacash.adapter

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

object WrapperLanguage {
    /** A context whose resources are in the language [lang]. */
    fun wrap(context: Context, lang: String): ContextWrapper {
        val locale = Locale(lang)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return ContextWrapper(context.createConfigurationContext(config))
    }
}
