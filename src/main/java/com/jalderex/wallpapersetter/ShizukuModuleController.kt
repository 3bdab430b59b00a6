/*
 * Shows whether the module is active and runs the scroll and zoom shortcuts. activation starts as
 * DETECTING. Shizuku binder, death and permission callbacks each post refresh to the main thread,
 * and so does the end of the detection window. refresh re-evaluates the state, redraws the status
 * card and calls onStatusApplied so the other cards can follow. setup must run before any refresh
 * because it fills the lateinit views, and teardown removes the listeners and pending callbacks.
 */
package com.jalderex.wallpapersetter

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import rikka.shizuku.Shizuku

/**
 * Resolves whether the module is active and shows it on the status card; wires the scroll and
 * zoom controls, which run through Shizuku and fall back to copying their shell command.
 */
class ShizukuModuleController(
    private val activity: AppCompatActivity,
    private val onStatusApplied: () -> Unit,
) {
    companion object {
        /** How long a bound module service is awaited before the module counts as inactive. */
        private const val DETECTION_WINDOW_MS = 1_500L
        private const val PERMISSION_REQUEST_CODE = 1001
        private const val WALLPAPER_PACKAGE = "com.miui.miwallpaper"
    }

    /**
     * Stays DETECTING until the module reports itself active or the detection window ends.
     */
    var activation = ModuleActivation.DETECTING
        private set
    val moduleActive: Boolean get() = activation == ModuleActivation.ACTIVE
    val statusPending: Boolean get() = activation == ModuleActivation.DETECTING

    /**
     * Posting to the main looper keeps view updates on the main thread, whichever thread a Shizuku
     * listener runs on.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var detectionOver = false
    private lateinit var statusIcon: ImageView
    private lateinit var statusText: TextView

    private val binderListener = Shizuku.OnBinderReceivedListener { handler.post { refresh() } }
    private val binderDeadListener = Shizuku.OnBinderDeadListener { handler.post { refresh() } }
    private val permissionListener = Shizuku.OnRequestPermissionResultListener { _, _ -> handler.post { refresh() } }

    fun setup() {
        statusIcon = activity.findViewById(R.id.moduleStatusIcon)
        statusText = activity.findViewById(R.id.moduleStatusText)

        activity.findViewById<View>(R.id.scrollCard).setOnClickListener {
            WallpaperCommands.enableScroll(activity) { WallpaperCommands.copyScrollCommand(activity) }
        }
        activity.findViewById<View>(R.id.btnCopyCommand).setOnClickListener {
            WallpaperCommands.copyScrollCommand(activity)
        }
        activity.findViewById<View>(R.id.btnZoomOn).setOnClickListener {
            WallpaperCommands.setWallpaperZoom(activity, true) { WallpaperCommands.copyZoomCommand(activity, true) }
        }
        activity.findViewById<View>(R.id.btnZoomOff).setOnClickListener {
            WallpaperCommands.setWallpaperZoom(activity, false) { WallpaperCommands.copyZoomCommand(activity, false) }
        }

        Shizuku.addBinderReceivedListener(binderListener)
        Shizuku.addBinderDeadListener(binderDeadListener)
        Shizuku.addRequestPermissionResultListener(permissionListener)

        // The other cards are not set up yet, so only the card is drawn here; refresh cascades.
        showStatus()
        // Once the window has passed, a module that is still not reporting active shows as
        // INACTIVE. An earlier refresh can already show it as ACTIVE.
        handler.postDelayed({ detectionOver = true; refresh() }, DETECTION_WINDOW_MS)
    }

    /** Re-reads the state, shows it and lets the other cards follow. */
    fun refresh() {
        // ACTIVE takes priority at every refresh, even after the window. A later refresh can also
        // move back to INACTIVE if the module stops reporting active.
        activation = when {
            ModuleStatus.isActive() -> ModuleActivation.ACTIVE
            detectionOver -> ModuleActivation.INACTIVE
            else -> ModuleActivation.DETECTING
        }
        showStatus()
        onStatusApplied()
    }

    fun teardown() {
        // A null token removes every pending message, including the detection-window runnable, so
        // no refresh runs after teardown.
        handler.removeCallbacksAndMessages(null)
        Shizuku.removeBinderReceivedListener(binderListener)
        Shizuku.removeBinderDeadListener(binderDeadListener)
        Shizuku.removeRequestPermissionResultListener(permissionListener)
    }

    /** Shizuku's binder is alive and its server is not a pre-v11 one. */
    fun shizukuUsable(): Boolean = try {
        Shizuku.pingBinder() && !Shizuku.isPreV11()
    } catch (_: Exception) {
        false
    }

    /**
     * Force-stops the wallpaper through Shizuku off the UI thread and returns true; without
     * Shizuku or its permission, asks for the permission where it can and returns false.
     */
    fun forceStopWallpaperIfPossible(): Boolean {
        if (!shizukuUsable()) return false
        return try {
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                // The permission is requested only while Shizuku still allows asking. The answer
                // arrives later through permissionListener, which triggers a refresh.
                if (!Shizuku.shouldShowRequestPermissionRationale()) Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
                false
            } else {
                // exec blocks until the process exits, so it runs on its own thread. Its exit code
                // is ignored, and true only means the command was started.
                Thread { ShizukuRunner.exec("am", "force-stop", WALLPAPER_PACKAGE) }.start()
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun showStatus() {
        // Shizuku availability is re-checked on every redraw instead of being cached.
        val shizuku = if (shizukuUsable()) "Shizuku 可用" else "Shizuku 不可用"
        statusText.text = when (activation) {
            ModuleActivation.DETECTING -> "正在检测模块激活…"
            ModuleActivation.ACTIVE -> "模块已激活 · $shizuku"
            ModuleActivation.INACTIVE -> "模块未激活 · $shizuku"
        }
        statusIcon.setColorFilter(when (activation) {
            ModuleActivation.DETECTING -> Color.GRAY
            ModuleActivation.ACTIVE -> Color.rgb(0x2E, 0x7D, 0x32)
            ModuleActivation.INACTIVE -> Color.rgb(0xC6, 0x28, 0x28)
        })
    }
}
