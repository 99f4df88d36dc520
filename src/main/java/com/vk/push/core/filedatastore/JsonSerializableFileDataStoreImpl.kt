package com.vk.push.core.filedatastore

import android.content.Context
import com.vk.push.core.data.repository.CrashReporterRepository
import com.vk.push.core.filedatastore.migration.Migration
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
    private val fileContext = scope.coroutineContext.minusKey(Job)
    private val mutex = Mutex()

    @Volatile
    private var lastGood: T? = null

    override suspend fun read(): T? = mutex.withLock { readFile() }

    override suspend fun edit(transform: (T?) -> T): Boolean = mutex.withLock { save(transform(readFile())) }

    override suspend fun write(data: T): Boolean = mutex.withLock { save(data) }

    override suspend fun clear(): Boolean = mutex.withLock {
        fileWork {
            if (file.exists() && !file.delete()) throw IOException("Can't delete $fileName")
            lastGood = null
        }
    }

    private suspend fun readFile(): T? = withContext(fileContext) {
        if (!file.exists()) return@withContext null
        try {
            migration.migrate(with(deserializer) { JSONObject(file.readText()).fromJson() })
                .also { lastGood = it }
        } catch (e: Exception) {
            crashReporterRepository.report(e, fileName)
            if (clearOnCorruption) file.delete()
            if (cacheOnError) lastGood else null
        }
    }

    private suspend fun save(data: T): Boolean = fileWork {
        file.writeText(data.toJson().toString())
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
