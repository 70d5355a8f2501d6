/*
 * AdSystem builds, for each of the four banner sizes, a container that holds five local promo link
 * frames and one AdMob AdView, all added hidden to the root layout. resize parses layout values,
 * then pasteAd shows only the marked container and positions it. When the mark or the zero flag
 * changes, pasteAd calls requestAd, which animates in the next link frame, loads that size's
 * banner a second later, and slides the banner in five seconds after that if it has loaded.
 * linkCounter stays -1 until a delayed draw runs 1.5 s after construction, and peelAds sets it
 * back to -1. The loadeds and requesteds flags are shared by the ad listener and the delayed
 * closures.
 */
package com.galsavo

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * A dark value of true adds a tint over every link frame; false or null leaves the frames
 * transparent.
 */
class AdSystem(main: MainActivity, rootLayout: FrameLayout, adSetting: Int, dark: Boolean?) {
    val main: MainActivity
    val rootLayout: FrameLayout
    val adSetting : Int
    val adSizes : Array<AdSize>
    /**
     * Holds the last index, not a count: the per-size arrays hold maxNum + 1 = 4 entries, one for
     * each entry of adSizes.
     */
    val maxNum = 3
    var adLayouts : Array<FrameLayout>? = null
    val loadeds : Array<Boolean>
    var adViews : Array<AdView>? = null
    val requesteds : Array<Boolean>
    /**
     * A value of -1 means not started or torn down, and requestAd and pasteAd then return early.
     * The value modulo linkFrameCount picks the frame, and each request stores it so stale delayed
     * closures can detect a newer request.
     */
    var linkCounter = -1
    val linkFrameCount = 5
    var linkFrameses : Array<Array<FrameLayout>>? = null
    var draw : (() -> Unit)? = null
    var wide = false
    /**
     * When true, the container is centred half its height from the top edge and modify slides
     * content down from above; the previous values let pasteAd detect a change.
     */
    var zero = true
    var previousZero = true
    /**
     * Index into adSizes and the per-size arrays; -1 shows no container.
     */
    var mark = -1
    var previousMark = -1
    /**
     * Stored in pixels: resize multiplies the dp strings by displayDensity.
     */
    var span = 0f
    var base = 0f
    val displayDensity : Float
    val scaledDensity : Float
    /**
     * The link frame or AdView now on screen. requestAd keeps it visible and slides it out.
     */
    var currentView : View? = null

    init {
        this.main = main
        this.rootLayout = rootLayout
        this.adSetting = adSetting
        adSizes = arrayOf(AdSize.BANNER, AdSize.FULL_BANNER, AdSize.LARGE_BANNER, AdSize.LEADERBOARD)
        loadeds = Array(maxNum + 1) { false }
        requesteds = Array(maxNum + 1) { false }
        displayDensity = main.resources.displayMetrics.density
        scaledDensity = main.resources.displayMetrics.scaledDensity
        makeAdLayouts(dark)
    }

    /**
     * Needs at least six entries, and entry 0 is ignored. toBoolean is true only for "true" in any
     * case, and a malformed number throws NumberFormatException. Example: "160" at density 2 gives
     * a span of 320 px.
     */
    fun resize(strings : List<String>) {
        wide = strings[1].toBoolean()
        zero = strings[2].toBoolean()
        mark = strings[3].toInt()
        span = strings[4].toFloat() * displayDensity
        base = strings[5].toFloat() * displayDensity
        pasteAd()
    }

    /**
     * Animates the container's first child from the previous container's size to this one over one
     * second. Passing the same layout makes the previous height 0, so the content grows from
     * nothing. Example at density 1, 320x50 to 468x60: scaleX starts at 0.684, scaleY at 0.833,
     * and translationY at -5 when zero is true. The closure runs at once, not when the animation
     * ends.
     */
    fun modify(previousAdLayout : FrameLayout, adLayout : FrameLayout, closure : (() -> Unit)?) {
        val previousWidth = previousAdLayout.layoutParams.width.toFloat()
        val previousHeight = if (previousAdLayout == adLayout) { 0f } else { previousAdLayout.layoutParams.height.toFloat() }
        val width = adLayout.layoutParams.width.toFloat()
        val height = adLayout.layoutParams.height.toFloat()
        val scaleDirection = if (zero){ -1f } else { 1f }
        val translate = ObjectAnimator.ofPropertyValuesHolder(adLayout.getChildAt(0),
            PropertyValuesHolder.ofFloat("translationY", scaleDirection * (height - previousHeight) / 2f, 0f),
            PropertyValuesHolder.ofFloat("scaleX", previousWidth / width, 1f),
            PropertyValuesHolder.ofFloat("scaleY", previousHeight / height, 1f))
        translate.duration = 1000
        translate.start()
        if (closure == null) {
            return
        }
        closure()
    }

