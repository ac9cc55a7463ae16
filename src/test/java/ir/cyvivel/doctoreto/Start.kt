/*
 * Runs the app once under Robolectric for the start command and prints what the screen shows,
 * steered by system properties: api.endpoint (else a local UpdateServer reading the releases
 * file), grant, link, route and tap. After a tap it waits for the dialog to close, prints the
 * screen again, then every activity the app started and whether it finished. The top-level helpers
 * idleUntil and awaitScreen are shared with the test classes in this package.
 */
package ir.cyvivel.doctoreto

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import backend.UpdateServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The start command's launcher (see README), not a test: surefire's default includes leave it out. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // An endpoint given on the command line wins; only without one is the local server
        // started, and its bound port is read back from its address.
        if (System.getProperty("api.endpoint") == null) {
            val server = UpdateServer.start(File(System.getProperty("releases", "stubs/releases.json")))
            System.setProperty("api.endpoint", "http://127.0.0.1:${server.address.port}")
        }
        if (System.getProperty("grant") != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS)
        }
        val intent = Intent(Intent.ACTION_MAIN)
        // link becomes the intent's data and route the EXTRA_ROUTE extra, the two ways an opening
        // target reaches MainActivity.
        System.getProperty("link")?.let { intent.data = Uri.parse(it) }
        System.getProperty("route")?.let { intent.putExtra(MainActivity.EXTRA_ROUTE, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println(awaitScreen(activity))
        shadowOf(activity.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript?.let { println("page got: $it") }
        // Without tap the run ends after the first screen.
        val tap = System.getProperty("tap") ?: return
        // Taken before the tap so the wait below can watch this dialog; it is null when none was
        // shown, which the null-safe wait allows.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        when (tap) {
            "update" -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            "close" -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            else -> activity.findViewById<TextView>(R.id.tryAgain)!!.performClick()
        }
        // Any tap value other than update or close taps Try again.
        println("tapped $tap")
        idleUntil { dialog?.isShowing != true }
        println(awaitScreen(activity))
        // nextStartedActivity removes one intent per call and gives null once none is left, which
        // ends the sequence.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("started: ${it.action} ${it.data ?: ""}") }
        if (activity.isFinishing) println("the activity finished")
    }
}

/** Idles the main looper until [done] holds, for ten seconds at most. */
fun idleUntil(done: () -> Boolean): Boolean {
    // Each pass runs everything queued on the main looper, then sleeps 10 ms so work on other
    // threads, such as an HTTP call, can post its result.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // Checked once more after the loop, so a result landing right at the deadline still counts and
    // a timeout returns false.
    return done()
}

/** Waits until the update check has answered and tells what the screen shows. */
fun awaitScreen(activity: MainActivity): String {
    val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
    val progressBar = activity.findViewById<View>(R.id.progressBar)!!
    val dialog = { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
    // Any of four signs means the check has answered: a showing dialog, a loaded URL, a progress
    // bar no longer visible, or a finishing activity. After ten seconds without one, it reports
    // whatever is on screen.
    idleUntil { dialog() != null || webView.lastLoadedUrl != null || progressBar.visibility != View.VISIBLE || activity.isFinishing }
    dialog()?.let { d ->
        val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
            .mapNotNull { d.getButton(it).takeIf { b -> b.visibility == View.VISIBLE }?.text }
        return "dialog: ${shadowOf(d).title} | ${shadowOf(d).message} | buttons: ${buttons.joinToString()}"
    }
    webView.lastLoadedUrl?.let { return "web view loaded: $it" }
    val tryAgain = activity.findViewById<TextView>(R.id.tryAgain)!!
    // With neither a dialog nor a loaded page, either Try again is up after a failure or the
    // progress bar still shows.
    return if (tryAgain.visibility == View.VISIBLE) "shows: ${tryAgain.text}" else "shows the progress bar"
}
