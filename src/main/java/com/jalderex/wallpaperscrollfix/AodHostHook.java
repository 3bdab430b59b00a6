/*
 * Three groups of hooks change the AOD wallpaper editor. After the editor application starts, the
 * scroll observer is registered and a secure setting is written. Around each image or gallery
 * wallpaper apply, MainHook.sIsLockscreenWallpaper records whether the target is the lockscreen.
 * The cropBitmap hook reads that value: lockscreen crops run as usual, and home crops return the
 * input bitmap. The flag is set only while an apply call runs, so cropBitmap sees it only when
 * reached from inside one of the two apply hooks. Each installer catches and logs its own
 * failures.
 */
package com.jalderex.wallpaperscrollfix;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * Hooks inside com.miui.aod: forces the screen-scroll span setting to 1 on
 * editor start and keeps the home wallpaper uncropped when it is applied.
 */
class AodHostHook {

    private AodHostHook() {
    }

    /**
     * Entry point for the AOD process. The crop hook reads the lockscreen flag only when it is
     * called, so installing it before the apply hooks does no harm.
     */
    static void hookAodApp(ClassLoader cl) {
        MainHook.log("hooked into com.miui.aod");
        hookAodEditorApplication(cl);
        hookAodTemplateApiCrop(cl);
        hookAodApplyWallpaper(cl);
    }

    /**
     * Records, for the duration of applyImageWallpaper / applyGalleryWallpaper,
     * whether the wallpaper being applied is the lockscreen one, so that the
     * cropBitmap hook can tell lockscreen and home applies apart.
     */
    private static void hookAodApplyWallpaper(ClassLoader cl) {
        // Both parameter types are loaded first because both apply signatures need them. If either
        // type is missing, neither apply hook is installed; cropBitmap then never sees a flag and
        // treats every crop as a home crop.
        Class<?> wallpaperInfoClass;
        Class<?> wallpaperApplyParamClass;
        try {
            wallpaperInfoClass = cl.loadClass("com.miui.keyguard.editor.data.bean.WallpaperInfo");
            wallpaperApplyParamClass = cl.loadClass("com.miui.keyguard.editor.data.template.WallpaperApplyParam");
        } catch (Throwable t) {
            MainHook.logError("[AOD]: Failed to load classes for applyWallpaper hooks", t);
            return;
        }

        // Per-apply flag: isLock = args[3]
        try {
            Class<?> templateApiClass = XH.findClass(
                    "com.miui.keyguard.editor.data.template.TemplateApiImpl", cl);
            // The lookup needs this exact eight-parameter list. Any change to the host's signature
            // lands in the catch and leaves only this apply unhooked.
            Method applyImageWallpaper = XH.findMethodExact(templateApiClass, "applyImageWallpaper",
                    wallpaperInfoClass, String.class, boolean.class, boolean.class,
                    boolean.class, Bitmap.class, wallpaperApplyParamClass, boolean.class);

            MainHook.xposed().hook(applyImageWallpaper).intercept(chain -> {
                // Index 3 is the second boolean parameter, after the WallpaperInfo, the String and
                // the first boolean.
                boolean isLock = (boolean) chain.getArg(3);
                MainHook.sIsLockscreenWallpaper.set(isLock);
                MainHook.log("[AOD]: applyImageWallpaper isLock=" + isLock);
                // The flag stays set only while the stock apply runs, so a cropBitmap reached
                // inside it sees the value. The finally clears it even when the apply throws, so a
                // later crop outside an apply is not mistaken for a lockscreen one.
                try {
                    return chain.proceed();
                } finally {
                    MainHook.sIsLockscreenWallpaper.remove();
                }
            });
            MainHook.log("[AOD]: Hook applyImageWallpaper OK");
        } catch (Throwable t) {
            MainHook.logError("[AOD]: Hook applyImageWallpaper failed", t);
        }

        // Per-apply flag: isLock = args[2]
        try {
            Class<?> templateApiClass = XH.findClass(
                    "com.miui.keyguard.editor.data.template.TemplateApiImpl", cl);
            Method applyGalleryWallpaper = XH.findMethodExact(templateApiClass, "applyGalleryWallpaper",
                    wallpaperInfoClass, String.class, boolean.class, boolean.class);

            MainHook.xposed().hook(applyGalleryWallpaper).intercept(chain -> {
                // In this shorter signature the lock flag is at index 2, the first boolean, unlike
                // index 3 in applyImageWallpaper.
                boolean isLock = (boolean) chain.getArg(2);
                MainHook.sIsLockscreenWallpaper.set(isLock);
                MainHook.log("[AOD]: applyGalleryWallpaper isLock=" + isLock);
                try {
                    return chain.proceed();
                } finally {
                    MainHook.sIsLockscreenWallpaper.remove();
                }
            });
            MainHook.log("[AOD]: Hook applyGalleryWallpaper OK");
        } catch (Throwable t) {
            MainHook.logError("[AOD]: Hook applyGalleryWallpaper failed", t);
        }

    }

