/*
 * Hooks wallpaper helper methods in com.android.thememanager so that their apply, preview and crop
 * paths treat home wallpapers as scrollable and keep home bitmaps uncropped. Five hooks replace a
 * false boolean argument with true and call the original; lrht returns true without running its
 * body; ni7 flips its flag only when its lockscreen argument is false. Two apply hooks put the
 * lock flag into MainHook.sIsLockscreenWallpaper for the length of the call, and the crop hook
 * reads it on the same thread. Each hook is installed inside its own try, so one missing method is
 * logged and the rest are still installed.
 */
package com.jalderex.wallpaperscrollfix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;

class ThemeHostHook {
    private ThemeHostHook() {}

    /**
     * No helper lets an exception escape, so one failure only adds a log line and does not stop
     * the helpers called after it.
     */
    static void hookThemePkg(ClassLoader classLoader) {
        MainHook.log("hooked into com.android.thememanager");
        // FixScreenSizeUtils.q — cropper isScrollable check
        hookThemeFixScreenSizeQ(classLoader);
        // FixScreenSizeUtils.n — preview render isScrollable check
        hookThemeFixScreenSizeN(classLoader);
        // WallpaperUtils.n5r1 — screen type isScrollable check
        hookThemeN5r1(classLoader);
        // WallpaperUtils.l — another isScrollable check
        hookThemeL(classLoader);
        // WallpaperUtils.lrht — forced to return true
        hookThemeLrht(classLoader);
        // WallpaperUtils.gyi — crop/position parameter in apply flow
        hookThemeGyi(classLoader);
        // WallpaperUtils.ni7 — core apply method, forces isScrollable=true for home wallpaper
        hookThemeNi7(classLoader);
        // TemplateApiImpl.s — skip bitmap cropping for home wallpapers
        hookThemeTemplateApiCrop(classLoader);
        // Track whether the current apply flow targets the lockscreen
        hookThemeApplyWallpaper(classLoader);
    }

    /**
     * Hook FixScreenSizeUtils.q, forcing its isScrollable argument to true.
     */
    private static void hookThemeFixScreenSizeQ(ClassLoader classLoader) {
        try {
            Method method = XH.findMethodExact(
                    XH.findClass("com.android.thememanager.util.FixScreenSizeUtils", classLoader),
                    "q", int.class, int.class, boolean.class, boolean.class);
            MainHook.xposed().hook(method).intercept(chain -> {
                // Index 2 is the first of the two booleans. For example, q(1080, 2400, false, x)
                // proceeds as q(1080, 2400, true, x), while a call that already passes true is
                // left unchanged.
                boolean isScrollable = (boolean) chain.getArg(2);
                if (!isScrollable) {
                    MainHook.log("[Theme]: FixScreenSizeUtils.q isScrollable false->true"
                            + "  img=" + chain.getArg(0) + "x" + chain.getArg(1));
                    // proceed with an array replaces the whole argument list, so all four
                    // arguments are passed again in their original order.
                    return chain.proceed(new Object[]{
                            chain.getArg(0), chain.getArg(1), true, chain.getArg(3)});
                }
                return chain.proceed();
            });
            MainHook.log("Hook FixScreenSizeUtils.q OK");
        } catch (Throwable t) {
            MainHook.logError("Hook FixScreenSizeUtils.q failed", t);
        }
    }

    /**
     * Hook FixScreenSizeUtils.n(boolean isScrollable, int, int, float, boolean),
     * forcing isScrollable to true.
     */
    private static void hookThemeFixScreenSizeN(ClassLoader classLoader) {
        try {
            Method method = XH.findMethodExact(
                    XH.findClass("com.android.thememanager.util.FixScreenSizeUtils", classLoader),
                    "n", boolean.class, int.class, int.class, float.class, boolean.class);
            MainHook.xposed().hook(method).intercept(chain -> {
                // Here the flag is the first parameter, so index 0 is read and replaced.
                boolean isScrollable = (boolean) chain.getArg(0);
                if (!isScrollable) {
                    MainHook.log("[Theme]: FixScreenSizeUtils.n isScrollable false->true");
                    return chain.proceed(new Object[]{true,
                            chain.getArg(1), chain.getArg(2), chain.getArg(3), chain.getArg(4)});
                }
                return chain.proceed();
            });
            MainHook.log("Hook FixScreenSizeUtils.n OK");
        } catch (Throwable t) {
            MainHook.logError("Hook FixScreenSizeUtils.n failed", t);
        }
    }

