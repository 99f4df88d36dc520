/*
 * Runs analytics work against the initialized PushClient: changes to the stored analytics context,
 * and push shown or clicked events sent to the host. Every entry point goes through
 * whenInitialized. It waits for init up to its timeout and otherwise logs and drops the work
 * instead of throwing. The Set*Action functions only build ExpCache update lambdas for
 * AnalyticsCommandRunner to execute.
 */
package ru.rustore.sdk.pushclient.token

import android.util.Log
import com.vk.push.core.analytics.OmicronExpAdapter
import com.vk.push.core.analytics.desensitizingLog
import ru.rustore.sdk.pushclient.cache.ExpCache
import ru.rustore.sdk.pushclient.cache.SetExpUpdate
import ru.rustore.sdk.pushclient.cache.SetExternalIdUpdate

/**
 * Runs [block] on the client once init has run; without init the work is dropped with a warning.
 */
private suspend fun whenInitialized(work: String, block: suspend PushClient.() -> Unit) {
    if (PushClient.sdkInitAwaiter.awaitInitialization()) {
        PushClient.getInstance().block()
    } else {
        Log.w("VkpnsClientSdk", "Client SDK is not initialized, $work is dropped")
    }
}

internal suspend fun AnalyticsCommandRunner(action: suspend ExpCache.() -> Boolean) =
    whenInitialized("the analytics context change") {
        // A false from the cache update is only logged, so the caller never learns of it.
        if (!expCache.action()) logger.warn(message = "The analytics context change is not saved")
    }

internal fun SetExpAction(exp: Map<String, String>): suspend ExpCache.() -> Boolean =
    { updateContext(SetExpUpdate(exp)) }

internal fun SetExternalIdAction(externalId: String): suspend ExpCache.() -> Boolean =
    { updateContext(SetExternalIdUpdate(externalId)) }

internal suspend fun SendPushClickedAction(messageId: String?, action: String) =
    sendPushEvent("push_clicked", messageId, mapOf("action" to action))

internal suspend fun SendPushShownAction(messageId: String?) =
    sendPushEvent("push_shown", messageId, emptyMap())

private suspend fun sendPushEvent(event: String, messageId: String?, eventParams: Map<String, String>) =
    whenInitialized("event $event") {
        // OmicronExpAdapter keeps the first values it reads, so the host's features are loaded first.
        startJob?.join()
        val params = expCache.resolveExp(OmicronExpAdapter.getExp(featureManager))
        logger.info(message = "Send $event for message $messageId: ${params.desensitizingLog()}")
        // Later puts win: a resolved exp parameter named "event" or "action" replaces the value
        // put before it.
        val query = buildMap {
            put("event", event)
            messageId?.let { put("message_id", it) }
            putAll(eventParams)
            putAll(params)
        }
        // A failed send is only logged; the event is not retried.
        request("POST", "events", query).onFailure { logger.warn(message = "Event $event is not sent: $it") }
    }
