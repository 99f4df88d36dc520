package com.alvenor.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.servers.DriverBackEnd
import testkit.waitUntil

const val COOKIE = "session=driver-1"

/**
 * Launches MainActivity on [baseUrl] with its permissions granted and starts the LocationService
 * it asks for, as Android would.
 */
fun launchApp(baseUrl: String): Pair<ActivityController<MainActivity>, ServiceController<LocationService>> {
    val app = RuntimeEnvironment.getApplication()
    // Granted before launch, so onCreate starts the service without asking.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    val launch = Intent(app, MainActivity::class.java).putExtra("base_url", baseUrl)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    // Built from the intent MainActivity sent, so it carries the base_url extra.
    val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService)
    return activity to service.create().startCommand(0, 1)
}

/** A GPS fix, 8 s (the update interval) after the previous one. */
fun simulateFix(lat: Double, lng: Double) {
    // Moves the clock 8 s so this fix comes one update interval after the last.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        time = System.currentTimeMillis()
        // Both times come from the current clocks, so the fix reads as current.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(fix)
    // Runs the listener callbacks the simulated fix posted.
    shadowOf(Looper.getMainLooper()).idle()
}

fun orderNotifications(): List<Notification> =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        .allNotifications.filter { it.channelId == "driver_orders_channel" }

/**
 * Lets the 20 s poll timer fire and waits for its check of new_orders_count to finish with
 * [expectedNotifications] order notifications posted.
 */
fun pollOrders(backEnd: DriverBackEnd, expectedNotifications: Int) {
    // Counts earlier polls so the wait below needs a new one.
    val polls = backEnd.requests.count { it == "GET /driver_api/new_orders_count" }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
    waitUntil("the orders poll") { backEnd.requests.count { it == "GET /driver_api/new_orders_count" } > polls }
    // At least here; the exact count is checked after the sleep.
    waitUntil("$expectedNotifications order notifications") { orderNotifications().size >= expectedNotifications }
    // The poll thread updates its baseline after the reply; a notification it should not post
    // would come within this time.
    Thread.sleep(300)
    check(orderNotifications().size == expectedNotifications) { "${orderNotifications().size} order notifications" }
}
