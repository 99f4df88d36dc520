/*
 * Checks the push client before any successful init. Every token, topic and test-notification call
 * fails with SdkIsNotInitializedException. Availability instead succeeds with an Unavailable
 * result that wraps that exception, and a blank project id makes init throw and leaves the client
 * uninitialized.
 */
package ru.rustore.sdk.pushclient

import com.vk.push.common.exception.SdkIsNotInitializedException
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.pushclient.messaging.model.TestNotificationPayload
import testkit.await

/** Runs in a JVM of its own (surefire's reuseForks=false), so init has not run. */
@RunWith(RobolectricTestRunner::class)
class PushClientBeforeInitTest {

    @Test
    fun callsBeforeInitEndWithSdkIsNotInitializedException() {
        val calls = listOf(
            RuStorePushClient.getToken(),
            RuStorePushClient.deleteToken(),
            RuStorePushClient.subscribeToTopic("orders"),
            RuStorePushClient.unsubscribeFromTopic("orders"),
            RuStorePushClient.sendTestNotification(TestNotificationPayload("t", "b", null, emptyMap())),
        )
        // await() blocks up to 10 s per task, so a call that never completes fails the test
        // instead of hanging it.
        calls.forEach { assertTrue(it.await().exceptionOrNull() is SdkIsNotInitializedException) }
        val availability = RuStorePushClient.checkPushAvailability().await().getOrThrow()
        // The exception sits two levels down, as the cause of Unavailable's cause.
        assertTrue((availability as FeatureAvailabilityResult.Unavailable).cause.cause is SdkIsNotInitializedException)
    }

    @Test
    fun aBlankProjectIdIsRefusedAndLeavesTheClientUninitialized() {
        assertThrows(IllegalStateException::class.java) {
            // " " is blank but not empty, so the refusal covers blank ids and not only empty ones.
            RuStorePushClient.init(RuntimeEnvironment.getApplication(), " ")
        }
        assertFalse(RuStorePushClient.isInitialized())
    }
}
