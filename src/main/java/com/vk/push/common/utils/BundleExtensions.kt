/*
 * Reads a Parcelable from a Bundle, using the typed lookup on Android 13 and later and the untyped
 * lookup on older versions.
 */
package com.vk.push.common.utils

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

internal inline fun <reified T : Parcelable> Bundle.getParcelableCompat(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        try {
            getParcelable(key, T::class.java)
        } catch (_: Exception) {
            // Any exception from the typed call falls back to the untyped lookup.
            @Suppress("DEPRECATION")
            getParcelable(key)
        }
    } else {
        @Suppress("DEPRECATION")
        getParcelable(key)
    }
}