    /**
     * Skips cropBitmap during a home wallpaper apply and returns the original
     * bitmap instead.
     * <p>
     * Lockscreen apply (isLock=true) still goes through the normal cropBitmap.
     */
    private static void hookAodTemplateApiCrop(ClassLoader cl) {
        try {
            Class<?> wallpaperPositionInfoClass = cl.loadClass(
                    "com.miui.keyguard.editor.data.bean.WallpaperPositionInfo");

            Class<?> templateApiClass = XH.findClass(
                    "com.miui.keyguard.editor.data.template.TemplateApiImpl", cl);
            Method cropBitmap = XH.findMethodExact(templateApiClass, "cropBitmap",
                    Bitmap.class, wallpaperPositionInfoClass, boolean.class);

            MainHook.xposed().hook(cropBitmap).intercept(chain -> {
                // args: (Bitmap input, WallpaperPositionInfo positionInfo, boolean)
                Boolean isLock = MainHook.sIsLockscreenWallpaper.get();
                // A null flag means cropBitmap was reached outside either apply hook. That case
                // falls to the home branch below, so only an explicit true keeps the stock crop.
                if (isLock != null && isLock) {
                    MainHook.log("[AOD]: cropBitmap allowing normal crop for lockscreen wallpaper");
                    return chain.proceed();
                }
                // For home wallpaper: skip cropping, return the original bitmap.
                Bitmap original = (Bitmap) chain.getArg(0);
                // With a null input there is nothing to hand back, so the stock method decides the
                // result.
                if (original != null) {
                    MainHook.log("[AOD]: cropBitmap intercepted for home wallpaper, returning original "
                            + original.getWidth() + "x" + original.getHeight());
                    return original;
                }
                return chain.proceed();
            });
            MainHook.log("[AOD]: Hook TemplateApiImpl.cropBitmap OK");
        } catch (Throwable t) {
            MainHook.logError("[AOD]: Hook TemplateApiImpl.cropBitmap failed", t);
        }
    }

    /**
     * After EditorApplication.onCreate, registers the scroll observer and sets
     * the secure setting pref_key_wallpaper_screen_scrolled_span to 1
     * (single-screen).
     */
    private static void hookAodEditorApplication(ClassLoader cl) {
        try {
            Class<?> clazz = XH.findClass("com.miui.kg.editor.EditorApplication", cl);
            Method method = XH.findMethodExact(clazz, "onCreate");

            MainHook.xposed().hook(method).intercept(chain -> {
                // The stock onCreate runs first, so the application is set up before it is used as
                // a Context, and its result is returned unchanged.
                Object result = chain.proceed();

                Context context = (Context) chain.getThisObject();
                MainHook.registerScrollObserver(context);

                // The observer is registered before this write. The write repeats on every editor
                // start, so any span value stored earlier is replaced by 1.
                Settings.Secure.putInt(context.getContentResolver(),
                        "pref_key_wallpaper_screen_scrolled_span", 1);
                MainHook.log("[AOD]: EditorApplication.onCreate, forced scroll=1");
                return result;
            });
            MainHook.log("[AOD]: Hook EditorApplication.onCreate OK");
        } catch (Throwable t) {
            MainHook.logError("[AOD]: Hook EditorApplication.onCreate failed", t);
        }
    }

}
