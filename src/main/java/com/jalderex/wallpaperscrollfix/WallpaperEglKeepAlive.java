/*
 * Installs two hooks that make EffectUtils.e report true only while a KeyguardImageEngineImpl
 * instance is inside ImageEngineImpl.N on the current thread. The hook on N sets a thread-local
 * flag around the original call for keyguard instances, and the hook on e returns TRUE while that
 * flag is present, otherwise deferring to the original. A lookup failure stops installation at
 * that point with an error log, and if N no longer returns void nothing is hooked.
 */
package com.jalderex.wallpaperscrollfix;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;

/**
 * 锁屏（KeyguardImageEngineImpl）在 finishRendering（ImageEngineImpl.N）期间保持 EGL 存活：
 * 在该作用域内令 EffectUtils.e 返回 true。
 */
final class WallpaperEglKeepAlive {
    private static final String TAG = "WallpaperEglKeepAlive";

    /**
     * Thread-local, so the override affects only calls to e on the thread running N.
     */
    private static final ThreadLocal<Boolean> keepEgl = new ThreadLocal<>();
    /**
     * Limits the keep-alive log line to the first keyguard call that finds it unset.
     */
    private static boolean loggedSkip;

    private WallpaperEglKeepAlive() {
    }

    static void install(ClassLoader cl) {
        try {
            Class<?> engine = XH.findClass(
                    "com.miui.miwallpaper.wallpaperservice.impl.ImageEngineImpl", cl);
            Class<?> keyguardEngine = XH.findClass(
                    "com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardImageEngineImpl", cl);
            Method finish = XH.findMethodExact(engine, "N");
            if (finish.getReturnType() != void.class) {
                MainHook.log("[" + TAG + "]: ImageEngineImpl.N signature changed, skip");
                return;
            }
            XposedInterface xposed = MainHook.xposed();
            xposed.hook(finish).intercept(chain -> {
                // 只处理 keyguard 实例且不重入；其余直接走原始路径。
                if (keepEgl.get() != null || !keyguardEngine.isInstance(chain.getThisObject())) {
                    return chain.proceed();
                }
                keepEgl.set(Boolean.TRUE);
                try {
                    if (!loggedSkip) {
                        loggedSkip = true;
                        MainHook.log("[" + TAG + "]: keep keyguard EGL across finishRendering");
                    }
                    return chain.proceed();
                } finally {
                    // Cleared in finally so an exception cannot leave the flag set, which would
                    // keep e returning true on this thread.
                    keepEgl.remove();
                }
            });
            MainHook.log("[" + TAG + "]: Hook ImageEngineImpl.N OK (keyguard keep-alive)");

            Method hasAod = XH.findMethodExact(
                    XH.findClass("com.miui.miwallpaper.utils.EffectUtils", cl), "e");
            xposed.hook(hasAod)
                    // 仅在 finishRendering 作用域内返回 true，其余保持原判断。
                    .setPriority(52)
                    .intercept(chain -> keepEgl.get() != null ? Boolean.TRUE : chain.proceed());
            MainHook.log("[" + TAG + "]: Hook EffectUtils.e OK (keep-alive scope)");
        } catch (Throwable t) {
            MainHook.logError("[" + TAG + "]: install failed", t);
        }
    }
}
