/*
 * Top-level helpers, which the other tests share, work MainActivity through its WebView's clients
 * as the WebView and the page would. lastLoadedUrl() reads the last URL or javascript: call the
 * activity gave the WebView, so each assertion shows what the app last told the page. The tests
 * cover the page chosen by locale, clearing a stored preference at start, the javascript calls
 * sent on theme and lifecycle changes after the page has loaded, the rate dialog and its store
 * fallback, and screenshot sharing. Any wait for posted work goes through idle(), which moves the
 * paused main looper's clock on.
 */
package com.galsavo

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Launches MainActivity as its host does: create, start, resume, visible. */
fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Ends the page load as the WebView does. */
fun MainActivity.finishPageLoad() = shadowOf(webView).webViewClient.onPageFinished(webView, lastLoadedUrl())

/** Delivers a page message as the page's alert() does; the app reads neither the URL nor the result. */
fun MainActivity.send(message: String) {
    // The app uses only the message, so the URL and the JsResult are passed as null.
    shadowOf(webView).webChromeClient.onJsAlert(webView, null, message, null)
}

/**
 * This runs every main-looper task that falls due within the given span, including tasks posted
 * with delays.
 */
fun idle(milliseconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

fun MainActivity.lastLoadedUrl(): String = shadowOf(webView).lastLoadedUrl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsTheEnglishPageAndRemovesAchievedTilings() {
        // The test writes to the preferences file named "MainActivity", which the activity is
        // expected to clean at start.
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the key is stored before the activity launches.
        preferences.edit().putString("achievedTilings", "1,2").commit()
        val activity = start().get()
        assertEquals("file:///android_asset/en/index.html", activity.lastLoadedUrl())
        assertFalse(preferences.contains("achievedTilings"))
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    fun startLoadsTheChinesePageForTraditionalChinese() {
        val activity = start().get()
        // Traditional Chinese maps to lang 2 and to the zh asset folder.
        assertEquals(2, activity.lang)
        assertEquals("file:///android_asset/zh/index.html", activity.lastLoadedUrl())
    }

    @Test
    fun thePageHearsTheThemeAndTheLifecycleOnlyOnceLoaded() {
        val controller = start()
        val activity = controller.get()
        // Lifecycle changes before the page has finished loading send the page nothing, so the
        // page URL is still the last load.
        controller.pause().resume()
        assertEquals("file:///android_asset/en/index.html", activity.lastLoadedUrl())
        activity.finishPageLoad()
        // Once loaded, the page first hears the theme: false in day mode.
        assertEquals("javascript:global_sd(false);", activity.lastLoadedUrl())
        controller.pause()
        assertEquals("javascript:global_tp();", activity.lastLoadedUrl())
        controller.resume()
        assertEquals("javascript:global_tr();", activity.lastLoadedUrl())
    }

    @Test
    @Config(qualifiers = "night")
    fun nightModeMakesThePageDark() {
        val activity = start().get()
        activity.finishPageLoad()
        assertEquals("javascript:global_sd(true);", activity.lastLoadedUrl())
    }

    @Test
    fun resultTrueAsksToRateAndYesOpensThePlayStore() {
        val activity = start().get()
        // "result,false" asks nothing, and only "result,true" opens the rate dialog.
        activity.send("result,false")
        assertNull(ShadowDialog.getLatestDialog())
        activity.send("result,true")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Open Play Store", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The click's follow-up work is posted, and idle(0) runs it before the page call and the
        // intent are checked.
        idle(0)
        assertEquals("javascript:global_rv();", activity.lastLoadedUrl())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("market://details?id=com.galsavo"), intent.data)
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    fun rateDialogSpeaksTraditionalChineseAndFallsBackToTheWebStore() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galsavo"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        val application = RuntimeEnvironment.getApplication()
        // Only a browser resolves the https store link, and with checkActivities(true) starting
        // the market intent fails, so the app falls back to this web address.
        shadowOf(application.packageManager).addResolveInfoForIntent(web, browser)
        shadowOf(application).checkActivities(true)
        val activity = start().get()
        activity.send("result,true")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("打開Play商店", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun actionSharesAScreenshotOnceAndDropsAResizedCapture() {
        val activity = start().get()
        // The WebView is 0 x 0 here, so it is given 320 x 470 for the capture to have a size.
        activity.webView.right = 320
        activity.webView.bottom = 470
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE }
        activity.send("action")
        // A second action during a capture is dropped, and only one chooser is started.
        activity.send("action")
        // The window ignores touches while the capture runs.
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, flags())
        idle(500)
        assertTrue(File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Warped Mines.png").length() > 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Warped Mines\n"))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://play.google.com/store/apps/details?id=com.galsavo"))
        @Suppress("DEPRECATION")
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is shared through the app's FileProvider, with the space in the name encoded as
        // %20.
        assertEquals("content://com.galsavo.fileprovider/pictures/Warped%20Mines.png", stream.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals(0, flags())
        // When done, touches are restored and the page is told through global_ec.
        assertEquals("javascript:global_ec();", activity.lastLoadedUrl())

        activity.send("action")
        // A size change between the action and the capture drops the share, and the capture state
        // is still reset.
        activity.webView.bottom = 200
        idle(500)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(0, flags())
        assertFalse(activity.capturing)
    }
}
