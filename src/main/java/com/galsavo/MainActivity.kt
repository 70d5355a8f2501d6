/*
 * Hosts a full-screen WebView game loaded from bundled HTML assets and links it to native
 * features: ads, a Play Store rating prompt and screenshot sharing. The page sends commands by
 * calling JavaScript alert with a comma-separated message, which Bridge reads and cancels. Native
 * code replies by loading javascript: URLs that call the page's global_ functions. Ads are rebuilt
 * on every resume, after a consent check, and torn down on pause. The dark field stays null until
 * the page first finishes loading, which gates all theme and pause/resume calls into the page.
 */
package com.galsavo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.MobileAds
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

// Main activity
class MainActivity : AppCompatActivity() {

    // Language
    private val languageCodes = arrayOf("en", "zh", "zh", "es", "de", "fr", "pt", "ru")
    /**
     * Index into languageCodes chosen in onCreate. Indices 1 and 2 both map to "zh" and are told
     * apart by country, so 2 is never reached by the list search.
     */
    var lang = 0

    // Web view
    lateinit var webView: WebView

    // Root layout
    lateinit var rootLayout: FrameLayout

    // Dark or light theme
    var dark: Boolean? = null

    // Match parent
    val MP = ViewGroup.LayoutParams.MATCH_PARENT

    /**
     * One-shot latch shared by the consent callbacks and the timeout in createAdSystem, so only
     * the first of them to fire goes on to call setAdSystem.
     */
    private class Valve {
        var flag = true
    }
    /**
     * Last "resize" message from the page, split on commas; the default has the same six-field
     * shape so a new AdSystem can be sized before any message arrives.
     */
    var frameStrings: List<String> = listOf("resize", "false", "true", "-1", "0.0", "0.0")
    var adSystem: AdSystem? = null
    /**
     * Makes MobileAds.initialize run at most once per activity instance.
     */
    var initialized = false
    /**
     * True from the start of createAdSystem until makeAdSystem runs. While set, createAdSystem and
     * destroyAdSystem both return early.
     */
    var waiting = false

    /**
     * Removes any current ads first, then builds a new AdSystem, on the first call only after
     * MobileAds finishes initializing. If the activity was paused meanwhile, no system is built,
     * but waiting is still cleared so the next resume can try again.
     */
    fun setAdSystem(adSetting: Int) {
        adSystem?.peelAds()
        val makeAdSystem = {
            if (appIsActive) {
                val freshAdSystem = AdSystem(this, rootLayout, adSetting, dark)
                freshAdSystem.resize(frameStrings)
                adSystem = freshAdSystem
            }
            waiting = false
        }
        if (!initialized) {
            initialized = true
            MobileAds.initialize(this) {
                makeAdSystem()
            }
        } else {
            makeAdSystem()
        }
    }

