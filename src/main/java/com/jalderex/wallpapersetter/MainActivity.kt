/*
 * Hosts the wallpaper screen and routes the image, video and restart actions between four
 * controllers and the wallpaper helpers. The controllers are built in onCreate with lambdas that
 * read one another's state when called, and they run setup only once all of them exist. A picked
 * file goes to the mode controller as a video URI or a decoded bitmap. Applying an image goes
 * through the module channel when it is active; otherwise the image is cropped, optionally
 * brightened on a worker thread, optionally expanded, and then written. Restarting the wallpaper
 * uses a broadcast, then Shizuku, then su, and schedules delayed refreshes afterwards.
 */
package com.jalderex.wallpapersetter

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.DynamicColors
import io.github.libxposed.service.XposedService
import java.io.File

class MainActivity : AppCompatActivity() {

    /**
     * These are assigned in onCreate; the controller lambdas may name one before it is assigned,
     * because they read it only when invoked.
     */
    private lateinit var modeController: ModeWallpaperController
    private lateinit var shizukuController: ShizukuModuleController
    private lateinit var hostConfig: HostSystemConfig
    private lateinit var effectController: EffectCardController
    private lateinit var btnRestartWallpaper: MaterialButton
    /**
     * Set while delayed refreshes are queued, so repeated restarts within 2.5 s queue only one
     * set.
     */
    private var postRestartRefreshScheduled = false

    /**
     * Kept as a field so that onDestroy can pass the same instance to removeObserver.
     */
    private val onModuleConnectionChanged: (XposedService?) -> Unit = {
        effectController.onModeServiceChanged(it)
        shizukuController.refresh()
    }

    private val ACTION_RESTART_WALLPAPER = "com.jalderex.wallpapersetter.ACTION_RESTART_WALLPAPER"

    // ── 选图；启动失败时回落到通用选择器 ──
    private fun launchPicker(mime: String) {
        // GalleryPicker returns an intent and a route label. If launching throws and the route is
        // not the generic one, the fallback intent is tried, and a failure there is ignored.
        val (intent, route) = GalleryPicker.build(this, mime)
        android.util.Log.i("WallpaperSetter", "picker route=$route mime=$mime")
        try {
            contentPicker.launch(intent)
        } catch (e: Exception) {
            android.util.Log.e("WallpaperSetter", "picker launch failed ($route), fallback", e)
            if (route != "系统通用") try {
                contentPicker.launch(GalleryPicker.fallbackIntent(mime))
            } catch (_: Exception) {}
        }
    }

    /**
     * Registered during field initialisation, since the Activity Result API requires registration
     * before the activity is started.
     */
    private val contentPicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val uri = result.data?.data ?: return@registerForActivityResult
                // An unknown type, or a resolver exception, gives an empty string, so the item is
                // handled as an image.
                val mime = try { contentResolver.getType(uri) ?: "" } catch (_: Exception) { "" }
                if (mime.startsWith("video/")) {
                    modeController.onVideoPicked(uri)
                } else {
                    // A null decode result leaves the selection unchanged.
                    WallpaperBitmap.decodeUri(this, uri)?.let { modeController.onImagePicked(it) }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DynamicColors.applyToActivityIfAvailable(this)
        setContentView(R.layout.activity_main)
        btnRestartWallpaper = findViewById(R.id.btnRestartWallpaper)

        // Any of these lambdas invoked before the later assignments in onCreate would find the
        // other controller still uninitialised.
        modeController = ModeWallpaperController(
            activity = this,
            moduleActivation = { shizukuController.activation },
            launchPicker = { mime -> launchPicker(mime) },
        )
        shizukuController = ShizukuModuleController(
            activity = this,
            onStatusApplied = { onStatusApplied() },
        )
        effectController = EffectCardController(
            activity = this,
            activation = { shizukuController.activation },
            isVideoSelected = { modeController.isVideoMode },
        )
        hostConfig = HostSystemConfig(
            activity = this,
            isModuleActive = { shizukuController.moduleActive },
        )
        // Lets the effect card react when the user switches between image and video.
        modeController.onSelectionChanged = { effectController.onSelectionChanged() }

        shizukuController.setup()
        hostConfig.setup()
        effectController.setup()
        modeController.setup()

        btnRestartWallpaper.setOnClickListener { restartWallpaper() }
        updateRestartButton()

        findViewById<Button>(R.id.btnSetStandard).setOnClickListener { applyRequested(false) }
        findViewById<Button>(R.id.btnSetLock).setOnClickListener { applyRequested(true) }
        // Connection changes pass the new service to the effect card and then re-check activation.
        ModuleStatus.observe(onModuleConnectionChanged)
    }

    override fun onResume() {
        super.onResume()
        shizukuController.refresh()
        // 返回前台即把状态记忆刷到最新
        if (shizukuController.moduleActive) effectController.refresh()
    }

