/*
 * Drives registration, the settings screen and place lookup through Robolectric against the local
 * Stub server. Each test checks what a screen stores in the default SharedPreferences and which
 * intents it starts. register and openSettings reach each screen as a user does, while the shared
 * helpers seed a driver, answer dialogs and step the main looper. Server replies arrive
 * asynchronously, so results are awaited by polling the looper or a latch rather than read at
 * once. Stopping Stub mid-test makes requests fail, and the next Stub.server access starts it
 * again.
 */
package com.valratra.michinobannin

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Clearing the records also starts the server on first use. The activity then goes through its
     * full lifecycle before the fields are filled and the button tapped. The reply may not be
     * handled when this returns, so callers poll with waitUntil for its effect.
     */
    private fun register(account: String, key: String): RegisterActivity {
        Stub.server.records.clear()
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.editAccountName).setText(account)
        activity.findViewById<EditText>(R.id.editAccessKey).setText(key)
        activity.findViewById<Button>(R.id.btnRegister).performClick()
        return activity
    }

    /** Opens SettingsActivity from MainActivity's options menu, as the user does. */
    private fun openSettings(): SettingsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.optionSetting)
        // The started intent is replayed into a new SettingsActivity so that any extras
        // MainActivity puts on it, such as LocationPermission, reach the screen.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    @Test
    fun registerSavesDriverAndOpensMain() {
        prefs().edit().clear().commit()
        val activity = register("sample", "key-1234")
        // RegisterActivity finishes itself once the server accepts the key, so isFinishing marks
        // the reply as handled.
        waitUntil("registration") { activity.isFinishing }
        // The account name is stored as typed, followed by the driver id, name and access key as
        // the server returned them for account sample with key-1234.
        assertEquals(listOf("sample", 1, "山田太郎", "key-1234"), listOf(prefs().getString("account_name", ""),
            prefs().getInt("driver_id", 0), prefs().getString("driver_name", ""), prefs().getString("driver_access_key", "")))
        val next = shadowOf(activity).nextStartedActivity
        // The intent RegisterActivity started is fed to a real MainActivity, whose toolbar must
        // show the registered driver's name.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("山田太郎", main.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun registerWithWrongKeyShowsError() {
        prefs().edit().clear().commit()
        // The server answers an unknown key with an empty object, so nothing is saved and the key
        // field is emptied for another try.
        val activity = register("sample", "wrong")
        val error = activity.findViewById<TextView>(R.id.tvError)
        waitUntil("error") { error.visibility == View.VISIBLE }
        assertTrue(prefs().all.isEmpty())
        assertEquals("", activity.findViewById<EditText>(R.id.editAccessKey).text.toString())

        // With the server out of reach, the error shows too.
        Stub.stop()
        // The valid key is typed again, because the failed attempt above emptied the field.
        activity.findViewById<EditText>(R.id.editAccessKey).setText("key-1234")
        activity.findViewById<Button>(R.id.btnRegister).performClick()
        waitUntil("error without server") { error.visibility == View.VISIBLE }
        assertTrue(prefs().all.isEmpty())
    }

    @Test
    fun settingsShowStoredAccountAndOpenAppSettings() {
        registerDriver()
        // Intervals are stored in milliseconds and shown in seconds: 30 000 and 120 000 give the
        // 30 ～ 120 range asserted below, and min_distance 50 gives the 50 m line.
        prefs().edit().putLong("location_interval", 120_000).putLong("location_fastest_interval", 30_000)
            .putFloat("min_distance", 50f).commit()
        // Writing ANDROID_ID gives the device-ID field a known value to compare against.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-42")
        val settings = openSettings()
        // The fields are read in the order of the expected list: account, server URL ending in the
        // account, driver as [id] name, device ID, location interval range, distance rule and app
        // version.
        val text = listOf(R.id.tvAccountName, R.id.tvUrl, R.id.tvDriverName, R.id.tvDeviceID, R.id.tvEnabledLocation,
            R.id.tvDistance, R.id.tvThisAppVer).map { settings.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("sample", "http://localhost:8080/sample", "[1] 山田太郎", "device-42",
            "取得する(30 ～ 120 秒)", "50m 以上移動した時のみ送信", "Version : 1.4"), text)

        // Location permission is not granted, so the panel to the app's system settings shows.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layout_permission).visibility)
        settings.findViewById<Button>(R.id.btnAppSetting).performClick()
        val appSettings = shadowOf(settings).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.action)
        // The button opens this app's page in the system app settings, addressed by a package:
        // URI.
        assertEquals(Uri.parse("package:com.valratra.michinobannin"), appSettings.data)

        settings.findViewById<Button>(R.id.btnOpenPage).performClick()
        val page = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The download page is the account URL plus /download/android, opened with ACTION_VIEW.
        assertEquals(Uri.parse("http://localhost:8080/sample/download/android"), page.data)

        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun settingsHidePermissionPanelWhenGranted() {
        registerDriver()
        // Both foreground location permissions are granted before the screen opens. The panel is
        // then GONE rather than INVISIBLE, so it takes no space.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(View.GONE, openSettings().findViewById<View>(R.id.layout_permission).visibility)
    }

    @Test
    fun clearDriverReturnsToRegistration() {
        // The driver starts on duty, so clearing the driver must also reset the status to OFF.
        registerDriver("ON")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity is left built but paused behind Settings, as when the user opened Settings
        // from it. Resuming it later shows how it reacts to the cleared driver.
        main.pause()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnClearDriver).performClick()
        // The first dialog confirms the clearing. Right after it, the driver id is 0, the account
        // name is empty and the status is OFF.
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(0, "", "OFF"), listOf(prefs().getInt("driver_id", -1),
            prefs().getString("account_name", null), prefs().getString("status", null)))
        // A second dialog follows, and answering it closes Settings.
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(settings.isFinishing)
        main.resume()
        // On resume, with no driver stored, MainActivity sends the user to RegisterActivity and
        // finishes, as a fresh launch does in LaunchTest.
        assertEquals(RegisterActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun lookUpAddress() {
        // This line is read only to start the server, since lookUp sends its request through
        // WebUtility and not through Stub.
        Stub.server
        val web = WebUtility()
        // getPlace reports through the listener rather than returning a value, so lookUp waits on
        // a latch. json stays null when onFailure fires, and a wait past ten seconds fails the
        // test.
        fun lookUp(latlng: String): String? {
            val latch = CountDownLatch(1)
            var json: String? = null
            web.getPlace(app.getString(R.string.google_geocoding_url), "latlng=$latlng&language=ja",
                object : WebUtility.ResultListener {
                    override fun onSuccess(result: StringBuilder) { json = result.toString(); latch.countDown() }
                    override fun onFailure() { latch.countDown() }
                })
            assertTrue(latch.await(10, TimeUnit.SECONDS))
            // Only a successful reply is parsed into an address string.
            return json?.let { web.googleGeocorderResultToAddress(it) }
        }
        assertEquals("大阪府大阪市北区", lookUp("34.6938,135.5021"))
        // A point far from every listed place gets an answer with no results. That parses to an
        // empty string, whereas a failed request gives null.
        assertEquals("", lookUp("0.0,0.0"))
        // With the server out of reach, the listener hears of the failure.
        Stub.stop()
        assertNull(lookUp("34.6938,135.5021"))
    }
}
