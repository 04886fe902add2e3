// Stand-in for Google Maps' model classes (play-services-maps): the positions, markers and icons
// that MainActivity gives the map stand-in, with only the members that it calls.
package com.google.android.gms.maps.model

/**
 * Unlike Maps' LatLng, this neither clamps latitude nor wraps longitude.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class Marker(var position: LatLng)

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set

    fun position(latLng: LatLng) = apply { position = latLng }

    /** The blank map draws no icons. */
    fun icon(descriptor: BitmapDescriptor) = this
}

class BitmapDescriptor

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor()
}
