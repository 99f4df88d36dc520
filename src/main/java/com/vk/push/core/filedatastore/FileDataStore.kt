/*
 * Suspending contract to read, transform, overwrite or clear one stored value.
 */
package com.vk.push.core.filedatastore

internal interface FileDataStore<T> {
    suspend fun read(): T?
    suspend fun edit(transform: (T?) -> T): Boolean
    suspend fun write(data: T): Boolean
    suspend fun clear(): Boolean
}
