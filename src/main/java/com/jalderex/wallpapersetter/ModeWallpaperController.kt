/*
 * Drives a wallpaper editor screen that holds either a video URI or up to two bitmaps, a light one
 * and a dark one, each with its own crop rectangle stored as fractions of the bitmap size. Picks
 * arrive through onImagePicked and onVideoPicked, and radio changes go through
 * updateModeUiVisibility and onModeChanged; before the next slot is shown, the crop of the slot
 * shown last is saved. Applying crops the images, writes them as PNG files into a per-request
 * cache directory on a background thread, and then broadcasts content URIs with read grants to an
 * external wallpaper package. A matching result broadcast, or a failure, finishes the request and
 * deletes its directory; setup must run before use, and teardown unregisters the receiver and
 * releases the player.
 */
package com.jalderex.wallpapersetter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText

import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Wallpaper editing controller.
 *
 * It holds the light/dark bitmaps used by dual-wallpaper mode, stages the
 * cropped images as cache files, and sends apply broadcasts to MIWallpaper.
 */
class ModeWallpaperController(
    private val activity: AppCompatActivity,
    private val moduleActivation: () -> ModuleActivation,
    private val launchPicker: (String) -> Unit
) {

    /**
     * Companion state is shared by every controller instance in the process, so a submission
     * started by one instance can still be matched and finished by a later one.
     */
    companion object {
        private const val ANTI_DARKEN_PREFS       = "wallpaper_anti_darken_prefs"
        private const val ANTI_DARKEN_ENABLED     = "enabled"
        private const val IMAGE_REQUEST_ID = "image_request_id"
        /**
         * Sixty seconds, counted on the elapsedRealtime clock. It only limits what
         * isImageApplyPending reports; it removes no entry and deletes no file.
         */
        private const val IMAGE_REQUEST_TIMEOUT_MS = 60_000L

        /**
         * Maps request id to its staging directory. Entries are added in dispatchModeApply and
         * removed only by finishImageSubmission.
         */
        private val imageSubmissions = mutableMapOf<String, ImageSubmission>()
        /**
         * The most recent image request. A newer dispatch replaces it, so the staging thread of an
         * older request finishes that request instead of broadcasting it.
         */
        private var activeImageSubmission: ImageSubmission? = null
    }

    /**
     * One staged apply request: its UUID, the cache directory that holds its PNGs, and an absolute
     * elapsedRealtime deadline in milliseconds.
     */
    private data class ImageSubmission(
        val id: String,
        val directory: File,
        val deadline: Long,
    )

    private val ACTION_APPLY_WALLPAPER_MODE = "com.jalderex.wallpapersetter.ACTION_APPLY_WALLPAPER_MODE"
    private val ACTION_APPLY_WALLPAPER_VIDEO = "com.jalderex.wallpapersetter.ACTION_APPLY_WALLPAPER_VIDEO"
    /**
     * The only action the result receiver registered in setup listens for.
     */
    private val ACTION_APPLY_RESULT = "com.jalderex.wallpapersetter.ACTION_APPLY_RESULT"

    private fun isActive(): Boolean =
        moduleActivation() == ModuleActivation.ACTIVE

    // 双模式壁纸：两张独立图片，浅色/深色各一份，独立裁剪
    var lightBitmap: Bitmap? = null
        /**
         * Public read, private write. Each assignment goes through onImagePicked, clearImageState
         * or clearCurrentSlot, which keep the views in step with the slots.
         */
        private set
    var darkBitmap: Bitmap? = null
        private set
    /**
     * Each rectangle is stored as fractions (0..1) of the bitmap width and height, not in view
     * pixels. cropByRect can therefore apply it to the full-resolution bitmap.
     */
    private var darkCropFractions: RectF? = null
    private var lightCropFractions: RectF? = null

    var videoUri: Uri? = null
        private set
    /** True while a video is previewed (mutually exclusive with image modes). */
    val isVideoMode: Boolean get() = videoUri != null

    val cropImageView: CropImageView = activity.findViewById(R.id.cropImageView)
    val btnPick: MaterialButton      = activity.findViewById(R.id.btnPick)

    private val applyCard           : View       = activity.findViewById(R.id.applyCard)
    private val cropOptionsCard     : View       = activity.findViewById(R.id.cropOptionsCard)
    private val previewPlaceholder  : View       = activity.findViewById(R.id.previewPlaceholder)
    private val tvPreviewHint       : TextView   = activity.findViewById(R.id.tvPreviewHint)
    private val videoPreview        : VideoPreviewView = activity.findViewById(R.id.videoPreview)
    private val tvVideoHint         : View       = activity.findViewById(R.id.tvVideoHint)
    private val chipGroupRatio      : ChipGroup  = activity.findViewById(R.id.chipGroupRatio)
    private val customRatioLayout   : View       = activity.findViewById(R.id.customRatioLayout)
    private val editRatioWidth      : TextInputEditText = activity.findViewById(R.id.editRatioWidth)
    private val editRatioHeight     : TextInputEditText = activity.findViewById(R.id.editRatioHeight)
    private val rgApplyScope        : RadioGroup = activity.findViewById(R.id.rgApplyScope)
    private val rgMode              : RadioGroup = activity.findViewById(R.id.modeSelectRow)
    private val btnClearImage       : MaterialButton = activity.findViewById(R.id.btnClearImage)
    private val rgWallpaperCount    : RadioGroup = activity.findViewById(R.id.rgWallpaperCount)
    private val antiDarkenRow       : View       = activity.findViewById(R.id.layoutAntiDarkenSwitchRow)
    private val antiDarkenSwitch    : MaterialSwitch   = activity.findViewById(R.id.swAntiDarken)

    /** Whether the anti-darken switch is on. */
    val antiDarkenEnabled: Boolean
        get() = antiDarkenSwitch.isChecked

    /**
     * Set only around programmatic rgMode.check calls, so the listener does not run onModeChanged
     * while the caller is still updating state.
     */
    private var suppressModeCallback = false
    /**
     * Same guard for rgWallpaperCount, which otherwise would run updateModeUiVisibility in the
     * middle of onImagePicked.
     */
    private var suppressCountCallback = false
    /** Fired when the selected image or video changes. */
    var onSelectionChanged: (() -> Unit)? = null

    /**
     * The player and the Surface wrapping the preview texture are owned together.
     * stopVideoPlayback releases and nulls both.
     */
    private var videoPlayer: MediaPlayer? = null
    private var videoSurface: Surface? = null

    /** 上次预览对应的是哪张（true=深色/false=浅色/null=尚未选过） */
    private var lastActiveMode: Boolean? = null
    /**
     * Whether dual mode was selected when displayModeImage last ran. updateModeUiVisibility
     * compares it with the current state to detect a count switch, and captureCropRect uses it to
     * decide whether to share a crop.
     */
    private var displayedInDualMode = false

    /**
     * Setup
     */

    fun setup() {
        val antiDarkenPrefs = activity.getSharedPreferences(ANTI_DARKEN_PREFS, Context.MODE_PRIVATE)
        // The switch defaults to on when nothing is saved yet. The listener persists each later
        // toggle asynchronously with apply().
        antiDarkenSwitch.isChecked = antiDarkenPrefs.getBoolean(ANTI_DARKEN_ENABLED, true)
        antiDarkenSwitch.setOnCheckedChangeListener { _, isChecked ->
            antiDarkenPrefs.edit().putBoolean(ANTI_DARKEN_ENABLED, isChecked).apply()
        }
        // Tapping anywhere on the row flips the switch, and the switch listener above saves the
        // new value.
        antiDarkenRow.setOnClickListener { antiDarkenSwitch.isChecked = !antiDarkenSwitch.isChecked }

        // MIWallpaper reports the apply result asynchronously from its own
        // process, so the receiver has to be exported.
        val resultFilter = IntentFilter(ACTION_APPLY_RESULT)
        // The overload that takes the RECEIVER_EXPORTED flag exists from API 33. Older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(
                applyResultReceiver, resultFilter, Context.RECEIVER_EXPORTED,
            )
        } else {
            activity.registerReceiver(applyResultReceiver, resultFilter)
        }

        btnPick.setOnClickListener {
            // The MIME filter allows video only when the module is active. In the inactive path,
            // images are the only option.
            launchPicker(if (isActive()) "image/*, video/*" else "image/*")
        }

        btnClearImage.setOnClickListener { clearCurrentSlot() }

        videoPreview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // The texture may become available only after onVideoPicked has made the view
                // visible. In that case the player is attached here; if it was already available,
                // onVideoPicked attached it directly.
                videoUri?.let { attachPlayer(it, Surface(st)) }
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                // Detach the player from the surface that is going away.
                try { videoPlayer?.setSurface(null) } catch (_: Exception) {}
                // Returning true lets the TextureView release its SurfaceTexture. The Surface
                // wrapper is released later in stopVideoPlayback.
                return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }

        // The listeners are installed first, then the initial radio states are checked, and the
        // visibility and button refreshes run last so they read those states.
        setupRatioChips()

        rgApplyScope.setOnCheckedChangeListener { _, _ -> updateApplyButtons() }
        setupWallpaperCountUi()
        setupModeUi()
        updatePickButton()
        updateVideoModeUi()
    }

    fun teardown() {
        stopVideoPlayback()
        // Unregistering throws if the receiver is not registered; that exception is swallowed so
        // teardown can run more than once.
        try { activity.unregisterReceiver(applyResultReceiver) } catch (_: Exception) {}
    }

    /**
     * Shows the apply result reported back by MIWallpaper. The receiver is
     * exported, so the sender is not verified; treat it as status only.
     */
    private val applyResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val payload = intent ?: return
            val requestId = payload.getStringExtra(IMAGE_REQUEST_ID)
            // A result that carries a request id counts only if the id is still pending.
            // finishImageSubmission removes it and deletes its PNGs, so a duplicate or late result
            // returns silently. A result without an id always reaches the toast.
            if (requestId != null && !finishImageSubmission(requestId)) return

            if (payload.getBooleanExtra("success", false)) {
                AppToasts.show(activity, "设置成功")
                // Only id-less video results clear the shared video_apply cache. Image caches are
                // removed per request by finishImageSubmission above.
                if (requestId == null
                    && payload.getStringExtra("type") == "video") clearVideoApplyCache()
            } else {
                AppToasts.show(
                    activity,
                    "设置失败：${payload.getStringExtra("error") ?: "未知原因"}",
                )
            }
        }
    }

    /**
     * State
     */

    /**
     * Current wallpaper-dual switch state; false in normal/standard mode.
     */
    private fun wallpaperDualSelected(): Boolean =
        isActive() && !isVideoMode
                && rgWallpaperCount.checkedRadioButtonId == R.id.rbWallpaperDual

    /**
     * A generic shortcut; the type parameter lets callers name the view class inline, as with
     * findViewById<Chip>.
     */
    private fun <T : View> findViewById(id: Int): T = activity.findViewById(id)

    /**
     * Image callbacks
     */

    fun onImagePicked(bitmap: Bitmap) {
        // True only when no image and no video is held. Such a pick resets the count to single
        // mode below.
        val fresh = lightBitmap == null && darkBitmap == null && !isVideoMode
        // 把当前模式编辑后的裁剪保存下来
        captureCropRect()
        clearVideoState()

        // The first pick starts in single mode below, so it takes the light slot.
        val dark = if (fresh) false else activeModeIsDark()
        if (dark == true) darkBitmap = bitmap else lightBitmap = bitmap

        // Each new image starts with a free aspect ratio. chipFree is checked to match, and the
        // custom fields are hidden.
        cropImageView.setAspectRatio(null)
        cropImageView.reset()
        previewPlaceholder.visibility = View.GONE
        cropOptionsCard.visibility = View.VISIBLE
        applyCard.visibility = View.VISIBLE
        findViewById<Chip>(R.id.chipFree).isChecked = true
        customRatioLayout.visibility = View.GONE

        // 未选中任何模式时默认选中浅色
        if (activeModeIsDark() == null) {
            suppressModeCallback = true
            rgMode.check(R.id.rbModeLight)
            suppressModeCallback = false
        }
        // The first pick starts in single-wallpaper mode.
        if (fresh) {
            // Without the guard, the count listener would call updateModeUiVisibility before
            // displayModeImage has recorded the new slot.
            suppressCountCallback = true
            rgWallpaperCount.check(R.id.rbWallpaperSingle)
            suppressCountCallback = false
        }
        // displayModeImage records lastActiveMode and displayedInDualMode. updateModeUiVisibility
        // then finds them unchanged and only refreshes the apply buttons.
        displayModeImage()
        updateVideoModeUi()
        updateModeUiVisibility()
        onSelectionChanged?.invoke()
    }

    fun onVideoPicked(uri: Uri) {
        // Video and images never coexist: both bitmap slots and their crops are dropped before the
        // URI is stored.
        clearImageState()
        videoUri = uri
        cropImageView.visibility = View.GONE
        previewPlaceholder.visibility = View.GONE
        cropOptionsCard.visibility = View.GONE
        videoPreview.visibility = View.VISIBLE
        applyCard.visibility = View.VISIBLE
        // This attaches at once only if the texture already exists; otherwise
        // onSurfaceTextureAvailable does it.
        videoPreview.surfaceTexture?.let { attachPlayer(uri, Surface(it)) }
        updatePickButton()
        updateVideoModeUi()
        updateModeUiVisibility()
        onSelectionChanged?.invoke()
    }

    /**
     * Crop ratio
     */

    private fun setupRatioChips() {
        // Only the first checked id is used. An empty list, meaning every chip is deselected,
        // keeps the previous ratio.
        chipGroupRatio.setOnCheckedStateChangeListener { group, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            // Looking up the chip and reading its id yields checkedIds[0] again, so this
            // dispatches on the checked id.
            when (group.findViewById<Chip>(checkedIds[0]).id)  {
                R.id.chipFree -> {
                    cropImageView.setAspectRatio(null)
                    customRatioLayout.visibility = View.GONE
                }
                R.id.chip21_9 -> {
                    cropImageView.setAspectRatio(21f / 9f)
                    customRatioLayout.visibility = View.GONE
                }
                R.id.chip16_9 -> {
                    cropImageView.setAspectRatio(16f / 9f)
                    customRatioLayout.visibility = View.GONE
                }
                R.id.chip16_10 -> {
                    cropImageView.setAspectRatio(16f / 10f)
                    customRatioLayout.visibility = View.GONE
                }
                // Choosing the custom chip applies whatever the fields already hold. If either
                // field is empty, nothing changes until the apply button is pressed.
                R.id.chipCustom -> {
                    customRatioLayout.visibility = View.VISIBLE
                    applyCustomRatio()
                }
            }
        }
        findViewById<Button>(R.id.btnApplyCustomRatio).setOnClickListener { applyCustomRatio() }
    }

    /**
     * Empty fields are ignored silently. Non-numeric, zero or negative values show a toast and
     * leave the current ratio in place. For example, 9 and 19.5 give 9 / 19.5 ≈ 0.46.
     */
    private fun applyCustomRatio() {
        val ws = editRatioWidth.text.toString()
        val hs = editRatioHeight.text.toString()
        if (ws.isEmpty() || hs.isEmpty()) return

        val w = ws.toFloatOrNull()
        val h = hs.toFloatOrNull()
        if (w != null && h != null && w > 0f && h > 0f) {
            cropImageView.setAspectRatio(w / h)
        } else {
            AppToasts.show(activity, "请输入有效的比例")
        }
    }

    /**
     * 壁纸模式设定
     */

    private fun setupModeUi() {
        // The initial check happens before the listener is attached, so it does not trigger
        // onModeChanged.
        rgMode.check(R.id.rbModeLight)
        rgMode.setOnCheckedChangeListener { _, _ ->
            if (suppressModeCallback) return@setOnCheckedChangeListener
            onModeChanged()
        }
        updateModeUiVisibility()
    }

    /**
     * Recomputes the two mutually exclusive control groups. The anti-darken
     * switch belongs to the inactive module path; wallpaper controls belong to
     * the active path.
     */
    fun updateModeUiVisibility() {
        // The anti-darken row appears only when the activation is exactly INACTIVE and no video is
        // loaded.
        antiDarkenRow.visibility = if (moduleActivation() == ModuleActivation.INACTIVE && !isVideoMode)
            View.VISIBLE else View.GONE

        rgWallpaperCount.visibility = if (isActive() && !isVideoMode) View.VISIBLE else View.GONE
        val showMode = wallpaperDualSelected()
        rgMode.visibility = if (showMode) View.VISIBLE else View.GONE
        // The image is redisplayed when the selected slot, or the single/dual state, differs from
        // what displayModeImage last showed. onModeChanged also refreshes the buttons, so the
        // method returns early instead of refreshing them twice.
        if (!isVideoMode && (lightBitmap != null || darkBitmap != null)
            && (lastActiveMode != activeModeIsDark() || displayedInDualMode != showMode)) {
            onModeChanged()
            return
        }
        updateApplyButtons()
    }

    private fun setupWallpaperCountUi() {
        // This initial check also precedes the listener, so it triggers no visibility pass.
        rgWallpaperCount.check(R.id.rbWallpaperSingle)
        rgWallpaperCount.setOnCheckedChangeListener { _, checkedId ->
            if (suppressCountCallback) return@setOnCheckedChangeListener
            // Entering dual mode silently selects light, so activeModeIsDark is never null right
            // after the switch. updateModeUiVisibility then sees displayedInDualMode change and
            // redisplays.
            if (checkedId == R.id.rbWallpaperDual) {
                suppressModeCallback = true
                rgMode.check(R.id.rbModeLight)
                suppressModeCallback = false
            }
            updateModeUiVisibility()
        }
    }

    /** 选图按钮文字：当前槽（模式）已有该模式图→「重新选择」，否则「选择壁纸」。 */
    private fun updatePickButton() {
        btnPick.text = when {
            isVideoMode -> "重新选择"
            // An empty dark slot gets its own label, distinct from the generic pick label used
            // when the light slot is empty.
            activeModeIsDark() == true && darkBitmap == null -> "选择图片"
            currentSlotBitmap() != null -> "重新选择"
            else -> "选择壁纸"
        }
        // The clear button appears only when there is something to clear in the current slot or a
        // video is loaded.
        btnClearImage.visibility = if (isVideoMode || currentSlotBitmap() != null)
            View.VISIBLE else View.GONE
    }

    /** 视频模式下显示视频提示并隐藏应用范围选项组。 */
    private fun updateVideoModeUi() {
        tvVideoHint.visibility = if (isVideoMode) View.VISIBLE else View.GONE
        rgApplyScope.visibility = if (isVideoMode) View.GONE else View.VISIBLE
        // Only the crop card is forced hidden here. Leaving video mode restores it through
        // displayModeImage or onImagePicked.
        if (isVideoMode) cropOptionsCard.visibility = View.GONE
    }

    /** 根据当前壁纸模式更新应用按钮可用性和文字 */
    private fun updateApplyButtons() {
        val btnStandard = activity.findViewById<MaterialButton>(R.id.btnSetStandard)
        val btnLock = activity.findViewById<MaterialButton>(R.id.btnSetLock)

        if (isVideoMode) {
            btnStandard.text = "设置为桌面壁纸"
            btnLock.text = "设置为锁屏壁纸"
            btnStandard.isEnabled = true; btnStandard.alpha = 1f
            btnLock.isEnabled = true; btnLock.alpha = 1f
            return
        }

        // Inactive module: single image for Desktop and/or Lock.
        if (!isActive()) {
            // With both screens selected, the standard button covers desktop and lock screen, so
            // the lock-only button is disabled and dimmed to 0.5 alpha.
            val both = isApplyBothChecked()
            btnStandard.text = if (both) "设置为桌面 + 锁屏壁纸" else "设置为桌面壁纸"
            btnLock.text = "设置为锁屏壁纸"
            btnStandard.isEnabled = true; btnStandard.alpha = 1f
            btnLock.isEnabled = !both
            btnLock.alpha = if (btnLock.isEnabled) 1f else 0.5f
            return
        }

        // hasAny means a target slot is chosen: it is always true in single mode, and true in dual
        // mode once a mode radio is checked. It does not look at bitmaps; dispatchModeApply checks
        // those.
        val dual = wallpaperDualSelected()
        val hasAny = activeModeIsDark() != null
        val hasBoth = dual && lightBitmap != null && darkBitmap != null
        val applyBoth = isApplyBothChecked()

        btnStandard.text = when {
            // For example, dual mode with both bitmaps and the both-screens scope yields the
            // longest label, which applies light and dark to desktop and lock screen.
            dual && hasBoth && applyBoth -> "同时设置为浅色/深色桌面+锁屏壁纸"
            dual && hasBoth -> "同时设置为浅色/深色桌面壁纸"
            applyBoth -> "设置为桌面 + 锁屏壁纸"
            else -> "设置为桌面壁纸"
        }
        btnLock.text = when {
            dual && hasBoth -> "同时设置为浅色/深色锁屏壁纸"
            else -> "设置为锁屏壁纸"
        }

        btnStandard.isEnabled = hasAny
        btnStandard.alpha = if (btnStandard.isEnabled) 1f else 0.5f

        // 同时设置桌面 + 锁屏时禁用单独的锁屏按钮
        val canApply = hasAny && !applyBoth
        btnLock.isEnabled = canApply
        btnLock.alpha = if (btnLock.isEnabled) 1f else 0.5f
    }

    /**
     * @return 当前操作哪张图（true=深色/false=浅色）。
     * null = 未选中任何模式。
     */
    private fun activeModeIsDark(): Boolean? {
        // Outside dual mode, including video and inactive module, the light slot is always the
        // target.
        if (!wallpaperDualSelected()) return false
        return when (rgMode.checkedRadioButtonId) {
            R.id.rbModeDark  -> true
            R.id.rbModeLight -> false
            else -> null
        }
    }

    /** 当前活跃槽位的图（浅/深色）。null = 该槽无图。 */
    private fun currentSlotBitmap(): Bitmap? =
        if (activeModeIsDark() == true) darkBitmap else lightBitmap

    private fun cropFractionsFor(dark: Boolean): RectF? = if (dark) darkCropFractions else lightCropFractions
    private fun storeCropFractions(dark: Boolean, f: RectF) {
        // The rectangle is copied, so later changes to the caller's RectF do not alter the stored
        // crop.
        if (dark) darkCropFractions = RectF(f) else lightCropFractions = RectF(f)
    }

    /** 在 full-res 位图上按归一化矩形裁剪。f 为 null 返回原图。 */
    private fun cropByRect(bitmap: Bitmap, f: RectF?): Bitmap {
        if (f == null) return bitmap
        // Each fraction is scaled and clamped to the bitmap bounds. For example, (0.1, 0.2, 0.9,
        // 0.8) on a 4000×3000 bitmap gives left 400, top 600, right 3600, bottom 2400, a 3200×1800
        // crop. An empty or inverted result returns the original bitmap.
        val left   = (f.left   * bitmap.width).coerceIn(0f, bitmap.width.toFloat()).toInt()
        val top    = (f.top    * bitmap.height).coerceIn(0f, bitmap.height.toFloat()).toInt()
        val right  = (f.right  * bitmap.width).coerceIn(0f, bitmap.width.toFloat()).toInt()
        val bottom = (f.bottom * bitmap.height).coerceIn(0f, bitmap.height.toFloat()).toInt()
        return if (right > left && bottom > top)
            Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top) else bitmap
    }

    /**
     * Saves the crop of the slot shown last. In dual mode an edited crop is
     * also copied to the other slot when both images have the same size.
     */
    private fun captureCropRect() {
        // Nothing is stored when no slot has been displayed yet, when the view has no crop
        // rectangle, or when the slot shown last has since lost its bitmap.
        val src = lastActiveMode ?: return
        val f = cropImageView.getCropRectFractions() ?: return
        val sourceBitmap = (if (src) darkBitmap else lightBitmap) ?: return
        storeCropFractions(src, f)
        // A change of cropEditVersion since the last display or capture counts as a user edit of
        // the crop.
        val editedCrop = capturedCropEditVersion != cropImageView.cropEditVersion
        capturedCropEditVersion = cropImageView.cropEditVersion
        val otherBitmap = if (src) lightBitmap else darkBitmap
        // The crop is shared only when the crop was edited, the editor was in dual mode, and both
        // bitmaps have identical pixel sizes. Only then do equal fractions select the same pixels
        // in each image.
        if (editedCrop && displayedInDualMode && otherBitmap != null
            && otherBitmap.width == sourceBitmap.width
            && otherBitmap.height == sourceBitmap.height) {
            storeCropFractions(!src, f)
        }
    }

    /**
     * The version baseline. displayModeImage resets it and captureCropRect advances it.
     */
    private var capturedCropEditVersion = 0

    /** 把当前活跃槽位的图显示到 CropImageView；无图则回到占位状态。 */
    private fun displayModeImage() {
        val dark = activeModeIsDark()
        lastActiveMode = dark
        displayedInDualMode = wallpaperDualSelected()
        // The baseline is taken at display time, so a crop that was only restored does not count
        // as edited unless the version changes afterward.
        capturedCropEditVersion = cropImageView.cropEditVersion
        val bmp = when (dark) {
            true  -> darkBitmap
            false -> lightBitmap
            // When dual mode has no mode checked, the view is left as it is, but lastActiveMode
            // becomes null, so the next captureCropRect stores nothing.
            null  -> return
        }
        if (bmp == null) {
            cropImageView.visibility = View.GONE
            previewPlaceholder.visibility = View.VISIBLE
            tvPreviewHint.text = if (dark == true) "尚未选择深色图片" else "尚未选择图片"
            updatePickButton()
            return
        }
        cropImageView.visibility = View.VISIBLE
        previewPlaceholder.visibility = View.GONE
        cropImageView.setImageBitmap(bmp)
        cropImageView.reset()
        // 恢复该模式编辑过的裁剪区域
        cropImageView.setCropRectFractions(cropFractionsFor(dark == true))
        cropOptionsCard.visibility = View.VISIBLE
        updatePickButton()
    }

    private fun onModeChanged() {
        // Capture must run first: it reads lastActiveMode, which displayModeImage overwrites.
        captureCropRect()
        displayModeImage()
        updateApplyButtons()
    }

    fun dispatchModeApply(forLock: Boolean) {
        val dual = wallpaperDualSelected()
        val modeDark = activeModeIsDark()
        // Single mode targets light only. Dual plus dark targets dark, and dual plus light targets
        // light. Dual with no mode checked leaves both false and returns at once.
        val dark  = dual && modeDark == true
        val light = !dual || modeDark == false
        if (!dark && !light) return

        // In dual mode with both bitmaps present, both are applied regardless of the selected
        // slot, each cropped with its own stored fractions.
        val hasBoth = dual && lightBitmap != null && darkBitmap != null

        // Do not silently apply a mode whose backing bitmap is absent.
        if (dark && darkBitmap == null) {
            AppToasts.show(activity, "请先选择深色图片")
            return
        }
        if (light && lightBitmap == null) {
            AppToasts.show(activity, "请先选择图片")
            return
        }

        // This stores the on-screen crop for the shown slot so cropByRect below uses the latest
        // edit.
        captureCropRect()
        val croppedLight: Bitmap?
        val croppedDark: Bitmap?
        if (hasBoth) {
            croppedLight = cropByRect(lightBitmap!!, cropFractionsFor(false))
            croppedDark  = cropByRect(darkBitmap!!,  cropFractionsFor(true))
        } else {
            // Otherwise the crop view's current output is taken, and that image is the displayed
            // slot's bitmap, because the checks above require the target slot to hold one.
            val single = cropImageView.getCroppedBitmap()
            if (single == null) { AppToasts.show(activity, "裁剪失败，请重试"); return }
            croppedLight = if (light) single else null
            croppedDark  = if (dark)  single else null
        }
        // The mask selects the images: 3 means light and dark, 2 means dark only, and 1 means
        // light only.
        val mask  = when { hasBoth -> 3; dark -> 2; else -> 1 }
        // 1 = desktop, 2 = lock, 3 = both
        val which = when {
            isApplyBothChecked() -> 3
            forLock              -> 2
            else                 -> 1
        }
        // Single mode sends force_image so that one picture is used for every screen.
        val singleImageForAllScreens = !dual
        val requestId = UUID.randomUUID().toString()
        val submission = ImageSubmission(
            id = requestId,
            directory = File(activity.cacheDir, "wallpaper_apply/$requestId"),
            deadline = SystemClock.elapsedRealtime() + IMAGE_REQUEST_TIMEOUT_MS,
        )
        // The request is registered before the thread starts, so finishImageSubmission can find it
        // from any later path.
        imageSubmissions[requestId] = submission
        activeImageSubmission = submission
        AppToasts.show(activity, "正在写入壁纸...")
        // Keep PNG encoding off the main thread.
        Thread {
            try {
                // mkdirs returns false if the directory cannot be created. The fresh UUID makes an
                // existing directory unlikely.
                if (!submission.directory.mkdirs()) {
                    throw IOException("图片缓存目录创建失败")
                }
                val lightFile = croppedLight?.encodeToCache("light", submission)
                val darkFile = croppedDark?.encodeToCache("dark", submission)
                activity.runOnUiThread {
                    // If a newer dispatch replaced this one while it was encoding, the files are
                    // deleted instead of sent.
                    if (activeImageSubmission?.id == requestId) {
                        sendApplyBroadcast(
                            requestId, which, mask, lightFile, darkFile, singleImageForAllScreens,
                        )
                    } else {
                        finishImageSubmission(requestId)
                    }
                }
            } catch (t: Exception) {
                Log.w("WallpaperSetter", "request=$requestId unable to stage image", t)
                activity.runOnUiThread {
                    finishImageSubmission(requestId)
                    AppToasts.show(activity, "图片写入缓存失败，请重试")
                }
            }
        }.apply { name = "wallpaper-image-stage"; start() }
    }

    /**
     * This stays true until a result or failure finishes the active request, or until 60 seconds
     * pass, whichever comes first.
     */
    fun isImageApplyPending(): Boolean {
        val submission = activeImageSubmission ?: return false
        return SystemClock.elapsedRealtime() < submission.deadline
    }

    /**
     * Each content URI is granted read access for the target package before the send. The intent
     * carries no request id, so its result is matched only by type "video".
     */
    fun sendVideoApplyBroadcast(which: Int, videoFile: File, thumbFile: File) {
        try {
            val intent = Intent(ACTION_APPLY_WALLPAPER_VIDEO).apply {
                setPackage("com.miui.miwallpaper")
                putExtra("which", which)
                val videoUri = videoFile.toApplyUri()
                activity.grantUriPermission("com.miui.miwallpaper", Uri.parse(videoUri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra("video_uri", videoUri)
                val thumbUri = thumbFile.toApplyUri()
                activity.grantUriPermission("com.miui.miwallpaper", Uri.parse(thumbUri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra("thumb_uri", thumbUri)
            }
            activity.sendBroadcast(intent)
        } catch (e: Exception) {
            AppToasts.show(activity, "发送失败：${e.message}")
        }
    }

    /**
     * The authority is the app package plus ".fileprovider". getUriForFile throws for a file
     * outside the provider's configured paths; the callers' try blocks catch that.
     */
    private fun File.toApplyUri(): String = FileProvider.getUriForFile(
        activity,
        "${activity.packageName}.fileprovider",
        this,
    ).toString()

    private fun Bitmap.encodeToCache(
        name: String,
        submission: ImageSubmission,
    ): File {
        val file = File(submission.directory, "$name.png")
        // Redraw into Display P3 when the source uses another color space.
        val displayP3 = requireNotNull(ColorSpace.get(ColorSpace.Named.DISPLAY_P3))
        val outputBitmap = if (colorSpace == displayP3) this else {
            Bitmap.createBitmap(
                width, height, Bitmap.Config.ARGB_8888, true, displayP3,
            ).also { Canvas(it).drawBitmap(this, 0f, 0f, null) }
        }
        try {
            // PNG is lossless.
            file.outputStream().use { out ->
                if (!outputBitmap.compress(Bitmap.CompressFormat.PNG, 0, out)) {
                    throw IOException("图片 PNG 编码失败")
                }
            }
            if (file.length() == 0L) throw IOException("图片缓存为空")
        } finally {
            // Only the temporary P3 copy is recycled. The receiver may be the slot bitmap itself
            // when cropByRect returned it uncropped, and that bitmap must stay usable.
            if (outputBitmap !== this) outputBitmap.recycle()
        }
        return file
    }

    private fun sendApplyBroadcast(
        requestId: String,
        which: Int,
        mask: Int,
        lightFile: File?,
        darkFile: File?,
        forceSingleImage: Boolean,
    ) {
        try {
            val intent = Intent(ACTION_APPLY_WALLPAPER_MODE).apply {
                setPackage("com.miui.miwallpaper")
                putExtra(IMAGE_REQUEST_ID, requestId)
                putExtra("which", which)
                putExtra("mask", mask)
                // The extra is omitted, not set to false, when dual mode is used.
                if (forceSingleImage) putExtra("force_image", true)
                lightFile?.let {
                    val uri = it.toApplyUri()
                    putExtra("light_uri", uri)
                    activity.grantUriPermission("com.miui.miwallpaper", Uri.parse(uri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                darkFile?.let {
                    val uri = it.toApplyUri()
                    putExtra("dark_uri", uri)
                    activity.grantUriPermission("com.miui.miwallpaper", Uri.parse(uri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
            activity.sendBroadcast(intent)
        } catch (e: Exception) {
            // A failed send finishes the request at once, so its files are deleted and
            // isImageApplyPending turns false.
            finishImageSubmission(requestId)
            AppToasts.show(activity, "发送失败：${e.message}")
        }
    }

    /**
     * Video mode always reports false, whatever radio is checked, because the scope group is
     * hidden there.
     */
    fun isApplyBothChecked(): Boolean =
        !isVideoMode && rgApplyScope.checkedRadioButtonId == R.id.rbScopeBoth

    private fun finishImageSubmission(requestId: String): Boolean {
        // An unknown or already-finished id returns false, so repeated calls are harmless. The
        // receiver relies on this return value to drop stale results.
        val submission = imageSubmissions.remove(requestId) ?: return false
        if (activeImageSubmission?.id == requestId) activeImageSubmission = null
        submission.directory.deleteRecursively()
        return true
    }

    private fun clearVideoApplyCache() {
        try {
            // Removes the whole video_apply directory under the cache; any failure is ignored.
            File(activity.cacheDir, "video_apply").deleteRecursively()
        } catch (_: Exception) {
        }
    }

    /** Clears both image slots and hides the image editor. */
    private fun clearImageState() {
        lightBitmap = null
        darkBitmap = null
        lightCropFractions = null
        darkCropFractions = null
        // Clearing lastActiveMode makes the next captureCropRect a no-op, so no crop is saved
        // against a dropped bitmap.
        lastActiveMode = null
        cropImageView.visibility     = View.GONE
        cropOptionsCard.visibility   = View.GONE
        previewPlaceholder.visibility = View.GONE
    }

    /** Removes the video reference and stops its decoder. */
    private fun clearVideoState() {
        stopVideoPlayback()
        videoUri = null
    }

    /**
     * 清除「当前模式槽」且只清该槽：浅色槽清浅色图，深色槽清深色图+其裁剪记忆。
     * 单模式（未开双模式）操作浅色槽。
     */
    private fun clearCurrentSlot() {
        // Clearing a video returns to the empty placeholder and hides the apply card, with no
        // image restored.
        if (isVideoMode) {
            clearVideoState()
            videoPreview.visibility      = View.GONE
            cropImageView.visibility     = View.GONE
            cropOptionsCard.visibility   = View.GONE
            previewPlaceholder.visibility = View.VISIBLE
            tvPreviewHint.text = "尚未选择图片"
            applyCard.visibility = View.GONE
            updatePickButton()
            updateVideoModeUi()
            updateModeUiVisibility()
            onSelectionChanged?.invoke()
            return
        }
        // Only the active slot and its crop are dropped. Single mode always clears the light slot.
        if (activeModeIsDark() == true) { darkBitmap = null; darkCropFractions = null }
        else                            { lightBitmap = null; lightCropFractions = null }

        // When both slots are empty, the editor returns to the placeholder. Otherwise
        // displayModeImage shows the placeholder for the empty slot while the other bitmap is
        // kept.
        if (lightBitmap == null && darkBitmap == null) {
            lastActiveMode = null
            cropImageView.visibility     = View.GONE
            cropOptionsCard.visibility   = View.GONE
            previewPlaceholder.visibility = View.VISIBLE
            tvPreviewHint.text = "尚未选择图片"
            applyCard.visibility = View.GONE
        } else {
            // 该槽清空但另一槽还有图 → 刷新当前槽显示
            displayModeImage()
        }
        updatePickButton()
        updateApplyButtons()
        onSelectionChanged?.invoke()
    }

    /** Video playback */
    private fun attachPlayer(uri: Uri, surface: Surface) {
        // keepView keeps the preview visible while the previous player is swapped out.
        stopVideoPlayback(keepView = true)
        videoSurface = surface
        val player = MediaPlayer()
        try {
            videoPlayer = player.apply {
                setDataSource(activity, uri)
                setSurface(surface)
                // The preview is muted.
                setVolume(0f, 0f)
                isLooping = true
                setOnVideoSizeChangedListener { _, w, h ->
                    if (w > 0 && h > 0) videoPreview.setVideoAspectRatio(w.toFloat() / h)
                }
                // Playback starts from the prepared callback; the call does not block while the
                // source loads.
                prepareAsync()
                setOnPreparedListener { it.start() }
            }
        } catch (t: Exception) {
            // The half-configured player is released here. videoPlayer stays null because the
            // apply block never finished assigning it.
            player.release()
            Log.e("WallpaperSetter", "video preview failed", t)
            AppToasts.show(activity, "视频预览启动失败：${t.message}")
        }
    }

    private fun stopVideoPlayback(keepView: Boolean = false) {
        try { videoPlayer?.release() } catch (_: Exception) {}
        videoPlayer = null
        // Only the Surface wrapper is released; the SurfaceTexture belongs to the TextureView.
        videoSurface?.release()
        videoSurface = null
        if (!keepView) videoPreview.visibility = View.GONE
    }
}
