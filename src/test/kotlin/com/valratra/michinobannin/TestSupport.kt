/*
 * Shared helpers for the Robolectric tests: one lazily started Stub server on port 8080, access to
 * the application and its default preferences, and functions that seed a registered driver, pick
 * records by kind, answer dialogs and poll the main looper.
 */
package com.valratra.michinobannin

import android.app.Application
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import android.content.SharedPreferences
import android.os.Looper
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** The stand-in server on web_url's port, started on first use. */
object Stub {
    private var running: StubServer? = null
    /**
     * running is null until first use and after stop. The getter then starts a new server, which
     * all tests share through this object until it is stopped.
     */
    val server: StubServer get() = running ?: StubServer(8080).also { running = it }

    /** Stops the server, as when the network is down; the next use starts it again. */
    fun stop() {
        running?.stop()
        running = null
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)

/** Saves a driver as RegisterActivity does, and resets the status that MainActivity keeps. */
fun registerDriver(status: String = "OFF") {
    prefs().edit().clear().putString("account_name", "sample").putInt("driver_id", 1)
        .putString("driver_name", "山田太郎").putString("driver_access_key", "key-1234")
        .putString("status", status).commit()
    // _status is a static field, so clearing the preferences does not reset it.
    MainActivity._status = MainActivity.WorkStatus.OFF
    // Reading Stub.server also starts the server if it isn't running.
    Stub.server.records.clear()
}

/**
 * kind is the path segment the server stored with each record, attendances or locations.
 */
fun records(kind: String) = Stub.server.records.filter { it["kind"] == kind }

/** Taps a button of the newest dialog and lets the main looper run what it posts. */
fun answerDialog(which: Int): AlertDialog {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return dialog
}

/** Runs the main looper until the condition holds, for at most ten seconds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // The condition is checked after each idle, so a condition that already holds returns
        // without sleeping. Idling runs only main-looper work, and the 20 ms sleep gives server
        // threads time to progress.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
