package com.galsavo

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startLoadsTheEnglishPageAndRemovesAchievedTilings() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
        preferences.edit().putString("achievedTilings", "1,2").commit()
        val activity = start()
        assertEquals("file:///android_asset/en/index.html", shadowOf(activity.webView).lastLoadedUrl)
        assertFalse(preferences.contains("achievedTilings"))
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    fun startLoadsTheChinesePageForTraditionalChinese() {
        val activity = start()
        assertEquals(2, activity.lang)
        assertEquals("file:///android_asset/zh/index.html", shadowOf(activity.webView).lastLoadedUrl)
    }
}
