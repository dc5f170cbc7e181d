/*
 * Stores a single data-saver on/off flag in the radio_prefs shared preferences, defaulting to off.
 */
package com.tortevik.radio1063

import android.content.Context

class DataSaverManager(context: Context) {

    private val prefs = context.getSharedPreferences("radio_prefs", Context.MODE_PRIVATE)

    fun isDataSaverEnabled(): Boolean {
        return prefs.getBoolean("data_saver_enabled", false)
    }

    fun setDataSaverEnabled(value: Boolean) {
        prefs.edit().putBoolean("data_saver_enabled", value).apply()
    }
}
