/*
 * Calls the push SDK's public API in sequence against PushHost and prints what each returns. It
 * fails only through waitUntil or await time-outs. init is pointed at the host through the qa_host
 * entry, and the start job is joined so every call runs against a started client. Token and topic
 * calls follow getToken, since topic calls need a token. VkcmAnalyticsContext writes are then
 * awaited by polling the client_analytics_context file, and events by polling the host. Last, a
 * PushDialogs dialog is shown and its positive button clicked.
 */
package ru.rustore.sdk.pushclient

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.dialog.DialogState
import ru.rustore.sdk.pushclient.dialog.PushDialogs
import ru.rustore.sdk.pushclient.messaging.model.TestNotificationPayload
import ru.rustore.sdk.pushclient.token.PushClient
import stubs.servers.PushHost
import testkit.await
import testkit.waitUntil

/**
 * Calls every public call of the push SDK against the push host stand-in and prints each result:
 * `mvn -q test -Dtest=PushClientExample`.
 */
@RunWith(RobolectricTestRunner::class)
class PushClientExample {

    /**
     * Blocks on the task and prints its value or its failure. It returns the value, or null on
     * failure, so one failing call does not stop the run.
     */
    private fun <T> show(call: String, task: Task<T>): T? =
        task.await().onSuccess { println("$call -> $it") }.onFailure { println("$call -> failed: $it") }.getOrNull()

    @Test
    fun run() = PushHost(setOf("driver-project"), mapOf("master_election_mode" to "host", "bind_to_host_sec" to 45)).use { host ->
        val app = RuntimeEnvironment.getApplication()
        RuStorePushClient.init(app, "driver-project", internalConfig = mapOf("qa_host" to host.url))
        println("init -> isInitialized: ${RuStorePushClient.isInitialized()}")
        // ?.join() skips the wait when startJob is null.
        runBlocking { PushClient.getInstance().startJob?.join() }

        show("checkPushAvailability()", RuStorePushClient.checkPushAvailability())
        show("getToken()", RuStorePushClient.getToken())
        // The second getToken shows whether the token is kept. The one after deleteToken shows a
        // new token being issued.
        show("getToken() again", RuStorePushClient.getToken())
        show("subscribeToTopic(\"orders\")", RuStorePushClient.subscribeToTopic("orders"))
        println("  host's topics: ${host.topics("driver-project", app.packageName)}")
        show("unsubscribeFromTopic(\"orders\")", RuStorePushClient.unsubscribeFromTopic("orders"))
        println("  host's topics: ${host.topics("driver-project", app.packageName)}")
        val payload = TestNotificationPayload("Hello", "A test push", "https://example.org/push.png", mapOf("order" to "17"))
        show("sendTestNotification($payload)", RuStorePushClient.sendTestNotification(payload))
        show("deleteToken()", RuStorePushClient.deleteToken())
        show("getToken() after deleteToken()", RuStorePushClient.getToken())

        val store = File(app.filesDir, "client_analytics_context")
        // Null until the first write creates the file.
        fun stored() = store.takeIf { it.exists() }?.readText()
        println("VkcmAnalyticsContext.setExp({screen=orders}) -> ${VkcmAnalyticsContext.setExp(mapOf("screen" to "orders"))}")
        // The write happens after setExp returns, whose Boolean only says whether the value was
        // accepted, so the file is polled.
        waitUntil("exp stored") { stored()?.contains("screen") == true }
        println("VkcmAnalyticsContext.setExternalId(\"driver-42\") -> ${VkcmAnalyticsContext.setExternalId("driver-42")}")
        waitUntil("external id stored") { stored()?.contains("driver-42") == true }
        // An empty id is refused with false, so the stored context printed next still holds
        // driver-42.
        println("VkcmAnalyticsContext.setExternalId(\"\") -> ${VkcmAnalyticsContext.setExternalId("")}")
        println("  stored: ${stored()}")
        VkcmAnalyticsContext.sendPushClicked("message-1", "open")
        VkcmAnalyticsContext.sendPushShown("message-1")
        // Each send call gives one event on the host, so a count of 2 means both arrived.
        waitUntil("two events") { host.events().size == 2 }
        VkcmAnalyticsContext.clearExp()
        waitUntil("exp cleared") { stored()?.contains("screen") == false }
        VkcmAnalyticsContext.clearExternalId()
        waitUntil("external id cleared") { stored()?.contains("driver-42") == false }
        println("clearExp(), clearExternalId() -> stored: ${stored()}")
        // A null message id still produces an event, the third.
        VkcmAnalyticsContext.sendPushShown(null)
        waitUntil("three events") { host.events().size == 3 }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PushDialogs.show(activity, DialogState("Notifications", "Allow order pushes?", "Allow", null)) {
            println("  onConfirmClick($it)")
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Only shown buttons are listed. The negative text is null, so that button is hidden and
        // only Allow appears.
        val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
            .map { dialog.getButton(it) }.filter { it.isShown }.map { it.text }
        println(
            "PushDialogs.show -> title \"${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}\", " +
                "message \"${dialog.findViewById<TextView>(android.R.id.message)?.text}\", buttons $buttons"
        )
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The click handler runs through the main looper, and idling it makes onConfirmClick print
        // before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
