/*
 * Keeps startedActivities equal to the number of activities between onStart and onStop by counting
 * up and down. All other callbacks do nothing.
 */
package ru.rustore.sdk.pushclient.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the app's started activities in [component]. Callbacks come on the main thread.
 */
internal class ActivityLifecycleTracker(
    private val component: AppLifecycleComponent,
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityStarted(activity: Activity) {
        // ++ is a read then a write, not atomic; it relies on every callback coming on the main
        // thread.
        component.startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        component.startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
