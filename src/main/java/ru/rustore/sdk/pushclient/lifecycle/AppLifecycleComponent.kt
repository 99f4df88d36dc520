package ru.rustore.sdk.pushclient.lifecycle

import android.app.Application

/**
 * The app's lifecycle as the SDK sees it: how many of its activities are started.
 */
internal class AppLifecycleComponent(application: Application) {
    val applicationHolder = ApplicationHolder(application)

    /**
     * Volatile for readers on other threads. ++ and -- are not atomic, so they rely on callbacks
     * coming on the main thread.
     */
    @Volatile
    var startedActivities = 0

    class ApplicationHolder(application: Application) {
        val lifecycleDispatcher = LifecycleDispatcher(application)
    }

    class LifecycleDispatcher(private val application: Application) {
        fun registerActivityLifecycleCallback(vararg callbacks: Application.ActivityLifecycleCallbacks?) {
            // Null entries are skipped. The same callback passed twice would count each start
            // twice.
            callbacks.filterNotNull().forEach(application::registerActivityLifecycleCallbacks)
        }
    }
}