    /**
     * Slides prevView left by shift and nextView in from the right, both over one second; the
     * closure runs immediately.
     */
    fun exchange(prevView : View?, nextView : View, shift : Float, closure : (() -> Unit)?) {
        if (prevView != null) {
            prevView.visibility = View.VISIBLE
            val vanish = ObjectAnimator.ofFloat(prevView, "translationX", 0f, - shift)
            vanish.duration = 1000
            vanish.start()
        }
        nextView.visibility = View.VISIBLE
        val appear = ObjectAnimator.ofFloat(nextView, "translationX", shift, 0f)
        appear.duration = 1000
        appear.start()
        if (closure == null) {
            return
        }
        closure()
    }

    fun requestAd(previousAdLayout : FrameLayout?) {
        if (linkCounter == -1) {
            return
        }
        val adLayouts : Array<FrameLayout> = adLayouts ?: return
        val linkFrameses : Array<Array<FrameLayout>> = linkFrameses ?: return
        val adViews : Array<AdView> = adViews ?: return
        // The counter advances even when mark is -1, which shifts the frame chosen by the next
        // request.
        ++linkCounter
        if (mark == -1) {
            return
        }
        val index = mark
        val adLayout : FrameLayout = adLayouts[index]
        val adView : AdView = adViews[index]
        val linkFrames : Array<FrameLayout> = linkFrameses[index]
        // On a resize (non-null previousAdLayout) everything is hidden; otherwise the view now on
        // screen stays visible so it can slide out.
        if (adView !== currentView || previousAdLayout != null) {
            adView.visibility = View.INVISIBLE
        }
        for (linkFrame in linkFrames) {
            if (linkFrame !== currentView || previousAdLayout != null) {
                linkFrame.visibility = View.INVISIBLE
            }
        }
        val previousView = currentView
        // Example: linkCounter 7 selects frame 7 % 5 = 2.
        val nextView = linkFrames[linkCounter % linkFrameCount]
        currentView = nextView
        val span = adSizes[index].width * displayDensity
        // Captured so the delayed closures run only if no newer request has advanced linkCounter.
        val counter = linkCounter
        // Requests the banner only while this request is still the latest one
        val load = {
            if (counter == linkCounter) {
                // Each size calls loadAd at most once per instance; later requests reuse that
                // banner.
                if (!requesteds[index]) {
                    requesteds[index] = true
                    val builder = AdRequest.Builder()
                    // Every setting except 3 sends the "npa" extra with value "1", which asks for
                    // non-personalized ads.
                    if (adSetting != 3) {
                        val extras = Bundle()
                        extras.putString("npa", "1")
                        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    }
                    adView.loadAd(builder.build())
                }
                true
            } else { false }
        }
        // Swaps the shown link frame for the banner once the banner has loaded
        val turn = {
            if (counter == linkCounter) {
                // If the banner has not loaded by now, the link frame stays and this request does
                // not retry.
                if (loadeds[index]) {
                    val shownView = currentView
                    currentView = adView
                    exchange(shownView, adView, span, null)
                }
            }
        }
        // Order: show the frame, animate the container, load one second later, then swap in the
        // banner five seconds after the load.
        if (previousAdLayout != null) {
            nextView.visibility = View.VISIBLE
            nextView.translationX = 0f
            // Looper.myLooper()!! throws when called from a thread without a looper, so this must
            // run on the main thread.
            modify(previousAdLayout, adLayout) { Handler(Looper.myLooper()!!).postDelayed({
                if (load()) { Handler(Looper.myLooper()!!).postDelayed({ turn() }, 5000) } }, 1000) }
        } else {
            exchange(previousView, nextView, span) { Handler(Looper.myLooper()!!).postDelayed({
                if (load()) { Handler(Looper.myLooper()!!).postDelayed({ turn() }, 5000) } }, 1000) }
        }
    }

