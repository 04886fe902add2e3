// Stand-in for Google Play services' fused location provider (play-services-location), which only
// works through the Play services app on a device. It hands on to the platform's LocationManager
// (GPS provider), with only the members that MainActivity and GpsService call.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        // Unlike the fused provider, this always uses GPS, ignores interval and priority, and
        // throttles only by fastestInterval.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, 0f,
            listener, looper ?: Looper.myLooper() ?: Looper.getMainLooper())
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationRequest {
    var interval: Long = 0
    var fastestInterval: Long = 0
    var priority: Int = PRIORITY_HIGH_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic
        fun create() = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>) {
    /** The newest fix. */
    val lastLocation: Location get() = locations.last()
}
