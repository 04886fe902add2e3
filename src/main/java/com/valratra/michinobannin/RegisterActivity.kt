/*
 * Registers this device as a driver. The click handler sends the account name and access key to
 * the account's driver register endpoint on a background thread. On a JSON reply it stores the
 * returned driver id, name and key, along with the account name, in the default shared preferences
 * and then opens MainActivity. Network work stays off the main thread, while UI updates and
 * preference writes are posted back to the main looper. A failed or empty reply clears the key
 * field and shows the error text.
 */
package com.valratra.michinobannin

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.HandlerCompat
import androidx.preference.PreferenceManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class RegisterActivity : androidx.appcompat.app.AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
    }

    /**
     * Bound from the layout's onClick. Each tap creates a new single-thread executor, and the
     * shutdown call after execute still lets the queued task run before the thread ends.
     */
    fun onRegisterClick(view: View) {
        val accountNameText = findViewById<EditText>(R.id.editAccountName)
        val driverKeyText = findViewById<EditText>(R.id.editAccessKey)
        val accountName = accountNameText.text.toString()
        // An Editable, not a String; string interpolation below inserts its current text.
        val driverKey = driverKeyText.text
        val errorView = findViewById<TextView>(R.id.tvError)
        // Hidden on each attempt so that an earlier error is cleared while the new request runs.
        errorView.visibility = View.GONE

        val singleThreadExecutor = Executors.newSingleThreadExecutor()
        singleThreadExecutor.execute {
            val strBuilder = StringBuilder()
            val url =
                "${getString(R.string.web_url)}${accountName}/api/driver/register?access_key=${driverKey}"

            val registerUrl = URL(url)
            // the access key is kept out of the log
            Log.d("REGISTER", "${getString(R.string.web_url)}${accountName}/api/driver/register")
            // No network, an error status or a reply that is not JSON counts as a rejected key.
            val json = try {
                with(registerUrl.openConnection() as HttpURLConnection) {
                    requestMethod = "GET"  // optional default is GET
                    // Reading inputStream sends the request; an error HTTP status makes it throw,
                    // which lands in the catch.
                    inputStream.bufferedReader().forEachLine { strBuilder.append(it) }
                }
                Log.d("REGISTER","return length:${strBuilder.length}")
                JSONObject(strBuilder.toString())
            } catch (e: Exception) {
                Log.w("REGISTER", e)
                JSONObject()
            }
            // Only a non-empty object counts as success; the three values are read here so that
            // the main-thread block uses plain values.
            if (json.length() > 0) {
                //成功
                val driver_id = json.getInt("driver_id")
                val driver_name = json.getString("name")
                val driver_access_key = json.getString("access_key")
                HandlerCompat.createAsync(this.mainLooper).post {
                    //運転者の情報を端末に保存する
                    val pref = PreferenceManager.getDefaultSharedPreferences(this)
                    pref.edit().apply {
                        putString("account_name", accountName)
                        putInt("driver_id", driver_id)
                        putString("driver_name", driver_name)
                        putString("driver_access_key", driver_access_key)
                        // commit writes synchronously, so MainActivity, started next, reads the
                        // new registration.
                        commit()
                    }
                    Toast.makeText(this,"${driver_name}として登録しました",Toast.LENGTH_SHORT).show()
                    Intent(this, MainActivity::class.java).also {
                        startActivity(it)
                        // Finishing removes this screen from the back stack once registration
                        // succeeds.
                        finish()
                    }
                }

            } else {
                //失敗
                HandlerCompat.createAsync(this.mainLooper).post {
                    driverKeyText.setText("")
                    errorView.visibility = View.VISIBLE
                }
            }
        }
        singleThreadExecutor.shutdown()
    }
}
