/*
 * Sets up the module in each process it is loaded into and, in the wallpaper host, serves as the
 * bridge to the app. The loader builds one instance per process, which is kept in a static field
 * so the hook classes can log and reach the Xposed interface through static helpers. Package
 * callbacks pick an installer by package name. The wallpaper-host branch reads the effect mode
 * once, probes for the OS4 renderer class and installs the matching hook set. Later,
 * registerScrollObserver receives a host Context; it pins the scroll setting and, only where the
 * host branch has run, registers the receiver that dispatches the app's commands and answers state
 * queries.
 */
package com.jalderex.wallpaperscrollfix;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import com.jalderex.wallpapersetter.BuildConfig;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The module's entry, created by the module loader in each process of its scope: system_server,
 * the wallpaper host (com.miui.miwallpaper), the AOD editor, the theme manager and SystemUI.
 * In the wallpaper host it also receives the app's commands.
 */
public class MainHook extends XposedModule {

    private static final String TAG = "WallpaperScrollFix";
    private static final String WALLPAPER_PKG = "com.miui.miwallpaper";
    private static final String APP_PKG = "com.jalderex.wallpapersetter";
    private static final String ACTION_PREFIX = APP_PKG + ".ACTION_";
    private static final String PREFS_GROUP = "wallpaper_effect_prefs";
    private static final String MODE_KEY = "wallpaper_effect_mode";
    private static final String SCROLL_KEY = "pref_key_wallpaper_screen_scrolled_span";
    /** Only the HyperOS 4 host has this renderer, and only the OS4 hooks use it. */
    private static final String OS4_RENDERER =
            "com.miui.miwallpaper.container.openGL.DesktopAnimImageWallpaperRenderer";

    /**
     * Set in the constructor and read by the static helpers below, so those helpers work only
     * after the loader has created the module in this process.
     */
    private static MainHook sModule;
    /** 0 default, 1 enhanced, 2 force; read once when the wallpaper host loads. */
    static volatile int sEffectMode;
    static volatile boolean sForceEffectEnabled;
    static final ThreadLocal<Boolean> sIsLockscreenWallpaper = new ThreadLocal<>();

    private static volatile boolean sWallpaperHost;
    private static volatile boolean sOs4Host;
    /**
     * Makes registerScrollObserver act once per process, even when it is called repeatedly or from
     * several threads.
     */
    private static final AtomicBoolean sScrollObserverRegistered = new AtomicBoolean();

    public MainHook(XposedInterface base, ModuleLoadedParam param) {
        super(base, param);
        sModule = this;
    }

    /**
     * The module instance itself is returned, because XposedModule implements XposedInterface.
     */
    static XposedInterface xposed() {
        return sModule;
    }

    static void log(String message) {
        sModule.log(Log.INFO, TAG, message);
    }

    static void logError(String message, Throwable throwable) {
        sModule.log(Log.ERROR, TAG, message, throwable);
    }

    @Override
    public void onSystemServerLoaded(SystemServerLoadedParam param) {
        WallpaperZoomFix.install(param.getClassLoader());
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        ClassLoader cl = param.getClassLoader();
        switch (param.getPackageName()) {
            case WALLPAPER_PKG -> hookWallpaperHost(cl);
            case "com.miui.aod" -> AodHostHook.hookAodApp(cl);
            case "com.android.thememanager" -> ThemeHostHook.hookThemePkg(cl);
            case "com.android.systemui" -> WallpaperAodOffsetFix.install(cl);
            default -> { }
        }
    }

    private void hookWallpaperHost(ClassLoader cl) {
        SharedPreferences prefs = null;
        int mode = 0;
        try {
            // The remote group is readable from the hooked process. If this read throws, prefs
            // stays null and mode stays 0, so the host still gets hooked in default mode.
            prefs = getRemotePreferences(PREFS_GROUP);
            mode = prefs.getInt(MODE_KEY, 0);
        } catch (Throwable t) {
            logError("read effect mode failed", t);
        }
        // Missing or out of range is the default mode.
        sEffectMode = mode >= 0 && mode <= 2 ? mode : 0;
        // Force is mode 2. For example, a stored 5 becomes 0 above, so this flag is false.
        sForceEffectEnabled = sEffectMode == 2;
        // It is set before any hook is installed, so a registerScrollObserver call made later in
        // this process also registers the command receiver.
        sWallpaperHost = true;
        BlurRadiusConfig.load(prefs);
        try {
            // Passing false loads the class without running its static initialiser. The probe only
            // needs to know the class exists.
            Class.forName(OS4_RENDERER, false, cl);
            sOs4Host = true;
        } catch (ClassNotFoundException | LinkageError e) {
            // A class that exists but fails to link counts as absent, the same as a missing one.
            sOs4Host = false;
        }
        log("wallpaper host: os4=" + sOs4Host + " effectMode=" + sEffectMode);
        if (!sOs4Host) {
            WallpaperHostHook.hookWallpaperPkg(cl);
            return;
        }
        // Mode 0 gets only the base OS4 hooks. Modes 1 and 2 also get the four lockscreen
        // installers below.
        boolean lockscreenEffects = sEffectMode != 0;
        WallpaperHostHook.hookWallpaperPkgOs4(cl, lockscreenEffects);
        if (lockscreenEffects) {
            WallpaperModePolicy.install(cl);
            IndependentLockVisibility.install(cl);
            DarkWallpaperStreamFix.install(cl);
            TabletWallpaperWakeFix.install(cl);
        }
    }

