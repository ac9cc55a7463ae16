/*
 * Sets up AppMetrica and WebEngage once per process, before any activity starts. AppMetrica is
 * activated with logging and app-open tracking.
 */
package ir.cyvivel.doctoreto

import android.app.Application

import com.webengage.sdk.android.WebEngageActivityLifeCycleCallbacks
import com.webengage.sdk.android.WebEngageConfig

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

class MyApp : Application(){
    override fun onCreate() {
        super.onCreate()

        val appMetricaConfig = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
            .withLogs()
            .withAppOpenTrackingEnabled(true)
            .build()
        AppMetrica.activate(applicationContext, appMetricaConfig)

        val webEngageConfig = WebEngageConfig.Builder()
            .setWebEngageKey("YOUR_WEBENGAGE_LICENSE_CODE")
            .build()

    // WebEngage is started through activity lifecycle callbacks, so it tracks every activity
    // created afterwards.
    registerActivityLifecycleCallbacks(
        WebEngageActivityLifeCycleCallbacks(this, webEngageConfig)
    )
    }

}
