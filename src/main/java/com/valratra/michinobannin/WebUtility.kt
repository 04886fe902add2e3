/*
 * Sends HTTP requests on short-lived background threads and turns a geocoder JSON reply into an
 * address string. upload and getPlace each wrap their arguments in a Runnable, submit it to a new
 * single-thread executor and shut that executor down at once. upload POSTs params as the request
 * body and only logs the response code; getPlace GETs baseUrl?params and hands the text it
 * collects to a ResultListener. Both retry only on socket timeouts, reopening the connection
 * between tries. The address parser uses no network state.
 */
package com.valratra.michinobannin

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.os.HandlerCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class WebUtility {
    /**
     * Called from the worker thread that runs BackgroundReceiver, not from the main thread; at
     * most one of the two methods fires per getPlace call.
     */
    interface ResultListener {
        fun onSuccess(result: StringBuilder)
        fun onFailure()
    }

    companion object {
        val TAG = "WEB"
    }

    fun upload(url: String, params: String) {
        val mainLooperHandler =
        HandlerCompat.createAsync(Looper.getMainLooper())
        val command = BackgroundUploader(mainLooperHandler, url, params)

        val executor = Executors.newSingleThreadExecutor()
        // shutdown still lets the already submitted task run, then the thread exits, so each call
        // owns its executor.
        executor.submit(command)
        executor.shutdown()
    }

    private inner class BackgroundUploader(
        private val handler: Handler,
        private val baseUrl: String,
        private val params: String,
        ) : Runnable {
        override fun run() {
            val url = URL(baseUrl)
            val opened = url.openConnection()
            // For a non-HTTP URL nothing is sent and the task just ends.
            if (opened is HttpURLConnection) {
                var con: HttpURLConnection = opened
                var connected = false
                var connectCount = 0

                // Worst case is ten timeouts, each costing up to about 1 s connect or 1 s read
                // plus the 3 s sleep.
                while (!connected && connectCount < 10) {
                    connectCount += 1
                    try {
                        con.connectTimeout = 1000
                        con.readTimeout = 1000
                        con.requestMethod = "POST"
                        con.doOutput = true

                        con.connect()

                        val os = con.outputStream
                        os.write(params.toByteArray())
                        os.flush()
                        os.close()

                        // Reading responseCode waits for the server's reply, so a read timeout
                        // here is also caught and retried. Only SocketTimeoutException is caught;
                        // any other IOException ends the task.
                        Log.d(TAG, "BackgroundUploader:" + baseUrl + "/?" + params + "..." + con.responseCode)
                        connected = true
                    } catch (e: SocketTimeoutException) {
                        Log.w(TAG, "BackgroundUploader:通信タイムアウト[" + connectCount + "]", e
                        )
                        Thread.sleep(3000)
                        // A connection that has connected can't be set up again; retry on a new one.
                        con.disconnect()
                        con = url.openConnection() as HttpURLConnection
                    }
                }
                // Releases the last connection whether the loop ended by success or by running out
                // of tries.
                con.disconnect()
            }
        }
    }


    fun getPlace(url: String, params: String, listener: ResultListener) {
        Log.d(TAG, "Start getPlace")
        val mainLooperHandler =
            HandlerCompat.createAsync(Looper.getMainLooper())
        val command = BackgroundReceiver(mainLooperHandler, url, params, listener)

        val executor = Executors.newSingleThreadExecutor()
        executor.submit(command)
        executor.shutdown()
    }

    inner class BackgroundReceiver(
        private val handler: Handler,
        private val baseUrl: String,
        private val params: String,
        private val listener: ResultListener,
    ) : Runnable {
        override fun run() {
            // params goes after '?' unchanged, so it must already be an encoded query string.
            val url = URL("$baseUrl?$params")
            val result = StringBuilder()
            // If the cast yields null, every con?. call is skipped and gotContents still becomes
            // true, so onSuccess gets an empty builder.
            var con = url.openConnection() as? HttpURLConnection
            var gotContents = false
            var connectCount = 0

            // Same limit as the upload: ten tries, and only socket timeouts are retried. Any other
            // IO error goes to onFailure.
            while (!gotContents && connectCount < 10) {
                connectCount += 1
                con?.requestMethod = "GET"
                con?.connectTimeout = 1000
                con?.readTimeout = 1000

                try {
                    con?.connect()
                    Log.d(TAG, "[$connectCount]")
                    // Lines are appended without separators.
                    con?.inputStream?.bufferedReader()?.forEachLine { result.append(it) }
                    gotContents = true
                } catch (e: SocketTimeoutException) {
                    Log.w(TAG, e)
                    Thread.sleep(3000)
                    con?.disconnect()
                    con = url.openConnection() as? HttpURLConnection
                } catch (e: IOException) {
                    Log.w(TAG, e)
                    listener.onFailure()
                    return
                }
            }

            // If all ten attempts time out, the listener hears of the failure.
            if (gotContents) listener.onSuccess(result) else listener.onFailure()
        }
    }


    fun googleGeocorderResultToAddress(result: String): String {
        var address = ""

        // Invalid JSON throws JSONException out of this method.
        val jsonResult = JSONObject(result)

        // isNull is true both when "results" is missing and when it is JSON null.
        if (jsonResult.isNull("results")) {
            return ""
        }

        val jsonArray = jsonResult.getJSONArray("results")

        // Only the first result is read.
        if (jsonArray.length() > 0) {
            val addressComponentsJsonArray =
                jsonArray.getJSONObject(0).getJSONArray("address_components")
            val addressComponentsJsonArrayLength = addressComponentsJsonArray.length()
            for (i in 0 until addressComponentsJsonArrayLength) {
                val addressJsonObject = addressComponentsJsonArray.getJSONObject(i)
                val types = addressJsonObject.getJSONArray("types")
                // Use "political" components, but never the country
                var contain = false
                // A "country" type excludes the component whatever its position: the break stops
                // further checks, and contain stays false.
                for (j in 0 until types.length()) {
                    if (types.getString(j) == "political") {
                        contain = true
                    }
                    if (types.getString(j) == "country") {
                        contain = false
                        break
                    }
                }
                if (contain) {
                    // Prepending reverses the listed order: components "A", "B", then country "C"
                    // give "A", then "BA", with no separator.
                    address = addressJsonObject.getString("long_name") + address
                }
            }
        }
        return address
    }


}
