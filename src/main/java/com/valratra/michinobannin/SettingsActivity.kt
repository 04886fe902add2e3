/*
 * Shows the stored registration and location settings from the default shared preferences. It also
 * offers actions to clear the registration, to open the account's Android download page in a
 * browser and to open this app's system settings page. refreshSettings fills the views once from
 * onCreate, and the three click handlers are bound from the layout. Clearing sets driver_id to 0
 * and status to OFF, which GpsService's upload check treats as no driver.
 */
package com.valratra.michinobannin

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import android.content.SharedPreferences

class SettingsActivity : AppCompatActivity() {
    private lateinit var _preference: SharedPreferences
    /**
     * Set by refreshSettings only when the stored account name is not null; onOpenPageClick builds
     * its URL from it.
     */
    private lateinit var myAccountName : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.settings_activity)
        _preference = PreferenceManager.getDefaultSharedPreferences(this)

        val settingToolbar = findViewById<Toolbar>(R.id.setting_toolbar)
        settingToolbar.title = getString(R.string.option_setting)
        setSupportActionBar(settingToolbar)

        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        refreshSettings()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Finishing returns to the screen below instead of starting a new one.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun refreshSettings(){
        val driverNameView = findViewById<TextView>(R.id.tvDriverName)
        val accountNameView = findViewById<TextView>(R.id.tvAccountName)
        val accountUrlView = findViewById<TextView>(R.id.tvUrl)

        val accountName = _preference.getString("account_name", "sample")
        val permissionLayout = findViewById<LinearLayout>(R.id.layout_permission)
        // The permission panel shows only when the caller passes LocationPermission=false; a
        // missing extra counts as granted.
        permissionLayout.visibility = if (!intent.getBooleanExtra("LocationPermission",true))
            View.VISIBLE else View.GONE
        accountNameView.text = accountName
        // Same base URL plus account name that RegisterActivity uses for its request.
        accountUrlView.text = "${getString(R.string.web_url)}${accountName}"

        val driverId =  _preference.getInt("driver_id",0)
        val driverName =  _preference.getString("driver_name","(未登録)")
        // For example, id 12 gives "[12] " before the name, and id 0 gives the name alone. After a
        // clear, the stored name is "", so the view is empty rather than showing the placeholder.
        driverNameView.text= (if (driverId > 0) "[${driverId}] " else "") + driverName
        if (accountName != null) {
            myAccountName = accountName
        }

        // On Android 8 and later this value is scoped to the app-signing key, the user and the
        // device.
        val deviceId = Settings.Secure.getString(contentResolver,Settings.Secure.ANDROID_ID)
        findViewById<TextView>(R.id.tvDeviceID).text = deviceId

        //位置情報設定
        val enabledLocation = _preference.getBoolean("enabled_location",true)
        // The defaults match those in GpsService.getStatus, so the values shown agree with what
        // the service uses when nothing is stored.
        val interval = _preference.getLong("location_interval",60000 * 5)
        val fastestInterval = _preference.getLong("location_fastest_interval",60000)
        val minDistance = _preference.getFloat("min_distance",0.0F)

        // Intervals are stored in milliseconds and shown as whole seconds, so the defaults 60000
        // and 300000 display as 60 and 300.
        findViewById<TextView>(R.id.tvEnabledLocation).text =
            if (enabledLocation) "取得する(${fastestInterval / 1000} ～ ${interval / 1000} 秒)"
            else "無効"
        // toInt truncates, so 12.7 m is shown as 12.
        findViewById<TextView>(R.id.tvDistance).text =
            if (minDistance > 0.0F) "${minDistance.toInt()}m 以上移動した時のみ送信"
            else "常に送信する"


        findViewById<TextView>(R.id.tvThisAppVer).text = "Version : ${BuildConfig.VERSION_NAME}"
    }

    /**
     * Asks for confirmation first; nothing is written when the user cancels.
     */
    fun onClearButtonClick(view: View) {
       AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setMessage(getString(R.string.setting_clear_driver_confirm))
            .setPositiveButton(getString(android.R.string.ok)){_, _ ->
                _preference.edit().apply {
                    // Overwrites the keys RegisterActivity writes, plus status. Because
                    // account_name becomes "" rather than being removed, the next open shows an
                    // empty account and not the "sample" default.
                    putInt("driver_id", 0)
                    putString("driver_name", "")
                    putString("driver_access_key", "")
                    putString("status", "OFF")
                    putString("account_name", "")
                    commit()
                }
                // The screen closes only after the user dismisses this second dialog.
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.setting_clear_driver_done))
                    .setPositiveButton(getString(android.R.string.ok)){_, _ ->
                       finish()
                    }
                   .show()
            }
            .setNegativeButton(getString(android.R.string.cancel)){_, _ ->
                //現時点で処理することなし
            }
          .show()
    }

    fun onOpenPageClick(view: View) {
        // Uses the account name read when the screen opened.
        val url = "${getString(R.string.web_url)}${myAccountName}/download/android"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    fun onAppSettingClick(view: View) {
        // The package: URI selects this app's own details page in system settings.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }
}
