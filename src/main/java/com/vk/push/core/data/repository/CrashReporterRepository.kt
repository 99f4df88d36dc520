package com.vk.push.core.data.repository

/**
 * Receives the errors the SDK recovers from, with the id of what failed.
 */
fun interface CrashReporterRepository {
    /**
     * The file stores pass their file name as the id.
     */
    fun report(throwable: Throwable, id: String)
}
