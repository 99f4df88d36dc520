/*
 * Runs the driver app end to end under Robolectric against DriverBackEnd and prints each step
 * rather than asserting it. A session cookie is set and MainActivity is launched with the back
 * end's URL. Answering its permission request makes it start LocationService, whose fixes then
 * reach the back end under that cookie. With the activity stopped, order polls run against a
 * growing order list, and the run ends by removing the task. The steps depend on their order,
 * since each reads state the one before left, such as the started-service intent or the foreground
 * flag.
 */
package com.alvenor.driver

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.DriverBackEnd
import testkit.waitUntil

/**
 * Starts the driver app as Android would, against the back end stand-in, and prints what happens:
 * `mvn -q test -Dtest=RunApp`.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() = DriverBackEnd().use { backEnd ->
        val app = RuntimeEnvironment.getApplication()
        // The login the web page does leaves a session cookie.
        CookieManager.getInstance().setCookie(backEnd.url, COOKIE)
        val launch = Intent(app, MainActivity::class.java).putExtra("base_url", backEnd.url)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        // The WebView is taken as the first child of the content view, so the cast fails if
        // MainActivity puts any other view first.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        println("MainActivity shows ${shadowOf(webView).lastLoadedUrl}; in the foreground: ${MainActivity.isForeground()}")

        val asked = shadowOf(activity).lastRequestedPermission
        println("It asks for ${asked.requestedPermissions.joinToString()}; the driver allows them")
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Granting in the shadow does not reach the activity by itself. This call delivers the
        // answer, after which a started service is expected.
        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )

        val started = shadowOf(app).nextStartedService
        println("It starts ${started.component?.shortClassName} with base_url ${started.getStringExtra("base_url")}")
        simulateFix(55.7512, 37.6184)
        // Built from the intent the activity started, so the service gets the same base_url extra;
        // it passes no flags and start id 1.
        val service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1).get()
        val ongoing = shadowOf(service).lastForegroundNotification
        println(
            "Foreground notification on ${ongoing.channelId}: ${ongoing.extras.getString("android.title")} / " +
                ongoing.extras.getString("android.text")
        )
        simulateFix(55.7601, 37.6250)
        simulateFix(55.7688, 37.6399)
        waitUntil("the fixes") { backEnd.fixes(COOKIE).size >= 4 }
        Thread.sleep(300)
        println("The back end got these fixes with $COOKIE: ${backEnd.fixes(COOKIE)}")

        controller.pause().stop()
        println("MainActivity goes to the background; in the foreground: ${MainActivity.isForeground()}")
        // Orders are added between polls (none, then one, then two more), so the order count rises
        // twice.
        pollOrders(backEnd, 0)
        backEnd.addOrder("Тверская, 1", "Арбат, 10")
        pollOrders(backEnd, 1)
        backEnd.addOrder("Ленинский проспект, 30", "Пресненская набережная, 8")
        backEnd.addOrder("Кутузовский проспект, 5", "Садовая-Кудринская, 2")
        pollOrders(backEnd, 1)
        println("The back end answered: ${backEnd.requests.groupingBy { it }.eachCount()}")
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("Notification on ${it.channelId}: ${it.extras.getString("android.title")} / ${it.extras.getString("android.text")}")
        }
        println("Order notifications after two rises (the second within 25 minutes of the first): ${orderNotifications().size}")
        service.onTaskRemoved(null)
        println("After the task is removed, the service stopped itself: ${shadowOf(service).isStoppedBySelf}")
    }
}