    /**
     * Keeps the scroll setting at 1, once per process. In the wallpaper host this is where the
     * module gets the host's Context, so the app's command receiver is registered here too.
     */
    static void registerScrollObserver(Context context) {
        if (!sScrollObserverRegistered.compareAndSet(false, true)) return;
        ContentResolver resolver = context.getContentResolver();
        // The observer runs on the main looper, and descendant URIs are not watched.
        resolver.registerContentObserver(Settings.Secure.getUriFor(SCROLL_KEY), false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // A missing value reads as 1, so it is left unwritten. Writing 1 fires
                        // onChange once more; that call reads 1 and stops, so there is no loop.
                        if (Settings.Secure.getInt(resolver, SCROLL_KEY, 1) != 1) {
                            Settings.Secure.putInt(resolver, SCROLL_KEY, 1);
                            log("scroll setting reset to 1");
                        }
                    }
                });
        if (sWallpaperHost) registerCommandReceiver(context);
    }

    private static void registerCommandReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"APPLY_WALLPAPER_MODE", "APPLY_WALLPAPER_VIDEO",
                "UPDATE_BLUR_RADIUS", "UPDATE_FORCE_EFFECT", "QUERY_WALLPAPER_STATE",
                "RESTART_WALLPAPER"}) {
            // Each name gets the app prefix, for example ACTION_PREFIX + "RESTART_WALLPAPER",
            // which onCommand strips again.
            filter.addAction(ACTION_PREFIX + action);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Commands receive the Context captured at registration, not the one passed to
                // onReceive.
                onCommand(context, intent);
            }
        };
        // The app sends from its own process, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= 33) {
            // API 33 and later accept the export flag; older releases use the two-argument form.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        log("command receiver registered");
    }

    private static void onCommand(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        // The filter admits only prefixed actions, so stripping the prefix leaves the bare
        // command. For example, "…ACTION_UPDATE_BLUR_RADIUS" becomes "UPDATE_BLUR_RADIUS". Unknown
        // commands fall to default and are ignored.
        switch (action.substring(ACTION_PREFIX.length())) {
            case "APPLY_WALLPAPER_MODE" -> WallpaperDarkApplier.apply(context, intent);
            case "APPLY_WALLPAPER_VIDEO" -> WallpaperVideoApplier.apply(context, intent);
            case "UPDATE_BLUR_RADIUS" -> BlurRadiusConfig.updateFromIntent(intent);
            case "UPDATE_FORCE_EFFECT" -> {
                // Stored for the app to read back; the working mode changes at the next start.
                int mode = intent.getIntExtra("effect_mode", -1);
                // A missing extra reads as -1, and it is dropped here together with anything
                // outside 0..2.
                if (mode >= 0 && mode <= 2) {
                    Settings.Secure.putInt(context.getContentResolver(), MODE_KEY, mode);
                }
            }
            case "QUERY_WALLPAPER_STATE" -> sendState(context);
            case "RESTART_WALLPAPER" -> {
                log("restart requested");
                // The system restarts the wallpaper service once its process is gone.
                Process.killProcess(Process.myPid());
            }
            default -> { }
        }
    }

    private static void sendState(Context context) {
        // setPackage limits the reply to the app. The OS4 flag is sent as 1 or 0.
        Intent state = new Intent(ACTION_PREFIX + "WALLPAPER_STATE").setPackage(APP_PKG)
                .putExtra("host_module_version", BuildConfig.VERSION_CODE)
                .putExtra("effect_mode", sEffectMode)
                .putExtra("host_os4", sOs4Host ? 1 : 0);
        try {
            // The host's wallpaper types are read by reflection, with 1 passed for home and 2 for
            // lock. Any failure, whether a missing class or method or a non-String result, still
            // sends the reply, with host_types_included set to false.
            Class<?> mgrClass = XH.findClass(WALLPAPER_PKG + ".MiuiWallpaperManager",
                    context.getClassLoader());
            Object mgr = XH.callStaticMethod(mgrClass, "initSync", context);
            Object home = XH.callMethod(mgr, "getMiuiWallpaperType", 1);
            Object lock = XH.callMethod(mgr, "getMiuiWallpaperType", 2);
            state.putExtra("type_home", (String) home).putExtra("type_lock", (String) lock)
                    .putExtra("host_types_included", true);
        } catch (Throwable t) {
            logError("wallpaper types unavailable", t);
            state.putExtra("host_types_included", false);
        }
        context.sendBroadcast(state);
    }
}
