/*
 * Shows the driver's site in a WebView with JavaScript on, and starts LocationService as a
 * foreground service once fine location is granted. The grant can already be held in onCreate or
 * arrive later in onRequestPermissionsResult. The URL comes from the "base_url" extra and is
 * passed on to the service under the same key. A process-wide flag is true from onResume until
 * onPause.
 */
package com.alvenor.driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Shows the driver's web page and starts LocationService once fine location is granted.
 */
class MainActivity : Activity() {

    companion object {
        private const val PERMISSION_REQUEST_CODE = 1

        /**
         * Volatile, so a read from another thread sees the latest value.
         */
        @Volatile
        private var foreground = false

        /** True while the activity is between onResume and onPause. */
        fun isForeground(): Boolean = foreground
    }

    private lateinit var baseUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseUrl = intent.getStringExtra("base_url") ?: "https://driver.example"
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        webView.loadUrl(baseUrl)

        // From API 33, notifications are checked too; below that, takeIf gives null and
        // listOfNotNull drops it. Only the permissions not yet granted remain.
        val missing = listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // When fine location is already held, the service starts at once, and the request below
        // may still ask for notifications.
        if (Manifest.permission.ACCESS_FINE_LOCATION !in missing) startLocationService()
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val fine = permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine location is found by its position, since notifications may share the array.
        // getOrNull covers a shorter grantResults, and a denial starts nothing.
        if (requestCode == PERMISSION_REQUEST_CODE && fine >= 0 && grantResults.getOrNull(fine) == PackageManager.PERMISSION_GRANTED) {
            startLocationService()
        }
    }

    override fun onResume() {
        super.onResume()
        foreground = true
    }

    override fun onPause() {
        super.onPause()
        foreground = false
    }

    private fun startLocationService() {
        ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java).putExtra("base_url", baseUrl))
    }
}
