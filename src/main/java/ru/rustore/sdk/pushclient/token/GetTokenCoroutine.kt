/*
 * Waits for SDK initialization, then asks the PushClient instance for the token or reports that
 * the SDK is not initialized.
 */
package ru.rustore.sdk.pushclient.token

import android.util.Log
import com.vk.push.common.exception.SdkIsNotInitializedException
import kotlinx.coroutines.CoroutineScope
import ru.rustore.sdk.core.tasks.Task

/**
 * Получить актуальный токен RuStore Push.
 *
 * @param callback Receives the token or an error.
 */
public suspend fun CoroutineScope.getToken(
    callback: Task<String>.TaskResultProvider
): Unit = if (PushClient.sdkInitAwaiter.awaitInitialization()) {
    // The token arrives later through callback, and this function returns Unit in both branches.
    PushClient.getInstance().getToken(callback)
} else {
    Log.w(
        "VkpnsClientSdk",
        "Client SDK is not initialized, did you call init method in your Application class?"
    )
    // Even without initialization the callback receives one result, an error, so a caller waiting
    // on it is not left without an answer.
    callback.setTaskErrorResult(SdkIsNotInitializedException("Client SDK is not initialized, did you call init method in your Application class?"))
}
