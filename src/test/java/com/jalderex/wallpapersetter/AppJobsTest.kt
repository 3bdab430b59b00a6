/*
 * Runs the main screen on a Device without the module and checks the user-facing jobs. These are
 * picking an image into the crop view, the ratio chips and a custom ratio, and setting desktop,
 * lock or both wallpapers with and without anti-darken compensation. It also checks that host
 * settings survive a reopen and select the tablet expansion. Results are read from the bitmaps
 * stored by WallpaperManager's shadow and from the toasts that Device waits for.
 */
package com.jalderex.wallpapersetter

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Jobs 2 to 5: pick, crop, set without the module, host settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppJobsTest {
    /**
     * Each test gets its own Device, which tearDown closes after every test.
     */
    private val device = Device(withModule = false)

    @After
    fun tearDown() = device.close()

    /**
     * Opens the main screen and lets 2 000 ms of posted work run before the test acts.
     */
    private fun inactive(): MainActivity = device.open().also { device.idleFor(2_000) }

    /**
     * The !! fails at once when no image is loaded, because getCropRectFractions returns null
     * then.
     */
    private fun crop(): RectF = device.activity.findViewById<CropImageView>(R.id.cropImageView).getCropRectFractions()!!

    /**
     * The shadow keeps the last bitmap set for each flag, and the !! fails when none was set.
     */
    private fun systemWallpaper(which: Int) =
        shadowOf(WallpaperManager.getInstance(device.app)).getBitmap(which)!!

    @Test
    fun pickedImageShowsInTheCropView() {
        val activity = inactive()
        val picker = device.pickImage(400, 200, Color.RED)

        // No gallery here: the system's generic picker, for images only while inactive.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        val view = activity.findViewById<CropImageView>(R.id.cropImageView)
        assertEquals(View.VISIBLE, view.visibility)
        // A fresh pick starts with the whole image selected, so the cropped bitmap keeps all 400
        // pixels of width.
        assertEquals(RectF(0f, 0f, 1f, 1f), view.getCropRectFractions())
        assertEquals(400, view.getCroppedBitmap()!!.width)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.applyCard).visibility)
    }

    @Test
    fun cropRatiosAndAnInvalidCustomOne() {
        val activity = inactive()
        device.pickImage(1000, 1000, Color.BLUE)
        // Each chip must yield its ratio within 0.01 on the square 1000×1000 image.
        for ((chip, ratio) in listOf(R.id.chip21_9 to 21f / 9, R.id.chip16_9 to 16f / 9, R.id.chip16_10 to 1.6f)) {
            activity.findViewById<Chip>(chip).isChecked = true
            val f = crop()
            assertEquals(ratio, f.width() / f.height(), 0.01f)
        }
        activity.findViewById<Chip>(R.id.chipFree).isChecked = true
        activity.findViewById<Chip>(R.id.chipCustom).isChecked = true
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.customRatioLayout).visibility)
        activity.findViewById<TextInputEditText>(R.id.editRatioWidth).setText("9")
        activity.findViewById<TextInputEditText>(R.id.editRatioHeight).setText("19.5")
        // A fractional height is accepted: 9 by 19.5 gives a ratio of about 0.46.
        device.click(R.id.btnApplyCustomRatio)
        assertEquals(9f / 19.5f, crop().width() / crop().height(), 0.01f)

        // A zero height is refused with a toast instead of being applied.
        activity.findViewById<TextInputEditText>(R.id.editRatioHeight).setText("0")
        device.click(R.id.btnApplyCustomRatio)
        assertEquals("请输入有效的比例", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setsDesktopLockAndBothWithAndWithoutCompensation() {
        val activity = inactive()
        device.pickImage(300, 300, Color.rgb(30, 30, 30))
        val antiDarken = activity.findViewById<MaterialSwitch>(R.id.swAntiDarken)
        // Compensation is on by default.
        assertTrue(antiDarken.isChecked)

        device.click(R.id.btnSetStandard)
        device.awaitToast("桌面壁纸已设置")
        val lifted = systemWallpaper(WallpaperManager.FLAG_SYSTEM)
        // With compensation on, the dark 30-grey image is lifted to within 0.02 of the brightness
        // threshold.
        assertTrue(Device.luminance(lifted) >= AntiDarkenCompensator.BRIGHT_THRESHOLD - 0.02f)

        antiDarken.isChecked = false
        device.click(R.id.btnSetLock)
        device.awaitToast("锁屏壁纸已设置")
        // With compensation off, the lock wallpaper keeps the original grey.
        assertTrue(Device.near(Color.rgb(30, 30, 30), systemWallpaper(WallpaperManager.FLAG_LOCK).getPixel(5, 5)))

        // With the Both scope, one press sets both flags, and the new green image must show under
        // each.
        activity.findViewById<RadioButton>(R.id.rbScopeBoth).isChecked = true
        device.pickImage(300, 300, Color.GREEN, "green")
        device.click(R.id.btnSetStandard)
        device.awaitToast("桌面 + 锁屏壁纸已设置")
        assertTrue(Device.near(Color.GREEN, systemWallpaper(WallpaperManager.FLAG_LOCK).getPixel(5, 5)))
        assertTrue(Device.near(Color.GREEN, systemWallpaper(WallpaperManager.FLAG_SYSTEM).getPixel(5, 5)))
    }

    @Test
    fun hostSettingsAreKeptAndSelectTheHyperOs4Expansion() {
        var activity = inactive()
        activity.findViewById<RadioButton>(R.id.rbHostOs4).isChecked = true
        device.pickImage(1000, 500, Color.WHITE)
        device.click(R.id.btnSetStandard)
        // The newer-host choice needs a device type, and without one the set is refused with a
        // prompt.
        device.awaitToast("请先在「宿主设备」中勾选设备类型（平板/手机）")
        activity.findViewById<RadioButton>(R.id.rbDeviceTablet).isChecked = true

        // After a reopen, the host and device choices must still be checked, and the tablet
        // resolution options must show.
        activity = device.reopen().also { device.idleFor(2_000) }
        assertTrue(activity.findViewById<RadioButton>(R.id.rbHostOs4).isChecked)
        assertTrue(activity.findViewById<RadioButton>(R.id.rbDeviceTablet).isChecked)
        assertEquals("当前工作在 HyperOS4", activity.findViewById<TextView>(R.id.tvHostWorking).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tabletResLayout).visibility)

        device.pickImage(1000, 500, Color.WHITE)
        device.click(R.id.btnSetStandard)
        device.awaitToast("桌面壁纸已设置")
        // 1000×500 covering the 3200×2136 preset (4272×2136), capped at 4096 on the long side.
        val expanded = systemWallpaper(WallpaperManager.FLAG_SYSTEM)
        // A 2:1 image covering 3200×2136 needs height 2136, so width 4272. That exceeds 4096, so
        // scaling by 4096/4272 gives 4096×2048.
        assertEquals(4096, expanded.width)
        assertEquals(2048, expanded.height)

        activity.findViewById<RadioButton>(R.id.rbResCustom).isChecked = true
        // An empty custom width is refused with a toast asking for a resolution.
        activity.findViewById<TextInputEditText>(R.id.editResWidth).setText("")
        device.click(R.id.btnSetStandard)
        device.awaitToast("请选择或输入屏幕分辨率")
        assertNotNull(activity.findViewById<View>(R.id.tabletCustomResLayout))
    }
}