    /**
     * Hook WallpaperUtils.n5r1(boolean isScrollable, ScreenType), forcing isScrollable to true.
     */
    private static void hookThemeN5r1(ClassLoader classLoader) {
        try {
            Class<?> screenType = XH.findClass(
                    "com.android.thememanager.basemodule.utils.WindowScreenUtils$ScreenType", classLoader);
            Method method = XH.findMethodExact(
                    XH.findClass("com.android.thememanager.util.WallpaperUtils", classLoader),
                    "n5r1", boolean.class, screenType);
            MainHook.xposed().hook(method).intercept(chain -> {
                boolean isScrollable = (boolean) chain.getArg(0);
                if (!isScrollable) {
                    MainHook.log("[Theme]: WallpaperUtils.n5r1 isScrollable false->true");
                    return chain.proceed(new Object[]{true, chain.getArg(1)});
                }
                return chain.proceed();
            });
            MainHook.log("Hook WallpaperUtils.n5r1 OK");
        } catch (Throwable t) {
            MainHook.logError("Hook WallpaperUtils.n5r1 failed", t);
        }
    }

    /**
     * Hooks WallpaperUtils.l(boolean) the same way: a false sole argument becomes true, and a true
     * one passes through untouched.
     */
    private static void hookThemeL(ClassLoader classLoader) {
        try {
            Method method = XH.findMethodExact(
                    XH.findClass("com.android.thememanager.util.WallpaperUtils", classLoader),
                    "l", boolean.class);
            MainHook.xposed().hook(method).intercept(chain -> {
                boolean isScrollable = (boolean) chain.getArg(0);
                if (!isScrollable) {
                    MainHook.log("[Theme]: WallpaperUtils.l isScrollable false->true");
                    // The one-element array is the complete argument list for this
                    // single-parameter method.
                    return chain.proceed(new Object[]{true});
                }
                return chain.proceed();
            });
            MainHook.log("Hook WallpaperUtils.l OK");
        } catch (Throwable t) {
            MainHook.logError("Hook WallpaperUtils.l failed", t);
        }
    }

    /**
     * The interceptor never calls proceed, so the original lrht body never runs and every caller
     * receives a boxed true.
     */
    private static void hookThemeLrht(ClassLoader classLoader) {
        try {
            Method method = XH.findMethodExact(
                    XH.findClass("com.android.thememanager.util.WallpaperUtils", classLoader), "lrht");
            MainHook.xposed().hook(method).intercept(chain -> true);
            MainHook.log("Hook WallpaperUtils.lrht -> true OK");
        } catch (Throwable t) {
            MainHook.logError("Hook WallpaperUtils.lrht failed", t);
        }
    }

    /**
     * Hook WallpaperUtils.gyi(Context, boolean), forcing its boolean argument to true.
     */
    private static void hookThemeGyi(ClassLoader classLoader) {
        try {
            Method method = XH.findMethodExact(
                    XH.findClass("com.android.thememanager.util.WallpaperUtils", classLoader),
                    "gyi", Context.class, boolean.class);
            MainHook.xposed().hook(method).intercept(chain -> {
                // Index 1 is the boolean after the Context; the local name isNeedCrop is only a
                // label for that argument.
                boolean isNeedCrop = (boolean) chain.getArg(1);
                if (!isNeedCrop) {
                    MainHook.log("[Theme]: WallpaperUtils.gyi false->true");
                    return chain.proceed(new Object[]{chain.getArg(0), true});
                }
                return chain.proceed();
            });
            MainHook.log("Hook WallpaperUtils.gyi OK");
        } catch (Throwable t) {
            MainHook.logError("Hook WallpaperUtils.gyi failed", t);
        }
    }

    /**
     * Hook WallpaperUtils.ni7 core apply method.
     * Force isScrollable=true when the wallpaper is not a lockscreen wallpaper.
     */
    private static void hookThemeNi7(ClassLoader classLoader) {
        try {
            Class<?> trackDataType = XH.findClass("com.android.thememanager.util.WallpaperTrackData", classLoader);
            Class<?> applyInfosType = XH.findClass("com.android.thememanager.model.WallpaperApplyInfos", classLoader);
            Method method = XH.findMethodExact(
                    XH.findClass("com.android.thememanager.util.WallpaperUtils", classLoader),
                    "ni7",
                    Context.class, String.class, Bitmap.class, Matrix.class,
                    boolean.class, boolean.class, boolean.class, boolean.class,
                    Bitmap.class, trackDataType, applyInfosType, boolean.class);
            MainHook.xposed().hook(method).intercept(chain -> {
                // Indices 5 and 6 are the second and third of the four booleans. For example, with
                // index 5 false and index 6 false, index 6 becomes true; if index 5 is true, the
                // call proceeds unchanged. This hook checks its own argument and does not read
                // MainHook.sIsLockscreenWallpaper.
                Object[] args = chain.getArgs().toArray();
                boolean isLockscreen = (boolean) args[5];
                boolean isScrollable = (boolean) args[6];
                if (!isLockscreen && !isScrollable) {
                    args[6] = true;
                    MainHook.log("[Theme]: WallpaperUtils.ni7 isScrollable false->true");
                    // The whole copied array is passed back, so every argument except index 6
                    // reaches the original method unchanged.
                    return chain.proceed(args);
                }
                return chain.proceed();
            });
            MainHook.log("Hook WallpaperUtils.ni7 OK");
        } catch (Throwable t) {
            MainHook.logError("Hook WallpaperUtils.ni7 failed", t);
        }
    }

