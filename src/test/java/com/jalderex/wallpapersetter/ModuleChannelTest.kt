/*
 * Drives the app end to end against the module loaded into the wallpaper host. Each test builds a
 * Device with the module active and acts through MainActivity's views. It then checks what the
 * host wrote, read back through the wallpaper manager per screen, the remote preferences, Settings
 * or the host's logs. Screen 1 is the home screen and screen 2 the lock screen. Work that ends on
 * other threads is awaited by toast text or a condition, and ShadowToast is reset before a click
 * whose toast is awaited, so an earlier identical toast can't satisfy the wait. tearDown closes
 * whatever device the test built.
 */
package com.jalderex.wallpapersetter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.material.chip.Chip
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

/** Jobs 6 to 11 end to end: the app, the module in the wallpaper host stand-in, and back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ModuleChannelTest {
    /**
     * Null until a test builds one, so tearDown has nothing to close otherwise.
     */
    private var device: Device? = null

    @After
    fun tearDown() {
        device?.close()
    }

    /**
     * The field is set before open, so tearDown still closes the device if opening fails.
     */
    private fun active(hostLoaded: Boolean = true): Device =
        Device(withModule = true, hostLoaded = hostLoaded).also { device = it; it.open() }

    private fun text(id: Int) = device!!.activity.findViewById<TextView>(id).text.toString()

    /**
     * Setting isChecked fires the radio group's change listeners; idle then runs what they posted.
     */
    private fun check(id: Int) {
        device!!.activity.findViewById<RadioButton>(id).isChecked = true
        device!!.idle()
    }

    private fun decode(path: String) = BitmapFactory.decodeFile(path)

    /**
     * The framework loader's view of the preferences the app writes for the module.
     */
    private fun prefs() = device!!.framework.getRemotePreferences("wallpaper_effect_prefs")

    @Test
    fun lightAndDarkPairAndASingleImageAreWrittenByTheHost() {
        val d = active()
        // Dark chosen before any image: the first pick still starts in single mode, and shows.
        check(R.id.rbWallpaperDual)
        check(R.id.rbModeDark)
        // The white image ends as the light image; the black one, picked after dual and dark are
        // chosen again, ends as the dark image.
        d.pickImage(200, 400, Color.WHITE, "light")
        assertEquals(View.VISIBLE, d.activity.findViewById<View>(R.id.cropImageView).visibility)
        check(R.id.rbWallpaperDual)
        check(R.id.rbModeDark)
        d.pickImage(200, 400, Color.BLACK, "dark")
        ShadowToast.reset()
        d.click(R.id.btnSetStandard)
        d.awaitToast("设置成功")

        // Type dark marks a light and dark pair, with both paths set.
        val home = d.wallpapers.screen(1)
        assertEquals("dark", home.type)
        assertTrue(Device.near(Color.WHITE, decode(home.lightPath).getPixel(1, 1)))
        assertTrue(Device.near(Color.BLACK, decode(home.darkPath).getPixel(1, 1)))
        // The staged PNGs go once the result is in.
        d.await("staging cleared") { File(d.app.cacheDir, "wallpaper_apply").list().isNullOrEmpty() }

        // Single mode on the lock screen gives type image there and leaves the home pair as it
        // was.
        check(R.id.rbWallpaperSingle)
        d.pickImage(200, 400, Color.RED, "single")
        ShadowToast.reset()
        d.click(R.id.btnSetLock)
        d.awaitToast("设置成功")
        val lock = d.wallpapers.screen(2)
        assertEquals("image", lock.type)
        assertTrue(Device.near(Color.RED, decode(lock.lightPath).getPixel(1, 1)))
        assertEquals("dark", d.wallpapers.screen(1).type)
    }

    @Test
    fun videoIsCopiedAndWrittenByTheHost() {
        val d = active()
        // The content is plain text; only its bytes are compared later.
        val source = File(d.app.cacheDir, "video_apply/picked.mp4").apply { parentFile!!.mkdirs(); writeText("not really a video") }
        val uri = FileProvider.getUriForFile(d.app, "com.jalderex.wallpapersetter.fileprovider", source)
        // Robolectric's retriever returns this blue 32x64 frame for the uri; it becomes the light
        // image checked below.
        ShadowMediaMetadataRetriever.addFrame(d.app, uri, -1, Device.solid(32, 64, Color.BLUE))
        val picker = d.answerPicker(uri)
        // The picker offers images and videos, in that order.
        assertEquals(listOf("image/*", "video/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertEquals(View.VISIBLE, d.activity.findViewById<View>(R.id.videoPreview).visibility)

        ShadowToast.reset()
        d.click(R.id.btnSetStandard)
        d.awaitToast("设置成功")
        val home = d.wallpapers.screen(1)
        assertEquals("video", home.type)
        // The host's video file holds the same bytes as the source, so it was copied byte for
        // byte.
        assertEquals("not really a video", File(home.videoPath).readText())
        assertTrue(Device.near(Color.BLUE, decode(home.lightPath).getPixel(1, 1)))
        // The app's video staging folder is gone once the result is in.
        assertFalse(File(d.app.cacheDir, "video_apply").exists())

        // Another video on the lock screen leaves the desktop's video as it was.
        val other = File(d.app.cacheDir, "video_apply/other.mp4").apply { parentFile!!.mkdirs(); writeText("another video") }
        val otherUri = FileProvider.getUriForFile(d.app, "com.jalderex.wallpapersetter.fileprovider", other)
        ShadowMediaMetadataRetriever.addFrame(d.app, otherUri, -1, Device.solid(32, 64, Color.BLUE))
        d.answerPicker(otherUri)
        ShadowToast.reset()
        d.click(R.id.btnSetLock)
        d.awaitToast("设置成功")
        assertEquals("another video", File(d.wallpapers.screen(2).videoPath).readText())
        // home.videoPath was read before the lock apply and its content is unchanged, so each
        // screen keeps its own video file.
        assertEquals("not really a video", File(home.videoPath).readText())
    }

    @Test
    fun effectsAreAppliedToHomeAndLockThroughTheControllerService() {
        val d = active()
        // The effect buttons are enabled only once the host answers; with the host loaded they are
        // from the start.
        assertTrue(d.activity.findViewById<View>(R.id.btnEffectHome).isEnabled)
        // The chip picks the effect id the host stores, 10000 here.
        d.activity.findViewById<Chip>(R.id.chipEffect10000).isChecked = true
        d.activity.findViewById<MaterialSwitch>(R.id.swEffectBlur).isChecked = true
        d.click(R.id.btnEffectHome)
        d.awaitToast("效果已应用")
        assertEquals(10000, d.wallpapers.screen(1).effectId)
        // blur is stored as 1 with the switch on and 0 with it off.
        assertEquals(1, d.wallpapers.screen(1).blur)

        d.activity.findViewById<Chip>(R.id.chipEffect60000).isChecked = true
        d.activity.findViewById<MaterialSwitch>(R.id.swEffectBlur).isChecked = false
        ShadowToast.reset()
        d.click(R.id.btnEffectLock)
        d.awaitToast("效果已应用")
        assertEquals(60000, d.wallpapers.screen(2).effectId)
        assertEquals(0, d.wallpapers.screen(2).blur)
        // The lock apply leaves the home effect at 10000.
        assertEquals(10000, d.wallpapers.screen(1).effectId)
    }

    @Test
    fun chosenModeIsStoredAndHintedUntilTheHostWorksInIt() {
        val d = active()
        // Taken from resources, so the checks don't depend on the hint's wording.
        val restart = d.app.getString(R.string.effect_mode_restart_wallpaper)
        assertEquals("当前工作在 默认", text(R.id.tvEffectWorking))
        d.click(R.id.rbEffectEnhanced)

        // Enhanced mode is stored as 1 in both the remote preferences and Settings.Secure.
        assertEquals(1, prefs().getInt("wallpaper_effect_mode", -1))
        assertEquals(1, Settings.Secure.getInt(d.app.contentResolver, "wallpaper_effect_mode", -1))
        assertEquals(restart, ShadowToast.getTextOfLatestToast())
        assertTrue(text(R.id.tvEffectModeHint).contains(restart))

        // The system brings the wallpaper host back; the module reads the stored mode.
        d.stopHost()
        d.startHost()
        // Clicked without idling; idleFor then runs the restart and the delayed detection within 3
        // s of looper time.
        d.activity.findViewById<View>(R.id.btnRestartWallpaper).performClick()
        d.idleFor(3_000)
        // The new host reports the enhanced mode, so the hint drops the restart text.
        assertEquals("当前工作在 增强", text(R.id.tvEffectWorking))
        assertFalse(text(R.id.tvEffectModeHint).contains(restart))
    }

    @Test
    fun radiiAreCheckedSavedAndAppliedByTheHost() {
        val d = active()
        // The header toggles the advanced section open.
        d.click(R.id.layoutAdvancedHeader)
        assertEquals(View.VISIBLE, d.activity.findViewById<View>(R.id.layoutAdvancedContent).visibility)
        d.activity.findViewById<TextInputEditText>(R.id.editBlurRadius10000).setText("30")
        d.activity.findViewById<TextInputEditText>(R.id.editLensRadius60000).setText("1500")
        // Saving stores the values and pushes them to the running host, whose log then holds one
        // updated line with both keys.
        d.click(R.id.btnSaveBlurRadius)

        assertEquals("已保存，点击设置效果生效", ShadowToast.getTextOfLatestToast())
        assertEquals(30, prefs().getInt("blur_radius_10000", -1))
        assertTrue(d.host.logs().any { it.contains("updated") && it.contains("blur_radius_10000=30") && it.contains("lens_radius_60000=1500") })

        // 77 is one past this field's 1-76 range, so nothing is stored for it.
        d.activity.findViewById<TextInputEditText>(R.id.editBlurRadius10001).setText("77")
        d.click(R.id.btnSaveBlurRadius)
        assertEquals("请输入 1-76 的整数", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs().contains("blur_radius_10001"))
        // Emptied so the next save reaches the corner radius; an empty field raises no 1-76
        // message, as the next toast shows.
        d.activity.findViewById<TextInputEditText>(R.id.editBlurRadius10001).setText("")
        // 2001 is one past the corner radius's 1-2000 range.
        d.activity.findViewById<TextInputEditText>(R.id.editLensCornerRadius).setText("2001")
        d.click(R.id.btnSaveBlurRadius)
        assertEquals("请输入 1-2000 的整数", ShadowToast.getTextOfLatestToast())

        // The rebuilt activity fills the field from the saved value.
        d.reopen()
        assertEquals("30", text(R.id.editBlurRadius10000))
    }

    @Test
    fun restartGoesThroughTheModuleWhenTheHostAnswers() {
        val d = active()
        d.click(R.id.btnRestartWallpaper)
        // Host and app share one Robolectric process, so the kill is recorded against the test's
        // own pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // No trailing ellipsis here, unlike the toast of the Shizuku restart path.
        assertEquals("正在重启「壁纸」", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aHostThatNeverAnswersAsksForARestart() {
        // The module service is bound but the host never loaded, so no query is ever answered.
        val d = active(hostLoaded = false)
        // 4.5 s of looper time outlasts the detection window.
        d.idleFor(4_500)
        assertEquals("尚未注入，需要重启「壁纸」", text(R.id.tvEffectWorking))
        assertFalse(d.activity.findViewById<View>(R.id.btnEffectHome).isEnabled)

        d.click(R.id.btnRestartWallpaper)
        // Lets the restart attempt's delayed work finish before the toast is read.
        d.idleFor(2_500)
        // No Shizuku and no su here: the user is told to restart it once by hand.
        assertEquals("模块激活后使用此功能需要先在设置中重启一次「壁纸」", ShadowToast.getTextOfLatestToast())

        d.pickImage(100, 100, Color.GRAY)
        d.click(R.id.btnSetStandard)
        // With no host answer the first apply stays pending, so the second click gets the busy
        // toast.
        d.click(R.id.btnSetStandard)
        assertEquals("正在写入壁纸，请稍候", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun badRequestsGetAFailureResultThatTheAppDropsWhenNotItsOwn() {
        val d = active()
        // Results the host broadcasts, collected on the main looper.
        val results = mutableListOf<Intent>()
        d.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { results += intent }
        }, IntentFilter("com.jalderex.wallpapersetter.ACTION_APPLY_RESULT"), Context.RECEIVER_EXPORTED)
        // Sends an apply request straight to the host package, bypassing the app, with which 1 and
        // mask 1.
        fun apply(id: String, light: String) = d.app.sendBroadcast(
            Intent("com.jalderex.wallpapersetter.ACTION_APPLY_WALLPAPER_MODE").setPackage("com.miui.miwallpaper")
                .putExtra("image_request_id", id).putExtra("which", 1).putExtra("mask", 1).putExtra("light_uri", light))
        val id = UUID.randomUUID().toString()
        // A uri under a staging folder named by the id; no file is ever written there.
        val staged = "content://com.jalderex.wallpapersetter.fileprovider/wallpaper_apply/$id/light.png"
        ShadowToast.reset()

        // Upper-cased id: refused with the invalid-parameters error, not a decode error.
        apply(id.uppercase(), staged)
        // Exact id: passes the checks, then fails to decode because nothing is staged at the uri.
        apply(id, staged)
        // Same id with another folder: answered with the second request's result instead of a
        // fresh check.
        apply(id, "content://com.jalderex.wallpapersetter.fileprovider/wallpaper_apply/other/light.png")
        // await idles the looper until all three results have arrived.
        d.await("three results") { results.size == 3 }

        // success defaults to true here, so a missing extra fails the check.
        assertEquals(listOf(false, false, false), results.map { it.getBooleanExtra("success", true) })
        assertEquals("图片请求参数无效", results[0].getStringExtra("error"))
        assertEquals("浅色图片解码失败", results[1].getStringExtra("error"))
        // A repeated id is answered with its first result.
        assertEquals("浅色图片解码失败", results[2].getStringExtra("error"))
        // The app shows no toast for results whose ids it didn't issue.
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
