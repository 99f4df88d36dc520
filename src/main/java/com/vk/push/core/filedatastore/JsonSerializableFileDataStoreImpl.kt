/*
 * Keeps one JSON-serializable value per file in filesDir and hands it out through a Context
 * property delegate. Every public operation holds one Mutex, so edit's read, transform and save
 * cannot interleave with another call. File access runs on the scope's dispatcher. Failures are
 * reported under the file name and come back as null or false rather than as exceptions. The last
 * value read or written is kept as a fallback.
 */
package com.vk.push.core.filedatastore

import android.content.Context
import com.vk.push.core.data.repository.CrashReporterRepository
import com.vk.push.core.filedatastore.migration.Migration
import java.io.File
import java.io.IOException
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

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

/**
 * Keeps one value as a JSON file in filesDir. A file that won't parse is reported under its name,
 * deleted when [clearOnCorruption], and read then gives the last good value when [cacheOnError].
 */
internal class JsonSerializableFileDataStoreImpl<T : JsonSerializer>(
    context: Context,
    private val fileName: String,
    private val deserializer: JsonDeserializer<T>,
    private val migration: Migration<T>,
    private val crashReporterRepository: CrashReporterRepository,
    private val cacheOnError: Boolean,
    private val clearOnCorruption: Boolean,
    scope: CoroutineScope,
) : FileDataStore<T> {

    private val file = File(context.filesDir, fileName)
    /**
     * Without the Job, withContext stays under the caller's job and only takes the scope's
     * dispatcher, so cancelling the scope does not cancel a running call.
     */
    private val fileContext = scope.coroutineContext.minusKey(Job)
    private val mutex = Mutex()

    @Volatile
    private var lastGood: T? = null

    override suspend fun read(): T? = mutex.withLock { readFile() }

    /**
     * The lock spans the read and the save. transform gets null when the file is missing or
     * unreadable, unless cacheOnError supplies the last good value.
     */
    override suspend fun edit(transform: (T?) -> T): Boolean = mutex.withLock { save(transform(readFile())) }

    override suspend fun write(data: T): Boolean = mutex.withLock { save(data) }

    override suspend fun clear(): Boolean = mutex.withLock {
        fileWork {
            // A missing file counts as cleared. lastGood is dropped only after a successful
            // delete, so a failed delete returns false and keeps the fallback.
            if (file.exists() && !file.delete()) throw IOException("Can't delete $fileName")
            lastGood = null
        }
    }

    private suspend fun readFile(): T? = withContext(fileContext) {
        if (!file.exists()) return@withContext null
        try {
            // The migration runs on every read, and lastGood holds the migrated value; nothing is
            // written back to the file.
            migration.migrate(with(deserializer) { JSONObject(file.readText()).fromJson() })
                .also { lastGood = it }
        } catch (e: Exception) {
            crashReporterRepository.report(e, fileName)
            // A throwing migration is handled like a bad file. With cacheOnError and
            // clearOnCorruption both true, a broken file is reported, deleted and the previous
            // value returned. The next read finds no file and returns null.
            if (clearOnCorruption) file.delete()
            if (cacheOnError) lastGood else null
        }
    }

    private suspend fun save(data: T): Boolean = fileWork {
        file.writeText(data.toJson().toString())
        // Set only after writeText returns, so a failed write keeps the earlier fallback.
        lastGood = data
    }

    private suspend fun fileWork(block: () -> Unit): Boolean = withContext(fileContext) {
        try {
            block()
            true
        } catch (e: Exception) {
            crashReporterRepository.report(e, fileName)
            false
        }
    }
}
