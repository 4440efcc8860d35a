package com.es.CEdev.utils

import android.content.Context

/**
 * Every method defaults to an empty map, so implementers override only what they supply. Params
 * and headers allow null values; extras do not.
 */
interface ContextParamsProvider {
    /**
     * Get parameters
     *
     * @param context - android context
     */
    fun getParams(context: Context): Map<String, String?> {
        return emptyMap()
    }

    /**
     * Get custom http headers
     *
     * @param context - android context
     *
     * @return map with key/value pairs
     */
    fun getHeaders(context: Context): Map<String, String?> {
        return emptyMap()
    }

    /**
     * Get extras
     *
     * @param context - android context
     */
    fun getExtras(context: Context): Map<String, String> {
        return emptyMap()
    }
}
