package com.vk.push.core.filedatastore.migration

/**
 * Brings each value read from a file store up to date.
 */
fun interface Migration<T> {
    fun migrate(data: T): T

    companion object {
        /**
         * Returns each value as read.
         */
        fun <T> noMigration(): Migration<T> = Migration { it }
    }
}
