package com.valsaro.commonssdk.utils

import com.google.gson.Gson

/**
 * ASDK_TODO: Why do we need JSONConvertible interface implemented?
 * why we have to make an class JSON convertible
 */

interface JSONConvertible {
    /**
     * Gson serializes the implementing object's fields by reflection.
     */
    fun toJSON(): String {
        return Gson().toJson(this)

    }

}
