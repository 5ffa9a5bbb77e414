package com.fenlavia.trail

import android.widget.TextView
import android.widget.ViewFlipper
import com.fenlavia.trail.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startOpensLoginPageWithSavedServerAndUsername() {
        Prefs(RuntimeEnvironment.getApplication()).apply {
            baseUrl = "http://localhost:9/"
            username = "ann"
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(0, activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
        assertEquals("http://localhost:9/", activity.findViewById<TextView>(R.id.editBaseUrl).text.toString())
        assertEquals("ann", activity.findViewById<TextView>(R.id.editUsername).text.toString())
        assertEquals("Enter password to continue", activity.findViewById<TextView>(R.id.statusText).text.toString())
    }
}
