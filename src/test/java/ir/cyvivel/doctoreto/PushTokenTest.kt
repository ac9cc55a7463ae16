/*
 * Checks the three ways the Firebase token reaches the page and WebEngage: after a
 * POST_NOTIFICATIONS request is granted, at once when the permission is already held or the API
 * level is below 33, and on demand through the page's Android bridge. Each way is confirmed by
 * assertTokenSent, which idles the main looper until the last evaluated JavaScript mentions
 * 'fcmToken' and then checks the token, the WebEngage registration id and push opt-in.
 */
package ir.cyvivel.doctoreto

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import com.webengage.sdk.android.WebEngage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    /**
     * The stub's task is already complete, so result is readable at once, and it equals what the
     * activity gets because the stub makes one token per process.
     */
    private val token = FirebaseMessaging.getInstance().token.result

    private fun open(): MainActivity {
        System.setProperty("api.endpoint", "http://127.0.0.1:9")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun page(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.webView))

    /** Waits for the token to reach the page, then checks that WebEngage has it too. */
    private fun assertTokenSent(activity: MainActivity) {
        // Delivery is asynchronous, so the looper is idled until the script shows up; the next
        // line then inspects that same last script.
        assertTrue(idleUntil { page(activity).lastEvaluatedJavascript?.contains("'fcmToken'") == true })
        assertTrue(page(activity).lastEvaluatedJavascript.contains("token: '$token'"))
        assertEquals(token, WebEngage.get().registrationId)
        assertTrue(WebEngage.get().user().devicePushOptIn)
    }

    @Test
    fun asksForNotificationsAndSendsTheTokenOnceGranted() {
        val asking = open()
        val request = shadowOf(asking).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Nothing reaches the page before the user has answered the request.
        assertEquals(null, page(asking).lastEvaluatedJavascript)
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertTokenSent(asking)

        // The grant is made on the application, so the second activity in this test already holds
        // the permission and must not ask again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS)
        val granted = open()
        assertEquals(null, shadowOf(granted).lastRequestedPermission)
        assertTokenSent(granted)
    }

    @Test
    fun belowApi33SendsTheTokenWithoutAsking() {
        // SDK_INT is a static field shared with later tests, so the finally block sets it back
        // even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            val activity = open()
            assertEquals(null, shadowOf(activity).lastRequestedPermission)
            assertTokenSent(activity)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun pageBridgeSendsTheTokenAndLogsTheUserIn() {
        val activity = open()
        // The update check is what normally sets up the web view, so the test calls setupWebView
        // itself to have the Android bridge registered.
        activity.setupWebView()
        val bridge = page(activity).getJavascriptInterface("Android") as WebAppInterface
        bridge.getInitialFCMToken()
        assertTokenSent(activity)
        bridge.handleWebEngageUserLogin("user-42")
        val user = WebEngage.get().user()
        assertEquals("user-42", user.userId)
        // The map is compared whole, so any further attribute set on login would fail this check.
        assertEquals(mapOf("platform" to "android", "app_version" to "4.8.7"), user.attributes)
    }
}
