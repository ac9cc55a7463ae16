// Stand-in for WebEngage's web view bridge (the SDK is not served here): an empty object for the page.
package com.webengage.sdk.android.bridge

import android.content.Context

/**
 * Exposes no JavaScript methods, unlike WebEngage's bridge.
 */
class WebEngageMobileBridge(context: Context)
