// Stand-in for Google Maps' model classes (play-services-maps): the positions, markers and icons
// that MainActivity gives the map stand-in, with only the members that it calls.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

class Marker(var position: LatLng)

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }

    fun icon(descriptor: BitmapDescriptor) = apply { icon = descriptor }
}

class BitmapDescriptor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}
