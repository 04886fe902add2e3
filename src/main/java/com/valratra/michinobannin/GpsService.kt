/*
 * Runs as a foreground service that receives high-accuracy fused location fixes and, for a
 * registered driver whose status is ON, posts accepted fixes to the account's locations API and
 * broadcasts them inside the app. onStartCommand shows the notification, reloads driver state and
 * rates from the default shared preferences through getStatus, and registers the single
 * OnUpdateLocation callback, which onDestroy removes. Each fix goes through OnUpdateLocation,
 * which applies the minimum-distance filter, reloads the preference state and then calls
 * uploadLocation. _location holds the last accepted fix and is shared by the filter, the upload
 * and the broadcast.
 */
package com.valratra.michinobannin

import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class GpsService : android.app.Service() {
    /**
     * Created in onCreate, which runs before onStartCommand and onDestroy, so this lateinit is set
     * whenever those use it.
     */
    private lateinit var _fusedLocationClient: FusedLocationProviderClient
    /**
     * Loaded from the "status" preference by getStatus; only ON lets uploadLocation send anything.
     */
    private var _status: MainActivity.WorkStatus = MainActivity.WorkStatus.OFF
    /**
     * 0 means no registered driver; uploads need a value above 0.
     */
    private var _driver_id = 0
    /**
     * Last fix that passed the distance filter; null until the first fix arrives.
     */
    private var _location: Location? = null
    /**
     * Rebuilt on every onStartCommand from the rates getStatus has just loaded.
     */
    private lateinit var _locationRequest: LocationRequest
    // One callback for the service's life, so the request of a second start replaces the earlier one.
    private val _onUpdateLocation = OnUpdateLocation()
    /**
     * onStartCommand loads these from the preferences (defaults 5 min / 1 min) before it builds
     * the request.
     */
    private var _location_interval: Long = 60000
    /**
     * Milliseconds; the lower bound on how often fixes are delivered, while _location_interval is
     * the requested rate.
     */
    private var _location_fastest_interval: Long = 10000
    /**
     * Metres; 0 or below turns the distance filter off.
     */
    private var _min_distance: Float = 0.0F

    override fun onCreate() {
        super.onCreate()
        _fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }
    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }
    override fun onDestroy() {
        super.onDestroy()
        _fusedLocationClient.removeLocationUpdates(_onUpdateLocation)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT replaces the extras of
        // a matching PendingIntent that already exists.
        val pIntent =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        val notification =
            NotificationCompat
                .Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_location))
                .setSmallIcon(R.drawable.ic_status_on)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pIntent)
                .build()
        // Id 9999 stays the same on every start, so a repeat start updates the same notification
        // instead of adding one.
        startForeground(9999, notification)

        // The return value is ignored; the call is needed so that the preference rates are loaded
        // before the request below is built.
        getStatus()
        _locationRequest = LocationRequest.create().apply {
            interval = _location_interval
            fastestInterval = _location_fastest_interval
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        _fusedLocationClient.requestLocationUpdates(_locationRequest, _onUpdateLocation, null)
        // START_STICKY asks the system to restart the service after killing it, and the restart
        // calls this method with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun stopService(name: Intent?): Boolean {
        return super.stopService(name)
    }

    /**
     * Any exception resets status to OFF and driver to 0, which blocks uploads. For example, a
     * missing status gives "OFF", but a stored unknown name makes valueOf throw. The rates keep
     * whatever values they held before the failure.
     */
    private fun getStatus(): MainActivity.WorkStatus {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        try {
            _status = MainActivity.WorkStatus.valueOf(pref.getString("status", "OFF").toString())
            _driver_id = pref.getInt("driver_id", 0)
            // The running request keeps the rates it was built with until the next start.
            _location_interval = pref.getLong("location_interval", 60000 * 5)
            _location_fastest_interval = pref.getLong("location_fastest_interval", 60000)
            _min_distance = pref.getFloat("min_distance", 0.0F)
        } catch (ex: Exception) {
            _status = MainActivity.WorkStatus.OFF
            _driver_id = 0
        }
        return _status
    }

    private fun uploadLocation() {
        // Both gates are read fresh, because the callback calls getStatus just before this.
        if (_driver_id > 0 && _status == MainActivity.WorkStatus.ON) {
            val url =
                "${getString(R.string.web_url)}${MainActivity.account_name}/api/locations"

            val current = LocalDateTime.now()
            // Local time with tenths of a second and no zone offset.
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S")
            val now = current.format(formatter)

            // Action is always KEEP, status is the enum's id, and update_key joins the app type
            // string with the build version name.
            val param = "driver=$_driver_id&time=$now&action=${MainActivity.WorkAction.KEEP.id}" +
                        "&status=${_status.id}&latitude=${_location?.latitude}&longitude=${_location?.longitude}" +
                        "&update_key=${getString(R.string.app_type)}(${BuildConfig.VERSION_NAME})"
            WebUtility().upload(url, param)

            // setPackage limits delivery to receivers in this app; the coordinates go as Double
            // extras and the status goes as the enum name.
            val intent = Intent(ACTION)
            intent.setPackage(packageName)
            intent.putExtra("driver", _driver_id)
            intent.putExtra("latitude", _location?.latitude)
            intent.putExtra("longitude", _location?.longitude)
            intent.putExtra("status", _status.name)
            sendBroadcast(intent)
        }
    }

    /**
     * Inner, so it can read and update the service's fields.
     */
    private inner class OnUpdateLocation : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val lastLocation = locationResult.lastLocation
            // Distance is measured from the last fix that passed, so fixes 30 m apart with min
            // 50 m upload every second fix.
            val distance = _location?.distanceTo(lastLocation)

            // The first fix always passes, because distance is null.
            if (_min_distance <= 0.0F || distance == null || distance >= _min_distance){
                _location = lastLocation
                getStatus()
                uploadLocation()
                Log.d(TAG,"Uploaded:distance=${distance}")
            }
            super.onLocationResult(locationResult)
        }
    }

    /**
     * Receivers must filter on ACTION to get the broadcasts from uploadLocation.
     */
    companion object {
        const val CHANNEL_ID = "gpsservice_notification_channel"
        const val ACTION = "GPSAction"
        private const val TAG = "GpsService"
    }
}
