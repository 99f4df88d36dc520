// Stand-in for Google Play services' LocationRequest: it builds the android.location.LocationRequest
// that FusedLocationProviderClient hands to LocationManager (priorities share their values).
package com.google.android.gms.location

class LocationRequest private constructor(internal val request: android.location.LocationRequest) {

    class Builder(priority: Int, intervalMillis: Long) {
        private val builder = android.location.LocationRequest.Builder(intervalMillis).setQuality(priority)

        fun setMinUpdateIntervalMillis(minUpdateIntervalMillis: Long): Builder =
            apply { builder.setMinUpdateIntervalMillis(minUpdateIntervalMillis) }

        /**
         * Here the flag is ignored, unlike Play services, which keeps it in the request.
         */
        fun setWaitForAccurateLocation(waitForAccurateLocation: Boolean): Builder = this

        fun build(): LocationRequest = LocationRequest(builder.build())
    }
}
