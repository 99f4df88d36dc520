/*
 * Public entry point of the push SDK. init builds a ClientConfig and installs one PushClient
 * instance while holding a lock on PushClient. It then registers activity lifecycle tracking and
 * launches the client start job. Each API method creates a Task and its provider, launches the
 * matching action on PushClient.scope with Dispatchers.IO, and returns the Task at once, so
 * results arrive later through listeners. The isInitialized flag and PushClient.instance both
 * guard against a repeat setup. Test mode passes both guards and replaces the running client,
 * cancelling its coroutines first.
 */
package ru.rustore.sdk.pushclient

import android.app.Application
import android.content.Context
import com.vk.push.common.AppInfo
import com.vk.push.common.clientid.ClientIdCallback
import com.vk.push.core.ipc.RuStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import ru.rustore.sdk.core.config.RuStoreInternalConfig
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.common.addQaInfo
import ru.rustore.sdk.pushclient.common.logger.DefaultLogger
import ru.rustore.sdk.pushclient.common.logger.Logger
import ru.rustore.sdk.pushclient.lifecycle.ActivityLifecycleTracker
import ru.rustore.sdk.pushclient.messaging.model.TestNotificationPayload
import ru.rustore.sdk.pushclient.notification.TestNotificationContent
import ru.rustore.sdk.pushclient.token.CheckPushAvailabilityAction
import ru.rustore.sdk.pushclient.token.ClientConfig
import ru.rustore.sdk.pushclient.token.PushClient
import ru.rustore.sdk.pushclient.token.SendTestNotificationAction
import ru.rustore.sdk.pushclient.token.StartClientAction
import ru.rustore.sdk.pushclient.token.SubscribeToTopicAction
import ru.rustore.sdk.pushclient.token.UnsubscribeFromTopicAction
import ru.rustore.sdk.pushclient.token.deleteToken
import ru.rustore.sdk.pushclient.token.getToken

object RuStorePushClient {

    /**
     * Volatile so that a write made in init on one thread is seen by isInitialized() on another.
     * It is set only after initVkpnsClient returns without throwing.
     */
    @Volatile
    private var isInitialized = false

    @Deprecated(
        "Use checkPushAvailability() without arguments",
        ReplaceWith("RuStorePushClient.checkPushAvailability()", "ru.rustore.sdk.pushclient.RuStorePushClient"),
        DeprecationLevel.WARNING,
    )
    /**
     * The context argument is ignored, and the call goes to the no-argument overload.
     */
    fun checkPushAvailability(context: Context): Task<FeatureAvailabilityResult> {
        return checkPushAvailability()
    }

    @JvmOverloads
    fun init(
        application: Application,
        projectId: String,
        logger: Logger = DefaultLogger("RuStorePushClient"),
        internalConfig: Map<String, Any>? = null,
        providers: List<AppInfo>? = null,
        testModeEnabled: Boolean = false,
        clientIdCallback: ClientIdCallback? = null,
    ) {
        // A repeat call with testModeEnabled false only logs a warning and returns, so the first
        // configuration stays in place. With testModeEnabled true the call falls through and
        // reinitialises the client.
        if (isInitialized && !testModeEnabled) {
            logger.warn(message = "RuStorePushClient already initialized")
            return
        }
        // The check uses isBlank, so both "" and "   " make error() throw IllegalStateException
        // before any client state changes.
        if (projectId.isBlank()) {
            error("projectId can't be empty")
        }
        // sdkType is read from the parsed internal config, and the raw map is passed on as well so
        // that addQaInfo can use it.
        initVkpnsClient(
            application = application,
            projectId = projectId,
            logger = logger,
            providers = providers,
            testModeEnabled = testModeEnabled,
            clientIdCallback = clientIdCallback,
            sdkType = RuStoreInternalConfig.create(internalConfig).sdkType.value,
            internalConfig = internalConfig
        )
        isInitialized = true
    }