    fun pasteAd(){
        if (linkCounter == -1) {
            return
        }
        val adLayouts = adLayouts ?: return
        val linkFrameses : Array<Array<FrameLayout>> = linkFrameses ?: return
        val adViews : Array<AdView> = adViews ?: return
        var index = 0
        while (index <= maxNum) {
            if (index != mark) {
                adLayouts[index].visibility = View.INVISIBLE
            }
            ++index
        }
        if (mark != -1) {
            val adLayout = adLayouts[mark]
            adLayout.visibility = View.VISIBLE
            // When only the mark changed, the old container is passed so modify scales from its
            // size. A zero flip or a first mark passes the same layout, so the content grows from
            // zero height.
            if (zero != previousZero || mark != previousMark) {
                requestAd(if (zero == previousZero && previousMark != -1) { adLayouts[previousMark] } else { adLayout })
            }
            val proximity = span / 2f
            // Example: with zero false, base 800 and height 100, the centre sits at depth 750.
            val depth = if (zero) { adLayout.layoutParams.height / 2f } else { base - adLayout.layoutParams.height / 2f }
            val halfWidth = (if (wide) { adLayout.layoutParams.height } else { adLayout.layoutParams.width }) / 2f
            val halfHeight = (if (wide) { adLayout.layoutParams.width } else { adLayout.layoutParams.height }) / 2f
            // Rotation uses the default pivot at the view centre. Wide places the rotated centre
            // at x = depth, y = proximity; otherwise the centre goes to x = proximity, y = depth,
            // each relative to the resting origin.
            if (wide) {
                adLayout.translationX = depth - halfHeight
                adLayout.translationY = proximity - halfWidth
                adLayout.rotation = -90f
            } else {
                adLayout.translationX = proximity - halfWidth
                adLayout.translationY = depth - halfHeight
                adLayout.rotation = 0f
            }
        }
        // Recorded after the comparison so the next call sees only new changes.
        previousZero = zero
        previousMark = mark
    }

    /**
     * Advances to the next link frame with a slide and no container scaling.
     */
    fun reload() {
        requestAd(null)
    }

    /**
     * Matches by identity and sets the flag that the pending turn closure checks.
     */
    fun didReceiveAd(bannerView : AdView) {
        val adViews = adViews ?: return
        for (index in 0..maxNum)
            if (bannerView === adViews[index])
                loadeds[index] = true
    }

    /**
     * ACTION_VIEW lets the system pick a viewer; startActivity throws ActivityNotFoundException if
     * nothing can handle the link.
     */
    fun buttonTapped_0() {
        main.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://artist-one.example/")))
    }

    fun buttonTapped_1() {
        main.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop-two.example/")))
    }

    fun buttonTapped_2() {
        main.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://artist-three.example/")))
    }

    fun buttonTapped_3() {
        main.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://channel-four.example/")))
    }
    fun buttonTapped_4() {
        main.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop-five.example/")))
    }

