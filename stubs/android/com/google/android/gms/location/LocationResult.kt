// Stand-in for Google Play services' LocationResult: the fixes of one update, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
