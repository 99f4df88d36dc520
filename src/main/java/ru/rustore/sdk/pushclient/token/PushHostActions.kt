/*
 * Host actions for the app: the availability check, topic subscribe and unsubscribe, a test
 * notification, and loading remote features. All but StartClientAction go through
 * requestWhenInitialized. It fails the task with SdkIsNotInitializedException when init does not
 * come within the wait. These actions drop the reply body by mapping it to Unit. StartClientAction
 * takes the client directly and only logs a failure.
 */
package ru.rustore.sdk.pushclient.token

import android.util.Log
import com.vk.push.common.exception.SdkIsNotInitializedException
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.notification.TestNotificationContent

private const val NOT_INITIALIZED_MESSAGE =
    "Client SDK is not initialized, did you call init method in your Application class?"

/**
 * Waits for init like getToken, then sets the result of [request] on the callback.
 */
private suspend fun <T> requestWhenInitialized(
    callback: Task<T>.TaskResultProvider,
    request: PushClient.() -> Result<T>,
) {
    if (PushClient.sdkInitAwaiter.awaitInitialization()) {
        callback.setResult(PushClient.getInstance().request())
    } else {
        Log.w("VkpnsClientSdk", NOT_INITIALIZED_MESSAGE)
        callback.setTaskErrorResult(SdkIsNotInitializedException(NOT_INITIALIZED_MESSAGE))
    }
}

internal suspend fun CheckPushAvailabilityAction(callback: Task<Unit>.TaskResultProvider) =
    requestWhenInitialized(callback) { request("GET", "availability").map { } }

/**
 * The topic goes into the path as given, so topic news gives POST v1/topics/news.
 */
internal suspend fun SubscribeToTopicAction(topic: String, callback: Task<Unit>.TaskResultProvider) =
    requestWhenInitialized(callback) { request("POST", "topics/$topic").map { } }

internal suspend fun UnsubscribeFromTopicAction(topic: String, callback: Task<Unit>.TaskResultProvider) =
    requestWhenInitialized(callback) { request("DELETE", "topics/$topic").map { } }

internal suspend fun SendTestNotificationAction(
    testData: TestNotificationContent,
    callback: Task<Unit>.TaskResultProvider,
) = requestWhenInitialized(callback) {
    val params = buildMap {
        put("title", testData.title)
        put("body", testData.body)
        testData.imgUrl?.let { put("img_url", it) }
        // Each data entry becomes its own parameter with a data. prefix, so {"id" to "7"} gives
        // data.id=7. img_url is left out when null.
        testData.messageData.forEach { (key, value) -> put("data.$key", value) }
    }
    request("POST", "test_notification", params).map { }
}

/**
 * Loads the host's feature values into the client; on failure the defaults stay.
 */
internal fun StartClientAction(client: PushClient) {
    // Every top-level key of the reply becomes a feature value, and the new map replaces the
    // earlier one whole.
    client.request("GET", "features")
        .onSuccess { json -> client.featureManager.update(json.keys().asSequence().associateWith(json::get)) }
        .onFailure { client.logger.warn(message = "Features are not loaded, defaults stay: $it") }
}
