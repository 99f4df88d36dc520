// Stand-in for Google Play services' LocationCallback: receives each fix that
// FusedLocationProviderClient gets from LocationManager.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}
