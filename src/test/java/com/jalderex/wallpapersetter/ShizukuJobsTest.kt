package com.jalderex.wallpapersetter

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 1, 12 and 13: the module status and its cascade, scroll and zoom through Shizuku. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShizukuJobsTest {
    private var device: Device? = null

    @After
    fun tearDown() {
        device?.close()
    }

    private fun status() = device!!.activity.findViewById<TextView>(R.id.moduleStatusText).text.toString()

    private fun clipboard(): String? {
        val cm = device!!.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return cm.primaryClip?.getItemAt(0)?.text?.toString()
    }

    @Test
    fun boundModuleServiceShowsActiveAndTheCardsFollow() {
        val d = Device(withModule = true).also { device = it }
        val activity = d.open()

        assertEquals("模块已激活 · Shizuku 不可用", status())
        assertTrue(activity.findViewById<RadioButton>(R.id.rbEffectEnhanced).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutAntiDarkenSwitchRow).visibility)
        assertTrue(activity.findViewById<View>(R.id.btnRestartWallpaper).isEnabled)
    }

    @Test
    fun withoutTheServiceItStaysDetectingThenInactive() {
        val d = Device(withModule = false).also { device = it }
        val activity = d.open()
        assertEquals("正在检测模块激活…", status())
        assertFalse(activity.findViewById<View>(R.id.btnRestartWallpaper).isEnabled)
        d.click(R.id.btnRestartWallpaper)

        d.idleFor(1_600)
        assertEquals("模块未激活 · Shizuku 不可用", status())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutAntiDarkenSwitchRow).visibility)
        assertFalse(activity.findViewById<RadioButton>(R.id.rbEffectEnhanced).isEnabled)
        // Restart needs Shizuku while the module is inactive.
        assertFalse(activity.findViewById<View>(R.id.btnRestartWallpaper).isEnabled)
    }

    @Test
    fun aServiceBoundAfterTheWindowOrLostLaterIsFollowed() {
        val d = Device(withModule = false).also { device = it }
        d.open()
        d.idleFor(1_600)
        d.framework.bindService()
        d.idle()
        assertEquals("模块已激活 · Shizuku 不可用", status())
        d.framework.unbindService()
        d.idle()
        assertEquals("模块未激活 · Shizuku 不可用", status())
    }

    @Test
    fun scrollAndZoomFallBackToCopyingTheirCommand() {
        val d = Device(withModule = false).also { device = it }
        d.open()
        d.click(R.id.scrollCard)
        d.await("scroll command") { clipboard()?.contains("settings put secure pref_key_wallpaper_screen_scrolled_span 1") == true }
        assertTrue(clipboard()!!.contains("am force-stop com.miui.miwallpaper"))

        d.click(R.id.btnZoomOn)
        d.await("zoom on command") { clipboard() == "settings put system miui_home_animation_rate 1" }
        d.click(R.id.btnZoomOff)
        d.await("zoom off command") { clipboard() == "settings put system miui_home_animation_rate 2" }
        d.click(R.id.btnCopyCommand)
        assertTrue(clipboard()!!.startsWith("i=0\nwhile"))
    }
}
