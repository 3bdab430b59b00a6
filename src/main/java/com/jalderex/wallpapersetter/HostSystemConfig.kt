/*
 * Keeps the host-system, device-type and tablet-resolution choices in shared preferences, mirrors
 * them into radio groups and text fields, and shows or hides the dependent option panels. setup()
 * must run first: it loads stored values, restores the UI, registers a receiver for the host
 * version reported by broadcast, and attaches listeners that save each change. applyVisibility()
 * decides panel visibility and the status text, and both private setters call it after saving.
 * teardown() unregisters the receiver and pairs with setup().
 */
package com.jalderex.wallpapersetter

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText

/**
 * Manages all host-system-configuration logic: the HyperOS3 / HyperOS4 selector,
 * device-type selector, tablet resolution mode selector, custom resolution inputs
 * and the "当前工作在" live status.
 */
class HostSystemConfig(
    private val activity: Activity,
    private val isModuleActive: () -> Boolean
) {

    companion object {
        private const val HOST_PREFS = "wallpaper_host_prefs"
        private const val HOST_KEY = "host_system"               // 0 = 未设置, 3 = HyperOS3, 4 = HyperOS4
        private const val DEVICE_KEY = "device_type"             // 0 = 未选择, 1 = 手机, 2 = 平板
        private const val TABLET_PRESET_KEY = "tablet_res_preset" // true = 预设 3200×2136
        private const val TABLET_RES_W_KEY = "tablet_res_w"      // 自定义宽度
        private const val TABLET_RES_H_KEY = "tablet_res_h"      // 自定义高度

        const val DEVICE_PHONE = 1
        const val DEVICE_TABLET = 2
    }

    // ── Stored state ───────────────────────────────────────────

    /** HyperOS3/4 host system selection. 0 = unset, 3 = HyperOS3, 4 = HyperOS4. */
    val hostSystem: Int get() = storedHostSystem
    /** Device type selection. 0 = unset, DEVICE_PHONE/DEVICE_TABLET. */
    val deviceType: Int get() = storedDeviceType
    /** True = use preset 3200×2136, False = use custom width/height fields. */
    var tabletPreset: Boolean = true
        /**
         * The setter is private, so only setup() and the resolution radio listener change the
         * mode.
         */
        private set
    /**
     * Updated on each parseable edit of the width field, but requireExpandResolution reads the
     * field text directly instead of this value.
     */
    var tabletResW: Int = 3200
        private set
    var tabletResH: Int = 2136
        private set

    // ── Private state ─────────────────────────────────────────

    private var storedHostSystem: Int = 0
    private var storedDeviceType: Int = 0
    /**
     * The host version from the last broadcast: 3, 4, or 0 when unknown. applyVisibility resets it
     * to 0 while the module is inactive.
     */
    private var detectedHostSystem: Int = 0
    /**
     * Kept so teardown can unregister it. It is null before setup and after teardown.
     */
    private var hostStateReceiver: BroadcastReceiver? = null

    // UI references
    private lateinit var editResWidth: TextInputEditText
    private lateinit var editResHeight: TextInputEditText

    // ── Setup ─────────────────────────────────────────────────

    fun setup() {
        val rgHost = activity.findViewById<RadioGroup>(R.id.rgHost)
        val rgDevice = activity.findViewById<RadioGroup>(R.id.rgDevice)
        val rgRes = activity.findViewById<RadioGroup>(R.id.rgRes)
        editResWidth = activity.findViewById(R.id.editResWidth)
        editResHeight = activity.findViewById(R.id.editResHeight)

        // Mode 0 is Context.MODE_PRIVATE.
        val prefs = activity.getSharedPreferences(HOST_PREFS, 0)
        storedHostSystem = prefs.getInt(HOST_KEY, 0)
        storedDeviceType = prefs.getInt(DEVICE_KEY, 0)
        tabletPreset = prefs.getBoolean(TABLET_PRESET_KEY, true)
        tabletResW = prefs.getInt(TABLET_RES_W_KEY, 3200)
        tabletResH = prefs.getInt(TABLET_RES_H_KEY, 2136)

        // Restore selections
        when (hostSystem) {
            3 -> rgHost.check(R.id.rbHostOs3)
            4 -> rgHost.check(R.id.rbHostOs4)
            else -> rgHost.clearCheck()
        }
        when (deviceType) {
            DEVICE_PHONE -> rgDevice.check(R.id.rbDevicePhone)
            DEVICE_TABLET -> rgDevice.check(R.id.rbDeviceTablet)
            else -> rgDevice.clearCheck()
        }
        rgRes.check(if (tabletPreset) R.id.rbResPreset else R.id.rbResCustom)
        // Only blank fields are filled, so text already in the views is kept. The watchers are not
        // attached yet, so this setText does not re-save the values.
        if (editResWidth.text.isNullOrBlank()) editResWidth.setText(tabletResW.toString())
        if (editResHeight.text.isNullOrBlank()) editResHeight.setText(tabletResH.toString())

        // The restores above run before any listener is attached, so they do not call
        // setHostSystem or setDeviceType.
        applyVisibility()

        // Register for live host-system broadcasts from the module side.
        hostStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // While the module is inactive, broadcasts are ignored and the status keeps
                // showing the stored choice.
                if (!isModuleActive() || intent == null) return
                // Maps host_os4 to a version: 0 gives 3, 1 gives 4, and a missing extra (-1) or
                // any other value gives 0, which is shown as unselected.
                detectedHostSystem = when (intent.getIntExtra("host_os4", -1)) {
                    0 -> 3
                    1 -> 4
                    else -> 0
                }
                updateHostWorkingText(detectedHostSystem)
            }
        }
        val stateFilter = IntentFilter("com.jalderex.wallpapersetter.ACTION_WALLPAPER_STATE")
        // From API 33 a receiver flag is required. RECEIVER_EXPORTED lets broadcasts sent from
        // other apps reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(hostStateReceiver, stateFilter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            activity.registerReceiver(hostStateReceiver, stateFilter)
        }

        // clearCheck reports -1, which maps to 0 and stores unset.
        rgHost.setOnCheckedChangeListener { _, checkedId ->
            setHostSystem(
                when (checkedId) {
                    R.id.rbHostOs3 -> 3
                    R.id.rbHostOs4 -> 4
                    else -> 0
                }
            )
        }
        rgDevice.setOnCheckedChangeListener { _, checkedId ->
            setDeviceType(
                when (checkedId) {
                    R.id.rbDevicePhone -> DEVICE_PHONE
                    R.id.rbDeviceTablet -> DEVICE_TABLET
                    else -> 0
                }
            )
        }
        rgRes.setOnCheckedChangeListener { _, checkedId ->
            tabletPreset = checkedId == R.id.rbResPreset
            prefs.edit().putBoolean(TABLET_PRESET_KEY, tabletPreset).apply()
            applyVisibility()
        }

        editResWidth.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Empty or non-numeric text, including numbers beyond Int range, returns early, so
                // the last parsed value is kept. Zero or negative numbers are still stored.
                val value = s?.toString()?.toIntOrNull() ?: return
                tabletResW = value
                prefs.edit().putInt(TABLET_RES_W_KEY, value).apply()
            }
        })
        editResHeight.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val value = s?.toString()?.toIntOrNull() ?: return
                tabletResH = value
                prefs.edit().putInt(TABLET_RES_H_KEY, value).apply()
            }
        })
    }

    /**
     * os4OptionsLayout is shown only when the stored host is 4 and the module is inactive, and
     * tabletResLayout also needs the tablet device type. Example: host 4, tablet, inactive shows
     * both; the same choices with the module active hide both.
     */
    fun applyVisibility() {
        val moduleActive = isModuleActive()
        // Because of this reset, a later activation shows unselected until a new broadcast
        // arrives.
        if (!moduleActive) detectedHostSystem = 0
        updateHostWorkingText(if (moduleActive) detectedHostSystem else hostSystem)

        // OS4 options are only offered while the module is not active.
        val os4 = hostSystem == 4 && !moduleActive
        // The nullable lookup skips layouts that are not present.
        activity.findViewById<View?>(R.id.os4OptionsLayout)?.visibility =
            if (os4) View.VISIBLE else View.GONE

        val isTablet = os4 && deviceType == DEVICE_TABLET
        activity.findViewById<View?>(R.id.tabletResLayout)?.visibility =
            if (isTablet) View.VISIBLE else View.GONE
        // These two views depend only on tabletPreset, not on the host or device checks above.
        activity.findViewById<View?>(R.id.tabletCustomResLayout)?.visibility =
            if (tabletPreset) View.GONE else View.VISIBLE
        activity.findViewById<View?>(R.id.tvTabletResHint)?.visibility =
            if (tabletPreset) View.GONE else View.VISIBLE
    }

    /**
     * Resolve the effective tablet resolution for launching the wallpaper.
     * @return `intArrayOf(width, height)`, or null if the custom fields are invalid (a toast is shown).
     */
    fun requireExpandResolution(): IntArray? {
        // The preset always returns 3200×2136, whatever the stored custom values are.
        if (tabletPreset) return intArrayOf(3200, 2136)
        // Before setup, or with blank or non-numeric text, the value becomes 0. Example: width
        // "1600" and empty height give h = 0, so the toast is shown and null is returned.
        val w = if (::editResWidth.isInitialized) editResWidth.text?.toString()?.toIntOrNull() ?: 0 else 0
        val h = if (::editResHeight.isInitialized) editResHeight.text?.toString()?.toIntOrNull() ?: 0 else 0
        if (w <= 0 || h <= 0) {
            AppToasts.show(activity, "请选择或输入屏幕分辨率")
            return null
        }
        return intArrayOf(w, h)
    }

    private fun setHostSystem(host: Int) {
        // Selecting the same value again neither rewrites the preferences nor shows a toast.
        if (hostSystem == host) return
        storedHostSystem = host
        // A failed preference write is ignored. The in-memory value is already updated, so the UI
        // still follows the choice.
        try {
            activity.getSharedPreferences(HOST_PREFS, 0).edit().putInt(HOST_KEY, host).apply()
        } catch (_: Exception) {
        }
        applyVisibility()
        // Unset (0) shows no toast. Otherwise the message depends on whether the module is active.
        val name = hostSystemName(host) ?: return
        if (isModuleActive()) AppToasts.show(activity, "重启「壁纸」后生效")
        else AppToasts.show(activity, "宿主系统已选择 $name，设置壁纸时立即生效")
    }

    private fun setDeviceType(type: Int) {
        if (deviceType == type) return
        storedDeviceType = type
        try {
            activity.getSharedPreferences(HOST_PREFS, 0).edit().putInt(DEVICE_KEY, type).apply()
        } catch (_: Exception) {
        }
        applyVisibility()
    }

    private fun updateHostWorkingText(version: Int) {
        val tv = activity.findViewById<TextView?>(R.id.tvHostWorking) ?: return
        val name = hostSystemName(version) ?: "未选择"
        tv.text = "当前工作在 $name"
    }

    /**
     * Any value other than 3 or 4 gives null, which callers treat as unselected.
     */
    private fun hostSystemName(version: Int): String? =
        when (version) {
            3 -> "HyperOS3"
            4 -> "HyperOS4"
            else -> null
        }

    /**
     * A second call finds the reference null and does nothing. Exceptions from unregistering are
     * ignored.
     */
    fun teardown() {
        hostStateReceiver?.let {
            try {
                activity.unregisterReceiver(it)
            } catch (_: Exception) {
            }
            hostStateReceiver = null
        }
    }
}
