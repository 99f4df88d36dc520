/*
 * Tests how VkcmAnalyticsContext keeps an external id and an exp map in the
 * client_analytics_context file and attaches them to events sent to PushHost. Before each test the
 * file is deleted and the client is initialised in test mode. Writes land after the calls return,
 * so tests poll the file for its exact JSON. The cases cover the 320-character exp limit, clearing
 * one field while keeping the other, merging exp with the host's features across a rebuilt client,
 * and a file that does not parse.
 */
package ru.rustore.sdk.pushclient

import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.rustore.sdk.pushclient.token.PushClient
import stubs.servers.PushHost
import testkit.waitUntil

@RunWith(RobolectricTestRunner::class)
class VkcmAnalyticsContextTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These two features reach events inside exp as election_mode and bind_host_sec.
     */
    private val host = PushHost(setOf("project"), mapOf("master_election_mode" to "host", "bind_to_host_sec" to 45))

    companion object {
        // The store keeps the Context it was first used with: this sandbox's first application.
        private val store by lazy { File(RuntimeEnvironment.getApplication().filesDir, "client_analytics_context") }
    }

    /**
     * Null when the file does not exist, for example right after start() deleted it.
     */
    private fun stored(): String? = store.takeIf { it.exists() }?.readText()

    private fun initClient() {
        RuStorePushClient.init(app, "project", internalConfig = mapOf("qa_host" to host.url), testModeEnabled = true)
        runBlocking { PushClient.getInstance().startJob?.join() }
    }

    @Before
    fun start() {
        // Deleting before init makes each test start with no stored context.
        store.delete()
        initClient()
    }

    @After
    fun stopHost() = host.close()

    @Test
    fun expIsStoredWithin320CharactersAndClearExpKeepsTheExternalId() {
        assertTrue(VkcmAnalyticsContext.setExternalId("driver-42"))
        // An empty exp is still written, as {}, next to the id.
        waitUntil("the id") { stored() == """{"external_id":"driver-42","exp":{}}""" }
        // {"k":"…"} is 320 characters with 312 in the value.
        assertTrue(VkcmAnalyticsContext.setExp(mapOf("k" to "v".repeat(312))))
        waitUntil("the exp") { stored()?.contains("v".repeat(312)) == true }
        // A 313-character value makes the JSON 321 characters, one over the limit, so the call
        // gives false.
        assertFalse(VkcmAnalyticsContext.setExp(mapOf("k" to "w".repeat(313))))
        VkcmAnalyticsContext.clearExp()
        waitUntil("the cleared exp") { stored() == """{"external_id":"driver-42","exp":{}}""" }
    }

    @Test
    fun anEmptyExternalIdIsRefusedAndClearExternalIdKeepsExp() {
        // An empty id gives false at once and is not stored.
        assertFalse(VkcmAnalyticsContext.setExternalId(""))
        assertTrue(VkcmAnalyticsContext.setExp(mapOf("screen" to "orders")))
        assertTrue(VkcmAnalyticsContext.setExternalId("driver-42"))
        waitUntil("both") { stored() == """{"external_id":"driver-42","exp":{"screen":"orders"}}""" }
        VkcmAnalyticsContext.clearExternalId()
        waitUntil("the cleared id") { stored() == """{"exp":{"screen":"orders"}}""" }
    }

    @Test
    fun eventsCarryTheStoredContextMergedAfterTheHostsFeaturesAndSurviveARebuiltClient() {
        VkcmAnalyticsContext.setExp(mapOf("bind_host_sec" to "99", "screen" to "orders"))
        VkcmAnalyticsContext.setExternalId("driver-42")
        waitUntil("the context") { stored()?.contains("driver-42") == true }
        // Re-initialising rebuilds the client in test mode, and the events below must still carry
        // the stored context.
        initClient()
        VkcmAnalyticsContext.sendPushClicked("message-1", "open")
        waitUntil("the click") { host.events().size == 1 }
        VkcmAnalyticsContext.sendPushShown(null)
        waitUntil("the show") { host.events().size == 2 }

        // The host's features come first and the stored exp is merged after them, so the stored
        // bind_host_sec of 99 wins over the host's 45.
        val exp = """{"election_mode":"host","bind_host_sec":"99","screen":"orders"}"""
        val context = mapOf("external_id" to "driver-42", "exp" to exp)
        // Destructuring takes the first two events. project_id and package are dropped because
        // they come from init and the app.
        val (clicked, shown) = host.events().map { it - setOf("project_id", "package") }
        assertEquals(context + mapOf("event" to "push_clicked", "message_id" to "message-1", "action" to "open"), clicked)
        assertEquals(context + mapOf("event" to "push_shown"), shown)
    }

    @Test
    fun aStoreFileThatWontParseIsClearedAndTheContextWorksOn() {
        store.writeText("{not json")
        assertTrue(VkcmAnalyticsContext.setExternalId("driver-42"))
        // The rewrite is awaited by polling until the file parses as JSON, since the broken text
        // stays there until then.
        waitUntil("a valid store") { runCatching { JSONObject(stored()!!) }.isSuccess }
        assertEquals("""{"external_id":"driver-42","exp":{}}""", stored())
    }
}
