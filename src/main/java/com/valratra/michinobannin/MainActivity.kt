/*
 * Driver attendance screen that shows a map marker at the current position, a status card, and
 * buttons that move the work status between off, on and break. Positions arrive from fused
 * location updates while the activity runs and from GpsService broadcasts through GpsReceiver.
 * Both write the shared companion coordinates and then call updateMap, which moves the camera and
 * saves the last position. Confirming an action sets the status, which starts or stops GpsService,
 * and then a background thread reverse-geocodes the position and posts an attendance record.
 * Settings and status are reloaded from the default SharedPreferences in onCreate, onResume and
 * onRestoreInstanceState.
 */
package com.valratra.michinobannin

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import androidx.preference.PreferenceManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The annotation covers the class's use of java.time, NotificationChannel and
 * startForegroundService, which all need API 26.
 */
@RequiresApi(Build.VERSION_CODES.O)
class MainActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * These values live on the class rather than on an instance, so they survive the activity
     * being recreated. The location callback, the receiver and the upload thread all read and
     * write them.
     */
    companion object {
        const val PERMISSION_REQUEST_CODE = 1026
        /**
         * This is true from onCreate or onResume until onPause. While it is false, updateMap
         * returns early, so broadcasts received in the background do not touch the map.
         */
        var _display_map : Boolean = false
        /**
         * Rises once per location batch and is never reset here. The check runs before the
         * increment, so batch k sees k-1, and the seventh batch is the first that can pass the ">
         * 5" test.
         */
        var _first_location_count: Int = 0

        //ユーザ情報
        var driver_id: Int = 0
        var company_id: Int = 1
        var company_name: String = "サンプル物流"
        var driver_name: String = ""
        var account_name: String = ""
        var driver_access_key: String = ""
        /**
         * Current status. A new process starts at OFF, so loading a stored ON or BREAK counts as a
         * change in setStatus.
         */
        var _status = WorkStatus.OFF
        /**
         * Holds "HH:mm" text for when the current status began, or an empty string when the status
         * is OFF.
         */
        var _status_start = ""
        /**
         * Starting coordinates, used by onMapReady until the first fix or broadcast replaces them.
         */
        var _latitude: Double = 34.693766671551
        var _longitude: Double = 135.50210106999853
    }

    private lateinit var _fusedLocationClient: FusedLocationProviderClient
    private lateinit var _locationCallback: LocationCallback
    private lateinit var _locationRequest: LocationRequest
    private lateinit var _map: GoogleMap
    private var _locationPermissionGranted = false
    private lateinit var _preference: SharedPreferences
    private lateinit var _toolbar: Toolbar
    /**
     * Read from the manifest meta-data. It is empty if the entry is absent, and it is sent only in
     * the geocoding URL.
     */
    private lateinit var _google_maps_api_key: String
    /**
     * Stays null until onMapReady adds the marker; updates go through ?. so they do nothing before
     * that.
     */
    private var _currentMarker: Marker? = null
    private lateinit var _receiver: BroadcastReceiver

    //Activityの作成時に呼ばれる
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //ロケーションの権限確認
        getLocationPermission()
        // Assigned after the permission request is sent, but onRequestPermissionsResult arrives
        // only after onCreate returns, so the client is set when that callback uses it.
        _fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        _locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Every location in a batch overwrites the shared coordinates and redraws, so the
                // map ends on the last one.
                for(location in locationResult.locations) {
                    _latitude = location.latitude
                    _longitude = location.longitude
                    updateMap()
                    Log.d("MAP", "LocationCallback:lat=${location.latitude}/lng=${location.longitude}")
                    // Foreground updates stop only once both coordinates are positive and more
                    // than five earlier batches have arrived. After that, only GpsService
                    // broadcasts move the map.
                    if (_latitude > 0 && _longitude > 0 && _first_location_count > 5) {
                        clearForegroundLocation()
                    }
                }
                _first_location_count++
                super.onLocationResult(locationResult)
            }
        }

        // Asks for a fix about every second, accepts them as often as every half second, and uses
        // high accuracy.
        _locationRequest = LocationRequest.create().apply{
            interval = 1000
            fastestInterval = 500
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        _preference = PreferenceManager.getDefaultSharedPreferences(this)

        //Google Maps API Key
        val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        // The two-argument getString falls back to an empty string when the key is missing.
        _google_maps_api_key = ai.metaData.getString("com.google.android.geo.API_KEY","")
        //位置情報通知チャネルを作成
        createNotificationChannel()

        //ツールバーを作成
        _toolbar = findViewById(R.id.toolbar)
        _toolbar.setLogo(R.drawable.ic_app_icon)
        // This title is temporary; loadSettings replaces it with the driver name.
        _toolbar.title = getString(R.string.app_name)

        _toolbar.setTitleTextColor(Color.WHITE)
        _toolbar.titleMarginStart = 0
        // The toolbar must be assigned before loadSettings runs, because loadSettings writes
        // _toolbar.title and would otherwise hit an uninitialized lateinit.
        setSupportActionBar(_toolbar)

        //ユーザ情報をロード
        loadSettings()

        //MapFragmentの取得
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady is called later on the main thread. Until then, updateMap returns at its
        // first check.
        mapFragment.getMapAsync(this)

        //GPSのブロードキャストを受信するレシーバーを追加
        val filter = IntentFilter()
        filter.addAction(GpsService.ACTION)
        _receiver = GpsReceiver()
        // RECEIVER_NOT_EXPORTED limits GpsService.ACTION broadcasts to ones sent from within this app.
        ContextCompat.registerReceiver(this, _receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Set before updates start so the first fixes can move the map once it is ready.
        _display_map = true
        // Updates start here only if permission was already held. Otherwise
        // onRequestPermissionsResult starts them after the user grants it.
        if(_locationPermissionGranted) {
            Log.d("MAP", "onCreate:LocationRequest")
            _fusedLocationClient.requestLocationUpdates(_locationRequest, _locationCallback, mainLooper)
        }
        // setStatus may start GpsService if the stored status is ON and differs from the in-memory
        // one.
        loadStatus()
    }

    //メニュー作成
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.option_menus, menu)
        return true
    }

    override fun onPause() {
        super.onPause()
        _display_map = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        unregisterReceiver(_receiver)
        // Stops the fused updates. GpsService keeps running if the status is ON, since only
        // setStatus stops it.
        clearForegroundLocation()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here picks up changes made in SettingsActivity.
        loadSettings()
        loadStatus()
        _display_map = true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        loadSettings()
        loadStatus()
    }

    //メニュー選択
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the settings item is handled. The current permission flag is passed as the
        // "LocationPermission" extra.
        return if (item.itemId == R.id.optionSetting) {
            startActivity(Intent(this, SettingsActivity::class.java)
                .putExtra("LocationPermission", _locationPermissionGranted))
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    //ロケーションアクセス権限を取得する
    private fun getLocationPermission() {
        /*
        * Request location permission, so that we can get the location of the
        * device. The result of the permission request is handled by a callback,
        * onRequestPermissionsResult.
        */
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The flag is set only when coarse and fine location are both granted. Background
            // location is then requested on its own, with the same request code.
            _locationPermissionGranted = true
            if (ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    arrayOf(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION), PERMISSION_REQUEST_CODE)
            }
        } else {
            // Without foreground permission, background location is not requested yet. A later
            // getLocationPermission call, for example from updateMap, asks for it.
            ActivityCompat.requestPermissions(this,
                arrayOf(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ), PERMISSION_REQUEST_CODE)
        }
    }

    //ロケーションアクセス権限を取得した
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // grantResults[0] is the first permission asked for: COARSE in the foreground
                // request, BACKGROUND in the separate one. The flag is only ever set to true here.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _locationPermissionGranted = true
                    // Starts the same one-second update stream that onCreate starts when
                    // permission is already held.
                    _fusedLocationClient.requestLocationUpdates(_locationRequest, _locationCallback, mainLooper)
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Called from the location callback after the early fixes and from onDestroy.
     */
    private fun clearForegroundLocation() {
        Log.d("MAP", "ForegroundLocationRemoved")
        _fusedLocationClient.removeLocationUpdates(_locationCallback)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        Log.d("MAP", "onMapReady")
        _map = googleMap
        _map.uiSettings.isMapToolbarEnabled = false
        _map.setOnMapClickListener {
        }
        // Zooms first and then centres, so the first view is at street level over the starting
        // coordinates.
        _map.moveCamera(CameraUpdateFactory.zoomTo(15f))
        _map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(_latitude, _longitude)))
        // addMarker can return null, which leaves later position updates with no effect.
        _currentMarker = _map.addMarker(
            MarkerOptions().position(LatLng(_latitude, _longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.point))
        )
        updateMap()
    }

    /**
     * Three gates apply in order: the map must be ready, the screen must be showing, and
     * permission must be held.
     */
    private fun updateMap() {
        Log.d("MAP", "updateMap:lat=$_latitude/lng=$_longitude")
        // The map is not ready until onMapReady has been called
        if (!::_map.isInitialized) {
            return
        }
        if (!_display_map)
        {
            Log.d("MAP", "display_map is false")
            return
        }
        try {
            if (_locationPermissionGranted) {
                _map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(_latitude, _longitude)))
                _currentMarker?.position = LatLng(_latitude, _longitude)
                // The position is saved as floats, which drop precision beyond about seven
                // significant digits. commit writes synchronously on the main thread.
                with (_preference.edit()) {
                    putFloat("last_latitude", _latitude.toFloat())
                    putFloat("last_longitude", _longitude.toFloat())
                    commit()
                }
                Log.d("MAP", "map updated:lat=" + _latitude + "/lng=" + _longitude)
            }
            else
            {
                Log.d("MAP", "updateMap():not permissionGranted")
                // Without permission, every update asks for it again.
                getLocationPermission()
            }
        } catch (e: SecurityException) {
            Log.e("Exception: %s", e.message, e)
        }
    }

    //通知チャネルを作成
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_channel_name)
            val description = getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The channel uses GpsService.CHANNEL_ID, so notifications posted on that ID use these
            // settings.
            val channel = NotificationChannel(GpsService.CHANNEL_ID, name, importance).apply {
                this.description = description
                // Passing null for the sound makes the channel silent while lights and vibration
                // stay on.
                setSound(null, null)
                enableLights(true)
                lightColor = Color.BLUE
                enableVibration(true)
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    //ボタン押下時の処理
    fun onActionButtonClick(view : View) {
        // The button tag is the ordinal of a WorkAction. For example, tag "2" selects BREAK. A tag
        // that is not a number, or is outside 0–4, throws before the dialog opens.
        val action = WorkAction.values()[view.tag.toString().toInt()]

        //アクション実行確認ダイアログ
        AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.app_name))
            // The message names the target status rather than the action. For example, OUT shows
            // the caption for status_off.
            setMessage(getString(R.string.confirm_message, getString(action.to.captionId)))
            setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                if (action.to != WorkStatus.OFF) {
                    // Going to ON or BREAK records the current HH:mm as the start time. OFF clears
                    // it.
                    _status_start = DateTimeFormatter.ofPattern("HH:mm").format(LocalDateTime.now())
                } else {
                    _status_start = ""
                }
                // setStatus runs before uploadAction, so the upload sends the new status. For
                // example, BREAK sends action=2 and status=2.
                setStatus(action.to)
                uploadAction(action)
                // Only the start time is saved here; setStatus has already saved the status if it
                // changed.
                with (_preference.edit()) {
                    putString("status_start", _status_start)
                    commit()
                }
            }
            setNegativeButton(getString(android.R.string.cancel)) {
                    _, _ ->
            }
            show()
        }
    }

    //アクションをアップロード
    private fun uploadAction(action: WorkAction) {
        // Each upload gets its own single-thread executor. shutdown at the end lets the queued
        // task finish and the thread then exits.
        val executor = Executors.newSingleThreadExecutor()
        // Posts the toast back to the main thread, since the executor thread cannot show UI.
        val handler = HandlerCompat.createAsync(mainLooper)
        executor.execute {
            //住所情報を取得する
            val url = "${getString(R.string.google_geocoding_url)}?key=${_google_maps_api_key}&latlng=${_latitude},${_longitude}&language=ja"
            val geoapi = URL(url)
            // Logs the same request without the key.
            Log.d("GEO", "${getString(R.string.google_geocoding_url)}?latlng=${_latitude},${_longitude}&language=ja")

            val result = StringBuilder()
            // If openConnection does not return an HttpURLConnection, con is null and every ?.
            // call is skipped. The loop then ends at once with an empty reply.
            var con = geoapi.openConnection() as? HttpURLConnection
            var retry_count = 0
            var success = false
            // The count is checked before it is incremented, so values 0 through 10 each allow one
            // try: at most 11 attempts.
            while (!success && retry_count <= 10) {
                retry_count++
                con?.requestMethod = "GET"
                con?.connectTimeout = 1000
                con?.readTimeout = 1000
                try {
                    con?.connect()
                    val reader = con?.inputStream?.bufferedReader()
                    // forEachLine closes the reader when done. Lines are joined without
                    // separators, which JSON parsing tolerates.
                    reader?.forEachLine {
                        result.append(it)
                    }
                    success = true
                }
                catch(err : SocketTimeoutException)
                {
                    // SocketTimeoutException is a subclass of IOException, so this handler must
                    // come first. Otherwise timeouts would end the loop instead of retrying.
                    Log.w("GEO", err)
                    Thread.sleep(3000) //3秒待機
                    con?.disconnect()
                    // A fresh connection is opened because an HttpURLConnection serves a single
                    // request.
                    con = geoapi.openConnection() as? HttpURLConnection
                }
                catch(err : IOException)
                {
                    // No network or an error status: the action is sent with no place.
                    Log.w("GEO", err)
                    break
                }
            }

            var place = ""
            // No reply, a reply that is not JSON or one with no results leaves the place empty.
            val json = try { JSONObject(result.toString()) } catch (e: JSONException) { JSONObject() }
            val addressList = json.optJSONArray("results") ?: JSONArray()
            if (addressList.length() > 0) {
                // Only the first result's address components are used.
                val addressInfos = addressList.getJSONObject(0).getJSONArray("address_components")
                for (j in 0 until addressInfos.length()) {
                    val addressInfo = addressInfos.getJSONObject(j)
                    val types = addressInfo.getJSONArray("types")
                    var isAddress = false
                    // A component counts if it has the type "political" and not "country". A
                    // country component is always skipped, whichever order its types are in.
                    for (k in 0 until types.length()) {
                        //都道府県名
                        if (types.getString(k) == "political") {
                            isAddress = true
                        }
                        //国(日本)
                        if (types.getString(k) == "country") {
                            isAddress = false
                            break
                        }
                    }
                    if (isAddress) {
                        // Each kept component is prepended, which reverses their order. For
                        // example, components A, then B, then a country give "BA".
                        place = addressInfo.getString("long_name") + place
                    }
                }
            }
            Log.d("GEO", place)
            //アクションレコードを作成
            val postUrl = "${getString(R.string.web_url)}${account_name}/api/attendances"

            val currentDateTime = LocalDateTime.now()
            // Times are formatted to tenths of a second.
            val df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S")
            val actionTime = df.format(currentDateTime)

            // The form-style body carries the driver id, time, action id, new status id,
            // coordinates, app type with the version name, and the place.
            val params = "driver=${driver_id}&time=${actionTime}&action=${action.id}&status=${_status.id}&latitude=${_latitude}&longitude=${_longitude}&update_key=${getString(R.string.app_type)}(${BuildConfig.VERSION_NAME})&place=${place}"
            // Runs on the executor thread after geocoding finishes, so the upload waits for all
            // geocoding retries.
            WebUtility().upload(postUrl, params)

            //toast
            handler.post {
                // Shows the new status caption, with the place on a second line, which is blank if
                // geocoding failed.
                Toast.makeText(this, getString(action.to.captionId) + "\n" + place, Toast.LENGTH_SHORT).show()
            }
        }
        executor.shutdown()
    }

    private fun loadSettings() {
        // Missing keys give 0 or empty strings.
        driver_id = _preference.getInt("driver_id", 0)
        driver_name = _preference.getString("driver_name", "").toString()
        account_name = _preference.getString("account_name", "").toString()
        driver_access_key = _preference.getString("driver_access_key", "").toString()

        // A driver id of 0 or less opens registration. finish does not return from this method, so
        // the title is still set and the caller's later steps still run.
        if (driver_id <= 0) {
            startActivity(Intent(this, RegisterActivity::class.java))
            finish()
        }
        _toolbar.title = driver_name
    }

    //ステータスのロード
    private fun loadStatus() {
        // A stored name that is not a WorkStatus falls back to OFF.
        val status = try {
            WorkStatus.valueOf(_preference.getString("status", WorkStatus.OFF.toString()).toString())
        } catch (e : Exception) {
            WorkStatus.OFF
        }
        _status_start = _preference.getString("status_start", "").toString()
        setStatus(status)
    }

    /**
     * The views are refreshed on every call. Saving the status and starting or stopping GpsService
     * happen only when the status changes.
     */
    private fun setStatus(status: WorkStatus) {
        val last_status = _status
        _status = status
        val btnIn = findViewById<Button>(R.id.btnIn)
        val btnBreak = findViewById<Button>(R.id.btnBreak)
        val btnReturn = findViewById<Button>(R.id.btnReturn)
        val btnOut = findViewById<Button>(R.id.btnOut)
        val imgStatus = findViewById<ImageView>(R.id.imgStatus)
        val tvStatus = findViewById<TextView>(R.id.tvStatus)
        val cardStatus = findViewById<CardView>(R.id.cardStatus)
        val tvStatusStart = findViewById<TextView>(R.id.tvStatusDetail)

        imgStatus.setImageResource(_status.imageId)
        tvStatus.text = getString(_status.captionId)
        if (_status_start != "") {
            tvStatusStart.text = _status_start + " ～"
        } else {
            tvStatusStart.text = ""
        }

        cardStatus.setBackgroundColor(getColor(_status.colorId))

        // OFF shows only In, ON shows Break and Out, and BREAK shows only Return.
        btnIn.visibility = if (_status == WorkStatus.OFF) View.VISIBLE else View.GONE
        btnBreak.visibility = if (_status == WorkStatus.ON) View.VISIBLE else View.GONE
        btnReturn.visibility = if (_status == WorkStatus.BREAK) View.VISIBLE else View.GONE
        btnOut.visibility = if (_status == WorkStatus.ON) View.VISIBLE else View.GONE

        // For example, OFF to ON saves "ON" and starts the foreground service, while ON to BREAK
        // saves "BREAK" and stops it. KEEP while already ON uploads but restarts nothing.
        if (_status != last_status) {
            with (_preference.edit()) {
                putString("status", _status.name)
                commit()
            }
            when (_status) {
                WorkStatus.ON -> {
                    startForegroundService(Intent(this, GpsService::class.java))
                }
                else -> {
                    this.stopService(Intent(this, GpsService::class.java))
                }
            }
        }
    }

    /**
     * id is the value sent as status. The three resource ids style the status card.
     */
    enum class WorkStatus(val id: Int, val captionId: Int, val colorId: Int, val imageId: Int) {
        OFF(0, R.string.status_off, R.color.status_off, R.drawable.ic_status_off),
        ON(1, R.string.status_on, R.color.status_on, R.drawable.ic_status_on),
        BREAK(2, R.string.status_break, R.color.status_break, R.drawable.ic_status_break)
    }

    /**
     * The declaration order must match the button tags, since those are read as ordinals. id is
     * sent as action, and "to" is the status the action leads to.
     */
    enum class WorkAction(val id: Int, val captionId: Int, val to: WorkStatus) {
        KEEP(0, R.string.action_keep,  WorkStatus.ON),
        IN(1, R.string.action_in,  WorkStatus.ON),
        BREAK(2, R.string.action_break,  WorkStatus.BREAK),
        RETURN(3, R.string.action_return,  WorkStatus.ON),
        OUT(4, R.string.action_out,  WorkStatus.OFF)
    }

    /**
     * Registered in onCreate for GpsService.ACTION. A missing extra becomes 0.0, and unlike the
     * fused callback, no positivity check is made before updateMap.
     */
    private inner class GpsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                _latitude = intent.getDoubleExtra("latitude", 0.0)
                _longitude = intent.getDoubleExtra("longitude", 0.0)
            }
            updateMap()
        }
    }
}
