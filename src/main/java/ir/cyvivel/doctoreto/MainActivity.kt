/*
 * Hosts the website in a WebView, but loads it only after an update check has answered. onCreate
 * starts the notification permission flow, binds the views and calls checkForUpdates. Its
 * callbacks, or the buttons of the update dialog, then call setupWebView, which configures the
 * WebView and loads the start page. Once a Firebase token arrives, it is registered with WebEngage
 * and passed to the page as a JavaScript event. File chooser requests from the page go through
 * fileUploadCallback to a GetContent picker.
 */
package ir.cyvivel.doctoreto

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.google.firebase.messaging.FirebaseMessaging
import com.webengage.sdk.android.WebEngage
import com.webengage.sdk.android.bridge.WebEngageMobileBridge

import io.appmetrica.analytics.AppMetrica

import ir.cyvivel.doctoreto.apis.update.CheckUpdate
import ir.cyvivel.doctoreto.apis.update.UpdateApis
import ir.cyvivel.doctoreto.configs.retrofit.BaseResponse
import ir.cyvivel.doctoreto.databinding.ActivityMainBinding

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var loadingFrameLayout: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tryAgain: TextView

    private lateinit var webView: WebView

    /**
     * Holds the WebView's pending chooser callback from onShowFileChooser until the picker
     * returns, then is cleared so each request is answered once.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private val FILE_CHOOSER_REQUEST_CODE = 1



    /**
     * If the user denies POST_NOTIFICATIONS, the token is never fetched, so neither WebEngage push
     * registration nor the fcmToken page event happens.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Call your function to get the FCM token
            getFCMToken()
        }
    }

    /**
     * GetContent returns at most one Uri, so the page gets either a one-element array or, on
     * cancel, an empty array; either way the pending callback is answered rather than left
     * waiting.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->

        fileUploadCallback?.let {

            val results = if (uri == null){
                emptyArray()
            }else{
                arrayOf(uri)
            }
            it.onReceiveValue(
                results
            )
            fileUploadCallback = null
        }
    }

    /**
     * Runtime notification permission exists from TIRAMISU (API 33); on older versions the token
     * is fetched directly.
     */
    private fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                getFCMToken()
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            // For Android versions below API 33, no need to request permission
            getFCMToken()
        }
    }

    /**
     * The token fetch is asynchronous. On success the device is opted into WebEngage push, the
     * token becomes its registration ID and the page is told; a failed task or null token does
     * nothing.
     */
    private fun getFCMToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                if (token != null) {
                    WebEngage.get().user().setDevicePushOptIn(true)
                    WebEngage.get().setRegistrationID(token)
                    sendTokenToWebView(token)
                }
            }
        }
    }

    /**
     * Page script reads the token as event.detail.token from a window 'fcmToken' event; the token
     * is inserted between single quotes in the script text.
     */
    private fun sendTokenToWebView(token: String) {
        // Create JavaScript to dispatch a custom event with the token
        val js = """
                window.dispatchEvent(new CustomEvent('fcmToken', { 
                    detail: {
                        token: '$token',
                    }
                }));
            """.trimIndent()

        // Running on the UI thread to ensure safe interaction with the WebView
        webView.post {
            // The null callback discards whatever the script evaluates to.
            webView.evaluateJavascript(js, null)
        }
    }


    private fun launchFilePicker() {
        filePickerLauncher.launch("*/*")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        checkNotificationPermission()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        bindViews()

        // The WebView stays unconfigured and empty until this check's callbacks call setupWebView.
        checkForUpdates()

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets later reads of intent see the newest one rather than
        // the launch intent.
        setIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent) {
        val route = intent.getStringExtra(EXTRA_ROUTE)
        // The isInitialized check keeps an intent that arrives before bindViews from touching the
        // lateinit field.
        if (!route.isNullOrBlank() && ::webView.isInitialized) {
            val base = getString(R.string.website_url).trimEnd('/')
            val target = base + route
            if (isOwnUrl(target)) {
                webView.loadUrl(target)
            }
        }
    }

    /**
     * App links carry their target in a "link" query parameter; it is followed only when isOwnUrl
     * accepts it, otherwise the site root loads.
     */
    private fun loadURL() {
        val appLinkData: Uri? = intent?.data

        val requested = appLinkData?.getQueryParameter("link")
        val link = if (requested != null && isOwnUrl(requested)) {
            requested
        } else {
            getString(R.string.website_url)
        }
        webView.loadUrl(link)
    }

    /**
     * Only the scheme (http or https) and the exact host are compared, case-insensitively;
     * subdomains do not match, and ports and paths are ignored.
     */
    private fun isOwnUrl(link: String): Boolean {
        val uri = Uri.parse(link)
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase() ?: return false
        return listOf(R.string.website_url, R.string.my_origin, R.string.pwa_url, R.string.chat_url).any { id ->
            val value = getString(id)
            // A configured value without a scheme parses with no host, so the text before its
            // first '/' is used instead, e.g. "Example.com/app" gives "example.com".
            val allowed = (Uri.parse(value).host ?: value.substringBefore('/')).lowercase()
            allowed.isNotEmpty() && host == allowed
        }
    }

    private fun bindViews() {
        webView = binding.webView
        progressBar = binding.progressBar
        tryAgain = binding.tryAgain
        // Retry reruns the whole update check, not just the page load, and shows the progress bar
        // again while it waits.
        tryAgain.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            checkForUpdates()
        }
        loadingFrameLayout = binding.loadingFrameLayout
    }

    /**
     * Called only from the update check's outcomes, so it runs once the check has answered or the
     * user has chosen in the dialog.
     */
    internal fun setupWebView() {
        //Define property to webview
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowContentAccess = true


        // Page script reaches WebAppInterface as window.Android.
        webView.addJavascriptInterface(WebAppInterface(this, webView), "Android")
        webView.addJavascriptInterface(
            WebEngageMobileBridge(this),
            "__WEBENGAGE_MOBILE_BRIDGE__"
        )


        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    // Page console output goes to logcat under the tag "WebView".
                    Log.d("WebView", it.message())
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                fileUploadCallback = filePathCallback
                launchFilePicker()
                // Returning true tells the WebView that filePathCallback will be answered later; a
                // new request replaces any callback still pending.
                return true
            }
        }
        webView.webViewClient = object : WebViewClient() {
            // Returning false keeps the navigation in the WebView; returning true means the app
            // handled it. URLs on the my_origin or pwa_url hosts stay inside unless they contain
            // gateway_url, in which case they fall through and open in another app. The chat host
            // always stays inside.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // 1. Debug
                Log.d("WebView", Uri.parse(url).toString())

                // 2. Main website 不外部打开（但保留 gateway 放行逻辑）
                if (Uri.parse(url).host == Uri.parse(getString(R.string.my_origin)).host) {
                    if (!Uri.parse(url).toString().contains(getString(R.string.gateway_url))) {
                        return false
                    }
                }

                // 3. PWA 预约插件 不外部打开
                if (Uri.parse(url).host == Uri.parse(getString(R.string.pwa_url)).host) {
                    if (!Uri.parse(url).toString().contains(getString(R.string.gateway_url))) {
                        return false
                    }
                }

                // 4. chat 站不外部打开
                if (Uri.parse(url).host == Uri.parse(getString(R.string.chat_url)).host) {
                     return false
                }

                // 5. 其他链接外部打开
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // When no app can handle the URL, the exception is caught and true is still
                // returned, so the navigation is simply dropped.
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // The loading overlay is hidden after the first finished page, and nothing here
                // shows it again.
                loadingFrameLayout.visibility = View.GONE
            }
        }

        AppMetrica.initWebViewReporting(webView)

        loadURL()
        // Runs after loadURL, so a route in the launch intent replaces the app-link or default
        // page.
        handleDeepLink(intent)
    }

    /**
     * On a network failure only the retry button appears and the site is not loaded. A response
     * with no body, as Retrofit gives for error statuses, loads the site as if no update existed.
     */
    private fun checkForUpdates() {
        val updateApis = UpdateApis()
        updateApis.checkUpdates(object : Callback<BaseResponse<CheckUpdate>> {
            override fun onFailure(call: Call<BaseResponse<CheckUpdate>>, t: Throwable) {
                Log.d("update-checker", t.message.toString())
                progressBar.visibility = View.GONE
                tryAgain.visibility = View.VISIBLE
            }

            override fun onResponse(
                call: Call<BaseResponse<CheckUpdate>>,
                response: Response<BaseResponse<CheckUpdate>>
            ) {
                val data = response.body()

                if (data != null) {
                    // 69 is the version code of this build
                    if (data.items.versionCode > 69) {
                        // Only optional == 1 makes the update skippable. Any other value leaves
                        // just the update button, and together with setCancelable(false) the user
                        // cannot dismiss the dialog.
                        val cancelable = data.items.optional == 1
                        MaterialStyledDialog.Builder(this@MainActivity)
                            .setTitle(data.items.name)
                            .setDescription(data.items.description)
                            .setIcon(R.drawable.ic_update)
                            .setCancelable(false)
                            .setPositiveText(R.string.update)
                            .withIconAnimation(false)
                            .apply {
                                if (cancelable) {
                                    setNegativeText(R.string.close)
                                    onNegative { _ ->
                                        setupWebView()
                                    }
                                }
                                // Opens the first market URL. A mandatory update then closes the
                                // activity, while an optional one also loads the site.
                                setPositiveCallback { _ ->
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(data.items.appMarket.get(0).url)
                                        )
                                    )
                                    if (!cancelable) {
                                        finish()
                                    } else {
                                        setupWebView()
                                    }
                                }
                            }
                            .build()
                            .show()
                    } else {
                        setupWebView()
                    }
                } else {
                    setupWebView()
                }
            }
        })
    }
    /**
     * Back steps through the WebView's history first and falls back to the default behaviour when
     * there is none.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // check if the case is BACK button and the web-view can go back
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }



    companion object {
        /**
         * Intent extra key whose value handleDeepLink treats as a path on the website.
         */
        const val EXTRA_ROUTE = "extra_route"
    }
}
