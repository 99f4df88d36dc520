/*
 * Exposes a file-backed store as a read-only property on a Context. The first access builds one
 * JsonSerializableFileDataStoreImpl from the constructor arguments, and every later access returns
 * that same object. Only the Context from that first access is passed to the store.
 */
package com.vk.push.core.filedatastore

import android.content.Context
import com.vk.push.core.data.repository.CrashReporterRepository
import com.vk.push.core.filedatastore.migration.Migration
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope

internal class FileDataStoreDelegate<T : JsonSerializer>(
    private val name: String,
    private val deserializer: JsonDeserializer<T>,
    private val migration: Migration<T>,
    private val crashReporterRepository: CrashReporterRepository,
    private val cacheOnError: Boolean,
    private val clearOnCorruption: Boolean,
    private val scope: CoroutineScope,
) : ReadOnlyProperty<Context, FileDataStore<T>> {

    /**
     * Volatile so that a thread reading outside the lock sees a fully published store.
     */
    @Volatile
    private var instance: FileDataStore<T>? = null

    override fun getValue(thisRef: Context, property: KProperty<*>): FileDataStore<T> {
        // Double-checked locking: the unlocked read is the fast path, and the second check inside
        // synchronized keeps two threads that both saw null from building two stores.
        return instance ?: synchronized(this) {
            instance ?: JsonSerializableFileDataStoreImpl(
                context = thisRef,
                fileName = name,
                deserializer = deserializer,
                migration = migration,
                crashReporterRepository = crashReporterRepository,
                cacheOnError = cacheOnError,
                clearOnCorruption = clearOnCorruption,
                scope = scope,
            ).also { instance = it }
        }
    }
}
