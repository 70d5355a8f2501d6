/*
 * Robolectric tests drive MainActivity's banners with page messages delivered by send(), then
 * advance the main looper with idle() so that posted consent, initialization and ad-load callbacks
 * run at known times. Each test reads the AdSystem's layouts, link frames, ad views and
 * currentView to check where the banner sits and what it shows. AdView keeps every AdRequest in
 * requests, so the size of that list shows whether and when a load happened. The assertions depend
 * on the idle() timeline, so moving a wait changes which callbacks have already run.
 */
package com.galsavo

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.google.ads.mediation.admob.AdMobAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class AdSystemTest {
    @Test
    fun resizePlacesTheMarkedBannerAndSwapsInItsAd() {
        val activity = start().get()
        val ads = activity.adSystem!!
        // Right after start the test expects adSetting 2, with no page message yet.
        assertEquals(2, ads.adSetting)
        // The fourth field picks layout 3, the LEADERBOARD size (728 x 90), and 400 feeds its
        // vertical placement.
        activity.send("resize,true,true,3,400,800")
        idle(1500)
        val layouts = ads.adLayouts!!
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE), layouts.map { it.visibility })
        // Rotated by -90 degrees, the 728 x 90 banner is offset to x = 45 - 364 = -319 and y = 200
        // - 45 = 155.
        assertEquals(-90f, layouts[3].rotation)
        assertEquals(45f - 728f / 2, layouts[3].translationX)
        assertEquals(400f / 2 - 45f, layouts[3].translationY)
        // Before any ad has loaded, the slot shows one of that size's link frames.
        assertTrue(ads.currentView in ads.linkFrameses!![3])
        assertEquals(View.VISIBLE, ads.currentView!!.visibility)
        val adView = ads.adViews!![3]
        idle(1000)
        // One second later exactly one request exists, and it carries npa "1" in the AdMob extras,
        // so non-personalized ads are asked for.
        assertEquals("1", adView.requests.single().getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        idle(5000)
        assertSame(adView, ads.currentView)
        // The consent answer closed the valve, so the 5 s fallback built no second AdSystem.
        assertSame(ads, activity.adSystem)

        // Index 0 is BANNER (320 x 50): not rotated, x is 0 and y is 470 - 50 = 420, the bottom
        // edge.
        activity.send("resize,false,false,0,320,470")
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE), layouts.map { it.visibility })
        assertEquals(0f, layouts[0].rotation)
        assertEquals(0f, layouts[0].translationX)
        assertEquals(470f - 50f, layouts[0].translationY)
        // An index of -1 hides every layout.
        activity.send("resize,false,false,-1,100,470")
        assertTrue(layouts.all { it.visibility == View.INVISIBLE })
    }

    @Test
    fun personalizedAdsAreRequestedWithoutNpaAndGetTheLastResize() {
        val activity = start().get()
        activity.send("resize,false,false,0,320,470")
        // The new AdSystem is built after the resize, and it must still place banner 0, because
        // its ad view gets a request.
        activity.setAdSystem(3)
        idle(2500)
        val request = activity.adSystem!!.adViews!![0].requests.single()
        // A personalized request carries no AdMob extras bundle at all.
        assertNull(request.getNetworkExtrasBundle(AdMobAdapter::class.java))
    }

    @Test
    fun reloadSlidesToTheNextLinkFrameAndStaleLoadsAndTurnsAreDropped() {
        val activity = start().get()
        // Robolectric's animation frames move its clock on by themselves unless paused, and then
        // no reload could come between a slide and its load.
        ShadowChoreographer.setPaused(true)
        val ads = activity.adSystem!!
        val frames = ads.linkFrameses!![0]
        val adView = ads.adViews!![0]
        activity.send("resize,false,false,0,320,470")
        idle(2000)
        val shown = frames.indexOf(ads.currentView)
        activity.send("reload")
        // A reload moves to the next of the five frames and wraps around, so frame 4 goes to frame
        // 0.
        assertSame(frames[(shown + 1) % 5], ads.currentView)
        assertEquals(View.VISIBLE, ads.currentView!!.visibility)
        idle(600)
        // No load within 600 ms of the slide, but one by 1100 ms, so the load comes after the
        // frame has been seen.
        assertTrue(adView.requests.isEmpty())
        idle(500)
        assertEquals(1, adView.requests.size)
        idle(3900)
        activity.send("reload")
        idle(1100)
        // The second reload again shows a link frame in place of the ad.
        assertNotSame(adView, ads.currentView)
        idle(5000)
        assertSame(adView, ads.currentView)
        // The ad comes back without a second request.
        assertEquals(1, adView.requests.size)
    }

    @Test
    fun linkFramesShowTheirArtAndOpenTheirAddresses() {
        val activity = start().get()
        // The five link frames open these addresses in order, and every size's frames share them.
        val addresses = listOf("artist-one", "shop-two", "artist-three", "channel-four", "shop-five")
        for (frames in activity.adSystem!!.linkFrameses!!) {
            for ((index, frame) in frames.withIndex()) {
                val art = frame.getChildAt(0)
                if (index == 3) {
                    // Frame 3's art is a WebView on a bundled page, and the others are images.
                    assertEquals("file:///android_asset/officials/portugal.html", shadowOf(art as WebView).lastLoadedUrl)
                } else {
                    assertNotNull((art as ImageView).drawable)
                }
                // Child 1 is the frame's click target, and it starts a view of that frame's
                // address.
                frame.getChildAt(1).performClick()
                assertEquals("https://${addresses[index]}.example/", shadowOf(activity).nextStartedActivity.dataString)
            }
        }
    }

    @Test
    fun pauseRemovesTheAdsAndALateConsentAnswerBuildsNone() {
        val controller = start()
        val activity = controller.get()
        // The count drops from 5 to 1 on pause, because the ad layouts are removed.
        assertEquals(5, activity.rootLayout.childCount)
        controller.pause()
        assertNull(activity.adSystem)
        assertEquals(1, activity.rootLayout.childCount)
        // Pausing right after resume lets the consent answer arrive while paused, and the test
        // expects no AdSystem from it.
        controller.resume().pause()
        idle(5000)
        assertNull(activity.adSystem)
        assertEquals(1, activity.rootLayout.childCount)
        controller.resume()
        // After a real resume, running the posted tasks builds the AdSystem again.
        idle(0)
        assertNotNull(activity.adSystem)
    }
}
