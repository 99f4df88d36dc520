/*
 * Robolectric tests of the driver app against a local DriverBackEnd stub, logged in with a session
 * cookie before each test. They cover MainActivity's WebView, permission flow and foreground flag.
 * For LocationService they cover its notification, cookie-bearing location posts, and self-stop
 * without permission, after 40 minutes and on task removal. They also check that nothing is sent
 * after destroy, that background order notifications come at most once per 25 minutes with the
 * count reset while pushes are off, and that a 401 or a closed back end is survived. Main-looper
 * time is moved by hand; network results are awaited with waitUntil.
 */
package com.alvenor.driver

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.servers.DriverBackEnd
import testkit.waitUntil

@RunWith(RobolectricTestRunner::class)
class DriverAppTest {

    private val app = RuntimeEnvironment.getApplication()
    private val backEnd = DriverBackEnd()
    /**
     * idleFor moves Robolectric's clock, so the service's timers fire without real waiting.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())

    @Before
    fun logIn() {
        // Each test starts logged in; the refusal test removes this cookie to get a 401.
        CookieManager.getInstance().setCookie(backEnd.url, COOKIE)
    }

    @After
    fun stopBackEnd() = backEnd.close()

    @Test
    fun mainActivityShowsTheSiteAndStartsTheServiceOnceFineLocationIsGranted() {
        val launch = Intent(app, MainActivity::class.java).putExtra("base_url", backEnd.url)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val webView = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(backEnd.url, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(MainActivity.isForeground())

        // Nothing was granted here, so onCreate asked for permissions and started no service yet.
        val asked = shadowOf(controller.get()).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        assertNull(shadowOf(app).nextStartedService)
        // Granting every requested permission reaches the start in onRequestPermissionsResult.
        controller.get().onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, started.component?.className)
        assertEquals(backEnd.url, started.getStringExtra("base_url"))

        controller.pause()
        assertFalse(MainActivity.isForeground())
    }

    @Test
    fun theServiceRunsInTheForegroundAndPostsEveryFixWithTheSessionCookie() {
        // Made before launch, so it is the last known fix when the service starts.
        simulateFix(55.75, 37.61)
        val service = launchApp(backEnd.url).second.get()
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("driver_location_channel", ongoing.channelId)
        assertEquals("Route Helper", ongoing.extras.getString("android.title"))
        assertEquals("Геолокация активна", ongoing.extras.getString("android.text"))
        assertEquals(R.drawable.ic_notification, ongoing.smallIcon.resId)
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf("driver_location_channel", "driver_orders_channel"), channels.toSet())

        simulateFix(55.76, 37.62)
        // The last known fix, the current one and the periodic update.
        waitUntil("three fixes") { backEnd.fixes(COOKIE).size == 3 }
        // Sorting by latitude makes the check independent of the order the posts arrive in.
        assertEquals(listOf(55.75 to 37.61, 55.75 to 37.61, 55.76 to 37.62), backEnd.fixes(COOKIE).sortedBy { it.first })
    }

    @Test
    fun withoutFineLocationTheServiceStopsItself() {
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aRiseInOrdersIsNotifiedInTheBackgroundAtMostOnceIn25Minutes() {
        val (activity, _) = launchApp(backEnd.url)
        // The first poll sets the baseline; a rise while MainActivity is in the foreground posts
        // nothing.
        pollOrders(backEnd, 0)
        backEnd.addOrder("Тверская, 1", "Арбат, 10")
        pollOrders(backEnd, 0)

        activity.pause()
        backEnd.addOrder("Ленинский, 30", "Пресня, 8")
        pollOrders(backEnd, 1)
        val first = orderNotifications().single()
        assertEquals("Новая заявка в вашем радиусе", first.extras.getString("android.title"))
        assertEquals("Ленинский, 30 → Пресня, 8", first.extras.getString("android.text"))
        assertEquals(MainActivity::class.java.name, shadowOf(first.contentIntent).savedIntent.component?.className)

        backEnd.addOrder("Арбат, 1", "Тверская, 2")
        // A rise within 25 minutes of the last notification posts nothing.
        pollOrders(backEnd, 1)

        val prefs = app.getSharedPreferences("poll_prefs", 0)
        // Moving last_push_at back by 25 minutes, 1,500,000 ms, puts the last notification outside
        // the window.
        prefs.edit().putLong("last_push_at", prefs.getLong("last_push_at", 0) - 25 * 60 * 1000L).commit()
        backEnd.addOrder("Арбат, 3", "Тверская, 4")
        // With two new orders the notification shows their count instead of one route.
        backEnd.addOrder("", "")
        pollOrders(backEnd, 2)
        val second = orderNotifications().single { it !== first }
        assertEquals("Новые заявки: 2", second.extras.getString("android.title"))
        assertEquals("Откройте Route Helper, чтобы посмотреть", second.extras.getString("android.text"))
    }

    @Test
    fun withPushesOffNothingIsShownAndTheCountStartsAfresh() {
        val (activity, _) = launchApp(backEnd.url)
        activity.pause()
        pollOrders(backEnd, 0)
        backEnd.setPushEnabled(false)
        backEnd.addOrder("Тверская, 1", "Арбат, 10")
        // An order added while pushes are off must never notify. The first poll after pushes
        // return takes the current count as its baseline.
        pollOrders(backEnd, 0)
        backEnd.setPushEnabled(true)
        pollOrders(backEnd, 0)
        backEnd.addOrder("Арбат, 1", "Тверская, 2")
        pollOrders(backEnd, 1)
    }

    @Test
    fun theServiceStopsAfter40MinutesAndWhenItsTaskIsRemoved() {
        val service = launchApp(backEnd.url).second
        // After 39 minutes the service still runs; one more minute reaches the 40-minute limit.
        mainLooper.idleFor(Duration.ofMinutes(39))
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        mainLooper.idleFor(Duration.ofMinutes(1))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        val removed = Robolectric.buildService(LocationService::class.java).create().get()
        removed.onTaskRemoved(null)
        assertTrue(shadowOf(removed).isStoppedBySelf)
    }

    @Test
    fun afterOnDestroyNoFixIsSentAndNoPollRuns() {
        val service = launchApp(backEnd.url).second
        // Started again, as when MainActivity opens once more.
        service.startCommand(0, 2)
        // Answers both starts' requests for the current fix; the periodic update comes once.
        simulateFix(55.76, 37.62)
        waitUntil("the fixes") { backEnd.fixes(COOKIE).size >= 3 }
        service.destroy()
        simulateFix(55.77, 37.63)
        // A minute of looper time would fire any periodic update or poll still scheduled, and the
        // sleep lets background threads send anything late.
        mainLooper.idleFor(Duration.ofMinutes(1))
        Thread.sleep(300)
        // Only the three location posts made before destroy, and no new_orders_count poll at all.
        assertEquals(List(3) { "POST /driver_api/update_location" }, backEnd.requests)
    }

    @Test
    fun theServiceGoesOnAfterARefusedOrUnreachableBackEnd() {
        // Without the session cookie the back end answers 401, which the service must log and
        // survive.
        CookieManager.getInstance().removeAllCookies(null)
        launchApp(backEnd.url)
        simulateFix(55.76, 37.62)
        waitUntil("the refusal to be logged") {
            ShadowLog.getLogsForTag("LocationService").any { it.msg == "Location send failed: HTTP 401" }
        }
        CookieManager.getInstance().setCookie(backEnd.url, COOKIE)
        simulateFix(55.77, 37.63)
        waitUntil("the next fix") { backEnd.fixes(COOKIE) == listOf(55.77 to 37.63) }

        backEnd.close()
        // With the back end closed, 20 s of looper time fires the poll timer, whose failure must
        // be logged.
        mainLooper.idleFor(Duration.ofSeconds(20))
        waitUntil("the failed poll to be logged") {
            ShadowLog.getLogsForTag("LocationService").any { it.msg == "Error checking new orders" }
        }
    }
}