    private fun initVkpnsClient(
        application: Application,
        projectId: String,
        logger: Logger,
        providers: List<AppInfo>?,
        testModeEnabled: Boolean,
        clientIdCallback: ClientIdCallback?,
        sdkType: String,
        internalConfig: Map<String, Any>? = null
    ) {
        // projectId becomes senderId. Interceptor lists are empty, no token manager or lifecycle
        // listener is supplied, and a null providers list becomes an empty list.
        val config = ClientConfig(
            application = application,
            senderId = projectId,
            clientIdCallback = clientIdCallback,
            logger = logger,
            retrofitInterceptors = emptyList(),
            wsInterceptors = emptyList(),
            tokenManager = null,
            lifecycleListener = null,
            appInfo = RuStore.getAppInfo(),
            providers = providers ?: emptyList(),
            testModeEnabled = testModeEnabled,
            sdkType = sdkType
        )
        .addQaInfo(internalConfig)

        // Locking on PushClient makes the check and replacement of PushClient.instance one step,
        // so concurrent init calls cannot both create a client.
        synchronized(PushClient) {
            // This repeats the guard in init at the PushClient level: outside test mode, an
            // existing instance is kept.
            if (PushClient.instance != null && !config.testModeEnabled) {
                config.logger.warn(message = "Client SDK has been already initialized")
                return
            }
            // In test mode, the old client's own scope is cancelled and the children of the shared
            // PushClient.scope are cancelled too. This stops work launched for the old client
            // before the new instance replaces it.
            if (PushClient.instance != null) {
                PushClient.getInstance().clientScope.apply {
                    cancel()
                    coroutineContext.cancelChildren()
                }
                PushClient.scope.coroutineContext.cancelChildren()
            }

            // The instance is assigned before signalInitialized, so anything waiting on initState
            // finds it non-null.
            PushClient.instance = PushClient(config)
            PushClient.initState.signalInitialized()

            PushClient.getInstance().run {
                // Reading the SDK info initializes its lazy holder; the version below is a compile-time constant
                sdkInfo.value.buildConfig
                this.logger.info(message = "Client SDK is initialized. Version: 7.5.0")
                // An ActivityLifecycleTracker bound to the app lifecycle component is registered
                // on its lifecycle dispatcher, and the remaining arguments are passed as null.
                appLifecycle.value.also { appLifecycleComponent ->
                    appLifecycleComponent.applicationHolder.lifecycleDispatcher.registerActivityLifecycleCallback(
                        ActivityLifecycleTracker(appLifecycleComponent), null, null, null, null, null, null,
                    )
                }
                // The start action runs on the client's own scope, so the test-mode path above
                // cancels it along with that scope. Its Job is kept in startJob.
                startJob = clientScope.launch { StartClientAction(this@run) }
            }
        }
    }

    // ========================================
    //  API methods
    // ========================================

    fun checkPushAvailability(): Task<FeatureAvailabilityResult> = run {
        // The outer task is the one returned to callers, and the inner task receives the raw
        // outcome of the availability check.
        val (task, provider) = Task.create<FeatureAvailabilityResult>()
        val (taskCheck, providerCheck) = Task.create<Unit>()
        PushClient.scope.launch(Dispatchers.IO) { CheckPushAvailabilityAction(providerCheck) }
        // In this code the outer task is only ever completed as a success. A failed check becomes
        // Unavailable carrying the error, and any Throwable that is not a RuStoreException is
        // wrapped in one.
        taskCheck.addOnSuccessListener {
            provider.setTaskSuccessResult(FeatureAvailabilityResult.Available)
        }.addOnFailureListener { exc ->
            val exception = exc as? RuStoreException ?: RuStoreException(exc)
            provider.setTaskSuccessResult(FeatureAvailabilityResult.Unavailable(exception))
        }
        task
    }

    fun getToken(): Task<String> = run {
        val (task, provider) = Task.create<String>()
        // Because it is called with the provider argument, this resolves to the imported top-level
        // getToken, not to this method. The deleteToken call below resolves the same way.
        PushClient.scope.launch(Dispatchers.IO) { getToken(provider) }
        task
    }

    fun deleteToken(): Task<Unit> = run {
        val (task, provider) = Task.create<Unit>()
        PushClient.scope.launch(Dispatchers.IO) { deleteToken(provider) }
        task
    }

    fun subscribeToTopic(topic: String): Task<Unit> = run {
        val (task, provider) = Task.create<Unit>()
        PushClient.scope.launch(Dispatchers.IO) { SubscribeToTopicAction(topic, provider) }
        task
    }

    fun unsubscribeFromTopic(topic: String): Task<Unit> = run {
        val (task, provider) = Task.create<Unit>()
        PushClient.scope.launch(Dispatchers.IO) { UnsubscribeFromTopicAction(topic, provider) }
        task
    }

    fun sendTestNotification(testNotificationPayload: TestNotificationPayload):
            Task<Unit> = run {
        // The public payload is copied into TestNotificationContent before the launch, with data
        // mapped to messageData.
        val testData = TestNotificationContent(
            title = testNotificationPayload.title,
            body = testNotificationPayload.body,
            imgUrl = testNotificationPayload.imgUrl,
            messageData = testNotificationPayload.data,
        )
        val (task, provider) = Task.create<Unit>()
        PushClient.scope.launch(Dispatchers.IO) { SendTestNotificationAction(testData = testData, provider) }
        task
    }

    /**
     * Reports only this object's flag, not whether PushClient.instance exists.
     */
    fun isInitialized(): Boolean = isInitialized
}
