/*
 * Runs a foreground service that reports the device position to a server and polls the same server
 * for new orders. onStartCommand takes the server root from the "base_url" extra and shows the
 * persistent notification. It then starts location updates, the order poll and a 40-minute stop
 * timer, and onDestroy unregisters the location callback and clears both handlers. Each location
 * fix and each poll sends its HTTP request from a new background thread, carrying the cookies the
 * app's WebView holds for baseUrl. The poll keeps the last seen order count in lastKnownOrderCount
 * and compares each new count with it to decide whether to post an order notification.
 */
package com.alvenor.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * onBind returns null, so the service is driven only through start intents.
 */
class LocationService : Service() {

    companion object {
        private const val TAG = "LocationService"
        private const val CHANNEL_ID = "driver_location_channel"
        private const val NOTIFICATION_ID = 1
        /**
         * Desired fix interval; the request built in startLocationUpdates also accepts fixes as
         * close as 4000 ms apart.
         */
        private const val LOCATION_INTERVAL_MS = 8000L
        /**
         * Used both as the delay before the first order check and between later checks, so the
         * first check runs 20 s after start, not at once.
         */
        private const val ORDERS_POLL_INTERVAL_MS = 20000L
        private const val ORDERS_CHANNEL_ID = "driver_orders_channel"
        // Авто-стоп через 40 минут (экономия батареи)
        private const val AUTO_STOP_MS = 40 * 60 * 1000L
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    /**
     * Replaced by the "base_url" extra when a start intent carries one; a null intent, as in a
     * sticky restart, keeps the current value.
     */
    private var baseUrl: String = "https://driver.example"
    private var ordersHandler: Handler? = null
    /**
     * -1 means no baseline yet: the next successful poll only records the count and cannot raise a
     * notification.
     */
    private var lastKnownOrderCount: Int = -1
    private var autoStopHandler: Handler? = null
    private var autoStopRunnable: Runnable? = null

    /**
     * Both channels are created before onStartCommand calls startForeground, which needs
     * CHANNEL_ID to exist on API 26 and later.
     */
    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        createNotificationChannel()
        createOrdersNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        baseUrl = intent?.getStringExtra("base_url") ?: baseUrl
        startForeground(NOTIFICATION_ID, buildNotification())
        startLocationUpdates()
        startOrdersPolling()
        scheduleAutoStop()
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The catch also covers an uninitialized locationCallback, whose access throws if
            // onStartCommand never ran.
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Error removing location updates", e)
        }
        ordersHandler?.removeCallbacksAndMessages(null)
        ordersHandler = null
        // If autoStopRunnable is null, the elvis returns from onDestroy here and leaves the two
        // fields below as they are.
        autoStopHandler?.removeCallbacks(autoStopRunnable ?: return)
        autoStopHandler = null
        autoStopRunnable = null
    }

    /** При свайпе из задачи — сразу останавливаем сервис (не ждём START_STICKY) */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }

    /**
     * Posts a one-shot stopSelf on the main looper 2,400,000 ms (40 × 60 × 1000) after the latest
     * start command.
     */
    private fun scheduleAutoStop() {
        autoStopRunnable?.let { autoStopHandler?.removeCallbacks(it) }
        autoStopHandler = Handler(Looper.getMainLooper())
        autoStopRunnable = Runnable {
            Log.i(TAG, "Auto-stopping service after 40 minutes to save battery")
            stopSelf()
        }
        // The timer starts when onStartCommand runs; each call cancels the previous timer and
        // creates a new handler and runnable.
        autoStopHandler?.postDelayed(autoStopRunnable!!, AUTO_STOP_MS)
    }

    private fun startLocationUpdates() {
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            LOCATION_INTERVAL_MS
        ).apply {
            // Fixes may be delivered every 4 s when available, half of LOCATION_INTERVAL_MS.
            setMinUpdateIntervalMillis(4000L)
            // Updates begin with whatever fix is available instead of waiting for a high-accuracy
            // first one.
            setWaitForAccurateLocation(false)
        }.build()

        // A second start replaces the callback, so the previous one is removed first.
        if (::locationCallback.isInitialized) fusedLocationClient.removeLocationUpdates(locationCallback)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result without a last location is dropped and nothing is sent.
                val location = result.lastLocation ?: return
                val lat = location.latitude
                val lng = location.longitude
                Log.d(TAG, "Location: $lat, $lng")
                sendLocationToServer(lat, lng)
            }
        }

        // The callback is assigned before this check, so onDestroy can still remove it. Without
        // the permission the service stops itself, while onStartCommand still schedules polling
        // and the auto-stop, which onDestroy then clears.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            stopSelf()
            return
        }

        // Получить последнюю известную позицию сразу
        try {
            // Sends the cached position at once, if the provider has one, so the server gets a
            // point before the first periodic fix.
            fusedLocationClient.lastLocation.addOnSuccessListener { loc: Location? ->
                loc?.let { sendLocationToServer(it.latitude, it.longitude) }
            }.addOnFailureListener { e -> Log.w(TAG, "lastLocation failed", e) }
        } catch (e: Exception) {
            Log.w(TAG, "lastLocation exception", e)
        }

        // Запросить текущую позицию (не только из кэша)
        try {
            // Nothing here cancels the token, so the request runs until the provider answers or
            // fails.
            val cts = CancellationTokenSource()
            fusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                cts.token
            ).addOnSuccessListener { loc: Location? ->
                loc?.let { sendLocationToServer(it.latitude, it.longitude) }
            }.addOnFailureListener { e -> Log.w(TAG, "getCurrentLocation failed", e) }
        } catch (e: Exception) {
            Log.w(TAG, "getCurrentLocation exception", e)
        }

        // Callbacks arrive on the main looper. Each one only starts a thread in
        // sendLocationToServer, so the main thread never waits on the network.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
    }

    /**
     * One new thread per fix, with no retry; success or failure is only logged.
     */
    private fun sendLocationToServer(lat: Double, lng: Double) {
        thread {
            try {
                val url = URL("${baseUrl}/driver_api/update_location")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // Получить сессионные куки из WebView
                val cookies = CookieManager.getInstance().getCookie(baseUrl)
                if (!cookies.isNullOrEmpty()) {
                    conn.setRequestProperty("Cookie", cookies)
                }

                // For a fix at 55.75, 37.62 the body is {"lat":55.75,"lng":37.62}.
                val body = """{"lat":$lat,"lng":$lng}"""
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(body)
                wr.flush()
                wr.close()

                // Reading responseCode completes the request; only 200 counts as success.
                val code = conn.responseCode
                if (code == 200) {
                    Log.d(TAG, "Location sent OK")
                } else {
                    Log.w(TAG, "Location send failed: HTTP $code")
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Error sending location", e)
            }
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on API 26 and later; below that NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Геолокация водителя",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Отслеживание местоположения для получения заказов"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Ongoing, low-priority notification that startForeground requires while the service runs.
     */
    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Route Helper")
            .setContentText("Геолокация активна")
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    // ---- Новые заказы: интервальный опрос сервера ----

    private fun startOrdersPolling() {
        // Clears runnables from an earlier start command, so repeated starts leave a single
        // polling loop.
        ordersHandler?.removeCallbacksAndMessages(null)
        ordersHandler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                checkNewOrders()
                // checkNewOrders only starts a thread, so the next check is posted 20 s later
                // whatever the request takes, and slow requests can overlap.
                ordersHandler?.postDelayed(this, ORDERS_POLL_INTERVAL_MS)
            }
        }
        ordersHandler?.postDelayed(runnable, ORDERS_POLL_INTERVAL_MS)
    }

    /** Проверить кол-во новых заказов на сервере и показать пуш уведомление если появились новые */
    private fun checkNewOrders() {
        thread {
            try {
                val url = URL("${baseUrl}/driver_api/new_orders_count")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                val cookies = CookieManager.getInstance().getCookie(baseUrl)
                if (!cookies.isNullOrEmpty()) {
                    conn.setRequestProperty("Cookie", cookies)
                }

                val code = conn.responseCode
                if (code == 200) {
                    val response = conn.inputStream.bufferedReader().readText()
                    // For {"count": 3, "push_enabled": true} this captures 3. A missing or
                    // unparsable count becomes 0.
                    val countMatch = Regex(""""count"\s*:\s*(\d+)""").find(response)
                    val newCount = countMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    // Выключатель уведомлений в настройках кабинета
                    val pushEnabled = !Regex(""""push_enabled"\s*:\s*false""").containsMatchIn(response)
                    if (!pushEnabled) {
                        // Пока выключено — не показываем и не копим счётчик
                        lastKnownOrderCount = -1
                        conn.disconnect()
                        return@thread
                    }

                    // Only a rise over a known baseline qualifies: going from 2 to 5 gives diff 3,
                    // while a drop just lowers the baseline.
                    if (lastKnownOrderCount >= 0 && newCount > lastKnownOrderCount) {
                        // Не дублируем при открытом приложении и не чаще 1 раза в 25 минут
                        if (!MainActivity.isForeground()) {
                            val lastPush = getSharedPreferences("poll_prefs", MODE_PRIVATE)
                                .getLong("last_push_at", 0L)
                            // 25 × 60 × 1000 = 1,500,000 ms. With no stored time the default 0
                            // lets the first push through. Rises skipped here still advance the
                            // baseline, so those orders are not reported later.
                            if (System.currentTimeMillis() - lastPush >= 25 * 60 * 1000L) {
                                val diff = newCount - lastKnownOrderCount
                                // Подтягиваем детали самого свежего заказа
                                val detail = fetchNewestOrderSummary()
                                showOrderNotification(diff, detail)
                                getSharedPreferences("poll_prefs", MODE_PRIVATE).edit()
                                    .putLong("last_push_at", System.currentTimeMillis()).apply()
                            }
                        }
                    }
                    lastKnownOrderCount = newCount
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Error checking new orders", e)
            }
        }
    }

    /** Детали самого свежего заказа: "Откуда → Куда". null если не удалось. */
    private fun fetchNewestOrderSummary(): String? {
        // Any failure, including a non-JSON body, yields null, and the caller then shows generic
        // text.
        return try {
            val url = URL("${baseUrl}/driver_api/get_new_orders")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            val cookies = CookieManager.getInstance().getCookie(baseUrl)
            if (!cookies.isNullOrEmpty()) conn.setRequestProperty("Cookie", cookies)
            if (conn.responseCode != 200) { conn.disconnect(); return null }
            val response = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            val ordersArr = org.json.JSONObject(response).optJSONArray("orders") ?: return null
            var newest: org.json.JSONObject? = null
            for (i in 0 until ordersArr.length()) {
                val o = ordersArr.optJSONObject(i) ?: continue
                // Keeps the order with the highest id, treating a missing id as 0: ids 7, 12 and 9
                // select 12.
                if (newest == null || o.optInt("id", 0) > newest.optInt("id", 0)) newest = o
            }
            val order = newest ?: return null
            val pickup = order.optString("pickup_address").trim()
            val dest = order.optString("destination_address").trim()
            // With both addresses the result is "pickup → destination". With only one, that one
            // alone. With neither, the result is empty and becomes null.
            val summary = if (pickup.isNotEmpty() && dest.isNotEmpty()) "$pickup → $dest" else (pickup + dest).trim()
            if (summary.isEmpty()) null else summary
        } catch (_: Exception) { null }
    }

    /** Пуш уведомление (заголовок + подзаголовок с деталями) */
    private fun showOrderNotification(newCount: Int, detail: String?) {
        // newCount here is the increase passed in by checkNewOrders, not the server's total.
        val title = if (newCount == 1) "Новая заявка в вашем радиусе" else "Новые заявки: $newCount"
        val sub = detail ?: "Откройте Route Helper, чтобы посмотреть"

        // Тап по уведомлению открывает приложение
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        launch?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pending = launch?.let {
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. FLAG_ONE_SHOT
            // lets the tap be used once.
            // Each notification gets its own request code, so a tap on one leaves the others'
            // intents in place.
            PendingIntent.getActivity(
                this, System.currentTimeMillis().toInt(), it,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // Большая иконка — из самой иконки приложения
        val largeIcon = try {
            // A drawable with no intrinsic size reports -1, and createBitmap rejects non-positive
            // sizes, hence the floor of 1. Any error leaves the notification without a large icon.
            val d = packageManager.getApplicationIcon(applicationInfo)
            val bmp = android.graphics.Bitmap.createBitmap(
                d.intrinsicWidth.coerceAtLeast(1), d.intrinsicHeight.coerceAtLeast(1),
                android.graphics.Bitmap.Config.ARGB_8888
            )
            val canvas = android.graphics.Canvas(bmp)
            d.setBounds(0, 0, canvas.width, canvas.height)
            d.draw(canvas)
            bmp
        } catch (_: Exception) { null }

        val builder = NotificationCompat.Builder(this, ORDERS_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(sub)
            .setStyle(NotificationCompat.BigTextStyle().bigText(sub))
            .setSmallIcon(R.drawable.ic_notification)
            .apply { if (largeIcon != null) setLargeIcon(largeIcon) }
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .apply { if (pending != null) setContentIntent(pending) }

        val notification = builder.build()

        val manager = getSystemService(NotificationManager::class.java)
        // The id is the current time truncated to Int, so each push appears alongside earlier ones
        // instead of replacing them.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    private fun createOrdersNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance allows heads-up display with sound and vibration, unlike the
            // low-importance location channel.
            val channel = NotificationChannel(
                ORDERS_CHANNEL_ID,
                "Новые заказы",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Уведомления о новых заказах"
                enableVibration(true)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
