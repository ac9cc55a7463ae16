// Stand-in for AppMetrica, a remote analytics service whose SDK refuses the app's placeholder key: it keeps what
// the app hands it in memory.
package io.appmetrica.analytics

import android.content.Context
import android.webkit.WebView

object AppMetrica {
    var config: AppMetricaConfig? = null
    var reportedWebView: WebView? = null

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
