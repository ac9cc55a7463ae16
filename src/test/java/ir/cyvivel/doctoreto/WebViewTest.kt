/*
 * Checks how MainActivity's web view is configured and behaves once setupWebView has run: what it
 * loads first, which links stay inside and which open outside, routes from EXTRA_ROUTE, the page
 * callbacks, back navigation and file picking. open starts the activity and calls setupWebView
 * itself, as the update check would, and the webView and loaded extensions read the view and its
 * last loaded URL through Robolectric's shadow.
 */
package ir.cyvivel.doctoreto

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import io.appmetrica.analytics.AppMetrica
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val website = "https://www.medbook.example/"

    /** Starts the activity with [intent] and sets up its web view as the update check does. */
    private fun open(intent: Intent = Intent()): ActivityController<MainActivity> {
        System.setProperty("api.endpoint", "http://127.0.0.1:9")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { it.get().setupWebView() }
    }

    private val ActivityController<MainActivity>.webView get() = get().findViewById<WebView>(R.id.webView)!!

    private val ActivityController<MainActivity>.loaded get() = shadowOf(webView).lastLoadedUrl

    @Test
    fun loadsTheWebsiteOrAnOwnOpeningLink() {
        val controller = open()
        val web = shadowOf(controller.webView)
        assertTrue(controller.webView.settings.javaScriptEnabled)
        assertTrue(web.getJavascriptInterface("Android") is WebAppInterface)
        assertNotNull(web.getJavascriptInterface("__WEBENGAGE_MOBILE_BRIDGE__"))
        assertSame(controller.webView, AppMetrica.reportedWebView)
        assertEquals(website, web.lastLoadedUrl)
        // Builds an opening link whose encoded target sits in the link query parameter, and
        // returns what the view then loaded.
        val link = { l: String -> open(Intent(Intent.ACTION_VIEW, Uri.parse("$website?link=${Uri.encode(l)}"))).loaded }
        // Only a target on an own host is loaded; another host, or a javascript scheme even with
        // an own host, falls back to the start page.
        assertEquals("https://pwa.medbook.example/a", link("https://pwa.medbook.example/a"))
        assertEquals(website, link("https://evil.example/a"))
        assertEquals(website, link("javascript://www.medbook.example/"))
    }

    @Test
    fun keepsOwnLinksAndOpensOthersOutside() {
        val controller = open()
        val client = shadowOf(controller.webView).webViewClient
        // Own links stay in the view: shouldOverrideUrlLoading returns false, so the WebView loads
        // them itself.
        listOf("https://www.medbook.example/doctors", "https://pwa.medbook.example/book", "https://chat.medbook.example/")
            .forEach { assertFalse(it, client.shouldOverrideUrlLoading(controller.webView, it)) }
        // Gateway paths on own hosts and every other host go outside as ACTION_VIEW, even when
        // only the query names an own host.
        listOf("https://www.medbook.example/gateway/pay", "https://pwa.medbook.example/gateway", "https://other.example/",
            "https://other.example/?r=https://chat.medbook.example")
            .forEach {
                assertTrue(it, client.shouldOverrideUrlLoading(controller.webView, it))
                val started = shadowOf(controller.get()).nextStartedActivity
                assertEquals("${Intent.ACTION_VIEW} $it", "${started.action} ${started.dataString}")
            }
        // checkActivities(true) makes starting an activity with no handler throw, so the last call
        // shows that an unopenable scheme is still claimed with true and doesn't crash.
        shadowOf(controller.get().application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(controller.webView, "nohandler:x"))
    }

    @Test
    fun ownRouteLoadsAfterTheStartPage() {
        // A route is appended to the start page, and a new intent replaces the loaded page with
        // its route.
        val controller = open(Intent().putExtra(MainActivity.EXTRA_ROUTE, "/doctors"))
        assertEquals("${website}doctors", controller.loaded)
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_ROUTE, "/chat"))
        assertEquals("${website}chat", controller.loaded)
        // This route is not loaded, so the page from /chat stays.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_ROUTE, "@evil.example/"))
        assertEquals("${website}chat", controller.loaded)
    }

    @Test
    fun pageLifeHidesTheOverlayLogsAndGoesBack() {
        val controller = open()
        val web = shadowOf(controller.webView)
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand; it hides the
        // loading overlay.
        web.webViewClient.onPageFinished(controller.webView, website)
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.loadingFrameLayout)!!.visibility)
        // Page console messages are written to the log under the WebView tag.
        web.webChromeClient.onConsoleMessage(ConsoleMessage("hello", "", 1, ConsoleMessage.MessageLevel.LOG))
        assertTrue(ShadowLog.getLogsForTag("WebView").any { it.msg == "hello" })
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With no history, back does not call goBack.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(0, web.goBackInvocations)
        web.setCanGoBack(true)
        // With history, back is consumed: onKeyDown returns true and the view goes back once.
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun fileInputGetsThePickedFileOrNothing() {
        val controller = open()
        val picked = Uri.parse("content://files/report.pdf")
        val got = ArrayList<List<Uri>>()
        // createIntent returns an empty intent, while the request checked below is
        // ACTION_GET_CONTENT for any type, so the activity builds its own.
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // OK must deliver the picked URI; a cancel must still answer the callback, with an empty
        // array, so the page's input isn't left waiting.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            val chrome = shadowOf(controller.webView).webChromeClient
            // onShowFileChooser must return true to take over the request; false would leave the
            // chooser to the WebView.
            assertTrue(chrome.onShowFileChooser(controller.webView, ValueCallback { got += it.toList() }, params))
            val request = shadowOf(controller.get()).nextStartedActivityForResult.intent
            assertEquals("${Intent.ACTION_GET_CONTENT} */*", "${request.action} ${request.type}")
            shadowOf(controller.get()).receiveResult(request, result, Intent().setData(picked))
        }
        assertEquals(listOf(listOf(picked), emptyList()), got)
    }
}
