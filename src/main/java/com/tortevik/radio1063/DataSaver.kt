package com.tortevik.radio1063

/** Data rejimi: istifadə olunan internetin intensivliyi nəzarəti. */
enum class DataSaver {
    OFF, METERED, ALWAYS;

    /** Data qənaəti [metered] şəbəkədə tətbiq edilirmi. */
    fun active(metered: Boolean) = when (this) {
        OFF -> false
        METERED -> metered
        ALWAYS -> true
    }

    companion object {
        /**
         * Null or unknown stored names fall back to METERED, so renaming an entry resets saved
         * choices.
         */
        fun from(name: String?) = entries.firstOrNull { it.name == name } ?: METERED
    }
}
