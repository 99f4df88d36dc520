/*
 * Tests RuStorePushClient against a PushHost that serves only "project" and sets bind_to_host_sec
 * to 45. A logger collects warnings, and the host is closed after each test. Each test calls init,
 * which waits for the client's start job. The tests cover when a repeated init keeps or rebuilds
 * the PushClient, availability per project, token lifetime, the token that topic calls require,
 * and the fields a test notification carries to the host.
 */
package ru.rustore.sdk.pushclient

import com.vk.push.core.feature.getBindToHostSec
import com.vk.push.core.network.exception.VkpnsRequestWithErrorBodyException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.pushclient.common.logger.Logger
import ru.rustore.sdk.pushclient.messaging.model.TestNotificationPayload
import ru.rustore.sdk.pushclient.token.PushClient
import stubs.servers.PushHost
import testkit.await

@RunWith(RobolectricTestRunner::class)
class RuStorePushClientTest {

    private val app = RuntimeEnvironment.getApplication()
    private val host = PushHost(setOf("project"), mapOf("bind_to_host_sec" to 45))
    private val warnings = mutableListOf<String>()
    /**
     * Only warnings are kept, so a test can compare their exact text.
     */
    private val logger = object : Logger {
        override fun info(message: String) = Unit
        override fun warn(message: String) {
            warnings += message
        }
    }

    private fun init(projectId: String = "project", testModeEnabled: Boolean = true) {
        // qa_host points the client at this test's PushHost.
        RuStorePushClient.init(app, projectId, logger, mapOf("qa_host" to host.url), testModeEnabled = testModeEnabled)
        // Joining the start job lets the assertions below see the started client; ?.join() skips
        // the wait when startJob is null.
        runBlocking { PushClient.getInstance().startJob?.join() }
    }

    @After
    fun stopHost() = host.close()

    @Test
    fun initStartsTheClientAndOnlyTestModeRebuildsIt() {
        init()
        assertTrue(RuStorePushClient.isInitialized())
        val client = PushClient.getInstance()
        // 45 is the host's bind_to_host_sec, so the feature manager has read the host's features
        // by the time the job ends.
        assertEquals(45, client.featureManager.getFeatureValue(getBindToHostSec()))

        // An init without test mode on an initialized client keeps the same instance and only logs
        // the warning. The init with test mode after it builds a new client.
        init(testModeEnabled = false)
        assertSame(client, PushClient.getInstance())
        assertEquals(listOf("RuStorePushClient already initialized"), warnings)
        init()
        assertNotEquals(client, PushClient.getInstance())
    }

    @Test
    fun availabilityFollowsWhetherTheHostServesTheProject() {
        init()
        assertEquals(FeatureAvailabilityResult.Available, RuStorePushClient.checkPushAvailability().await().getOrThrow())
        // Test mode rebuilds the client for a project the host does not serve. The host answers
        // 403, which Unavailable wraps two levels down.
        init(projectId = "unknown")
        val result = RuStorePushClient.checkPushAvailability().await().getOrThrow()
        val cause = (result as FeatureAvailabilityResult.Unavailable).cause.cause
        assertEquals(403, (cause as VkpnsRequestWithErrorBodyException).code)
    }

    @Test
    fun theTokenStaysUntilDeleted() {
        init()
        val token = RuStorePushClient.getToken().await().getOrThrow()
        assertEquals(token, RuStorePushClient.getToken().await().getOrThrow())
        RuStorePushClient.deleteToken().await().getOrThrow()
        // After deleteToken a different token is issued.
        assertNotEquals(token, RuStorePushClient.getToken().await().getOrThrow())
    }

    @Test
    fun topicsAreSubscribedAndUnsubscribedOnlyWithAToken() {
        init()
        // Without a token the host refuses the subscription with 409.
        val refused = RuStorePushClient.subscribeToTopic("orders").await().exceptionOrNull()
        assertEquals(409, (refused as VkpnsRequestWithErrorBodyException).code)

        RuStorePushClient.getToken().await().getOrThrow()
        RuStorePushClient.subscribeToTopic("orders").await().getOrThrow()
        // The host keeps topics per project id and package name.
        assertEquals(setOf("orders"), host.topics("project", app.packageName))
        RuStorePushClient.unsubscribeFromTopic("orders").await().getOrThrow()
        assertEquals(emptySet<String>(), host.topics("project", app.packageName))
    }

    @Test
    fun aTestNotificationReachesTheHost() {
        init()
        RuStorePushClient.getToken().await().getOrThrow()
        val payload = TestNotificationPayload("Title", "Body", "https://example.org/a.png", mapOf("order" to "17"))
        RuStorePushClient.sendTestNotification(payload).await().getOrThrow()
        val received = host.notifications().single()
        // project_id and package are removed before comparing, since they come from init and the
        // app, not from the payload. Data entries arrive with a data. prefix, so order becomes
        // data.order.
        assertEquals(
            mapOf("title" to "Title", "body" to "Body", "img_url" to "https://example.org/a.png", "data.order" to "17"),
            received - setOf("project_id", "package"),
        )
    }
}
