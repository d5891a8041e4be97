/*
 * Looks up the views of the main screen and its header once, after inflation, and exposes them as
 * typed fields. inflate is the only way to build an ActivityMainBinding, and its header part wraps
 * the view found under layoutHeader.
 */
package id.my.man5banjar.cbt.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import id.my.man5banjar.cbt.R

// Hand-written in place of the view binding classes of activity_main.xml and layout_header.xml.

class ActivityMainBinding private constructor(val root: LinearLayout) {
    /**
     * Each !! makes a missing id fail with an exception while the binding is built, rather than
     * later on use.
     */
    val layoutHeader = LayoutHeaderBinding(root.findViewById(R.id.layoutHeader)!!)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)!!
    val webView: WebView = root.findViewById(R.id.webView)!!
    val layoutError: LinearLayout = root.findViewById(R.id.layoutError)!!
    val btnRetry: Button = root.findViewById(R.id.btnRetry)!!

    companion object {
        /**
         * The layout is inflated with no parent, and its root must be a LinearLayout or the cast
         * throws.
         */
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null) as LinearLayout)
    }
}

class LayoutHeaderBinding(val root: View) {
    val btnBackNav: Button = root.findViewById(R.id.btnBackNav)!!
    val btnRefresh: Button = root.findViewById(R.id.btnRefresh)!!
    val btnExitApp: Button = root.findViewById(R.id.btnExitApp)!!
}