    /**
     * Asks the consent service whether the request comes from the EEA and picks setting 2 (EEA,
     * unknown or failure) or 3 (otherwise). A 5000 ms timer also picks 2 if no answer arrives
     * first. The waiting flag makes a second call a no-op until the first has built its system.
     */
    fun createAdSystem() {
        // Create the ad system based on user consent
        if (waiting) {
            return
        } else {
            waiting = true
        }
        // Made fresh on each call, so a late callback from an earlier request cannot touch a later
        // one's latch.
        val valve = Valve()
        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIds = arrayOf("pub-0000000000000000")
        consentInformation.requestConsentInfoUpdate(publisherIds, object: ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus?) {
                if (!valve.flag) return
                valve.flag = false
                if (consentInformation.isRequestLocationInEeaOrUnknown) {
                    setAdSystem(2)
                } else {
                    setAdSystem(3)
                }
            }
            override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
                if (!valve.flag) return
                valve.flag = false
                setAdSystem(2)
            }
        })
        // Fall back if no consent answer arrives in time
        Handler(Looper.myLooper()!!).postDelayed({
            if (!valve.flag) return@postDelayed
            valve.flag = false
            setAdSystem(2)
        }, 5000)
    }

    /**
     * Skipped while a creation is pending; in that case the pending makeAdSystem sees appIsActive
     * false and builds nothing.
     */
    fun destroyAdSystem() {
        if (waiting) {
            return
        }
        adSystem?.also {
            it.peelAds()
            adSystem = null
        }
    }

    /**
     * Set by startCapturing and cleared by stopCapturing; while true the window ignores touches so
     * the screen does not change before it is drawn.
     */
    var capturing = false
    var appIsActive = false

    /**
     * Returns false when a capture is already running, so a repeated "action" message starts no
     * second capture.
     */
    fun startCapturing(): Boolean {
        if (!capturing) {
            capturing = true
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            return true
        }
        return false
    }

    /**
     * Also tells the page the capture has ended through global_ec. Calling it with no capture
     * running does nothing.
     */
    fun stopCapturing() {
        if (capturing) {
            capturing = false
            webView.loadUrl("javascript:global_ec();")
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    /**
     * Uses alerts as a message channel: the first comma-separated field picks the command and the
     * rest are its arguments. Unknown commands are ignored.
     */
    inner class Bridge: WebChromeClient() {
        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            message?.split(",")?.also { s ->
                when {
                    s[0] == "resize" -> {
                        frameStrings = s
                        adSystem?.resize(frameStrings)
                    }
                    s[0] == "reload" -> {
                        adSystem?.reload()
                    }
                    s[0] == "result" -> {
                        // Maps lang to the three UI string sets: 0 to 2 keep their value and
                        // anything higher falls back to English, for example 5 gives minOf(3, 5) =
                        // 3, then 3 % 3 = 0.
                        val lang = minOf(3, this@MainActivity.lang) % 3
                        if (s[1].toBoolean()) {
                            val uri = Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)
                            val alternativeUri = Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)
                            val textView = TextView(this@MainActivity)
                            textView.gravity = Gravity.CENTER_HORIZONTAL
                            textView.text = arrayOf(
                                "Rate this app?", "评价这款App吗？", "評價這款App嗎？"
                            )[lang] +
                                    "\n★ ★ ★ ★ ★" +
                                    "\n★ ★ ★ ★ ☆" +
                                    "\n★ ★ ★ ☆ ☆" +
                                    "\n★ ★ ☆ ☆ ☆" +
                                    "\n★ ☆ ☆ ☆ ☆"
                            AlertDialog
                                .Builder(this@MainActivity)
                                .setTitle(arrayOf(
                                    "Open Play Store",
                                    "打开Play商店",
                                    "打開Play商店"
                                )[lang])
                                .setView(textView)
                                .setPositiveButton(arrayOf(
                                    "Yes", "是", "是"
                                )[lang]) { _, _ ->
                                    webView.loadUrl("javascript:global_rv();")
                                    // Tries the Play Store app URI first and opens the web page
                                    // for the same listing if no activity handles it.
                                    try {
                                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                                    } catch (e: ActivityNotFoundException) {
                                        startActivity(Intent(Intent.ACTION_VIEW, alternativeUri))
                                    }
                                }
                                .setNegativeButton(arrayOf(
                                    "No", "不是", "不是"
                                )[lang]) { _, _ ->
                                }
                                .setIcon(R.mipmap.ic_launcher_round)
                                .show()
                        }
                    }
                    s[0] == "action" -> {
                        // The view size is read now and checked again after 500 ms, which gives
                        // the page time to redraw before the snapshot.
                        if (startCapturing()) {
                            val w = webView.width
                            val h = webView.height
                            Handler(Looper.myLooper()!!).postDelayed({
                                // The size is read before the 500 ms delay; if the view was
                                // resized meanwhile, the capture is dropped rather than drawing
                                // into a bitmap of the old size. A pause meanwhile has already
                                // ended the capture, so it is dropped too.
                                if (!capturing || webView.width != w || webView.height != h) {
                                    stopCapturing()
                                    return@postDelayed
                                }
                                val lang = minOf(3, this@MainActivity.lang) % 3
                                val appName = arrayOf(
                                    "Warped Mines", "翘曲扫雷", "翹曲掃雷"
                                )[lang]
                                val imageFileName = appName + ".png"
                                // Draws the WebView at its current pixel size into an ARGB bitmap,
                                // then writes it as PNG under the app's external Pictures folder,
                                // named after the localized app name. Each capture overwrites the
                                // last file of that name.
                                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(bitmap)
                                webView.draw(canvas)
                                val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageFileName)
                                val outputStream = FileOutputStream(file)
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                                outputStream.flush()
                                outputStream.close()
                                // The authority must match a FileProvider declared for the app;
                                // the share target reads the file through this content URI.
                                val contentUri = FileProvider.getUriForFile(this@MainActivity, "com.galsavo.fileprovider", file)
                                stopCapturing()
                                val storeLinks = "\n" + "https://apps.apple.com/app/id1450066199" +
                                        "\n" + "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID
                                val intent = Intent()
                                intent.action = Intent.ACTION_SEND
                                intent.putExtra(Intent.EXTRA_TEXT, appName + storeLinks)
                                intent.putExtra(Intent.EXTRA_STREAM, contentUri)
                                intent.type = "image/png"
                                // Lets the chosen share target read the content URI without any
                                // storage permission.
                                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                startActivity(Intent.createChooser(intent, null))
                            }, 500)
                        }
                    }
                }
            }
            // Cancelling the result and returning true keeps the WebView from showing any alert
            // dialog.
            result?.cancel()
            return true
        }
    }

    /**
     * Runs on each focus change, so navigation bars hidden by a swipe or a dialog are hidden again
     * when focus comes back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.also {
                it.hide(WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Pushes the root layout below the status bar and, in landscape only, right by the cutout's
     * left safe inset; for example, a 90 px inset gives leftMargin 90 in landscape and 0 in
     * portrait.
     */
    fun resizeScreen(cutoutLeft: Int) {
        // Ignore cutout in portrait mode
        val leftWidth = if (resources.configuration.orientation ==
            Configuration.ORIENTATION_PORTRAIT) 0 else cutoutLeft

        // Status bar height
        val statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Looked up from the platform's own dimension resource, because with the cutout mode set
        // in onCreate the content is laid out under the status bar.
        val statusHeight = resources.getDimensionPixelSize(statusBarId)

        // Root layout's margins
        val layoutParams = rootLayout.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.also {
            it.leftMargin = leftWidth
            it.topMargin = statusHeight
        }

        // Root layout
        rootLayout.layoutParams = layoutParams
    }

    /**
     * Reads the system night mode, which counts only on Android 10 and later, sends it to the page
     * through global_sd and stores it in dark.
     */
    fun reverse() {
        val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val newDark = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                && (uiMode == Configuration.UI_MODE_NIGHT_YES)
        webView.loadUrl("javascript:global_sd($newDark);")
        dark = newDark
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Display cutout mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the window extend into the cutout area; the insets listener below then adds
            // margins so content stays clear of it.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        setContentView(R.layout.activity_main)

        // Pad the display cutout
        val layout = findViewById<FrameLayout>(R.id.layout)
        // Called whenever insets change, such as on rotation, so the margins follow the current
        // cutout and orientation.
        layout.setOnApplyWindowInsetsListener { _, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                insets.displayCutout?.also {
                    resizeScreen(it.safeInsetLeft)
                } ?: kotlin.run {
                    resizeScreen(0)
                }
            } else {
                resizeScreen(0)
            }
            insets // Return insets
        }
        rootLayout = FrameLayout(this)
        rootLayout.layoutParams = LinearLayout.LayoutParams(MP, MP)
        // Lets children draw outside the root layout's bounds.
        rootLayout.clipChildren = false
        layout.addView(rootLayout)

        // Language
        val language = Locale.getDefault().language
        // "zh" with country TW, HK or MO gives 2 and other "zh" gives 1; otherwise the first
        // matching code wins, and an unmatched language stays at 0 (English).
        var lang = 0
        if (language == "zh") {
            lang = 1
            val country = Locale.getDefault().country
            if (country == "TW" || country == "HK" || country == "MO") {
                lang = 2
            }
        } else {
            for (i in languageCodes.indices) {
                if (language == languageCodes[i]) {
                    lang = i
                    break
                }
            }
        }
        this.lang = lang

        // Load web assets
        val webView = WebView(this)
        @Suppress("DEPRECATION")
        webView.settings.javaScriptEnabled = true
        @Suppress("DEPRECATION")
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = Bridge()
        @Suppress("DEPRECATION")
        webView.settings.allowUniversalAccessFromFileURLs = true
        webView.layoutParams = LinearLayout.LayoutParams(MP, MP)
        webView.webViewClient = WebViewClient()
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Replaces the plain WebViewClient set above. Setting dark to a non-null value here is
        // what enables the theme and lifecycle calls in onResume and onPause.
        webView.webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                dark = false
                reverse()
            }
        }
        rootLayout.addView(webView)
        // Only the two Chinese indices load the zh page; every other language, including those
        // found in languageCodes, loads the en page.
        when (languageCodes[lang]) {
            "zh" -> {
                webView.loadUrl("file:///android_asset/zh/index.html")
            }
            else -> {
                webView.loadUrl("file:///android_asset/en/index.html")
            }
        }
        this.webView = webView

        // Remove key "achievedTilings"
        val editor = getPreferences(Context.MODE_PRIVATE).edit()
        // commit writes the change to disk before returning, unlike apply.
        editor.remove("achievedTilings")
        editor.commit() // Synchronous commit
    }

    override fun onDestroy() {
        super.onDestroy()
        // Called after super.onDestroy, releasing the WebView's resources when the activity is
        // destroyed.
        webView.destroy()
    }

    override fun onResume() {
        super.onResume()
        // Skipped until the page has loaded once, so no javascript: URL is sent to a page that is
        // not there. The theme is checked again because night mode may have changed while paused.
        if (dark != null) {
            reverse()
            webView.loadUrl("javascript:global_tr();")
        }
        // Must be set before createAdSystem, because makeAdSystem builds ads only while
        // appIsActive is true.
        appIsActive = true
        createAdSystem()
    }

    override fun onPause() {
        super.onPause()
        // Ends any pending capture; the delayed capture task then sees capturing false and drops
        // the snapshot.
        stopCapturing()
        if (dark != null) {
            webView.loadUrl("javascript:global_tp();")
        }
        // Cleared before destroyAdSystem, so a consent request still in flight builds no ads for a
        // paused activity.
        appIsActive = false
        destroyAdSystem()
    }
}
