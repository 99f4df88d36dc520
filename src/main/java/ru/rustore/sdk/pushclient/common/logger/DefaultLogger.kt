/*
 * Sends info messages to logcat at info level and warnings at warn level, under one tag.
 */
package ru.rustore.sdk.pushclient.common.logger

import android.util.Log

class DefaultLogger(private val tag: String) : Logger {
    override fun info(message: String) {
        Log.i(tag, message)
    }

    override fun warn(message: String) {
        Log.w(tag, message)
    }
}
