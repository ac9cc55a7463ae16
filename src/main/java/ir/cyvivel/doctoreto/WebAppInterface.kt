/*
 * Bridges the page in the WebView to native push and analytics. JavaScript calls
 * getInitialFCMToken, which asks Firebase for the FCM token asynchronously, opts the device into
 * WebEngage push with that token, and then returns it to the page as an 'fcmToken' window event.
 * handleWebEngageUserLogin separately logs the user into WebEngage and sets platform and app
 * version attributes.
 */
package ir.cyvivel.doctoreto

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import com.webengage.sdk.android.WebEngage

class WebAppInterface(private val context: Context, private val webView: WebView) {

    @JavascriptInterface
    fun getInitialFCMToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                task.result?.let {
                    handleToken(it)
                }
            }
        }
    }

    @JavascriptInterface
    fun handleWebEngageUserLogin(userId: String) {
        WebEngage.get().user().login(userId)
        WebEngage.get().user().setAttribute("platform", "android")
        WebEngage.get().user().setAttribute("app_version", "4.8.7")
    }

    private fun handleToken(token: String) {
        WebEngage.get().user().setDevicePushOptIn(true)
        WebEngage.get().setRegistrationID(token)

        val js = """
            window.dispatchEvent(new CustomEvent('fcmToken', { 
                detail: {
                    token: '$token',
                }
            }));
        """.trimIndent()

        // evaluateJavascript must run on the WebView's thread, so post queues it there whichever
        // thread delivers the token.
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }
}
