/*
 * Makes a streaming wallpaper renderer report its desktop renderer's surface size, but only while
 * its engine is the active, non-preview wallpaper for both home and lock screens on the default
 * display. install resolves the host classes, fields and methods by reflection and checks their
 * types before hooking anything. A hook on the engine's surface method records which engine owns
 * each renderer in a weak map. The size hook reads that map back, so a renderer's size is replaced
 * only after the first hook has run for it. Any failure inside a call falls back to the original
 * method and is logged at most once.
 */
package com.jalderex.wallpaperscrollfix;

import android.app.WallpaperManager;
import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class StreamingWallpaperScrollSize {
    private static final String HOST = "com.miui.miwallpaper.";
    private static final String TAG = "StreamingWallpaperScrollSize";

    private StreamingWallpaperScrollSize() {
    }

    static void install(ClassLoader loader) {
        try {
            Class<?> streamEngine = XH.findClass(HOST + "wallpaperservice.impl.StreamingImageEngineImpl", loader);
            Class<?> imageEngine = XH.findClass(HOST + "wallpaperservice.impl.ImageEngineImpl", loader);
            Class<?> engineWrapper = XH.findClass(HOST + "wallpaperservice.UniversalWallpaper$UniversalEngine", loader);
            Class<?> engineService = XH.findClass(HOST + "wallpaperservice.service.EngineService", loader);
            Class<?> streamRenderer = XH.findClass(HOST + "container.openGL.StreamAnimImageWallpaperRenderer", loader);
            Class<?> desktopRenderer = XH.findClass(HOST + "container.openGL.DesktopAnimImageWallpaperRenderer", loader);

            // typedField throws on a type mismatch, and the outer catch turns that into one
            // warning with no hooks installed.
            Field renderer = typedField(streamEngine, "Z", streamRenderer);
            Field wrapper = typedField(imageEngine, "g", engineWrapper);
            Field currentEngine = typedField(engineWrapper, "f", engineService);
            Field desktop = typedField(streamRenderer, "g", desktopRenderer);
            Field scrollEnabled = typedField(desktopRenderer, "d", boolean.class);
            Method desktopSize = XH.findMethodExact(desktopRenderer, "reportSurfaceSize");
            Method streamSize = XH.findMethodExact(streamRenderer, "reportSurfaceSize");
            // Both methods must return Size, because the size hook casts the desktop result and
            // returns it in place of the stream result.
            if (desktopSize.getReturnType() != Size.class || streamSize.getReturnType() != Size.class) {
                Log.w(TAG, "scroll size unavailable: renderer method changed");
                return;
            }

            // Remembers which stream engine owns each stream renderer.
            Map<Object, WeakReference<Object>> owners = new WeakHashMap<>();
            // Shared by both hooks, so repeated failures in either produce a single warning in
            // total.
            AtomicBoolean loggedFailure = new AtomicBoolean();
            MainHook.xposed().hook(XH.findMethodExact(streamEngine, "x", SurfaceHolder.class))
                    .intercept(chain -> {
                        // The original runs first so the renderer field already holds whatever
                        // renderer this call assigned.
                        Object result = chain.proceed();
                        try {
                            Object engine = chain.getThisObject();
                            Object currentRenderer = renderer.get(engine);
                            if (currentRenderer != null) {
                                synchronized (owners) {
                                    // Weak keys and weak values let both renderer and engine be
                                    // collected. A later call for the same renderer replaces its
                                    // owner.
                                    owners.put(currentRenderer, new WeakReference<>(engine));
                                }
                            }
                        } catch (ReflectiveOperationException failure) {
                            warnOnce(loggedFailure, failure);
                        }
                        return result;
                    });

            MainHook.xposed().hook(streamSize).intercept(chain -> {
                // Each break leaves the try block and falls through to the original method's size.
                lookup:
                try {
                    Object currentRenderer = chain.getThisObject();
                    Object engine;
                    synchronized (owners) {
                        WeakReference<Object> reference = owners.get(currentRenderer);
                        engine = reference == null ? null : reference.get();
                    }
                    // The engine may have switched to another renderer since it was recorded, so a
                    // stale mapping falls back.
                    if (engine == null || renderer.get(engine) != currentRenderer) {
                        break lookup;
                    }

                    WallpaperService.Engine owner = (WallpaperService.Engine) wrapper.get(engine);
                    if (!isActiveSharedEngine(owner, engine, currentEngine)) {
                        break lookup;
                    }
                    Object desktopRendererForStream = desktop.get(currentRenderer);
                    // Only a desktop renderer whose boolean d field is true lends its size.
                    if (desktopRendererForStream == null || !scrollEnabled.getBoolean(desktopRendererForStream)) {
                        break lookup;
                    }
                    Size size = (Size) desktopSize.invoke(desktopRendererForStream);
                    // A degenerate size such as 0x1920 is rejected and the stream renderer's own
                    // size is used.
                    if (size == null || size.getWidth() <= 0 || size.getHeight() <= 0) {
                        break lookup;
                    }
                    // Re-check the engine before handing out the desktop size.
                    if (!isActiveSharedEngine(owner, engine, currentEngine)) {
                        break lookup;
                    }
                    return size;
                } catch (Throwable failure) {
                    warnOnce(loggedFailure, failure);
                }
                return chain.proceed();
            });
            Log.i(TAG, "stream scroll size hook installed");
        } catch (Throwable failure) {
            Log.w(TAG, "stream scroll size hook unavailable", failure);
        }
    }

    /**
     * Returns true only for a non-preview engine whose flags equal exactly SYSTEM|LOCK, whose
     * current engine field points back to this engine, and whose display is the default one. A
     * wallpaper set for only one screen fails the flag test.
     */
    private static boolean isActiveSharedEngine(WallpaperService.Engine owner, Object engine, Field currentEngine)
            throws IllegalAccessException {
        if (owner == null
                || owner.isPreview()
                || owner.getWallpaperFlags() != (WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK)
                || currentEngine.get(owner) != engine) {
            return false;
        }

        // A missing context or display counts as inactive.
        Context context = owner.getDisplayContext();
        Display display = context == null ? null : context.getDisplay();
        return display != null && display.getDisplayId() == Display.DEFAULT_DISPLAY;
    }

    /**
     * The type check uses exact equality, so a subclass type also fails. setAccessible lets the
     * hooks read private fields.
     */
    private static Field typedField(Class<?> owner, String name, Class<?> type)
            throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        if (field.getType() != type) {
            throw new NoSuchFieldException(owner.getName() + "." + name + " has unexpected type");
        }
        field.setAccessible(true);
        return field;
    }

    private static void warnOnce(AtomicBoolean logged, Throwable failure) {
        // compareAndSet lets only the first caller log, even when several threads fail at once.
        if (logged.compareAndSet(false, true)) {
            Log.w(TAG, "stream scroll size failed", failure);
        }
    }
}
