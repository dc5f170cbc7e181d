/*
 * Maps language tags to three supported languages and sets the app-wide locale through AppCompat.
 */
package com.tortevik.radio1063

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Dil seçimi — AppCompat per-app locale üzərində işləyir.
 */
enum class AppLanguage(val tag: String, val displayName: String, val shortCode: String) {
    AZ("az", "Azərbaycanca", "AZ"),
    RU("ru", "Русский", "RU"),
    EN("en", "English", "EN");

    companion object {
        /**
         * Only the first two characters are compared, so "ru-RU" gives RU; null or unknown tags
         * fall back to AZ.
         */
        fun from(tag: String?): AppLanguage = entries.firstOrNull { it.tag == tag?.take(2) } ?: AZ

        fun systemDefault(): AppLanguage = from(Locale.getDefault().language)

        fun apply(tag: String) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        }
    }
}
