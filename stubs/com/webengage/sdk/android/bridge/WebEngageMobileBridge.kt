// Stand-in for WebEngage's web view bridge (the SDK is not served here): the page finds it under its name and
// nothing more.
package com.webengage.sdk.android.bridge

import android.content.Context

class WebEngageMobileBridge(context: Context)
