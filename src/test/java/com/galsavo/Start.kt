/*
 * Each step goes through run(), which works the looper and then reports the ad slot state, a newly
 * shown dialog's texts and every intent started since the last step. The PrintingWebView shadow,
 * registered in @Config, prints each loadUrl, so every javascript: call to the page shows up in
 * the output. The qualifiers give an 800 x 400 dp landscape screen, and NATIVE graphics mode lets
 * the final draw produce real pixels.
 */
package com.galsavo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start in its host here, Robolectric (README.md): it launches MainActivity, finishes
 * the page load, delivers each page message of -Dmessages (separated by ';') through the
 * activity's WebChromeClient as the page's alert() would, runs the main looper for -Dseconds
 * (default 3) after each, prints what the app did and saves the screen to target/start.png. The
 * plain test command does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Start.PrintingWebView::class], qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * This is read from -Dseconds, and a non-numeric value stops the run in toLong().
     */
    private val seconds = System.getProperty("seconds", "3").toLong()
    /**
     * The dialog already printed, so a dialog that is still showing after later steps is not
     * printed again.
     */
    private var shownDialog: AlertDialog? = null

    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        @Implementation
        override fun loadUrl(url: String) {
            println("WebView loads $url")
            // Calling super keeps the shadow's lastLoadedUrl, which the other helpers read.
            super.loadUrl(url)
        }
    }

    @Test
    fun start() {
        // Fully qualified because this method is also named start.
        val activity = com.galsavo.start().get()
        val webView = activity.webView
        // Robolectric leaves WebViews 0x0: give the app's the screen's size.
        webView.right = activity.rootLayout.width
        webView.bottom = activity.rootLayout.height
        run(activity, "the page loads") { activity.finishPageLoad() }
        // With no -Dmessages, split gives one empty string, which the filter drops, so only the
        // page load runs.
        for (message in System.getProperty("messages", "").split(";").filter { it.isNotEmpty() }) {
            run(activity, "the page sends \"$message\"") { activity.send(message) }
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").also { FileOutputStream(it).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) } }
        println("Screen saved to target/start.png")
    }

    private fun run(activity: MainActivity, what: String, step: () -> Unit) {
        println("== $what")
        step()
        idle(seconds * 1000)
        adSystemState(activity)
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it !== shownDialog }?.also { dialog ->
            shownDialog = dialog
            println("Dialog:\n" + texts(dialog.window!!.decorView).joinToString("\n") { "  $it" })
        }
        while (true) {
            // This drains Robolectric's queue of started intents, so each one is printed once.
            val intent = shadowOf(activity).nextStartedActivity ?: break
            println("Started: ${describe(intent)}")
            (intent.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)?.also { println("  chooser of: ${describe(it)}") }
        }
    }

    private fun adSystemState(activity: MainActivity) {
        // Without an AdSystem it prints "No banner" and nothing else.
        val adSystem = activity.adSystem ?: return println("No banner")
        val layouts = adSystem.adLayouts ?: return
        for ((index, layout) in layouts.withIndex()) {
            if (layout.visibility != View.VISIBLE) continue
            // This names the ad view, or else the link frame's index, which is -1 when the view is
            // neither.
            val shown = adSystem.currentView.let { view ->
                if (view === adSystem.adViews?.get(index)) "the ad banner" else "link frame ${adSystem.linkFrameses!![index].indexOf(view)}"
            }
            println("Banner size $index at (${layout.translationX}, ${layout.translationY}), rotation ${layout.rotation}, showing $shown")
        }
    }

    /**
     * Collects non-empty TextView texts depth-first, in child order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /**
     * The extras are listed as a key-to-value map, and a missing data or type prints as empty.
     */
    private fun describe(intent: Intent) =
        "${intent.action} ${intent.data ?: ""} ${intent.type ?: ""} ${intent.extras?.let { extras -> extras.keySet().associateWith { extras.get(it) } } ?: ""} flags=${intent.flags}"
}
