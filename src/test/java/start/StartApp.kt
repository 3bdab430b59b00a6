/*
 * Starts the app for a screenshot instead of an assertion. It loads the module into the host
 * application, runs the host's onCreate, registers and binds the module service, opens
 * MainActivity, starts Shizuku with permission, drains the main looper and draws the decor view to
 * a PNG. The order follows Device with the module active, except that Shizuku starts after the
 * activity, so the looper drain is what delivers its binder before the screen is drawn.
 */
package start

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.jalderex.wallpapersetter.MainActivity
import com.miui.miwallpaper.MiWallpaperApplication
import com.miui.miwallpaper.WallpaperControllerService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.ModuleLoader
import standin.ShizukuServer
import java.io.File

/**
 * The project's start (an example, not a test): the module loader stand-in loads the module into
 * the wallpaper host stand-in, then MainActivity opens with the module's service bound and the
 * Shizuku server stand-in running (permission granted), as on a device with the module active and
 * Shizuku started; its screen is saved as target/start-screenshot.png.
 *
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h2600dp-mdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val loader = ModuleLoader(app)
        val host = MiWallpaperApplication(app)
        // The module is loaded through the host application's class loader before onCreate is
        // called through the loader.
        loader.loadPackage("com.miui.miwallpaper", host.javaClass.classLoader)
        loader.call(MiWallpaperApplication::class.java.getMethod("onCreate"), host)
        // Robolectric hands this service instance to any bind for the host package's controller
        // action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(WallpaperControllerService.ACTION).setPackage("com.miui.miwallpaper"),
            ComponentName("com.miui.miwallpaper", WallpaperControllerService::class.java.name),
            WallpaperControllerService(app),
        )
        loader.bindService()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shizuku = ShizukuServer.start(app, true)
        // Delivers the Shizuku binder and the service connection to the activity before drawing.
        shadowOf(Looper.getMainLooper()).idle()

        val root: View = activity.window.decorView
        // Sized from the laid-out decor view; at mdpi one dp is one pixel, so at most 420 by 2600.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path, resolved against the working directory.
        val file = File("target/start-screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity is up with the module active and Shizuku available; screen saved to ${file.absolutePath}")
        // Unbound and stopped last, as Device.close does after tests.
        loader.unbindService()
        shizuku.stop()
    }
}
