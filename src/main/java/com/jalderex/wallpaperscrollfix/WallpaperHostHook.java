/*
 * Installs method interceptors into the wallpaper host process through the libxposed API; most
 * targets get their own try/catch, so a missing class or method is logged and the next hook is
 * still tried. hookWallpaperPkg swaps a few host methods for constant results or forced arguments.
 * hookWallpaperPkgOs4 does the same for the newer host and adds constructor hooks, a replacement
 * reportSurfaceSize, a per-thread gate on SystemSettingUtils.l() and a delayed resize of the
 * streaming surface. Both entry points write pref_key_wallpaper_screen_scrolled_span as 1 after
 * the application's onCreate, and hookScrollFlagInit later reads that setting back into the
 * renderer field d. Which of the newer-host hooks exist depends on hookLockscreenEffects and on
 * MainHook.sEffectMode and sForceEffectEnabled, which are read once at install time.
 */
package com.jalderex.wallpaperscrollfix;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.provider.Settings;
import android.util.Size;
import android.view.SurfaceHolder;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * Hooks inside the MiWallpaper (com.miui.miwallpaper) host process.
 *
 * {@link #hookWallpaperPkg} covers the older host, {@link #hookWallpaperPkgOs4} the HyperOS 4 host.
 * Every hook is installed independently; a failure is logged and the remaining hooks still run.
 */
class WallpaperHostHook {

    /**
     * Fully qualified controller class name, looked up again by name in each hook that targets its
     * dark-colour, show-when-locked or F/n methods.
     */
    private static final String WALLPAPER_CTRL_CLASS =
            "com.miui.miwallpaper.manager.WallpaperServiceController";

    /**
     * Static-only holder; the private constructor keeps instances from being created outside the
     * class.
     */
    private WallpaperHostHook() {
    }

    /**
     * Older-host entry point that installs seven hooks in a fixed order. The cl argument must be
     * the host's class loader, because every target is resolved by name through it.
     */
    static void hookWallpaperPkg(ClassLoader cl) {
        var xp = MainHook.xposed();
        MainHook.log("hooked into com.miui.miwallpaper");

        try {
            Method m = XH.findMethodExact(
                    XH.findClass("com.miui.miwallpaper.utils.SystemBuildUtil", cl), "isOs3AtLeast");
            // The interceptor returns false without calling proceed, so the original isOs3AtLeast
            // body never runs and every caller gets false.
            xp.hook(m).intercept(chain -> false);
            MainHook.log("Hook isOs3AtLeast OK");
        } catch (Throwable t) {
            MainHook.logError("Hook isOs3AtLeast failed", t);
        }

        try {
            Method m = XH.findMethodExact(
                    XH.findClass("com.miui.miwallpaper.manager.MiuiWallpaperManager", cl),
                    "checkWallpaperScroll", Context.class);
            // Returning null without proceeding skips the original checkWallpaperScroll body for
            // any Context argument.
            xp.hook(m).intercept(chain -> null);
            MainHook.log("Hook checkWallpaperScroll OK");
        } catch (Throwable t) {
            MainHook.logError("Hook checkWallpaperScroll failed", t);
        }

        // Every host start: force scroll=1 + register observer.
        try {
            Method m = XH.findMethodExact(
                    XH.findClass("com.miui.miwallpaper.MiWallpaperApplication", cl), "onCreate");
            xp.hook(m).intercept(chain -> {
                var ctx = (Context) chain.getThisObject();
                // proceed comes first, so the application is fully created before its content
                // resolver is used and before the observer is registered.
                chain.proceed();
                // The value is written on every host start and overwrites whatever the host stored
                // before; hookScrollFlagInit reads back the same key.
                Settings.Secure.putInt(ctx.getContentResolver(),
                        "pref_key_wallpaper_screen_scrolled_span", 1);
                MainHook.registerScrollObserver(ctx);
                MainHook.log("onCreate: forced scroll=1, forceEffect=" + MainHook.sForceEffectEnabled);
                // null is returned because Application.onCreate produces no value.
                return null;
            });
            MainHook.log("Hook MiWallpaperApplication.onCreate OK");
        } catch (Throwable t) {
            MainHook.logError("Hook MiWallpaperApplication.onCreate failed", t);
        }

        try {
            Method m = XH.findMethodExact(XH.findClass(WALLPAPER_CTRL_CLASS, cl),
                    "getIsDarkWallpaperColor", int.class);
            // Short-circuits to false for any int argument; the original lookup never runs.
            xp.hook(m).intercept(chain -> false);
            MainHook.log("Hook getIsDarkWallpaperColor OK");
        } catch (Throwable t) {
            MainHook.logError("Hook getIsDarkWallpaperColor failed", t);
        }

        try {
            Method m = XH.findMethodExact(XH.findClass(WALLPAPER_CTRL_CLASS, cl),
                    "getWallpaperIsDark", int.class);
            // Same constant-false replacement as getIsDarkWallpaperColor, applied to the second
            // dark-wallpaper query.
            xp.hook(m).intercept(chain -> false);
            MainHook.log("Hook getWallpaperIsDark OK");
        } catch (Throwable t) {
            MainHook.logError("Hook getWallpaperIsDark failed", t);
        }

        try {
            Method m = XH.findMethodExact(
                    XH.findClass("com.miui.miwallpaper.opengl.ordinary.AnimImageGLProgram", cl),
                    "updateMaskLayerStatus", boolean.class, boolean.class);
            // proceed with a replacement argument array runs the original updateMaskLayerStatus
            // with both flags false, whatever the caller passed.
            xp.hook(m).intercept(chain -> chain.proceed(new Object[]{false, false}));
            MainHook.log("Hook AnimImageGLProgram.updateMaskLayerStatus OK");
        } catch (Throwable t) {
            MainHook.logError("Hook AnimImageGLProgram.updateMaskLayerStatus failed", t);
        }

        // Always show the desktop wallpaper when locked.
        try {
            Method m = XH.findMethodExact(XH.findClass(WALLPAPER_CTRL_CLASS, cl),
                    "setDesktopWallpaperShowWhenLocked", boolean.class);
            xp.hook(m).intercept(chain -> {
                // A true request passes through unchanged and a false one is rewritten to TRUE, so
                // the original method only ever receives true.
                boolean original = (Boolean) chain.getArg(0);
                if (!original) {
                    return chain.proceed(new Object[]{Boolean.TRUE});
                }
                return chain.proceed();
            });
            MainHook.log("Hook setDesktopWallpaperShowWhenLocked OK");
        } catch (Throwable t) {
            MainHook.logError("Hook setDesktopWallpaperShowWhenLocked failed", t);
        }
    }

    /**
     * Newer-host entry point. The onCreate, scroll-guard, scroll-flag, surface-size, anti-darken
     * and blur hooks are installed in every mode. The animation gate, EGL keep-alive, force-effect
     * and mix-geometry hooks depend on the arguments and the MainHook flags. The streaming resize
     * hooks come last in every mode.
     */
    static void hookWallpaperPkgOs4(ClassLoader cl, boolean hookLockscreenEffects) {
        var xp = MainHook.xposed();
        MainHook.log("hooked into com.miui.miwallpaper (HyperOS4 host)");

        // Every host start: force scroll=1 + register observer.
        try {
            var applicationClass = XH.findClass(
                    "com.miui.miwallpaper.MiWallpaperApplication", cl);
            var method = XH.findMethodExact(applicationClass, "onCreate");
            xp.hook(method).intercept(chain -> {
                // proceed runs before the context is read, so the setting write and the observer
                // registration follow the original onCreate just as in the older host.
                chain.proceed();
                var ctx = (Context) chain.getThisObject();
                Settings.Secure.putInt(
                        ctx.getContentResolver(),
                        "pref_key_wallpaper_screen_scrolled_span", 1);
                MainHook.registerScrollObserver(ctx);
                MainHook.log("[OS4]: onCreate: forced scroll=1, forceEffect=" + MainHook.sForceEffectEnabled);
                return null;
            });
            MainHook.log("[OS4]: Hook MiWallpaperApplication.onCreate OK");
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook MiWallpaperApplication.onCreate failed", t);
        }

        // Scroll-write guards.
        hookScrollWriteGuard(cl, "y");
        hookScrollWriteGuard(cl, "x");

        // The constructor hooks installed here read the scroll setting that the onCreate hook
        // above writes as 1.
        hookScrollFlagInit(cl);

        // Only the desktop renderer passes scrollAware=true, so only it can be widened past the
        // cover size; the keyguard renderer always gets the plain cover size.
        hookOs4ReportSurfaceSize(cl,
                "com.miui.miwallpaper.container.openGL.DesktopAnimImageWallpaperRenderer", true);
        hookOs4ReportSurfaceSize(cl,
                "com.miui.miwallpaper.container.openGL.KeyguardAnimImageWallpaperRenderer", false);

        // Installs the mask-layer hook in every case, and the F/n hooks only when both methods are
        // found.
        hookOs4AntiDarken(cl);

        BlurRadiusConfig.install(cl);

        // Everything in this block is nested under hookLockscreenEffects, so when it is false
        // neither sEffectMode nor sForceEffectEnabled installs anything.
        if (hookLockscreenEffects) {
            hookOs4DefaultAnimGate(cl);
            if (MainHook.sEffectMode == 1) {
                WallpaperEglKeepAlive.install(cl);
            }
            if (MainHook.sForceEffectEnabled) {
                hookOs4ForceEffect(cl);
                // Keep the mix geometry in line with the result FBO.
                hookStreamMixGeometry(cl);
            }
        }

        // Resize the streaming wallpaper surface once its texture is ready.
        hookStreamScrollResize(cl);
        StreamingWallpaperScrollSize.install(cl);
        // Only a log line marks the default mode; the streaming resize hooks above are installed
        // either way.
        if (!hookLockscreenEffects) {
            MainHook.log("[OS4]: native lock-screen effect routing in default mode");
        }
    }

    // ========================================================================
    // Scroll guard + scroll flag
    // ========================================================================

    /**
     * Block calls of SystemSettingUtils.{@code methodName}(int) with value 0; skipped when the
     * method does not exist.
     */
    private static void hookScrollWriteGuard(ClassLoader cl, String methodName) {
        var xp = MainHook.xposed();
        try {
            var cls = XH.findClass(
                    "com.miui.miwallpaper.utils.SystemSettingUtils", cl);
            // A null result is treated as the method being absent and ends this helper with a log
            // line; nothing is hooked.
            var m = XH.findMethodExactIfExists(cls, methodName, int.class);
            if (m == null) {
                MainHook.log("[OS4]: scroll write " + methodName
                        + "(int) not present, skip");
                return;
            }
            xp.hook(m).intercept(chain -> {
                // The int argument arrives boxed. Only an exact 0 is dropped without calling the
                // original, so for example y(1) or x(-1) still reach it.
                int value = (Integer) chain.getArg(0);
                if (value == 0) {
                    MainHook.log("[OS4]: blocked SystemSettingUtils."
                            + methodName + "(0)");
                    return null;
                }
                return chain.proceed();
            });
            MainHook.log("[OS4]: Hook SystemSettingUtils." + methodName
                    + " guard OK");
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook SystemSettingUtils."
                    + methodName + " guard failed", t);
        }
    }

    /**
     * After each DesktopAnimImageWallpaperRenderer constructor, set its scroll flag {@code d} to
     * true when the scroll setting is 1.
     */
    private static void hookScrollFlagInit(ClassLoader cl) {
        var xp = MainHook.xposed();
        try {
            var cls = XH.findClass(
                    "com.miui.miwallpaper.container.openGL.DesktopAnimImageWallpaperRenderer", cl);
            // The field is resolved once, before any constructor is hooked. If d is missing, the
            // outer catch logs the failure and no constructor gets hooked.
            Field f = cls.getDeclaredField("d");
            f.setAccessible(true);
            int hooked = 0;
            // Every declared constructor is hooked in its own try, and hooked counts only the
            // hooks that succeeded, as the log line reports.
            for (Constructor<?> ctor : cls.getDeclaredConstructors()) {
                try {
                    xp.hook(ctor).intercept(chain -> {
                        // proceed runs first, so mContext is set and d holds its constructed value
                        // before either is read or overwritten.
                        chain.proceed();
                        try {
                            var self = chain.getThisObject();
                            var ctx = (Context) XH.getObjectField(self, "mContext");
                            // The default of 1 means that a missing setting also sets the flag to
                            // true.
                            int scrolled = Settings.Secure.getInt(
                                    ctx.getContentResolver(),
                                    "pref_key_wallpaper_screen_scrolled_span", 1);
                            // Only ever set the flag to true; otherwise the constructed value stays.
                            if (scrolled == 1) {
                                f.setBoolean(self, true);
                                MainHook.log("[OS4]: scroll flag init -> true");
                            }
                        } catch (Throwable t) {
                            // Failures inside the interceptor are caught and logged, so the
                            // constructor call itself still completes normally for the caller.
                            MainHook.logError("[OS4]: scroll flag init failed: " + t, t);
                        }
                        // Constructors produce no value, so null is returned after proceed.
                        return null;
                    });
                    hooked++;
                } catch (Throwable t) {
                    MainHook.logError("[OS4]: hook ctor failed (scroll flag): " + t, t);
                }
            }
            MainHook.log("[OS4]: Hook DesktopAnimImageWallpaperRenderer ctors OK x"
                    + hooked + " (scroll flag init)");
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook scroll flag init failed", t);
        }
    }

    /**
     * Replace reportSurfaceSize: scale the texture to cover the screen without clamping, and widen
     * it to 1.1x the screen width when the desktop renderer scrolls. When WallpaperUtils.a() is
     * true the original method runs.
     */
    private static void hookOs4ReportSurfaceSize(ClassLoader cl, String className,
                                                 boolean scrollAware) {
        final var xp = MainHook.xposed();
        try {
            var cls = XH.findClass(className, cl);
            // reportSurfaceSize takes no arguments. Both utility classes are resolved once at
            // install time and captured by the interceptor.
            var m = XH.findMethodExact(cls, "reportSurfaceSize");
            var wallpaperUtilsCls = XH.findClass(
                    "com.miui.miwallpaper.utils.WallpaperUtils", cl);
            var screenUtilsCls = XH.findClass(
                    "com.miui.miwallpaper.utils.ScreenUtils", cl);
            xp.hook(m).intercept(chain -> {
                var self = chain.getThisObject();
                // The renderer's own class loader is passed to isOs4ScrollEnabled for its fallback
                // lookup of SystemSettingUtils.
                var scl = self.getClass().getClassLoader();
                // A result identical to Boolean.TRUE runs the original method unchanged. Any other
                // result, including false or null, takes the replacement path below.
                if (XH.callStaticMethod(wallpaperUtilsCls, "a") == Boolean.TRUE) {
                    return chain.proceed();
                }
                var screen = (Rect) XH.callStaticMethod(screenUtilsCls, "a",
                        XH.getObjectField(self, "mContext"));
                var tex = XH.getObjectField(self, "mTexture");
                XH.callMethodExact(tex, "use", new Class<?>[]{Consumer.class}, new Object[]{null});
                var dim = (Rect) XH.callMethod(tex, "getTextureDimensions");
                var surf = (Rect) XH.getObjectField(self, "mSurfaceSize");
                // mSurfaceSize is changed in place twice: first set to the screen so that W and H
                // can be derived, then overwritten with the output size.
                surf.set(screen);
                int W = surf.width(), H = surf.height();

                // Only the desktop renderer scrolls, and only while its scroll flag is set.
                boolean scroll = scrollAware && isOs4ScrollEnabled(self, scl);

                // Cover scale: the larger of the two ratios makes both scaled sides reach at least
                // the screen. For example, a 1080x2400 screen and a 1000x2000 bitmap give ratios
                // 1.08 and 1.2, so the scale is 1.2.
                float scale = Math.max((float) W / dim.width(), (float) H / dim.height());
                // Adding 0.5f before the int cast rounds the positive product to the nearest
                // integer; in the example, fw=1200 and fh=2400.
                int fw = (int) (dim.width() * scale + 0.5f);
                int fh = (int) (dim.height() * scale + 0.5f);
                // While scrolling, a scaled width below 1.1 times the screen is raised to W*1.1
                // truncated. With W=1080 that is 1188, so fw=1000 becomes 1188 while fw=1200 stays
                // 1200. The height is never widened.
                int outW = (scroll && fw < W * 1.1) ? (int) (W * 1.1f) : fw;
                int outH = fh;
                surf.set(0, 0, outW, outH);
                MainHook.log("[OS4]: reportSurfaceSize(unclamped) bitmap=" + dim.width() + "x" + dim.height()
                        + " screen=" + W + "x" + H + " scroll=" + scroll + " -> " + outW + "x" + outH);
                // On this path a new Size is returned and the original body never runs;
                // resizeStreamSurface reads this value when the streaming engine calls
                // reportSurfaceSize.
                return new Size(outW, outH);
            });
            MainHook.log("[OS4]: Hook reportSurfaceSize OK: " + className);
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook reportSurfaceSize failed (" + className + ")", t);
        }
    }

    /** Reads the renderer's scroll flag {@code d}, falling back to SystemSettingUtils.p(). */
    private static boolean isOs4ScrollEnabled(Object renderer, ClassLoader classLoader) {
        try {
            // If d is missing or unreadable, the code falls back to SystemSettingUtils.p(), loaded
            // through the given class loader. A failure there yields false, so this method never
            // throws.
            return XH.getBooleanField(renderer, "d");
        } catch (Throwable fieldMiss) {
            try {
                var settingUtilsCls = XH.findClass("com.miui.miwallpaper.utils.SystemSettingUtils", classLoader);
                return XH.callStaticMethod(settingUtilsCls, "p") == Boolean.TRUE;
            } catch (Throwable settingMiss) {
                return false;
            }
        }
    }

    // ========================================================================
    // Anti-darken
    // ========================================================================

    /**
     * Hooks WallpaperServiceController.F(int)/n(int) when both exist, and always forces the
     * mask-layer status off.
     */
    private static void hookOs4AntiDarken(ClassLoader cl) {
        Class<?> wscCls;
        // A failed lookup leaves wscCls null instead of returning early, so
        // hookMaskLayerStatusBackup below is still reached.
        try { wscCls = XH.findClass(WALLPAPER_CTRL_CLASS, cl); } catch (Throwable t) { wscCls = null; }
        // These lookups only probe whether the methods exist. hookOs4AntiDarkenAlphaFn resolves
        // both methods again before hooking them.
        var method = XH.findMethodExactIfExists(wscCls, "F", int.class);
        var method2 = XH.findMethodExactIfExists(wscCls, "n", int.class);
        // The F/n hooks are installed only when the class and both methods exist; the mask-layer
        // hook below is installed in either case.
        if (method != null && method2 != null) {
            hookOs4AntiDarkenAlphaFn(cl);
        } else {
            MainHook.log("[OS4]: antiDarken: no F/n, maskLayer backup only");
        }
        hookMaskLayerStatusBackup(cl);
    }

    /** Forces WallpaperServiceController.F(int) and n(int) to return false. */
    private static void hookOs4AntiDarkenAlphaFn(ClassLoader cl) {
        var xp = MainHook.xposed();
        // Each method is hooked in its own try, so a failure on F still lets n be hooked; the
        // class is looked up again in each block.
        try {
            var cls = XH.findClass(WALLPAPER_CTRL_CLASS, cl);
            var method = XH.findMethodExact(cls, "F", int.class);
            // Returns false without proceeding for any int argument, so the original F body never
            // runs.
            xp.hook(method).intercept(chain -> false);
            MainHook.log("[OS4]: Hook WallpaperServiceController.F(int) OK (7.1.3-ALPHA)");
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook WallpaperServiceController.F(int) failed", t);
        }

        try {
            var cls = XH.findClass(WALLPAPER_CTRL_CLASS, cl);
            var method = XH.findMethodExact(cls, "n", int.class);
            xp.hook(method).intercept(chain -> false);
            MainHook.log("[OS4]: Hook WallpaperServiceController.n(int) OK (7.1.3-ALPHA)");
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook WallpaperServiceController.n(int) failed", t);
        }
    }

    /** Always calls AnimImageGLProgram.updateMaskLayerStatus with (false, false). */
    private static void hookMaskLayerStatusBackup(ClassLoader cl) {
        var xp = MainHook.xposed();
        try {
            var cls = XH.findClass(
                    "com.miui.miwallpaper.opengl.ordinary.AnimImageGLProgram", cl);
            var method = XH.findMethodExact(cls, "updateMaskLayerStatus", boolean.class, boolean.class);
            // The same forced (false, false) arguments as the older host's updateMaskLayerStatus
            // hook, installed here whether or not F and n exist.
            xp.hook(method).intercept(chain -> chain.proceed(new Object[]{false, false}));
            MainHook.log("[OS4]: Hook AnimImageGLProgram.updateMaskLayerStatus OK");
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook AnimImageGLProgram.updateMaskLayerStatus failed", t);
        }
    }

    // ========================================================================
    // Force-effect (gated by sForceEffectEnabled)
    // ========================================================================

    /**
     * Force-effect hooks: SystemSettingUtils.s() returns true and the link-anima base classes get
     * IS_HIGH_END_DEVICE set after construction.
     */
    private static void hookOs4ForceEffect(ClassLoader cl) {
        var xp = MainHook.xposed();

        try {
            var settingUtilsCls = XH.findClass(
                    "com.miui.miwallpaper.utils.SystemSettingUtils", cl);
            var sMethod = XH.findMethodExact(settingUtilsCls, "s");
            // s() is replaced outright with true, and its original body never runs.
            xp.hook(sMethod).intercept(chain -> true);
            MainHook.log("[OS4]: Hook SystemSettingUtils.s() OK (force-effect)");
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook SystemSettingUtils.s() failed", t);
        }

        // Both base classes go through the same constructor helper, and each logs its own hook
        // count or failure.
        hookHighEndDeviceCtor(cl, "com.miui.miwallpaper.linkAnima.BaseLinkProgramAnimator");
        hookHighEndDeviceCtor(cl, "com.miui.miwallpaper.linkAnima.BaseLinkAnimGLProgram");
    }

    /** After each constructor of {@code className}, force the IS_HIGH_END_DEVICE field true. */
    private static void hookHighEndDeviceCtor(ClassLoader cl, String className) {
        var xp = MainHook.xposed();
        try {
            var cls = XH.findClass(className, cl);
            int hooked = 0;
            for (Constructor<?> ctor : cls.getDeclaredConstructors()) {
                try {
                    // proceed runs first, so the forced value overwrites whatever the constructor
                    // assigned.
                    xp.hook(ctor).intercept(chain -> {
                        chain.proceed();
                        try {
                            // The field is looked up with getDeclaredField on cls at every
                            // construction, so it must be declared by cls itself. Setting it
                            // through a subclass instance still works because the field belongs to
                            // cls.
                            Field f = cls.getDeclaredField("IS_HIGH_END_DEVICE");
                            f.setAccessible(true);
                            f.setBoolean(chain.getThisObject(), true);
                        } catch (Throwable t) {
                            MainHook.logError("[OS4]: set IS_HIGH_END_DEVICE failed: " + t, t);
                        }
                        return null;
                    });
                    hooked++;
                } catch (Throwable t) {
                    MainHook.logError("[OS4]: hook ctor failed (" + className + "): " + t, t);
                }
            }
            MainHook.log("[OS4]: Hook " + className + " ctors OK x" + hooked + " (force-effect)");
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook " + className + " ctors failed", t);
        }
    }

    /**
     * Makes SystemSettingUtils.l() return true while one of the keyguard/desktop image animation
     * methods or the k1.e listener runs on the current thread. Skipped when their return types
     * have changed.
     */
    private static void hookOs4DefaultAnimGate(ClassLoader cl) {
        var xp = MainHook.xposed();
        try {
            var l = XH.findMethodExact(
                    XH.findClass("com.miui.miwallpaper.utils.SystemSettingUtils", cl), "l");
            // Per-thread marker: a non-null value means a trigger method is running on this
            // thread, and the l() hook reads it to decide its result.
            var granted = new ThreadLocal<Boolean>();

            var pkg = "com.miui.miwallpaper.wallpaperservice.impl.";
            var keyguardCls = XH.findClass(pkg + "keyguard.KeyguardImageEngineImpl", cl);
            var desktopCls = XH.findClass(pkg + "desktop.DesktopImageEngineImpl", cl);
            var observerCls = XH.findClass("k1.e", cl);
            var keyguardOnOffA = XH.findMethodExact(keyguardCls, "a");
            var keyguardOnOffB = XH.findMethodExact(keyguardCls, "b");
            var keyguardOnAnim = XH.findMethodExact(
                    keyguardCls, "hideKeyguardWallpaper", boolean.class, int.class);
            var desktopOnAnim = XH.findMethodExact(desktopCls, "a0", int.class);
            var observerTrigger = XH.findMethodExact(observerCls, "a", int.class);
            // All five return types are checked before anything is hooked. If any of them differs,
            // nothing is installed, not even the l() hook.
            if (keyguardOnOffA.getReturnType() != void.class
                    || keyguardOnOffB.getReturnType() != void.class
                    || keyguardOnAnim.getReturnType() != void.class
                    || desktopOnAnim.getReturnType() != boolean.class
                    || observerTrigger.getReturnType() != void.class) {
                MainHook.log("[OS4]: image animation methods changed");
                return;
            }

            var triggers = new Method[]{
                    keyguardOnOffA, keyguardOnOffB, keyguardOnAnim, desktopOnAnim, observerTrigger
            };
            for (var trigger : triggers) {
                // A nested trigger call on the same thread finds granted already set and simply
                // proceeds, so only the outermost call sets and clears it. The finally clears it
                // even if the original method throws.
                xp.hook(trigger).intercept(chain -> {
                    if (granted.get() != null) return chain.proceed();
                    granted.set(Boolean.TRUE);
                    try {
                        return chain.proceed();
                    } finally {
                        granted.remove();
                    }
                });
            }

            // The original l() always runs first. Its result is replaced by true only inside a
            // trigger's scope on the same thread; everywhere else it is returned unchanged.
            xp.hook(l).intercept(chain -> {
                Object real = chain.proceed();
                if (granted.get() != null) {
                    return Boolean.TRUE;
                }
                return real;
            });
            MainHook.log("[OS4]: Hook scoped image animation gate OK (device-agnostic)");
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook default-mode animation gate failed", t);
        }
    }

    /**
     * Before MixScaleTextureProgram.updateMixUVLocation, replace {@code mScreenSize} with the
     * result FBO's size when both are known and they differ.
     */
    private static void hookStreamMixGeometry(ClassLoader cl) {
        try {
            var mixCls = XH.findClass(
                    "com.miui.miwallpaper.opengl.mix.MixScaleTextureProgram", cl);
            var programCls = XH.findClass(
                    "com.miui.miwallpaper.opengl.ordinary.AnimImageGLProgram", cl);
            Field mScreenSizeField = programCls.getDeclaredField("mScreenSize");
            Field mResultFBOField = programCls.getDeclaredField("mResultFBO");
            mScreenSizeField.setAccessible(true);
            mResultFBOField.setAccessible(true);
            // The FBO class comes from the declared type of mResultFBO, so getWidth and getHeight
            // are looked up on that type.
            var fboCls = mResultFBOField.getType();
            var fboW = XH.findMethodExact(fboCls, "getWidth");
            var fboH = XH.findMethodExact(fboCls, "getHeight");
            var update = XH.findMethodExact(mixCls, "updateMixUVLocation");
            // Signatures are checked before hooking, because the int casts on the invoke results
            // below depend on these return types.
            if (update.getReturnType() != void.class
                    || fboW.getReturnType() != int.class
                    || fboH.getReturnType() != int.class) {
                MainHook.log("[OS4]: stream mix geometry signature changed, skip");
                return;
            }

            var xp = MainHook.xposed();
            // The fields belong to AnimImageGLProgram but are read from the MixScaleTextureProgram
            // instance. If that instance is not an AnimImageGLProgram, Field.get throws, the error
            // is logged and the original still runs.
            xp.hook(update).intercept(chain -> {
                var renderer = chain.getThisObject();
                try {
                    var fbo = mResultFBOField.get(renderer);
                    var screen = (Rect) mScreenSizeField.get(renderer);
                    // A null FBO yields 0, which fails the > 0 test and leaves mScreenSize
                    // unchanged. For example, a 1080x2400 screen with a 1188x2400 FBO becomes
                    // Rect(0,0,1188,2400), while a 1080x2400 FBO changes nothing.
                    int fw = fbo == null ? 0 : (int) fboW.invoke(fbo);
                    int fh = fbo == null ? 0 : (int) fboH.invoke(fbo);
                    if (fw > 0 && fh > 0 && screen != null
                            && (screen.width() != fw || screen.height() != fh)) {
                        // A new Rect is assigned rather than changing the old one, so any other
                        // holder of the previous Rect keeps its values.
                        mScreenSizeField.set(renderer, new Rect(0, 0, fw, fh));
                    }
                } catch (Throwable t) {
                    MainHook.logError("[OS4]: stream mix geometry failed", t);
                }
                // proceed runs even when the adjustment failed, so updateMixUVLocation is never
                // skipped.
                return chain.proceed();
            });
            MainHook.log("[OS4]: Hook MixScaleTextureProgram.updateMixUVLocation OK (FBO geometry)");
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook stream mix geometry failed", t);
        }
    }

    // ========================================================================
    // StreamingImageEngineImpl scroll resize
    // ========================================================================

    /**
     * After StreamingImageEngineImpl.x(SurfaceHolder), resize the stream surface on the engine's
     * handler, retrying up to four times 800 ms apart.
     */
    private static void hookStreamScrollResize(ClassLoader cl) {
        var xp = MainHook.xposed();
        try {
            var cls = XH.findClass(
                    "com.miui.miwallpaper.wallpaperservice.impl.StreamingImageEngineImpl", cl);
            var m = XH.findMethodExact(cls, "x", SurfaceHolder.class);
            xp.hook(m).intercept(chain -> {
                // The original x runs first and its result is discarded; the interceptor always
                // returns null.
                chain.proceed();
                try {
                    var self = chain.getThisObject();
                    // f holds the engine's Handler.
                    var fh = XH.getObjectField(self, "f");
                    // If f does not hold a Handler, nothing is scheduled and no resize happens.
                    if (!(fh instanceof Handler)) return null;
                    var engineHandler = (Handler) fh;
                    // Retry until the renderer texture is ready, bounded to four attempts.
                    int[] tries = {0};
                    // Single-element arrays give the lambda a mutable counter and a reference to
                    // itself, so it can repost itself.
                    final Runnable[] task = new Runnable[1];
                    task[0] = () -> {
                        try {
                            if (resizeStreamSurface(self)) return;
                            // The first run is at 800 ms. Each false result reposts while the
                            // incremented count is below 4, so there are at most four runs, at
                            // about 800, 1600, 2400 and 3200 ms. An exception ends the chain,
                            // since the catch does not repost.
                            if (++tries[0] < 4) engineHandler.postDelayed(task[0], 800);
                        } catch (Throwable t) {
                            MainHook.logError("[OS4]: stream scroll resize retry failed: " + t, t);
                        }
                    };
                    engineHandler.postDelayed(task[0], 800);
                } catch (Throwable t) {
                    MainHook.logError("[OS4]: schedule stream scroll resize failed", t);
                }
                return null;
            });
            MainHook.log("[OS4]: Hook StreamingImageEngineImpl.x OK (scroll resize)");
        } catch (Throwable t) {
            MainHook.logError("[OS4]: Hook StreamingImageEngineImpl.x failed", t);
        }
    }

    /** Resize the surface through the controller's K to the renderer's reported size. Returns true
     *  once handled (done or already correct); false means try again shortly. */
    private static boolean resizeStreamSurface(Object self) {
        // If k does not hold a SurfaceHolder, or its frame is null or empty, the method returns
        // false so the caller tries again later.
        var holder = XH.getObjectField(self, "k");
        if (!(holder instanceof SurfaceHolder)) return false;
        var sh = (SurfaceHolder) holder;
        var frame = sh.getSurfaceFrame();
        if (frame == null || frame.isEmpty()) return false;

        // Wait until the renderer has its texture.
        var renderer = XH.getObjectField(self, "H");
        // A null mTexture also returns false, so reportSurfaceSize is not called before a texture
        // exists.
        if (XH.getObjectField(renderer, "mTexture") == null) return false;

        // If this object's class is one of the renderers hooked in hookOs4ReportSurfaceSize, the
        // size comes from that replacement, including the 1.1x scroll widening.
        var result = XH.callMethod(renderer, "reportSurfaceSize");
        if (!(result instanceof Size)) return true;                  // can't resize; treat as handled
        var sz = (Size) result;
        // For example, a reported 1188x2400 stays as it is, while a reported 0x50 becomes 128x128.
        int W = Math.max(128, sz.getWidth());    // at least 128 per side
        int H = Math.max(128, sz.getHeight());
        // Only resize when the size actually differs from the current frame.
        if (W == frame.width() && H == frame.height()) {
            MainHook.log("[OS4]: stream surface already " + W + "x" + H);
            return true;
        }

        var controller = XH.getObjectField(self, "q");
        // Only a result equal to Boolean.TRUE counts as done. Any other value, including null,
        // returns false, so the scheduled task retries while attempts remain.
        var ok = XH.callMethodExact(controller, "K",
                new Class<?>[]{SurfaceHolder.class, int.class, int.class, String.class},
                sh, W, H, "wsStreamScrollResize");
        MainHook.log("[OS4]: stream scroll resize " + frame.width() + "x" + frame.height()
                + " -> " + W + "x" + H + " K=" + ok);
        return Boolean.TRUE.equals(ok);
    }

}
