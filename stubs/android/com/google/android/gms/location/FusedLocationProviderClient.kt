// Stand-in for Google Play services' fused location client: it asks android.location.LocationManager
// for GPS fixes and gives real com.google.android.gms.tasks Tasks.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(private val context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    val lastLocation: Task<Location>
        get() = Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    /**
     * priority is ignored and only the GPS provider is asked, unlike Play services, whose fused
     * client chooses and combines location sources by priority.
     */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location> {
        val source = TaskCompletionSource<Location>()
        val signal = CancellationSignal()
        cancellationToken.onCanceledRequested { signal.cancel() }
        locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, context.mainExecutor) {
            source.trySetResult(it)
        }
        return source.task
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        synchronized(listeners) { listeners.put(callback, listener) }?.let(locationManager::removeUpdates)
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.request, Handler(looper)::post, listener)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        synchronized(listeners) { listeners.remove(callback) }?.let(locationManager::removeUpdates)
        return Tasks.forResult(null)
    }
}
