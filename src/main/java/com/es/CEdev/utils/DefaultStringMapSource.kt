/*
 * Implements ContextParamsProvider with each override returning the interface's default map
 * unchanged; headers and params may hold null values, extras may not.
 */
package com.es.CEdev.utils

import android.content.Context

class DefaultStringMapSource : ContextParamsProvider {
    override fun getHeaders(context: Context): Map<String, String?> {
        return super.getHeaders(context)
    }

    override fun getParams(context: Context): Map<String, String?> {
        return super.getParams(context)
    }

    override fun getExtras(context: Context): Map<String, String> {
        return super.getExtras(context)
    }
}
