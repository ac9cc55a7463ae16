// Stand-in for the AppMetrica SDK, a remote analytics service whose real SDK refuses the app's placeholder key:
// it keeps the config it was activated with and the web view it reports on, and sends nothing anywhere.
package io.appmetrica.analytics

import android.content.Context
import android.webkit.WebView

object AppMetrica {
    var config: AppMetricaConfig? = null
        private set
    var reportedWebView: WebView? = null
        private set

    @JvmStatic
    fun activate(context: Context, config: AppMetricaConfig) {
        this.config = config
    }

    @JvmStatic
    fun initWebViewReporting(webView: WebView) {
        reportedWebView = webView
    }
}

class AppMetricaConfig private constructor(
    val apiKey: String,
    val logs: Boolean,
    val appOpenTrackingEnabled: Boolean
) {
    class Builder internal constructor(private val apiKey: String) {
        private var logs = false
        private var appOpenTracking = false

        fun withLogs() = apply { logs = true }

        fun withAppOpenTrackingEnabled(enabled: Boolean) = apply { appOpenTracking = enabled }

        fun build() = AppMetricaConfig(apiKey, logs, appOpenTracking)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
