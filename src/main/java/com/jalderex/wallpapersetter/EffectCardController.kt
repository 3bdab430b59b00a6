/*
 * Runs a settings card that picks a wallpaper effect mode, edits effect radii and applies a chosen
 * effect to the home or lock wallpaper through a separate wallpaper host package. A mode choice is
 * first stored as a local pending value. syncMode then commits it to remote preferences obtained
 * from the XposedService and broadcasts it to the host. Host state comes from a query broadcast
 * answered on stateReceiver, and a timeout Runnable retries once before marking the host as
 * needing a restart. setup must run first because it binds the lateinit views and registers the
 * receiver, and teardown cancels callbacks and unregisters it.
 */
package com.jalderex.wallpapersetter

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText

import io.github.libxposed.service.XposedService

/**
 * activation and isVideoSelected are lambdas that are called on every use, so each visibility or
 * mode decision sees their current values rather than a copy taken at construction.
 */
internal class EffectCardController(
    private val activity: AppCompatActivity,
    private val activation: () -> ModuleActivation,
    private val isVideoSelected: () -> Boolean
) {
    companion object {
        private const val MODE_PREFS = "wallpaper_effect_prefs"
        private const val MODE_SETTING = "wallpaper_effect_mode"
        private const val LEGACY_MODE_SETTING = "wallpaper_force_effect_enabled"
        private const val LEGACY_FORCE = "force_effect_enabled"
        private const val MODE_EXTRA = "effect_mode"
        /**
         * These three values form the only valid mode range; every read checks against
         * MODE_DEFAULT..MODE_FORCE and treats anything else, such as -1, as unknown.
         */
        private const val MODE_DEFAULT = 0
        private const val MODE_ENHANCED = 1
        private const val MODE_FORCE = 2
        /**
         * PENDING_MODE holds a mode the user picked that has not yet been committed remotely,
         * while CONFIRMED_MODE caches the last mode known to be stored remotely for use as a local
         * fallback.
         */
        private const val PENDING_MODE = "pending_wallpaper_effect_mode"
        private const val CONFIRMED_MODE = "confirmed_wallpaper_effect_mode"
        /**
         * Each probe waits this long for a reply, so with two attempts the host is declared
         * unresponsive after about 4000 ms.
         */
        private const val HOST_QUERY_TIMEOUT_MS = 2000L
        private const val HOST_QUERY_ATTEMPTS = 2
        private const val LENS_KEY = "lens_radius_60000"
        private const val LEGACY_LENS_KEY = "blur_radius_60000"

        /**
         * The max column sets the accepted input range (1..76 for blur rows, 1..2000 for lens
         * rows) and also picks the error message in saveBlurRadius.
         */
        private val RADIUS_ROWS = listOf(
            RadiusRow("blur_radius_10000", 10, 76, R.id.editBlurRadius10000),
            RadiusRow("blur_radius_10001", 25, 76, R.id.editBlurRadius10001),
            RadiusRow("blur_radius_10002", 8, 76, R.id.editBlurRadius10002),
            RadiusRow("blur_radius_10003", 25, 76, R.id.editBlurRadius10003),
            RadiusRow("blur_radius_10004", 20, 76, R.id.editBlurRadius10004),
            RadiusRow("blur_radius_30000", 76, 76, R.id.editBlurRadius30000),
            RadiusRow(LENS_KEY, 888, 2000, R.id.editLensRadius60000),
            RadiusRow("lens_radius2_60000", 470, 2000, R.id.editLensRadius2),
            RadiusRow("lens_capsule_60000", 210, 2000, R.id.editLensCapsuleRadius),
            RadiusRow("lens_corner_60000", 110, 2000, R.id.editLensCornerRadius),
        )
    }

    private val ACTION_UPDATE_FORCE_EFFECT = "com.jalderex.wallpapersetter.ACTION_UPDATE_FORCE_EFFECT"
    private val ACTION_QUERY_WALLPAPER_STATE = "com.jalderex.wallpapersetter.ACTION_QUERY_WALLPAPER_STATE"
    private val ACTION_UPDATE_BLUR_RADIUS = "com.jalderex.wallpapersetter.ACTION_UPDATE_BLUR_RADIUS"

    /**
     * Computed on every access, so a change in activation state takes effect without any extra
     * notification.
     */
    private val isActive get() = activation() == ModuleActivation.ACTIVE
    /**
     * Only one ping can be outstanding: a new call replaces the stored callback without invoking
     * it and clears the earlier timeout. Any reply reaching stateReceiver resolves it true, even
     * one with a mismatched version; otherwise the delayed runnable resolves it false after
     * timeoutMs. force = true resends the query even while a probe's timeout is already pending.
     */
    fun pingHost(timeoutMs: Long = HOST_QUERY_TIMEOUT_MS, cb: (Boolean) -> Unit) {
        if (!isActive) { cb(false); return }
        pendingPing = cb
        pingHandler.removeCallbacksAndMessages(null)
        pingHandler.postDelayed({
            pendingPing?.let { p -> pendingPing = null; p(false) }
        }, timeoutMs)
        queryWallpaperState(force = true)
    }
    private lateinit var effectCard: View
    private lateinit var rgEffectMode: RadioGroup
    private lateinit var tvEffectModeHint: TextView
    private lateinit var tvEffectWorking: TextView
    private lateinit var chipGroupEffect: ChipGroup
    private lateinit var swEffectBlur: MaterialSwitch
    private lateinit var layoutAdvancedHeader: View
    private lateinit var layoutAdvancedContent: View
    private lateinit var tvAdvancedArrow: TextView
    private lateinit var btnSaveBlurRadius: MaterialButton
    private lateinit var btnEffectHome: MaterialButton
    private lateinit var btnEffectLock: MaterialButton
    private lateinit var modePrefs: SharedPreferences
    private var savedMode: Int? = null
    /**
     * Filled in setup from RADIUS_ROWS, pairing each row with its input field in the same order.
     */
    private val radiusEdits = mutableListOf<Pair<RadiusRow, TextInputEditText>>()
    private var remoteModePrefs: SharedPreferences? = null
    private var modeService: XposedService? = null
    private val modeReadHandler = Handler(Looper.getMainLooper())
    /**
     * Set once the remote preferences were read without error, which lets renderMode show the
     * default mode even when the remote value was missing or invalid.
     */
    private var remoteModeLoaded = false
    private var hostState = HostState.CHECKING
    /**
     * typeHome and typeLock stay null until the host reports them, and null counts as unknown
     * compatibility in updateVisibility.
     */
    private var typeHome: String? = null
    private var typeLock: String? = null
    /**
     * -1 means the host has not reported its running mode.
     */
    private var workingMode = -1
    private val hostHandler = Handler(Looper.getMainLooper())
    private var hostQueryAttempts = 0
    /**
     * Fires when a probe gets no reply. With HOST_QUERY_ATTEMPTS at 2, the first timeout sends a
     * second probe (attempts 1 < 2), and the second timeout (attempts 2) gives up and sets
     * NEEDS_RESTART.
     */
    private val hostTimeout = Runnable {
        if (!isActive) return@Runnable
        if (hostQueryAttempts < HOST_QUERY_ATTEMPTS) probeWallpaperHost()
        else {
            Log.w("WallpaperSetter", "No wallpaper host response after $hostQueryAttempts queries")
            clearHostState(HostState.NEEDS_RESTART)
            updateVisibility()
        }
    }

    private val pingHandler = Handler(Looper.getMainLooper())
    private var pendingPing: ((Boolean) -> Unit)? = null
    /**
     * Any reply cancels the pending probe timeout first, so a late timeout cannot overwrite the
     * state this reply sets.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (!isActive || intent == null) return
            hostHandler.removeCallbacks(hostTimeout)
            // Only this build's version counts as READY. A missing extra (-1) or any other version
            // ends in NEEDS_RESTART, yet a pending ping still resolves true below.
            if (intent.getIntExtra("host_module_version", -1) == BuildConfig.VERSION_CODE) {
                hostState = HostState.READY
                // When the host says types are not included, typeHome and typeLock keep their
                // previous values, which may still be null after clearHostState.
                if (intent.getBooleanExtra("host_types_included", true)) {
                    typeHome = intent.getStringExtra("type_home")
                    typeLock = intent.getStringExtra("type_lock")
                }
                // A missing extra leaves workingMode at -1, which renderMode shows as still
                // querying even though the host is READY.
                workingMode = intent.getIntExtra(MODE_EXTRA, -1)
                Log.i("WallpaperSetter", "wallpaper state: home=$typeHome lock=$typeLock effectMode=$workingMode")
            } else clearHostState(HostState.NEEDS_RESTART)
            updateVisibility()
            // The ping is resolved only after the UI has been updated, and its timeout runnable is
            // cancelled so it cannot also report false.
            pendingPing?.let { p -> pendingPing = null; pingHandler.removeCallbacksAndMessages(null); p(true) }
        }
    }
    /**
     * Maps each chip's view id to the numeric effect id sent to the host; a checked chip that is
     * not in this map is treated as no selection.
     */
    private val effectIds = mapOf(
        R.id.chipEffect0 to 0,
        R.id.chipEffect10000 to 10000,
        R.id.chipEffect10001 to 10001,
        R.id.chipEffect10002 to 10002,
        R.id.chipEffect10003 to 10003,
        R.id.chipEffect10004 to 10004,
        R.id.chipEffect30000 to 30000,
        R.id.chipEffect60000 to 60000,
        R.id.chipEffect70000 to 70000,
    )

    /**
     * Order matters here: views are bound before listeners and before updateVisibility reads them,
     * and modePrefs is opened before loadBlurRadiusInputs and readFallbackMode use it.
     */
    fun setup() {
        effectCard = activity.findViewById(R.id.effectCard)
        rgEffectMode = activity.findViewById(R.id.rgEffectMode)
        tvEffectModeHint = activity.findViewById(R.id.tvEffectModeHint)
        tvEffectWorking = activity.findViewById(R.id.tvEffectWorking)
        chipGroupEffect = activity.findViewById(R.id.chipGroupEffect)
        swEffectBlur = activity.findViewById(R.id.swEffectBlur)
        // Tapping anywhere on the row flips the switch, not just the switch itself.
        activity.findViewById<View>(R.id.layoutBlurSwitchRow)
            .setOnClickListener { swEffectBlur.isChecked = !swEffectBlur.isChecked }
        layoutAdvancedHeader = activity.findViewById(R.id.layoutAdvancedHeader)
        layoutAdvancedContent = activity.findViewById(R.id.layoutAdvancedContent)
        tvAdvancedArrow = activity.findViewById(R.id.tvAdvancedArrow)
        btnSaveBlurRadius = activity.findViewById(R.id.btnSaveBlurRadius)
        // Cleared first so that calling setup again does not add duplicate field pairs.
        radiusEdits.clear()
        RADIUS_ROWS.forEach { row ->
            radiusEdits += row to activity.findViewById(row.editId)
        }
        layoutAdvancedHeader.setOnClickListener { toggleAdvancedSettings() }
        btnSaveBlurRadius.setOnClickListener { saveBlurRadius() }
        modePrefs = activity.getSharedPreferences(MODE_PREFS, Context.MODE_PRIVATE)
        loadBlurRadiusInputs()
        savedMode = readFallbackMode()
        // Stops the RadioGroup from restoring its checked button from saved instance state,
        // leaving renderMode as the only thing that sets it.
        rgEffectMode.setSaveFromParentEnabled(false)
        // Click listeners are used instead of a checked-change listener, so the programmatic check
        // in renderMode never triggers chooseMode.
        rgEffectMode.findViewById<View>(R.id.rbEffectDefault)
            .setOnClickListener { chooseMode(MODE_DEFAULT) }
        rgEffectMode.findViewById<View>(R.id.rbEffectEnhanced)
            .setOnClickListener { chooseMode(MODE_ENHANCED) }
        rgEffectMode.findViewById<View>(R.id.rbEffectForce)
            .setOnClickListener { chooseMode(MODE_FORCE) }

        btnEffectHome = activity.findViewById(R.id.btnEffectHome)
        btnEffectHome.setOnClickListener { applyEffect(WallpaperManager.FLAG_SYSTEM) }
        btnEffectLock = activity.findViewById(R.id.btnEffectLock)
        btnEffectLock.setOnClickListener { applyEffect(WallpaperManager.FLAG_LOCK) }
        val filter = IntentFilter("com.jalderex.wallpapersetter.ACTION_WALLPAPER_STATE")
        // From Android 13 a runtime receiver must declare whether it is exported, and it has to be
        // exported because the reply comes from another package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activity.registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED)
        else activity.registerReceiver(stateReceiver, filter)

        updateVisibility()
    }

    fun teardown() {
        pingHandler.removeCallbacksAndMessages(null)
        modeReadHandler.removeCallbacksAndMessages(null)
        hostHandler.removeCallbacks(hostTimeout)
        // Unregistering throws if the receiver is not registered; that exception is ignored so
        // teardown does not crash.
        try { activity.unregisterReceiver(stateReceiver) } catch (_: Exception) { }
    }

    /**
     * A pending mode is pushed before querying, so the host's reply reflects the latest commit
     * attempt.
     */
    fun refresh() {
        if (isActive) {
            if (pendingMode() != null) syncMode()
            queryWallpaperState()
        }
        updateVisibility()
    }

    fun onSelectionChanged() = updateVisibility()

    /**
     * The card is hidden when a video is selected, or when an active, READY host has reported both
     * types and at least one is not static. For example, home "image" and lock "dark" keep it
     * visible, and apply is allowed if the host is READY. When the module is not active, apply is
     * always allowed.
     */
    private fun updateVisibility() {
        val staticWallpaperSelected = isStaticType(typeHome) && isStaticType(typeLock)
        val active = isActive
        val compatibilityUnknown = typeHome == null || typeLock == null
        effectCard.visibility = if (isVideoSelected() || (
                active && hostState == HostState.READY && !compatibilityUnknown && !staticWallpaperSelected
        )) View.GONE else View.VISIBLE
        val applyAllowed = !active || (hostState == HostState.READY && staticWallpaperSelected)
        btnEffectHome.isEnabled = applyAllowed
        btnEffectLock.isEnabled = applyAllowed
        updateModeAvailability()
    }

    private fun updateModeAvailability() {
        val active = isActive
        rgEffectMode.findViewById<View>(R.id.rbEffectDefault).isEnabled = active
        rgEffectMode.findViewById<View>(R.id.rbEffectEnhanced)?.isEnabled = active
        rgEffectMode.findViewById<View>(R.id.rbEffectForce)?.isEnabled = active
        layoutAdvancedHeader.visibility = if (active) View.VISIBLE else View.GONE
        if (!active) {
            layoutAdvancedContent.visibility = View.GONE
            tvAdvancedArrow.text = "▼"
        }
        renderMode()
        // updateAdvancedSpacing reads btnEffectHome's layout params, so it runs only after that
        // view is bound.
        if (::btnEffectHome.isInitialized) {
            updateAdvancedSpacing()
        }
    }

    /**
     * Only "image" and "dark" count as static; null or any other value does not.
     */
    private fun isStaticType(type: String?) =
        type == "image" || type == "dark"

    /**
     * Compared by identity so that repeated notifications with the same service do nothing. A new
     * service drops the cached remote prefs and host state, then re-reads the mode and radii from
     * it.
     */
    fun onModeServiceChanged(service: XposedService?) {
        if (modeService === service) return
        modeService = service
        remoteModePrefs = null
        remoteModeLoaded = false
        modeReadHandler.removeCallbacksAndMessages(null)
        clearHostState(HostState.CHECKING)
        if (service != null) {
            refreshSavedMode()
            loadBlurRadiusInputs()
            if (isActive) refresh()
        }
    }

    /**
     * Returns true when there is nothing to sync and otherwise returns the outcome of the remote
     * commit, so the caller can hold off a restart until a pending mode is saved.
     */
    fun confirmModeBeforeRestart() = !isActive || pendingMode() == null || syncMode()

    fun onWallpaperRestarted() {
        clearHostState(HostState.CHECKING)
        updateVisibility()
    }

    /**
     * Cancelling the timeout first stops an earlier probe from later switching the state, and the
     * host-reported fields are reset to unknown.
     */
    private fun clearHostState(state: HostState) {
        hostHandler.removeCallbacks(hostTimeout)
        hostState = state
        workingMode = -1
        typeHome = null
        typeLock = null
    }

    /**
     * Comparing against the pending or saved mode ignores clicks on the already chosen mode. The
     * pending value is written before syncing, so if the commit fails it stays for refresh or
     * confirmModeBeforeRestart to retry.
     */
    private fun chooseMode(mode: Int) {
        if (!isActive || mode == (pendingMode() ?: savedMode)) return
        modePrefs.edit().putInt(PENDING_MODE, mode).apply()
        syncMode()
        renderMode()
        if (workingMode != mode) {
            showToast(activity.getString(R.string.effect_mode_restart_wallpaper))
        }
    }

    private fun renderMode() {
        val moduleState = activation()
        // When ACTIVE with nothing pending or saved, the result stays null until the remote read
        // has completed; then check(-1) below leaves no button checked.
        val configured = when (moduleState) {
            ModuleActivation.ACTIVE -> pendingMode()
                ?: savedMode
                ?: if (remoteModeLoaded) MODE_DEFAULT else null
            ModuleActivation.INACTIVE -> MODE_DEFAULT
            ModuleActivation.DETECTING -> pendingMode() ?: savedMode
        }
        rgEffectMode.check(when (configured) {
            MODE_ENHANCED -> R.id.rbEffectEnhanced
            MODE_FORCE -> R.id.rbEffectForce
            MODE_DEFAULT -> R.id.rbEffectDefault
            else -> -1
        })
        val hintRes = when (configured) {
            MODE_ENHANCED -> R.string.effect_mode_enhanced_hint
            MODE_FORCE -> R.string.effect_mode_force_hint
            MODE_DEFAULT -> R.string.effect_mode_default_hint
            else -> null
        }
        val hint = hintRes?.let(activity::getString).orEmpty()
        // For example, workingMode 0 with configured 2 adds the restart line. It is suppressed in
        // NEEDS_RESTART because the status line already asks for a restart.
        val restartNeeded = moduleState == ModuleActivation.ACTIVE && hostState != HostState.NEEDS_RESTART &&
                (pendingMode() != null || (workingMode >= 0 && workingMode != configured))
        tvEffectModeHint.text = if (restartNeeded)
            "$hint\n" + activity.getString(R.string.effect_mode_restart_wallpaper)
        else
            hint
        // The status line tracks what the host reports running, separate from the configured mode
        // shown in the radio group.
        tvEffectWorking.text = when (moduleState) {
            ModuleActivation.DETECTING -> "正在检测模块激活…"
            ModuleActivation.INACTIVE -> "当前工作在 默认"
            ModuleActivation.ACTIVE -> when (hostState) {
                HostState.CHECKING -> "正在查询工作档位…"
                HostState.NEEDS_RESTART -> "尚未注入，需要重启「壁纸」"
                HostState.READY -> when (workingMode) {
                    MODE_ENHANCED -> "当前工作在 增强"
                    MODE_FORCE -> "当前工作在 强制"
                    MODE_DEFAULT -> "当前工作在 默认"
                    else -> "正在查询工作档位…"
                }
            }
        }
    }

    /**
     * A missing key returns -1, which falls outside the range and yields null.
     */
    private fun pendingMode(): Int? =
        modePrefs.getInt(PENDING_MODE, -1).takeIf { it in MODE_DEFAULT..MODE_FORCE }

    /**
     * A missing service or null prefs returns without retrying; only an exception retries, up to
     * three more times 400 ms apart. remoteModeLoaded is set even when the stored value is
     * invalid.
     */
    private fun refreshSavedMode(retries: Int = 3) {
        if (modeService == null) return
        try {
            val prefs = remotePreferences() ?: return
            val mode = prefs.getInt(MODE_SETTING, -1)
            remoteModeLoaded = true
            if (mode in MODE_DEFAULT..MODE_FORCE) rememberMode(mode)
            renderMode()
        } catch (e: Exception) {
            Log.w("WallpaperSetter", "Could not read remote wallpaper mode", e)
            remoteModePrefs = null
            if (retries > 0) {
                modeReadHandler.postDelayed({ refreshSavedMode(retries - 1) }, 400)
            }
        }
    }

    /**
     * CONFIRMED_MODE is written only when it differs, which avoids a redundant preference write on
     * every read.
     */
    private fun rememberMode(mode: Int) {
        savedMode = mode
        if (modePrefs.getInt(CONFIRMED_MODE, -1) != mode) {
            modePrefs.edit().putInt(CONFIRMED_MODE, mode).apply()
        }
    }

    /**
     * Sources are checked in order: confirmed local mode, then the secure setting, then the legacy
     * secure flag (1 gives FORCE, 0 gives ENHANCED), then the legacy local boolean. null means
     * none is known.
     */
    private fun readFallbackMode(): Int? {
        val confirmed = modePrefs.getInt(CONFIRMED_MODE, -1)
        if (confirmed in MODE_DEFAULT..MODE_FORCE) return confirmed
        secureMode(MODE_SETTING)?.let { if (it in MODE_DEFAULT..MODE_FORCE) return it }
        secureMode(LEGACY_MODE_SETTING)?.let {
            if (it == 1) return MODE_FORCE
            if (it == 0) return MODE_ENHANCED
        }
        if (modePrefs.contains(LEGACY_FORCE))
            return if (modePrefs.getBoolean(LEGACY_FORCE, false)) MODE_FORCE else MODE_ENHANCED
        return null
    }

    /**
     * Non-numeric or missing values and any lookup exception all become null.
     */
    private fun secureMode(key: String) = try {
        Settings.Secure.getString(activity.contentResolver, key)?.toIntOrNull()
    } catch (_: Exception) {
        null
    }

    /**
     * The first non-null result is cached until onModeServiceChanged or a failed read clears it.
     */
    private fun remotePreferences(): SharedPreferences? = remoteModePrefs
        ?: modeService?.getRemotePreferences(MODE_PREFS)?.also { remoteModePrefs = it }

    /**
     * commit() is synchronous, so the pending value is removed only after the remote write is
     * known to have succeeded. Any failure returns false and leaves the pending value in place for
     * another attempt.
     */
    private fun syncMode(): Boolean {
        val mode = pendingMode() ?: return true
        try {
            val prefs = remotePreferences() ?: return false
            if (!prefs.edit().putInt(MODE_SETTING, mode).commit()) {
                Log.w("WallpaperSetter", "Remote wallpaper mode commit failed: $mode")
                return false
            }
            Log.i("WallpaperSetter", "Remote wallpaper mode committed: $mode")
        } catch (e: Exception) {
            Log.w("WallpaperSetter", "Could not save remote wallpaper mode", e)
            return false
        }
        modePrefs.edit().remove(PENDING_MODE).apply()
        rememberMode(mode)
        renderMode()
        sendModeBroadcast(mode)
        return true
    }

    /**
     * A pending timeout means a probe cycle is already running, so no new cycle starts; force only
     * resends the query without resetting the attempt count.
     */
    private fun queryWallpaperState(force: Boolean = false) {
        if (hostHandler.hasCallbacks(hostTimeout)) {
            if (force) sendWallpaperStateQuery()
            return
        }
        hostQueryAttempts = 0
        probeWallpaperHost()
    }

    /**
     * Each attempt gets its own timeout, which hostTimeout uses to decide between retrying and
     * giving up.
     */
    private fun probeWallpaperHost() {
        hostQueryAttempts++
        hostHandler.postDelayed(hostTimeout, HOST_QUERY_TIMEOUT_MS)
        sendWallpaperStateQuery()
    }

    /**
     * A send failure is only logged; the pending timeout still handles the missing reply.
     */
    private fun sendWallpaperStateQuery() {
        try {
            activity.sendBroadcast(Intent(ACTION_QUERY_WALLPAPER_STATE)
                .setPackage("com.miui.miwallpaper").addFlags(Intent.FLAG_RECEIVER_FOREGROUND))
        } catch (e: Exception) {
            Log.w("WallpaperSetter", "Could not query wallpaper host", e)
        }
    }

    /**
     * Send failures are ignored here; the mode has already been committed remotely before this is
     * called.
     */
    private fun sendModeBroadcast(mode: Int) {
        try {
            activity.sendBroadcast(Intent(ACTION_UPDATE_FORCE_EFFECT).setPackage("com.miui.miwallpaper")
                .putExtra(MODE_EXTRA, mode))
        } catch (_: Exception) {}
    }

    private fun showToast(message: String) = AppToasts.show(activity, message)

    private fun toggleAdvancedSettings() {
        val nextVisible = layoutAdvancedContent.visibility != View.VISIBLE
        layoutAdvancedContent.visibility = if (nextVisible) View.VISIBLE else View.GONE
        tvAdvancedArrow.text = if (nextVisible) "▲" else "▼"
        updateAdvancedSpacing()
    }

    /**
     * The home button gets a 12 dp top margin only while the advanced content is hidden, for
     * example 33 px at density 2.75. Params are reassigned only on a change, which avoids a
     * needless relayout.
     */
    private fun updateAdvancedSpacing() {
        val lp = btnEffectHome.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val top = if (layoutAdvancedContent.visibility == View.VISIBLE) {
            0
        } else {
            (12 * activity.resources.displayMetrics.density).toInt()
        }
        if (lp.topMargin == top) return
        lp.topMargin = top
        btnEffectHome.layoutParams = lp
    }

    /**
     * Remote prefs are preferred, and local "applied_" copies are used when they are unavailable
     * or a read throws. Any value outside 1..row.max, including -1 for missing, leaves the field
     * empty.
     */
    private fun loadBlurRadiusInputs() {
        val prefs = try {
            remotePreferences()
        } catch (_: Exception) {
            null
        }
        radiusEdits.forEach { (row, editText) ->
            val radius = try {
                if (prefs == null) localRadius(row) else {
                    // 旧版本只有一个统一镜头字段；新字段缺失时继承它。
                    if (row.key == LENS_KEY && !prefs.contains(LENS_KEY))
                        prefs.getInt(LEGACY_LENS_KEY, -1)
                    else prefs.getInt(row.key, -1)
                }
            } catch (_: Exception) {
                localRadius(row)
            }
            editText.setText(if (radius in 1..row.max) radius.toString() else "")
        }
    }
    /**
     * The lens row falls back to the legacy local key when its own key is absent.
     */
    private fun localRadius(row: RadiusRow) =
        modePrefs.getInt("applied_${row.key}", if (row.key == LENS_KEY) modePrefs.getInt("applied_$LEGACY_LENS_KEY", -1) else -1)

    /**
     * Changes are built in both editors, but one invalid field returns before any commit, so
     * nothing is saved. Blank fields are removed and sent as -1. The local copy is applied and the
     * host notified only after the remote commit succeeds.
     */
    private fun saveBlurRadius() {
        val prefs = try {
            remotePreferences()
        } catch (_: Exception) {
            null
        }
        if (prefs == null) {
            showToast("模块连接不可用，请稍后重试")
            return
        }
        val editor = prefs.edit()
        val localEditor = modePrefs.edit()
        // 删除旧的统一镜头字段。
        editor.remove(LEGACY_LENS_KEY)
        localEditor.remove("applied_$LEGACY_LENS_KEY")
        // broadcast 用 -1 表示未输入。
        val applyIntent = Intent(ACTION_UPDATE_BLUR_RADIUS).setPackage("com.miui.miwallpaper")
        radiusEdits.forEach { (row, editText) ->
            val key = row.key
            val text = editText.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                editor.remove(key)
                localEditor.remove("applied_$key")
                applyIntent.putExtra(key, -1)
                return@forEach
            }
            val value = text.toIntOrNull()
            if (value == null || value !in 1..row.max) {
                // The message follows the row's max, so lens rows mention 2000 and blur rows
                // mention 76.
                showToast(if (row.max > 76) "请输入 1-2000 的整数" else "请输入 1-76 的整数")
                return
            }
            editor.putInt(key, value)
            localEditor.putInt("applied_$key", value)
            applyIntent.putExtra(key, value)
        }
        if (try { editor.commit() } catch (_: Exception) { false }) {
            localEditor.apply()
            try { activity.sendBroadcast(applyIntent) } catch (_: Exception) {}
            showToast("已保存，点击设置效果生效")
        } else {
            showToast("保存失败，请重试")
        }
    }

    private fun applyEffect(which: Int) {
        // Only the first checked chip is used, and an unchecked group or an unmapped chip id ends
        // with a toast.
        val id = effectIds[chipGroupEffect.checkedChipIds.firstOrNull()]
        if (id == null) {
            showToast("请先选择效果类型")
            return
        }
        showToast(if (which == WallpaperManager.FLAG_SYSTEM) "正在应用桌面壁纸效果..." else "正在应用锁屏壁纸效果...")
        // The client's result is posted back to the UI thread before showing a toast.
        MiuiWallpaperServiceClient.changeWallpaperInfo(activity, which, id, swEffectBlur.isChecked) { ok, error ->
            activity.runOnUiThread {
                if (ok) showToast("效果已应用") else showToast("效果应用失败：$error")
            }
        }
    }

    /**
     * key names the preference entry and the broadcast extra, max sets the valid upper bound, and
     * editId locates the input field.
     */
    private data class RadiusRow(val key: String, val default: Int, val max: Int, val editId: Int)
    /**
     * CHECKING while a query is pending, READY after a reply with a matching version, and
     * NEEDS_RESTART after a mismatch or no reply.
     */
    private enum class HostState { CHECKING, READY, NEEDS_RESTART }
}
