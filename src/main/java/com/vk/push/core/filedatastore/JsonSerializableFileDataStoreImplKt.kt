package com.vk.push.core.filedatastore

import android.content.Context
import com.vk.push.core.data.repository.CrashReporterRepository
import com.vk.push.core.filedatastore.migration.Migration
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Делегат, который создает синглтон JsonSerializableFileDataStoreImpl.
 **/
internal fun <T : JsonSerializer> fileDataStore(
    name: String,
    deserializer: JsonDeserializer<T>,
    migration: Migration<T> = Migration.noMigration(),
    crashReporterRepository: CrashReporterRepository = CrashReporterRepository { t, id -> },
    cacheOnError: Boolean = false,
    clearOnCorruption: Boolean = true,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
): ReadOnlyProperty<Context, FileDataStore<T>> {
    // Each call makes a new delegate with its own cache, so one file name should be declared once
    // to avoid two stores on it.
    return FileDataStoreDelegate(
        name = name,
        deserializer = deserializer,
        migration = migration,
        crashReporterRepository = crashReporterRepository,
        cacheOnError = cacheOnError,
        clearOnCorruption = clearOnCorruption,
        scope = scope
    )
}
