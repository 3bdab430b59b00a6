/*
 * Builds the device every app test runs on: one Robolectric application that is both the app and
 * the wallpaper host, with the module optionally loaded into the host, the module service
 * optionally bound, and a Shizuku server on request. A test constructs it and calls open to start
 * MainActivity. It then drives the activity with click, pickImage and answerPicker, and waits with
 * idle, idleFor or await, because app work lands on the main looper or on other threads. startHost
 * and stopHost replace or end the host loader, while the framework loader keeps the service
 * binding. close must run after each test: it destroys the activity, unbinds, stops Shizuku in
 * that order, then drains the looper.
 */
package com.jalderex.wallpapersetter

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.miui.miwallpaper.MiWallpaperApplication
import com.miui.miwallpaper.MiuiWallpaperManager
import com.miui.miwallpaper.WallpaperControllerService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.ModuleLoader
import standin.ShizukuServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

/**
 * A device for the app's tests: the app under Robolectric and, with the module, the module loaded
 * by the loader stand-in into the wallpaper host stand-in and the module's service bound.
 */
class Device(withModule: Boolean, hostLoaded: Boolean = withModule) {
    /**
     * App and host share this one application, so receivers and settings the host registers are
     * directly visible to the app.
     */
    val app = RuntimeEnvironment.getApplication()!!
    /** The framework as the app sees it: its service and the remote preferences. */
    val framework = ModuleLoader(app)
    /** The loader of the current wallpaper host process. */
    var host = ModuleLoader(app)
        private set
    /**
     * Computed on every access rather than stored.
     */
    val wallpapers: MiuiWallpaperManager get() = MiuiWallpaperManager.initSync(app)
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Throws NullPointerException until open has run.
     */
    val activity: MainActivity get() = controller!!.get()
    /** The Shizuku server stand-in, once started. */
    var shizuku: ShizukuServer? = null
        private set

    /**
     * The host is loaded before the service is registered and bound; hostLoaded false leaves a
     * bound service with no host, the case where the host never answers.
     */
    init {
        // FileProvider keeps its roots across tests, from an earlier test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        if (withModule) {
            if (hostLoaded) startHost()
            // Robolectric returns this service instance for a bind to the host package's
            // controller action, so the app's bindService connects without another process.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(WallpaperControllerService.ACTION).setPackage("com.miui.miwallpaper"),
                ComponentName("com.miui.miwallpaper", WallpaperControllerService::class.java.name),
                WallpaperControllerService(app),
            )
            framework.bindService()
        }
    }

    /** A new wallpaper host process: the module loaded into it and its Application created. */
    fun startHost() {
        // A new loader on every start; the earlier one is dropped, not reused.
        host = ModuleLoader(app)
        // Uses this class's loader, the one the host classes come from in the test.
        host.loadPackage("com.miui.miwallpaper", javaClass.classLoader)
        host.call(MiWallpaperApplication::class.java.getMethod("onCreate"), MiWallpaperApplication(app))
    }

    /** Ends the host process: its command receiver goes with it. */
    fun stopHost() {
        // Because the host shares the app's application, its receivers are removed from it
        // directly; a later query broadcast then finds no receiver.
        shadowOf(app).getReceiversForIntent(Intent("com.jalderex.wallpapersetter.ACTION_QUERY_WALLPAPER_STATE"))
            .forEach { app.unregisterReceiver(it) }
    }

    /** Starts Shizuku's server, the permission granted or denied; it sends its binder to the app. */
    fun startShizuku(granted: Boolean) {
        shizuku = ShizukuServer.start(app, granted)
        // Drains the main looper so the binder delivery posted to it reaches the app before the
        // test goes on.
        idle()
    }

    fun open(): MainActivity {
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun reopen(): MainActivity {
        // Needs an earlier open; the old activity is fully destroyed first, so the new one gets
        // back only what was saved outside it, such as preferences.
        controller!!.pause().stop().destroy()
        return open()
    }

    fun close() {
        // Null-safe, so a test that never opened an activity or started Shizuku can still be
        // closed.
        controller?.pause()?.stop()?.destroy()
        framework.unbindService()
        shizuku?.stop()
        idle()
    }

    /**
     * Runs only tasks already due; delayed tasks wait for idleFor, which advances looper time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the detection window and the other delayed work run out. */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until the condition holds, for work done on other threads. */
    fun await(what: String, condition: () -> Boolean) {
        // Wall-clock time, not looper time: work on other threads runs in real time, so the
        // 15-second limit is real.
        val deadline = System.currentTimeMillis() + 15_000
        // Checked before the first sleep, so a condition that already holds returns at once.
        while (!condition()) {
            // The latest toast goes into the failure message, since the app reports errors through
            // toasts.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what; last toast: ${ShadowToast.getTextOfLatestToast()}")
            Thread.sleep(20)
            // Idling after each sleep delivers what other threads posted back to the main looper.
            idle()
        }
    }

    /**
     * Compares only with the latest toast, so tests reset ShadowToast first when the same text may
     * already be showing.
     */
    fun awaitToast(text: String) = await("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    fun click(id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        idle()
    }

    /** Answers the open picker with an image the content resolver serves. */
    fun pickImage(width: Int, height: Int, color: Int, name: String = "image"): Intent {
        val uri = Uri.parse("content://media/picked/$name.png")
        // PNG at quality 100 is lossless, so decoded pixels keep the colour: pickImage(200, 400,
        // Color.WHITE, "light") serves a 200x400 white PNG under the uri ending in light.png.
        val bytes = ByteArrayOutputStream().also { solid(width, height, color).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The supplier makes a new stream on every open, so the app can read the image more than
        // once.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        return answerPicker(uri)
    }

    /** The picker the app opened, answered with the uri. */
    fun answerPicker(uri: Uri): Intent {
        click(R.id.btnPick)
        // The picker intent the click started; the result is delivered against it and it is
        // returned so tests can check its extras.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        return started.intent
    }

    companion object {
        /**
         * Every pixel, including the (1, 1) the tests decode, has the colour.
         */
        fun solid(width: Int, height: Int, color: Int): Bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

        /** Equal but for the rounding of a colour-space round trip. */
        fun near(expected: Int, actual: Int): Boolean =
            listOf(Color::red, Color::green, Color::blue).all { kotlin.math.abs(it(expected) - it(actual)) <= 4 }

        fun luminance(bitmap: Bitmap): Float {
            // Samples only the centre pixel: for a 200x400 bitmap that is (100, 200).
            val c = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
            // Weighted sum scaled to 0..1: white gives 0.2126 + 0.7152 + 0.0722 = 1.0 and black
            // gives 0.
            return (0.2126f * Color.red(c) + 0.7152f * Color.green(c) + 0.0722f * Color.blue(c)) / 255f
        }
    }
}