    /**
     * A tap outside the focused text field clears its focus and hides the keyboard. Raw screen
     * coordinates are used because getGlobalVisibleRect reports screen coordinates. The event
     * still goes to super, so the tapped view receives it too.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val focused = currentFocus
            if (focused is EditText) {
                val r = android.graphics.Rect()
                focused.getGlobalVisibleRect(r)
                if (!r.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    focused.clearFocus()
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
                    imm?.hideSoftInputFromWindow(focused.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        ModuleStatus.removeObserver(onModuleConnectionChanged)
        super.onDestroy()
        modeController.teardown()
        effectController.teardown()
        shizukuController.teardown()
        hostConfig.teardown()
    }

    /** 激活状态变化时的级联 UI 收敛 */
    private fun onStatusApplied() {
        hostConfig.applyVisibility()
        modeController.updateModeUiVisibility()
        effectController.refresh()
        updateRestartButton()
    }

    // ─── 设定壁纸：按宿主状态分发（激活→模块通道；未激活→本地通道） ───

    private fun applyRequested(forLock: Boolean) {
        // Checks run in a fixed order: a pending image write blocks everything, video mode takes
        // its own path whatever the activation state, and only then does activation choose between
        // the module and local image paths.
        if (modeController.isImageApplyPending()) {
            AppToasts.show(this, "正在写入壁纸，请稍候"); return
        }
        if (modeController.isVideoMode) { dispatchVideoApply(forLock); return }
        if (shizukuController.moduleActive) modeController.dispatchModeApply(forLock)
        else applyCropAndSetWallpaper(forLock)
    }

    private fun applyCropAndSetWallpaper(forLock: Boolean) {
        if (modeController.lightBitmap == null) { AppToasts.show(this, "请先选择图片"); return }
        val cropped = modeController.cropImageView.getCroppedBitmap()
        if (cropped == null) { AppToasts.show(this, "裁剪失败，请重试"); return }
        // The pipeline is compensate, then expand, then write. A lock request always writes the
        // lock screen, even when "apply both" is checked.
        applyCompensated(cropped) { final ->
            maybeExpandForOs4(final)?.let { bitmap ->
                when {
                    forLock -> WallpaperBitmap.setLock(this, bitmap)
                    modeController.isApplyBothChecked() -> WallpaperBitmap.setBoth(this, bitmap)
                    else -> WallpaperBitmap.setStandard(this, bitmap)
                }
            }
        }
    }

    private fun applyCompensated(bitmap: Bitmap, callback: (Bitmap) -> Unit) {
        // Compensation runs only on the local path when anti-darken is on. It runs on a worker
        // thread and hands its result back on the UI thread. Bright images are returned unchanged,
        // and an exception falls back to the uncompensated bitmap.
        if (!shizukuController.moduleActive && modeController.antiDarkenEnabled) {
            Thread {
                val result = try {
                    if (AntiDarkenCompensator.isBrightImage(bitmap)) bitmap else AntiDarkenCompensator.compensate(bitmap)
                } catch (e: Exception) { android.util.Log.e("WallpaperSetter", "compensate failed, fallback", e); bitmap }
                runOnUiThread { callback(result) }
            }.start()
        } else callback(bitmap)
    }

    private fun maybeExpandForOs4(bitmap: Bitmap): Bitmap? {
        // A null return aborts the apply. The bitmap passes through unchanged unless the module is
        // inactive and hostSystem equals 4. Only the tablet type expands the canvas, to the width
        // and height in res[0] and res[1].
        if (shizukuController.moduleActive || hostConfig.hostSystem != 4) return bitmap
        return when (hostConfig.deviceType) {
            HostSystemConfig.DEVICE_PHONE -> bitmap   // 手机：直接用
            HostSystemConfig.DEVICE_TABLET -> {       // 平板：按所需分辨率扩展画布
                val res = hostConfig.requireExpandResolution() ?: return null
                WallpaperBitmap.expandForOs4(this, bitmap, res[0], res[1])
            }
            else -> { AppToasts.show(this, "请先在「宿主设备」中勾选设备类型（平板/手机）"); null }
        }
    }

