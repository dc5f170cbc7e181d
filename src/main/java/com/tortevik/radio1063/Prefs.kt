package com.tortevik.radio1063

import android.content.Context
import android.content.SharedPreferences

/**
 * Every instance reads and writes the same "radio" file. apply() writes to disk asynchronously,
 * but later reads in this process see the new value at once.
 */
class Prefs(context: Context) {
    // Device-protected storage, readable before the first unlock.
    private val store: SharedPreferences =
        context.createDeviceProtectedStorageContext().getSharedPreferences("radio", Context.MODE_PRIVATE)

    /**
     * False until first set.
     */
    var wasPlaying: Boolean
        get() = store.getBoolean(KEY_WAS_PLAYING, false)
        set(value) = store.edit().putBoolean(KEY_WAS_PLAYING, value).apply()

    /**
     * Whether BOOT may start the radio by itself. On until the listener turns it off.
     */
    var autostart: Boolean
        get() = store.getBoolean(KEY_AUTOSTART, true)
        set(value) = store.edit().putBoolean(KEY_AUTOSTART, value).apply()

    /**
     * Whether LAUNCHING THE APP starts the radio. Default: no.
     */
    var openOnStart: Boolean
        get() = store.getBoolean(KEY_OPEN_ON_START, false)
        set(value) = store.edit().putBoolean(KEY_OPEN_ON_START, value).apply()

    /**
     * Null until a station is stored. Assigning null removes the key.
     */
    var stationID: String?
        get() = store.getString(KEY_STATION, null)
        set(value) = store.edit().putString(KEY_STATION, value).apply()

    /** The stored language tag, or null if none is stored. */
    var language: String?
        get() = store.getString(KEY_LANGUAGE, null)
        set(value) = store.edit().putString(KEY_LANGUAGE, value).apply()

    /**
     * Whether a language has been chosen, independent of whether a language is stored.
     */
    var languageChosen: Boolean
        get() = store.getBoolean(KEY_LANGUAGE_CHOSEN, false)
        set(value) = store.edit().putBoolean(KEY_LANGUAGE_CHOSEN, value).apply()

    /** Stations added by the listener. */
    var userStations: String?
        get() = store.getString(KEY_USER_STATIONS, null)
        set(value) = store.edit().putString(KEY_USER_STATIONS, value).apply()

    /** Custom display names. */
    var names: String?
        get() = store.getString(KEY_NAMES, null)
        set(value) = store.edit().putString(KEY_NAMES, value).apply()

    /** Artwork assignments. */
    var artwork: String?
        get() = store.getString(KEY_ARTWORK, null)
        set(value) = store.edit().putString(KEY_ARTWORK, value).apply()

    /**
     * The listener's ordering, as station ids, one per line; empty lines are skipped.
     */
    var order: List<String>
        get() = store.getString(KEY_ORDER, null)
            ?.split('\n')
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        set(value) = store.edit().putString(KEY_ORDER, value.joinToString("\n")).apply()

    /**
     * DataSaver.from receives null when nothing is stored. The value is stored by enum name, so
     * renaming a constant leaves an old name for from to handle.
     */
    var dataSaver: DataSaver
        get() = DataSaver.from(store.getString(KEY_DATA_SAVER, null))
        set(value) = store.edit().putString(KEY_DATA_SAVER, value.name).apply()

    /**
     * Null until set. Assigning null removes the key.
     */
    var manifestETag: String?
        get() = store.getString(KEY_MANIFEST_ETAG, null)
        set(value) = store.edit().putString(KEY_MANIFEST_ETAG, value).apply()

    /**
     * These strings are the keys in the stored file. Changing one loses the value already stored
     * under the old key.
     */
    private companion object {
        private const val KEY_WAS_PLAYING = "was_playing"
        private const val KEY_AUTOSTART = "autostart"
        private const val KEY_OPEN_ON_START = "open_on_start"
        private const val KEY_STATION = "station"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_LANGUAGE_CHOSEN = "language_chosen"
        private const val KEY_USER_STATIONS = "user_stations"
        private const val KEY_NAMES = "names"
        private const val KEY_ARTWORK = "artwork"
        private const val KEY_ORDER = "order"
        private const val KEY_DATA_SAVER = "data_saver"
        private const val KEY_MANIFEST_ETAG = "manifest_etag"
    }
}
