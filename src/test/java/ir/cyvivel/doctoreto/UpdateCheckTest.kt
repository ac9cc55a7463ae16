/*
 * Drives the startup update check against a MockWebServer: each test queues answers, points
 * api.endpoint at the server, starts MainActivity and reads the outcome through awaitScreen. In
 * these tests version_code 70 brings up the update dialog and 69 does not, and optional 1 adds a
 * Close button. tap clicks a dialog button and returns the ACTION_VIEW links the activity opened,
 * so the market URL can be checked.
 */
package ir.cyvivel.doctoreto

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * Each test instance gets its own server, which stop shuts down after the test.
     */
    private val server = MockWebServer()
    private val market = "https://market.medbook.example/app"
    private val website = "web view loaded: https://www.medbook.example/"

    /**
     * Builds a release answer: message, then items with name, description, version_code, optional
     * and a list of app-markets whose url the Update button opens.
     */
    private fun release(code: Int, optional: Int) = MockResponse().setBody(
        """{"message":"ok","items":{"name":"N","description":"D","version_code":$code,"optional":$optional,
        "app-markets":[{"url":"$market"}]}}"""
    )

    private fun start(vararg answers: MockResponse): MainActivity {
        // Answers are served in order, one per request, which the Try again test relies on for its
        // retry.
        answers.forEach(server::enqueue)
        System.setProperty("api.endpoint", server.url("/").toString())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Taps the update dialog's button and returns what the activity opened outside. */
    private fun tap(activity: MainActivity, button: Int): List<String> {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Waits for the click's work to close the dialog before collecting started activities.
        idleUntil { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        return generateSequence { shadowOf(activity).nextStartedActivity }
            .filter { it.action == Intent.ACTION_VIEW }.map { it.dataString!! }.toList()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun requiredUpdateOpensTheMarketAndFinishes() {
        val activity = start(release(70, 0))
        assertEquals("dialog: N | D | buttons: Update", awaitScreen(activity))
        // takeRequest gives the first request received, pinning the path the check calls, with
        // type 1.
        assertEquals("/api/web/patient/v1/mobile-applications/latest/type/1", server.takeRequest().path)
        assertEquals(listOf(market), tap(activity, BUTTON_POSITIVE))
        // A required update leaves no way into the app: after opening the market the activity
        // finishes.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun optionalUpdateCanBeClosedOrTaken() {
        val closed = start(release(70, 1))
        assertEquals("dialog: N | D | buttons: Update, Close", awaitScreen(closed))
        // Close opens nothing outside, and the app goes on to load the website.
        assertEquals(emptyList<String>(), tap(closed, BUTTON_NEGATIVE))
        assertEquals(website, awaitScreen(closed))

        val updated = start(release(70, 1))
        awaitScreen(updated)
        // Taking an optional update opens the market yet, unlike a required one, still loads the
        // website.
        assertEquals(listOf(market), tap(updated, BUTTON_POSITIVE))
        assertEquals(website, awaitScreen(updated))
    }

    @Test
    fun noNewerReleaseOrNoBodyLoadsTheWebsite() {
        assertEquals(website, awaitScreen(start(release(69, 0))))
        // A 404 counts as no newer release, not as a failure.
        assertEquals(website, awaitScreen(start(MockResponse().setResponseCode(404))))
    }

    @Test
    fun failureShowsTryAgainWhichChecksAgain() {
        // Malformed JSON is a failure that shows Try again; the second queued answer serves the
        // retry.
        val activity = start(MockResponse().setBody("{not json"), release(69, 0))
        assertEquals("shows: Try again", awaitScreen(activity))
        activity.findViewById<View>(R.id.tryAgain)!!.performClick()
        // The click brings the progress bar back before the new answer arrives.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar)!!.visibility)
        assertEquals(website, awaitScreen(activity))
    }
}
