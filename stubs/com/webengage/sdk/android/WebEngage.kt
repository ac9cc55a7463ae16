// Stand-in for the WebEngage SDK, which no registry here serves: it keeps what the app hands it in memory.
package com.webengage.sdk.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

class WebEngage private constructor() {
    var webEngageKey: String? = null
    var registrationId: String? = null
    private val user = User()

    fun user() = user

    fun setRegistrationID(id: String) {
        registrationId = id
    }

    companion object {
        private val instance = WebEngage()

        @JvmStatic
        fun get() = instance
    }
}

class User {
    var devicePushOptIn = false
        private set
    var userId: String? = null
    val attributes = HashMap<String, String>()

    fun setDevicePushOptIn(optIn: Boolean) {
        devicePushOptIn = optIn
    }

    fun login(id: String) {
        userId = id
    }

    fun setAttribute(name: String, value: String) {
        attributes[name] = value
    }
}

class WebEngageConfig private constructor(val webEngageKey: String?) {
    class Builder {
        private var key: String? = null

        fun setWebEngageKey(key: String) = apply { this.key = key }

        fun build() = WebEngageConfig(key)
    }
}

/** Starts WebEngage with the config's key when an activity is created. */
class WebEngageActivityLifeCycleCallbacks(context: Context, private val config: WebEngageConfig) :
    Application.ActivityLifecycleCallbacks {
    /**
     * Only stores the key, and the other callbacks do nothing; WebEngage's own callbacks
     * initialize the SDK and follow each activity.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        WebEngage.get().webEngageKey = config.webEngageKey
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
