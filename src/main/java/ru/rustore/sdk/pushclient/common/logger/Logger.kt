/*
 * Two-level sink the push client writes its info and warnings to.
 */
package ru.rustore.sdk.pushclient.common.logger

interface Logger {
    fun info(message: String)
    fun warn(message: String)
}