    /**
     * Both keyguard editor classes are loaded first because they form part of both signatures; if
     * either fails to load, neither apply hook is installed. After that, each hook is tried
     * separately.
     */
    private static void hookThemeApplyWallpaper(ClassLoader classLoader) {
        Class<?> wallpaperInfoClass;
        Class<?> wallpaperApplyParamClass;
        try {
            wallpaperInfoClass = classLoader.loadClass("com.miui.keyguard.editor.data.bean.WallpaperInfo");
            wallpaperApplyParamClass = classLoader.loadClass("com.miui.keyguard.editor.data.template.WallpaperApplyParam");
        } catch (Throwable t) {
            MainHook.logError("[Theme]: Failed to load classes for applyWallpaper hooks", t);
            return;
        }

        try {
            Method method = XH.findMethodExact(
                    XH.findClass("com.miui.keyguard.editor.data.template.TemplateApiImpl", classLoader),
                    "cv06", wallpaperInfoClass, String.class,
                    boolean.class, boolean.class, boolean.class,
                    Bitmap.class, wallpaperApplyParamClass, boolean.class);
            MainHook.xposed().hook(method).intercept(chain -> {
                // For cv06 the lock flag is index 3, the second of its three booleans; for ktq
                // below it is index 2, the first boolean.
                boolean isLock = (boolean) chain.getArg(3);
                MainHook.sIsLockscreenWallpaper.set(isLock);
                MainHook.log("[Theme]: cv06(applyImageWallpaper) isLock=" + isLock);
                try {
                    // The finally block clears the flag even if the apply throws, so a later crop
                    // on this thread outside an apply call sees null.
                    return chain.proceed();
                } finally {
                    MainHook.sIsLockscreenWallpaper.remove();
                }
            });
            MainHook.log("[Theme]: Hook cv06(applyImageWallpaper) OK");
        } catch (Throwable t) {
            MainHook.logError("[Theme]: Hook cv06(applyImageWallpaper) failed", t);
        }

        try {
            Method method = XH.findMethodExact(
                    XH.findClass("com.miui.keyguard.editor.data.template.TemplateApiImpl", classLoader),
                    "ktq", wallpaperInfoClass, String.class, boolean.class, boolean.class);
            MainHook.xposed().hook(method).intercept(chain -> {
                boolean isLock = (boolean) chain.getArg(2);
                MainHook.sIsLockscreenWallpaper.set(isLock);
                MainHook.log("[Theme]: ktq(applyGalleryWallpaper) isLock=" + isLock);
                try {
                    return chain.proceed();
                } finally {
                    MainHook.sIsLockscreenWallpaper.remove();
                }
            });
            MainHook.log("[Theme]: Hook ktq(applyGalleryWallpaper) OK");
        } catch (Throwable t) {
            MainHook.logError("[Theme]: Hook ktq(applyGalleryWallpaper) failed", t);
        }
    }

    private static void hookThemeTemplateApiCrop(ClassLoader classLoader) {
        try {
            Class<?> positionInfoClass = classLoader.loadClass(
                    "com.miui.keyguard.editor.data.bean.WallpaperPositionInfo");
            Method method = XH.findMethodExact(
                    XH.findClass("com.miui.keyguard.editor.data.template.TemplateApiImpl", classLoader),
                    "s", Bitmap.class, positionInfoClass, boolean.class);
            // Only an explicit true set by an apply hook on this thread lets the original crop
            // run. Both false and null, meaning no apply call is in progress, take the home path.
            MainHook.xposed().hook(method).intercept(chain -> {
                Boolean isLock = MainHook.sIsLockscreenWallpaper.get();
                if (isLock != null && isLock) {
                    MainHook.log("[Theme]: s(cropBitmap) allowing normal crop for lockscreen wallpaper");
                    return chain.proceed();
                }
                // A null bitmap is not returned as a result; that case falls through to the
                // original method.
                Bitmap original = (Bitmap) chain.getArg(0);
                if (original != null) {
                    MainHook.log("[Theme]: s(cropBitmap) intercepted for home wallpaper, returning original "
                            + original.getWidth() + "x" + original.getHeight());
                    // The input bitmap object itself is returned and the position info argument is
                    // ignored, so a 3000x2400 input comes back as the same 3000x2400 bitmap.
                    return original;
                }
                return chain.proceed();
            });
            MainHook.log("[Theme]: Hook TemplateApiImpl.s OK");
        } catch (Throwable t) {
            MainHook.logError("[Theme]: Hook TemplateApiImpl.s failed", t);
        }
    }

}
