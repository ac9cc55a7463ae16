package ir.cyvivel.doctoreto

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsThroughMyAppWithThemeAndLayout() {
        System.setProperty("api.endpoint", "http://127.0.0.1:9")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is MyApp)
        assertNotNull(activity.supportActionBar)
        assertNotNull(activity.findViewById<View>(R.id.webView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingFrameLayout)!!.visibility)
    }
}
