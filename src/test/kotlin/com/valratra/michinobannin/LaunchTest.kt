/*
 * Launches the app through its manifest launcher intent rather than a named activity, so the tests
 * follow whichever activity the manifest marks as launcher. They check that a missing driver leads
 * to registration, and that a stored driver with status OFF shows the off state.
 */
package com.valratra.michinobannin

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /** Starts the manifest's launcher activity as Android does. */
    private fun launch(): Activity {
        // The launch intent targets the activity with the MAIN action and LAUNCHER category, and
        // the !! fails the test if none is declared.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun withoutDriverOpensRegistration() {
        prefs().edit().clear().commit()
        val activity = launch()
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // With no driver stored, the launcher sends the user to RegisterActivity and finishes, so
        // Back does not return to it.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withDriverShowsNameAndOffStatus() {
        registerDriver()
        val activity = launch()
        assertEquals("山田太郎", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(activity.getString(R.string.status_off), activity.findViewById<TextView>(R.id.tvStatus).text)
        assertEquals(activity.getColor(R.color.status_off),
            (activity.findViewById<CardView>(R.id.cardStatus).background as ColorDrawable).color)
        assertEquals(R.drawable.ic_status_off,
            shadowOf(activity.findViewById<android.widget.ImageView>(R.id.imgStatus).drawable).createdFromResId)
        val visible = listOf(R.id.btnIn, R.id.btnBreak, R.id.btnReturn, R.id.btnOut)
            .map { activity.findViewById<Button>(it).visibility == View.VISIBLE }
        // Stored status OFF gives the off caption, colour and icon, and only the clock-in button
        // is shown.
        assertEquals(listOf(true, false, false, false), visible)
    }
}
