/*
 * Suspends until PushClient's init awaiter reports the result of SDK initialization, then deletes
 * the token through the PushClient instance.
 */
package ru.rustore.sdk.pushclient.token

import android.util.Log
import com.vk.push.common.exception.SdkIsNotInitializedException
import kotlinx.coroutines.CoroutineScope
import ru.rustore.sdk.core.tasks.Task

public suspend fun CoroutineScope.deleteToken(
    callback: Task<Unit>.TaskResultProvider
): Unit = if (PushClient.sdkInitAwaiter.awaitInitialization()) {
    PushClient.getInstance().deleteToken(callback)
} else {
    // Without initialization the caller is told through both the log and an error result on the
    // callback.
    Log.w(
        "VkpnsClientSdk",
        "Client SDK is not initialized, did you call init method in your Application class?"
    )
    callback.setTaskErrorResult(SdkIsNotInitializedException("Client SDK is not initialized, did you call init method in your Application class?"))
}
