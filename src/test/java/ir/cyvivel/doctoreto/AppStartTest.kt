/*
 * Runs MainActivity through Robolectric's full setup once and checks what startup leaves behind:
 * the application class, the configs handed to the AppMetrica and WebEngage stubs, the action bar
 * and the layout's views.
 */
package ir.cyvivel.doctoreto

import android.view.View
import com.webengage.sdk.android.WebEngage
import io.appmetrica.analytics.AppMetrica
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
    fun startsAnalyticsThroughMyAppThenTheActivityWithItsLayout() {
        // Points the update check at a local port, since these checks look only at startup state
        // and not at any answer.
        System.setProperty("api.endpoint", "http://127.0.0.1:9")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is MyApp)
        val metrica = AppMetrica.config!!
        // The stub keeps the config it was given, so these values are exactly what MyApp passed to
        // its builder.
        assertEquals("YOUR_APPMETRICA_API_KEY", metrica.apiKey)
        assertTrue(metrica.logs && metrica.appOpenTrackingEnabled)
        assertEquals("YOUR_WEBENGAGE_LICENSE_CODE", WebEngage.get().webEngageKey)
        assertNotNull(activity.supportActionBar)
        assertNotNull(activity.findViewById<View>(R.id.webView))
        // The loading overlay is still visible because nothing has called onPageFinished on the
        // web view yet.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingFrameLayout)!!.visibility)
    }
}
