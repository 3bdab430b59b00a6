/*
 * Checks the status line and the cards that depend on module and Shizuku state, plus the scroll,
 * zoom and restart actions. Devices are built with or without the module service, and Shizuku is
 * started granted or denied, before or after open. Without Shizuku the scroll and zoom cards copy
 * a shell command to the clipboard. With Shizuku the setting is written directly and, for scroll,
 * the host package is force-stopped. Detection ends within 1.6 s of looper time, after which the
 * status reads inactive unless the service is bound later.
 */
package com.jalderex.wallpapersetter

import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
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
import org.robolectric.shadows.ShadowToast

/** Jobs 1, 12 and 13 and job 11's Shizuku path: the module status, scroll, zoom and restart through Shizuku. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShizukuJobsTest {
    private var device: Device? = null

    @After
    fun tearDown() {
        device?.close()
    }

    private fun status() = device!!.activity.findViewById<TextView>(R.id.moduleStatusText).text.toString()

    /**
     * Text of the clip's first item, or null when nothing was copied.
     */
    private fun clipboard(): String? {
        val cm = device!!.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return cm.primaryClip?.getItemAt(0)?.text?.toString()
    }

    @Test
    fun boundModuleServiceShowsActiveAndTheCardsFollow() {
        // Module service bound and host loaded; Shizuku never started.
        val d = Device(withModule = true).also { device = it }
        val activity = d.open()

        assertEquals("模块已激活 · Shizuku 不可用", status())
        assertTrue(activity.findViewById<RadioButton>(R.id.rbEffectEnhanced).isEnabled)
        // The anti-darken row is hidden while the module is active and shown while it isn't.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutAntiDarkenSwitchRow).visibility)
        assertTrue(activity.findViewById<View>(R.id.btnRestartWallpaper).isEnabled)
    }

    @Test
    fun withoutTheServiceItStaysDetectingThenInactive() {
        // No service is ever registered, so detection runs out its window.
        val d = Device(withModule = false).also { device = it }
        val activity = d.open()
        assertEquals("正在检测模块激活…", status())
        assertFalse(activity.findViewById<View>(R.id.btnRestartWallpaper).isEnabled)
        d.click(R.id.btnRestartWallpaper)

        // 1.6 s of looper time lets the detection window end.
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
        // Binding after the window still flips the status, so the app follows connection changes
        // instead of judging once.
        d.framework.bindService()
        d.idle()
        assertEquals("模块已激活 · Shizuku 不可用", status())
        // Losing the binding turns the status back to inactive.
        d.framework.unbindService()
        d.idle()
        assertEquals("模块未激活 · Shizuku 不可用", status())
    }

    @Test
    fun scrollAndZoomFallBackToCopyingTheirCommand() {
        val d = Device(withModule = false).also { device = it }
        d.open()
        // await polls the clipboard, since the copy may land after the click's idle.
        d.click(R.id.scrollCard)
        d.await("scroll command") { clipboard()?.contains("settings put secure pref_key_wallpaper_screen_scrolled_span 1") == true }
        // The copied command also force-stops the host package.
        assertTrue(clipboard()!!.contains("am force-stop com.miui.miwallpaper"))

        d.click(R.id.btnZoomOn)
        // Zoom on copies rate 1 and zoom off rate 2, each as the whole clip.
        d.await("zoom on command") { clipboard() == "settings put system miui_home_animation_rate 1" }
        d.click(R.id.btnZoomOff)
        d.await("zoom off command") { clipboard() == "settings put system miui_home_animation_rate 2" }
        d.click(R.id.btnCopyCommand)
        // The copy button's script is there right after the click, with no await.
        assertTrue(clipboard()!!.startsWith("i=0\nwhile"))
    }

    @Test
    fun scrollIsTurnedOnThroughShizuku() {
        val d = Device(withModule = false).also { device = it }
        d.startShizuku(granted = true)
        d.open()
        d.click(R.id.scrollCard)
        d.awaitToast("随屏滚动已开启")
        // The secure setting is written directly and the host package is force-stopped exactly
        // once.
        assertEquals(1, Settings.Secure.getInt(d.app.contentResolver, "pref_key_wallpaper_screen_scrolled_span"))
        assertEquals(listOf("com.miui.miwallpaper"), d.shizuku!!.forceStopped)
        // Nothing is copied when Shizuku does the work.
        assertEquals(null, clipboard())
    }

    @Test
    fun zoomIsTurnedOnAndOffThroughShizuku() {
        val d = Device(withModule = false).also { device = it }
        d.startShizuku(granted = true)
        d.open()
        d.click(R.id.btnZoomOn)
        d.awaitToast("壁纸缩放已开启")
        // A system setting read back as a string: 1 for on, 2 for off.
        assertEquals("1", Settings.System.getString(d.app.contentResolver, "miui_home_animation_rate"))
        d.click(R.id.btnZoomOff)
        d.awaitToast("壁纸缩放已关闭")
        assertEquals("2", Settings.System.getString(d.app.contentResolver, "miui_home_animation_rate"))
    }

    @Test
    fun shizukuArrivingLaterEnablesTheRestartWhichForceStopsTheWallpaper() {
        val d = Device(withModule = false).also { device = it }
        val activity = d.open()
        // After the window the module is inactive and, without Shizuku, restart is disabled.
        d.idleFor(1_600)
        assertFalse(activity.findViewById<View>(R.id.btnRestartWallpaper).isEnabled)

        // startShizuku idles, so the status and the button are updated before the checks.
        d.startShizuku(granted = true)
        assertEquals("模块未激活 · Shizuku 可用", status())
        assertTrue(activity.findViewById<View>(R.id.btnRestartWallpaper).isEnabled)
        d.click(R.id.btnRestartWallpaper)
        // The Shizuku path's toast ends in an ellipsis; the module path's doesn't.
        assertEquals("正在重启「壁纸」…", ShadowToast.getTextOfLatestToast())
        // The force-stop is awaited and must hit the host package exactly once.
        d.await("force-stop") { d.shizuku!!.forceStopped == listOf("com.miui.miwallpaper") }
    }

    @Test
    fun withoutThePermissionTheRestartAsksForItAndStopsNothing() {
        val d = Device(withModule = false).also { device = it }
        // Shizuku runs but refuses the permission.
        d.startShizuku(granted = false)
        d.open()
        d.idleFor(1_600)
        d.click(R.id.btnRestartWallpaper)
        // The single click asks for the permission exactly once.
        assertEquals(1, d.shizuku!!.permissionRequests)
        assertEquals("模块激活后使用此功能需要先在设置中重启一次「壁纸」", ShadowToast.getTextOfLatestToast())
        // Without the permission nothing is force-stopped.
        assertEquals(emptyList<String>(), d.shizuku!!.forceStopped)
    }
}
