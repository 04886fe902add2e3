// Stand-in for Google Maps' map fragment and map (play-services-maps), which only work through the
// Play services app on a device. The fragment shows a plain blank view; the map keeps the camera
// and markers that MainActivity sets, with only the members that it calls.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/**
 * The real GoogleMap has no markers list and exposes its camera only as cameraPosition. This one
 * records target, zoom and added markers for tests.
 */
class GoogleMap {
    val uiSettings = UiSettings()
    var target: LatLng? = null
        private set
    var zoom = 0f
        private set
    val markers = ArrayList<Marker>()

    /** The blank map is never clicked. */
    fun setOnMapClickListener(listener: OnMapClickListener?) {}

    fun moveCamera(update: CameraUpdate) {
        update.target?.let { target = it }
        update.zoom?.let { zoom = it }
    }

    fun addMarker(options: MarkerOptions) = Marker(options.position).also { markers.add(it) }

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }
}

class UiSettings {
    var isMapToolbarEnabled = true
}

class CameraUpdate internal constructor(val target: LatLng?, val zoom: Float?)

object CameraUpdateFactory {
    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate(null, zoom)

    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)
}