    private fun dispatchVideoApply(forLock: Boolean) {
        val uri = modeController.videoUri ?: return
        // Desktop maps to 1 and lock to 2. The value selects the cache file names and is passed to
        // the apply broadcast.
        val which = if (forLock) 2 else 1
        if (!shizukuController.moduleActive) {
            // 未激活时直写视频壁纸受 SELinux 限制，不提供免 root 路径
            AppToasts.show(this, "免 root 暂不支持视频壁纸（直写受 SELinux 限制），请激活模块后使用")
            return
        }
        AppToasts.show(this, "正在处理视频壁纸...")
        Thread {
            try {
                // This work runs off the UI thread because it copies the whole video. A null input
                // stream or a failed thumbnail throws, which ends in an error toast.
                val dir = File(cacheDir, "video_apply").apply { mkdirs() }
                // One copy per screen, so a desktop and a lock request in flight keep their own files.
                val video = File(dir, "video_$which.mp4"); val thumb = File(dir, "thumb_$which.jpg")
                video.delete()
                // sync forces the copied bytes to storage before the broadcast tells another
                // process to read the file.
                contentResolver.openInputStream(uri)?.use { i -> video.outputStream().use { o ->
                    i.copyTo(o, 8 * 1024); o.fd.sync()
                } } ?: throw IllegalStateException("无法读取所选视频")
                if (!WallpaperBitmap.extractVideoThumb(this, uri, thumb)) {
                    throw IllegalStateException("无法提取视频首帧（文件可能损坏）")
                }
                // The broadcast is sent from the UI thread only after both the video and the
                // thumbnail are written.
                runOnUiThread { modeController.sendVideoApplyBroadcast(which, video, thumb) }
            } catch (e: Exception) {
                android.util.Log.e("WallpaperSetter", "video apply prepare failed", e)
                runOnUiThread { AppToasts.show(this, "视频处理失败：${e.message}") }
            }
        }.start()
    }

    // ─── 重启壁纸：分发到不同层级路径 ───

    private fun restartWallpaper() {
        // Returns silently while activation status is still being resolved. The mode must be
        // confirmed first, or the restart is aborted.
        if (shizukuController.statusPending) return
        // 先确认模式写入已同步,再重启壁纸；失败则中止
        if (!effectController.confirmModeBeforeRestart()) {
            AppToasts.show(this, getString(R.string.effect_mode_sync_failed)); return
        }
        if (shizukuController.moduleActive) {
            // When the module is active, the host is pinged first. A live host receives a restart
            // broadcast limited to the wallpaper package; otherwise the restart falls back to the
            // shell path with an explanatory hint.
            effectController.pingHost { alive ->
                runOnUiThread {
                    if (alive) {
                        try {
                            sendBroadcast(Intent(ACTION_RESTART_WALLPAPER).setPackage("com.miui.miwallpaper"))
                            AppToasts.show(this, "正在重启「壁纸」")
                            schedulePostRestartRefresh()
                        } catch (e: Exception) { AppToasts.show(this, "重启失败：${e.message}") }
                    } else {
                        restartWallpaperByShell("模块刚启用，壁纸进程尚未加载，已用 Shizuku 重启（此后本按钮恢复常速）")
                    }
                }
            }
            return
        }
        restartWallpaperByShell(null)
    }

    // Shizuku 优先，不可用时回落 Root；均不可用时给出提示
    private fun restartWallpaperByShell(staleHint: String?) {
        // Shizuku is tried first, then su, and the user is given only a message when neither is
        // available.
        if (shizukuController.forceStopWallpaperIfPossible()) {
            AppToasts.show(this, staleHint ?: "正在重启「壁纸」…")
            schedulePostRestartRefresh()
            return
        }
        if (suAvailable()) {
            Thread {
                try {
                    // Only exit code 0 counts as success and triggers the delayed refreshes.
                    val p = Runtime.getRuntime().exec(arrayOf("su", "-c", "am force-stop com.miui.miwallpaper"))
                    // destroy closes the process's pipes once it has exited.
                    val code = try { p.waitFor() } finally { p.destroy() }
                    runOnUiThread {
                        AppToasts.show(this, if (code == 0) "正在重启「壁纸」…" else "Root 重启失败（exit=$code）")
                        if (code == 0) schedulePostRestartRefresh()
                    }
                } catch (e: Exception) { runOnUiThread { AppToasts.show(this, "Root 重启失败：${e.message}") } }
            }.start()
            return
        }
        AppToasts.show(this, "模块激活后使用此功能需要先在设置中重启一次「壁纸」")
    }

    private fun updateRestartButton() {
        // While status is pending the button is disabled. An active module enables it, and
        // otherwise it follows Shizuku's usability. A disabled button is drawn at half alpha.
        val canUse = when {
            shizukuController.statusPending -> false
            shizukuController.moduleActive -> true
            else -> shizukuController.shizukuUsable()   // 未激活：需 Shizuku 可用
        }
        btnRestartWallpaper.isEnabled = canUse
        btnRestartWallpaper.alpha = if (canUse) 1.0f else 0.5f
    }

    private fun schedulePostRestartRefresh() {
        // The flag is cleared by the 2.5 s refresh. The 6 s effect refresh gives the restarted
        // wallpaper process more time to report its state.
        if (postRestartRefreshScheduled) return
        postRestartRefreshScheduled = true
        effectController.onWallpaperRestarted()
        window.decorView.postDelayed({ postRestartRefreshScheduled = false; shizukuController.refresh(); effectController.refresh() }, 2_500)
        window.decorView.postDelayed({ effectController.refresh() }, 6_000)
    }

    /**
     * Only checks whether an su file exists at one of three fixed system paths; it does not run
     * su.
     */
    private fun suAvailable(): Boolean = listOf("/system/bin/su", "/system/xbin/su", "/system/sbin/su").any { File(it).exists() }
}
