/*
 * Tests what fileDataStore does when its file fails to parse or to write. Each failure is recorded
 * in reported under the store's name. The two flags passed to store() decide whether a broken file
 * is cleared or answered from the last good value.
 */
package com.vk.push.core.filedatastore

import com.vk.push.core.network.http.networkpolicy.NetworkPolicyRouteData
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileDataStoreTest {

    private val app = RuntimeEnvironment.getApplication()
    private val file = File(app.filesDir, "routes")
    private val reported = mutableListOf<String>()

    /**
     * The delegate's getValue is called by hand. The resulting store works on app.filesDir/routes,
     * the same file the test writes to directly.
     */
    private fun store(cacheOnError: Boolean, clearOnCorruption: Boolean) =
        fileDataStore(
            "routes", NetworkPolicyRouteData, crashReporterRepository = { _, id -> reported += id },
            cacheOnError = cacheOnError, clearOnCorruption = clearOnCorruption,
        ).getValue(app, FileDataStoreTest::file)

    @Test
    fun aFileThatWontParseIsReportedAndClearedOrAnsweredFromTheLastGoodValue() = runBlocking {
        val good = NetworkPolicyRouteData(mapOf("push" to 2))
        val clearing = store(cacheOnError = false, clearOnCorruption = true)
        assertNull(clearing.read())
        clearing.write(good)
        // A fresh store reads the value back, which shows the write reached the file.
        assertEquals(good, store(cacheOnError = false, clearOnCorruption = true).read())

        file.writeText("{broken")
        // With clearOnCorruption set, the broken file gives null, is reported once under its name
        // and is deleted.
        assertNull(clearing.read())
        assertEquals(listOf("routes"), reported)
        assertFalse(file.exists())

        val caching = store(cacheOnError = true, clearOnCorruption = false)
        caching.write(good)
        file.writeText("{broken")
        // With cacheOnError set, the store that wrote the good value answers with it and leaves
        // the broken text on disk.
        assertEquals(good, caching.read())
        assertEquals("{broken", file.readText())
    }

    @Test
    fun aWriteThatFailsGivesFalseAndIsReported() = runBlocking {
        // A directory at the file's path makes the write fail.
        file.mkdirs()
        assertFalse(store(cacheOnError = false, clearOnCorruption = true).write(NetworkPolicyRouteData(emptyMap())))
        assertEquals(listOf("routes"), reported)
    }
}
