/*
 * Holds the initialized push SDK: one PushClient per config, with its own IO scope, feature
 * values, analytics cache, and lazily built SDK info and lifecycle component. The companion keeps
 * the current instance and an init signal that other code awaits before using it. Every call to
 * the host goes through request, which builds v1/<path> on the configured host with project_id and
 * package added and yields the reply as JSON or a failure. The analytics context lives in a
 * "client_analytics_context" JSON file.
 */
package ru.rustore.sdk.pushclient.token

import android.content.Context
import com.vk.push.common.exception.SdkIsNotInitializedException
import com.vk.push.core.feature.FeatureManager
import com.vk.push.core.filedatastore.FileDataStore
import com.vk.push.core.filedatastore.fileDataStore
import com.vk.push.core.network.http.performRequest
import com.vk.push.core.network.utils.getHostInfoHttpBuilder
import com.vk.push.core.network.utils.handleVkpnsResponse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.cache.ClientAnalyticsContextData
import ru.rustore.sdk.pushclient.cache.ExpCache
import ru.rustore.sdk.pushclient.lifecycle.AppLifecycleComponent

private val Context.analyticsContextStore: FileDataStore<ClientAnalyticsContextData>
    by fileDataStore(name = "client_analytics_context", deserializer = ClientAnalyticsContextData.DESERIALIZER)

internal class SdkInfo(val buildConfig: String)

/**
 * The initialized SDK: its config, state and the requests to the push host.
 */
internal class PushClient(val config: ClientConfig) {
    val logger = config.logger
    val clientScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Null until assigned; sendPushEvent joins it, when set, before reading exp.
    var startJob: Job? = null
    val sdkInfo: Lazy<SdkInfo> = lazy { SdkInfo(buildConfig = "7.5.0") }
    val appLifecycle: Lazy<AppLifecycleComponent> = lazy { AppLifecycleComponent(config.application) }
    val featureManager = FeatureManager()
    val expCache = ExpCache(config.application.analyticsContextStore)

    // performRequest blocks, so the token request runs on the caller's thread before the callback
    // gets its result.
    fun getToken(callback: Task<String>.TaskResultProvider) =
        callback.setResult(request("POST", "token", mapOf("sdk_type" to config.sdkType)).map { it.getString("token") })

    fun deleteToken(callback: Task<Unit>.TaskResultProvider) =
        callback.setResult(request("DELETE", "token").map { })

    /**
     * Calls v1/[path] on the push host for this project and app; the reply's JSON, or its refusal.
     */
    fun request(method: String, path: String, params: Map<String, String> = emptyMap()): Result<JSONObject> {
        val url = config.hostInfoProvider.getHostInfoHttpBuilder()
            .addPathSegments("v1/$path")
            .addQueryParameter("project_id", config.senderId)
            .addQueryParameter("package", config.application.packageName)
            .addQueryParams(params)
            .build()
        return performRequest(method, url).handleVkpnsResponse { JSONObject(it) }
    }

    class InitState {
        /**
         * Completes once; a second signalInitialized has no effect. Once completed, every wait
         * returns true at once. If it completes 1 s into a wait, that wait returns true then; if
         * it never completes, the wait returns false after 3,000 ms.
         */
        private val initialized = CompletableDeferred<Unit>()

        fun signalInitialized() {
            initialized.complete(Unit)
        }

        /**
         * True once init has run; false when it doesn't come within a few seconds.
         */
        suspend fun awaitInitialization(): Boolean = withTimeoutOrNull(INIT_WAIT_MS) { initialized.await() } != null
    }

    companion object {
        private const val INIT_WAIT_MS = 3_000L

        @Volatile
        @get:JvmName("getInstanceOrNull")
        var instance: PushClient? = null

        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val initState = InitState()
        /**
         * The same object as initState, used by the action helpers.
         */
        val sdkInitAwaiter: InitState get() = initState

        fun getInstance(): PushClient =
            instance ?: throw SdkIsNotInitializedException("Client SDK is not initialized")
    }
}

/**
 * A success value goes to setTaskSuccessResult, and the Throwable to setTaskErrorResult.
 */
internal fun <T> Task<T>.TaskResultProvider.setResult(result: Result<T>) =
    result.fold(::setTaskSuccessResult, ::setTaskErrorResult)