    /**
     * Builds the hierarchy: root, then adLayout, then fixLayout, then five link frames and the
     * AdView, which is added last so it draws on top. The fields are reassigned on each pass, so
     * they are complete after the last size.
     */
    fun makeAdLayouts(dark : Boolean?) {
        var adLayouts = arrayOf<FrameLayout>()
        var adViews = arrayOf<AdView>()
        var linkFrameses = arrayOf<Array<FrameLayout>>()
        for (index in 0..maxNum) {
            val span = (adSizes[index].width * displayDensity).toInt()
            val base = (adSizes[index].height * displayDensity).toInt()
            val adLayout  = FrameLayout(main)
            adLayouts += adLayout
            adLayout.layoutParams = LinearLayout.LayoutParams(span, base)
            adLayout.visibility = View.INVISIBLE
            rootLayout.addView(adLayout)
            this.adLayouts = adLayouts
            val fixLayout = FrameLayout(main)
            fixLayout.layoutParams = LinearLayout.LayoutParams(span, base)
            adLayout.addView(fixLayout)
            var linkFrames = arrayOf<FrameLayout>()
            for (linkIndex in 0 until linkFrameCount) {
                val linkFrame = FrameLayout(main)
                linkFrames += linkFrame
                linkFrame.layoutParams = LinearLayout.LayoutParams(span, base)
                linkFrame.visibility = View.INVISIBLE
                fixLayout.addView(linkFrame)
                val linkName = when (linkIndex) {
                    0    -> "artist_one"
                    1    -> "artist_two"
                    2    -> "artist_three"
                    3    -> "portugal"
                    4    -> "dark"
                    else -> ""
                }
                // Frame 3 shows a bundled HTML page with JavaScript enabled. The others load a PNG
                // named by link and size index; a missing or bad file is swallowed and leaves the
                // image empty.
                if (linkIndex == 3) {
                    val webView = WebView(main)
                    webView.layoutParams = LinearLayout.LayoutParams(span, base)
                    webView.settings.javaScriptEnabled = true
                    webView.setBackgroundColor(Color.TRANSPARENT)
                    linkFrame.addView(webView)
                    webView.loadUrl("file:///android_asset/officials/$linkName.html")
                } else {
                    val imageView = ImageView(main)
                    imageView.layoutParams = LinearLayout.LayoutParams(span, base)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    linkFrame.addView(imageView)
                    val assets = main.resources.assets
                    try {
                        assets.open("vtubers/${linkName}_$index.png").use { inputStream ->
                            val drawable = BitmapDrawable.createFromStream(inputStream, null)
                            imageView.setImageDrawable(drawable)
                        }
                    } catch (ignored : Exception) {}
                }
                // A full-size button over the content catches taps for that frame's link.
                val button = Button(main)
                when(linkIndex) {
                    0 -> button.setOnClickListener { buttonTapped_0() }
                    1 -> button.setOnClickListener { buttonTapped_1() }
                    2 -> button.setOnClickListener { buttonTapped_2() }
                    3 -> button.setOnClickListener { buttonTapped_3() }
                    4 -> button.setOnClickListener { buttonTapped_4() }
                }
                button.layoutParams = LinearLayout.LayoutParams(span, base)
                button.setBackgroundColor(Color.TRANSPARENT)
                // The dark flag gives the button a partly transparent dark background instead of a
                // clear one.
                if (dark == true) {
                    button.setBackgroundColor(0x33000000)
                }

                linkFrame.addView(button)
            }
            linkFrameses += linkFrames
            this.linkFrameses = linkFrameses
            val adView = AdView(main)
            adView.setAdSize(adSizes[index])
            adViews += adView
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            // Routes each successful load to didReceiveAd, which sets the matching flag.
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    didReceiveAd(adView)
                }
            })
            adView.visibility = View.INVISIBLE
            fixLayout.addView(adView)
            this.adViews = adViews
        }
        // Picks a random start from 0 to 4 and shows the current mark. A resize before this runs
        // only stores values, because linkCounter is still -1.
        draw = {
            linkCounter = (0..(linkFrameCount - 1)).random()
            pasteAd()
        }
        Handler(Looper.myLooper()!!).postDelayed({
            // draw is cleared after running, so it runs once; if peelAds has already cleared it,
            // this does nothing.
            draw?.let { it() }
            draw = null
        }, 1500)
    }

    /**
     * Resetting linkCounter to -1 makes pending load and turn closures find a mismatch, because
     * each stored a counter of at least 1, so they do nothing.
     */
    fun peelAds() {
        adLayouts?.let { adLayouts ->
            for (adLayout in adLayouts) {
                rootLayout.removeView(adLayout)
            }
        }
        linkFrameses?.let { linkFrameses ->
            for (linkFrames in linkFrameses) {
                for (linkFrame in linkFrames) {
                    val linkSubview = linkFrame.getChildAt(0)
                    if (linkSubview is WebView) linkSubview.destroy()
                    if (linkSubview is ImageView) linkSubview.setImageDrawable(null)
                }
            }
        }
        linkCounter = -1
        draw = null
    }
}
