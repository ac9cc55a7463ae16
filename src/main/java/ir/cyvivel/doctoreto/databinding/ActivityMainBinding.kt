/*
 * Inflates activity_main with no parent and looks up its four views once, when the binding is
 * built, so a missing id fails at once with a NullPointerException from the !! rather than at
 * first use.
 */
package ir.cyvivel.doctoreto.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import ir.cyvivel.doctoreto.R

/** View binding for layout/activity_main, written by hand: the build has no binding generator. */
class ActivityMainBinding private constructor(val root: View) {
    val webView: WebView = root.findViewById(R.id.webView)!!
    val loadingFrameLayout: FrameLayout = root.findViewById(R.id.loadingFrameLayout)!!
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)!!
    val tryAgain: TextView = root.findViewById(R.id.tryAgain)!!

    companion object {
        /**
         * With a null parent, the root's own layout attributes are not applied here; the caller
         * attaches the root, usually through setContentView.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
