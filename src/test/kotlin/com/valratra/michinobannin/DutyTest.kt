/*
 * Walks a driver through the duty cycle on MainActivity and checks what each change stores, shows
 * and sends, then drives GpsService and the map with simulated GPS fixes. startMain seeds
 * MainActivity's static position and count before building it. fix advances the main looper before
 * handing a location to Robolectric's LocationManager shadow, and press answers the confirmation
 * dialog that a button opens. Records received by the Stub server are read back by kind and
 * compared field by field. The shadow application shows which services were started or stopped and
 * which broadcasts went out.
 */
package com.valratra.michinobannin

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DutyTest {
    /**
     * The getter reads the current LocationManager shadow on every use rather than keeping one.
     */
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * The buttons are listed in on-screen order, so the filtered visible buttons compare against
     * each step's expected list in order.
     */
    private val buttons = listOf(R.id.btnIn, R.id.btnBreak, R.id.btnReturn, R.id.btnOut)

    private fun startMain(): MainActivity {
        // MainActivity keeps these values in static fields. Fixing them gives the first marker and
        // the place lookup a known point, and zeroing _first_location_count restarts that count.
        MainActivity._latitude = 34.6938
        MainActivity._longitude = 135.5021
        MainActivity._first_location_count = 0
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Delivers a GPS fix later than the slowest request's minimum interval after the last one. */
    private fun fix(latitude: Double, longitude: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Idling afterwards runs the callbacks the fix queued on the main looper, so the fix has
        // been handled when fix returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The dialog is returned so that its message can be read.
     */
    private fun press(activity: MainActivity, button: Int, which: Int): AlertDialog {
        activity.findViewById<Button>(button).performClick()
        return answerDialog(which)
    }

    @Test
    fun clockInBreakReturnOut() {
        registerDriver()
        val activity = startMain()
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        val detail = activity.findViewById<TextView>(R.id.tvStatusDetail)

        // Cancelling must change nothing: the status text and the stored status stay off, and no
        // service is started.
        val cancelled = press(activity, R.id.btnIn, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("「勤務中」に変更しますか？", cancelled.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(listOf("勤務外", "OFF"), listOf(status.text, prefs().getString("status", null)))
        assertNull(shadowOf(app).nextStartedService)

        // Each row holds a button to tap, the WorkStatus it should lead to, and which of the four
        // buttons are visible afterwards.
        data class Step(val button: Int, val to: MainActivity.WorkStatus, val visible: List<Int>)
        val steps = listOf(
            Step(R.id.btnIn, MainActivity.WorkStatus.ON, listOf(R.id.btnBreak, R.id.btnOut)),
            Step(R.id.btnBreak, MainActivity.WorkStatus.BREAK, listOf(R.id.btnReturn)),
            Step(R.id.btnReturn, MainActivity.WorkStatus.ON, listOf(R.id.btnBreak, R.id.btnOut)),
            Step(R.id.btnOut, MainActivity.WorkStatus.OFF, listOf(R.id.btnIn)))
        for ((index, step) in steps.withIndex()) {
            press(activity, step.button, DialogInterface.BUTTON_POSITIVE)
            val caption = activity.getString(step.to.captionId)
            // The test waits for both the record count and this step's toast, since the upload and
            // the place lookup finish after the dialog is answered. The toast is the status
            // caption with the looked-up place on a second line.
            waitUntil("attendance ${index + 1}") {
                records("attendances").size == index + 1 && ShadowToast.getTextOfLatestToast() == "$caption\n大阪府大阪市北区"
            }
            val record = records("attendances")[index]
            // The time is the send time, so it is checked only by pattern: date and clock time to
            // a tenth of a second.
            assertTrue(record["time"]!!.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d""")))
            // action numbers the taps 1 to 4 and status carries the WorkStatus id. The position is
            // the one startMain set.
            assertEquals(mapOf("account" to "sample", "kind" to "attendances", "driver" to "1", "time" to record["time"],
                "action" to "${index + 1}", "status" to "${step.to.id}", "latitude" to "34.6938", "longitude" to "135.5021",
                "update_key" to "android(1.4)", "place" to "大阪府大阪市北区"), record)

            assertEquals(caption, status.text)
            assertEquals(activity.getColor(step.to.colorId),
                (activity.findViewById<CardView>(R.id.cardStatus).background as ColorDrawable).color)
            // status_start holds the clock time of the change as HH:mm, and the detail line shows
            // it followed by ～. Going off duty clears both.
            val start = prefs().getString("status_start", null)!!
            assertEquals(step.to.name, prefs().getString("status", null))
            if (step.to == MainActivity.WorkStatus.OFF) {
                assertEquals(listOf("", ""), listOf(start, detail.text.toString()))
            } else {
                assertTrue(start.matches(Regex("""\d\d:\d\d""")))
                assertEquals("$start ～", detail.text.toString())
            }
            assertEquals(step.visible, buttons.filter { activity.findViewById<View>(it).visibility == View.VISIBLE })
            // Only going on duty starts GpsService and every other status stops it, so a break
            // stops it and a return starts it again.
            val service = if (step.to == MainActivity.WorkStatus.ON) shadowOf(app).nextStartedService
                else shadowOf(app).nextStoppedService
            assertEquals(GpsService::class.java.name, service.component!!.className)
        }

        // With the server out of reach, clocking in still goes ahead, with no place.
        Stub.stop()
        press(activity, R.id.btnIn, DialogInterface.BUTTON_POSITIVE)
        // The caption followed by an empty second line shows that the place lookup failed while
        // the status still changed.
        waitUntil("clock-in without server") { ShadowToast.getTextOfLatestToast() == "勤務中\n" }

        // A new start reads status and start time back from the preferences.
        prefs().edit().putString("status", "BREAK").putString("status_start", "09:05").commit()
        // The static status is reset so that the restarted activity has to take BREAK from the
        // stored preferences.
        MainActivity._status = MainActivity.WorkStatus.OFF
        val restarted = startMain()
        assertEquals(listOf("休憩中", "09:05 ～"), listOf(restarted.findViewById<TextView>(R.id.tvStatus).text,
            restarted.findViewById<TextView>(R.id.tvStatusDetail).text))
    }

    @Test
    fun backgroundTrackingSendsPositionWhileOnDuty() {
        // The driver is on duty from the start, since positions are sent only then.
        registerDriver("ON")
        // min_distance of 50 m and a 20 s fastest interval are what the distance and request
        // checks below rely on.
        prefs().edit().putFloat("min_distance", 50f).putLong("location_fastest_interval", 20_000).commit()
        val activity = startMain()
        // The user grants the permissions that MainActivity asks for.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        shadowOf(app).grantPermissions(*asked)
        // The test answers the prompt as the system would: it grants exactly what was asked and
        // reports the result.
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE, asked,
            IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })

        // Granting permission while on duty starts GpsService, and its intent is replayed into a
        // Robolectric service.
        val intent = shadowOf(app).nextStartedService
        assertEquals(GpsService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(GpsService::class.java, intent).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        // A foreground notification needs a channel that the app has created, so that channel must
        // exist.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))
        // Started again while running, the service keeps one request, at the configured rate, beside the map's.
        service.startCommand(0, 2)
        // 500 ms is the map's request and 20 000 ms is the service's, taken from
        // location_fastest_interval. The values are sorted because request order is not asserted.
        assertEquals(listOf(500L, 20_000L), gps.getLocationRequests(LocationManager.GPS_PROVIDER).map { it.intervalMillis }.sorted())

        // The server does not answer the first upload in time, so it is sent again.
        Stub.server.hangNext.set(true)
        fix(35.0116, 135.7681)
        // The dropped attempt stores nothing, so exactly one record means the resend arrived.
        waitUntil("location record") { records("locations").size == 1 }
        val record = records("locations")[0]
        // action 0 marks a position record and status is sent as 1 while on duty. Unlike
        // attendances, there is no place field.
        assertEquals(mapOf("account" to "sample", "kind" to "locations", "driver" to "1", "time" to record["time"],
            "action" to "0", "status" to "1", "latitude" to "35.0116", "longitude" to "135.7681",
            "update_key" to "android(1.4)"), record)
        // This is a lambda so that each call re-reads the broadcasts sent so far.
        val sent = { shadowOf(app).broadcastIntents.filter { it.action == GpsService.ACTION } }
        // Each upload is also broadcast with GpsService.ACTION, carrying the latitude and
        // longitude as extras.
        assertEquals(listOf(listOf(35.0116, 135.7681)),
            sent().map { listOf(it.getDoubleExtra("latitude", 0.0), it.getDoubleExtra("longitude", 0.0)) })

        // The minimum distance counts from the last fix sent: 30 m, then 30 m more.
        fix(35.01187, 135.7681)
        // 0.00027° of latitude is about 30 m. The first fix, 30 m from the last one sent, is
        // skipped; this one is 60 m away, so it is sent.
        fix(35.01214, 135.7681)
        waitUntil("second location record") { records("locations").size == 2 }

        // Off duty, a fix sends nothing.
        prefs().edit().putString("status", "BREAK").commit()
        fix(35.1, 135.8)
        // When nothing should happen there is no event to wait for, so the test sleeps a second
        // and drains the looper before counting.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2, 2), listOf(records("locations").size, sent().size))

        service.destroy()
        // Destroying the service removes its request and leaves only the map's.
        assertEquals(listOf(500L), gps.getLocationRequests(LocationManager.GPS_PROVIDER).map { it.intervalMillis })
    }

    @Test
    fun mapFollowsForegroundFixes() {
        registerDriver()
        // All three permissions are granted up front, so MainActivity starts foreground updates as
        // it builds.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        val activity = startMain()
        lateinit var map: GoogleMap
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // getMapAsync posts its callback, so idling runs it and sets map.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(LatLng(34.6938, 135.5021)), map.markers.map { it.position })
        // Before any fix, the map shows one marker at startMain's point, zoomed to 15, with the
        // map toolbar turned off.
        assertEquals(listOf(LatLng(34.6938, 135.5021), 15f, false), listOf(map.target, map.zoom, map.uiSettings.isMapToolbarEnabled))

        fix(35.0, 136.0)
        assertEquals(listOf(LatLng(35.0, 136.0), LatLng(35.0, 136.0)), listOf(map.target, map.markers[0].position))
        // A fix moves both camera and marker and is saved as float coordinates.
        assertEquals(listOf(35.0f, 136.0f), listOf(prefs().getFloat("last_latitude", 0f), prefs().getFloat("last_longitude", 0f)))

        // Past five batches, a fix with positive coordinates ends the foreground updates.
        MainActivity._first_location_count = 6
        fix(35.1, 136.1)
        // That fix removed the map's request.
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        fix(35.2, 136.2)
        // Later fixes reach no listener, so the camera stays at the fix that ended the updates.
        assertEquals(LatLng(35.1, 136.1), map.target)
    }

    @Test
    fun asksForLocationPermission() {
        registerDriver()
        val activity = startMain()
        // Foreground location is asked for alone: Android ignores a request that adds background location.
        val foreground = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        assertEquals(foreground.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*foreground)
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE, foreground,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // Once granted, the map follows the device at once.
        assertEquals(1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size)
        shadowOf(activity).clickMenuItem(R.id.optionSetting)
        // Settings learns through the LocationPermission extra that permission is now held.
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("LocationPermission", false))

        // A second start, with foreground location already granted, asks for background location
        // on its own.
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), shadowOf(startMain()).lastRequestedPermission.requestedPermissions.toList())
    }
}
