package com.valsaro.commonssdk.utils

/**
 * The id is also the enum's position, because lookups index values() by id.
 */
enum class AppLocale(val id: Int, label: String, val value: String) {
    ENGLISH(0, "English", "en"),
    SPANISH(1, "Spanish", "es");

    companion object {
        @JvmStatic
        fun getName(id: Int): String {
            return values()[id].name
        }

        @JvmStatic
        fun getValue(id: Int): String {
            return values()[id].value
        }

        @JvmStatic
        fun getCodeForValue(value: String): Int {
            return when (value) {
                "en" -> ENGLISH.id
                else -> SPANISH.id
            }
        }

        @JvmStatic
        fun getLanguage(id: Int): AppLocale {
            return values()[id]

        }
    }
}
