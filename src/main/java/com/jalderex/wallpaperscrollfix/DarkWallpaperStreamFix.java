/*
 * Rewrites the dark-mode wallpaper restore in the MIUI wallpaper service so that one combined
 * home/lock streaming image engine keeps serving both slots. A hook on a configuration task's run
 * records, in a thread-local, the service instance whose task is running. A hook on the service's
 * restore method reads that record and, when canKeepCombined confirms the live engine state,
 * widens the home restore to both slots and drops the lock restore. The record is set before the
 * task body runs and put back afterwards, so the restore hook acts only while such a task runs on
 * the same thread.
 */
package com.jalderex.wallpaperscrollfix;

import static com.jalderex.wallpaperscrollfix.MainHook.xposed;
import static com.jalderex.wallpaperscrollfix.XH.callMethod;
import static com.jalderex.wallpaperscrollfix.XH.callStaticMethod;
import static com.jalderex.wallpaperscrollfix.XH.findClass;
import static com.jalderex.wallpaperscrollfix.XH.findMethodExact;
import static com.jalderex.wallpaperscrollfix.XH.getBooleanField;
import static com.jalderex.wallpaperscrollfix.XH.getObjectField;

import android.app.WallpaperManager;
import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

final class DarkWallpaperStreamFix {
    private static final String TAG = "DarkWallpaperStreamFix";
    private static final String HOST = "com.miui.miwallpaper.";
    private static final String SERVICE = HOST + "server.MiuiWallpaperManagerService";
    /**
     * HOME and LOCK equal the WallpaperManager FLAG_SYSTEM and FLAG_LOCK bits, so BOTH is 3, a
     * single wallpaper serving home and lock.
     */
    private static final int HOME = 1;
    private static final int LOCK = 1 << 1;
    private static final int BOTH = HOME | LOCK;

    private final Class<?> desktopEngine;
    private final Class<?> streamingEngine;
    private final Class<?> packageUtils;
    private final Class<?> wallpaperTypes;
    private final Class<?> effectUtils;
    private final Class<?> controller;
    /**
     * Service instance whose configuration task is running on this thread, or nothing; the run
     * hook sets and restores it and the restore hook compares against it.
     */
    private final ThreadLocal<Object> darkUpdate = new ThreadLocal<>();

    private DarkWallpaperStreamFix(ClassLoader loader) {
        desktopEngine = findClass(HOST + "wallpaperservice.ImageWallpaper$DesktopEngine", loader);
        streamingEngine = findClass(
                HOST + "wallpaperservice.impl.StreamingImageEngineImpl", loader);
        packageUtils = findClass(HOST + "utils.PackageUtils", loader);
        wallpaperTypes = findClass(HOST + "utils.WallpaperTypeUtils", loader);
        effectUtils = findClass(HOST + "utils.EffectUtils", loader);
        controller = findClass(HOST + "manager.WallpaperServiceController", loader);
    }

    static void install(ClassLoader loader) {
        // Folding devices and tablets are skipped unless the effect is forced.
        if (!MainHook.sForceEffectEnabled && WallpaperZoomFix.detectFoldOrTablet(loader)) return;
        // Any Throwable from resolving classes or hooking is only logged, so the host keeps
        // running without the guard.
        try {
            new DarkWallpaperStreamFix(loader).hook(loader);
            Log.i(TAG, "installed native dark configuration guard");
        } catch (Throwable t) {
            Log.w(TAG, "guard unavailable", t);
        }
    }

    private void hook(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> service = findClass(SERVICE, loader);
        Class<?> callback = findClass(SERVICE + "$1", loader);
        Class<?> runnable = findClass(HOST + "server.p", loader);
        Method runTask = findMethodExact(runnable, "run");
        Method update = findMethodExact(service, "R", String.class, int.class, String.class);
        Field action = runnable.getDeclaredField("a");
        Field callbackField = runnable.getDeclaredField("b");
        // The callback's reference to its service is located by field type, not by name.
        Field serviceField = enclosingField(callback, service);
        action.setAccessible(true);
        callbackField.setAccessible(true);

        // During a dark configuration update, the home restore is applied to both slots
        // and the separate lock restore is skipped.
        xposed().hook(update).intercept(chain -> {
            Object manager = darkUpdate.get();
            int which = (int) chain.getArg(1);
            String path = (String) chain.getArg(0);
            // Any mismatch runs the original restore unchanged: no recorded service, a different
            // service instance, effect not forced, mode policy not installed, a kind other than
            // "dark", or a slot other than exactly home or lock.
            if (manager == null || manager != chain.getThisObject()
                    || !MainHook.sForceEffectEnabled || !WallpaperModePolicy.isInstalled()
                    || !"dark".equals(chain.getArg(2)) || (which != HOME && which != LOCK)) {
                return chain.proceed();
            }
            if (!canKeepCombined(manager, which, path)) return chain.proceed();
            // The lock slot is already covered by the widened home restore, so the lock call
            // returns null without running the original.
            if (which == LOCK) return null;
            // For example R(path, 1, "dark") becomes R(path, 3, "dark"), keeping the path and
            // kind.
            return chain.proceed(new Object[]{path, BOTH, chain.getArg(2)});
        });

        // Remembers which service runs a configuration task on this thread.
        xposed().hook(runTask).intercept(chain -> {
            Object manager = null;
            try {
                Object taskCallback = callbackField.get(chain.getThisObject());
                // Only tasks whose action field is 0 and whose callback is the service's $1 class
                // are recorded; every other task runs unrecorded.
                if (action.getInt(chain.getThisObject()) == 0 && callback.isInstance(taskCallback))
                    manager = serviceField.get(taskCallback);
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                // If the fields no longer read as expected, the task still runs, just without a
                // record.
                Log.w(TAG, "configuration task shape changed", e);
            }
            if (manager == null) return chain.proceed();
            // Saving and restoring the previous value lets nested tasks on one thread leave the
            // outer record intact, and a thread that had none is left with none.
            Object previous = darkUpdate.get();
            darkUpdate.set(manager);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) darkUpdate.remove(); else darkUpdate.set(previous);
            }
        });
    }

    /**
     * True only when the live home engine is a desktop engine streaming a combined home/lock image
     * and the restored path is that slot's current file; any exception counts as false.
     */
    private boolean canKeepCombined(Object manager, int which, String path) {
        try {
            if (!Boolean.TRUE.equals(callStaticMethod(effectUtils, "e")))
                return false;
            Object currentController = callStaticMethod(controller, "m");
            Map<?, ?> engines = (Map<?, ?>) getObjectField(currentController, "r");
            // Engines are keyed by slot flag; the wrapper under key 1 holds the engine, found
            // through its supertype.
            Object wrapper = engines.get(HOME);
            if (wrapper == null) return false;
            Field field = enclosingField(wrapper.getClass(), desktopEngine.getSuperclass());
            Object engine = field.get(wrapper);
            if (!desktopEngine.isInstance(engine)
                    || !streamingEngine.isInstance(getObjectField(engine, "f")))
                return false;
            // Only a visible combined home/lock engine on the default display qualifies.
            WallpaperService.Engine window = (WallpaperService.Engine) engine;
            Context context = window.getDisplayContext();
            Display display = context == null ? null : context.getDisplay();
            SurfaceHolder holder = window.getSurfaceHolder();
            WallpaperManager system = (WallpaperManager) getObjectField(manager, "j");
            // getWallpaperId returns -1 when no lock wallpaper is set, and the flags must equal
            // exactly 3, not merely include home.
            if (window.isPreview() || display == null || display.getDisplayId() != Display.DEFAULT_DISPLAY
                    || holder == null || !holder.getSurface().isValid()
                    || window.getWallpaperFlags() != BOTH || system.getWallpaperId(LOCK) != -1)
                return false;
            // This flag selects which stored variant activePath reads for each slot.
            boolean dark = getBooleanField(manager, "b");
            String home = activePath(manager, HOME, dark);
            String lock = activePath(manager, LOCK, dark);
            if (home == null || lock == null) return false;
            if (!MainHook.sForceEffectEnabled
                    && Boolean.TRUE.equals(callMethod(currentController, "o")))
                return false;
            // For example, a LOCK restore qualifies only if its path equals the lock slot's
            // current file.
            return (which == HOME ? home : lock).equals(path);
        } catch (Throwable t) {
            Log.w(TAG, "could not verify combined native streaming state", t);
            return false;
        }
    }

    /**
     * Returns the slot's stored path only for an image or dark type whose owner PackageUtils.d
     * accepts, and only when the path names an existing regular file; otherwise null, so
     * canKeepCombined declines.
     */
    private String activePath(Object manager, int which, boolean dark) {
        Object data = callMethod(manager, "t", which);
        if (data == null) return null;
        String type = (String) callStaticMethod(wallpaperTypes, "a", getObjectField(data, "b"));
        Object owner = getObjectField(data, "j");
        if (("image".equals(type) || "dark".equals(type))
                && Boolean.TRUE.equals(callStaticMethod(packageUtils, "d", owner))) {
            String path = (String) callMethod(data, "c", dark);
            return path != null && !path.isEmpty() && new File(path).isFile() ? path : null;
        }
        return null;
    }

    /**
     * Returns the first field declared on owner itself, in reflection order, whose type is
     * enclosing or a subtype, made accessible; inherited fields are not searched, and no match
     * throws NoSuchFieldException, which reaches install.
     */
    private static Field enclosingField(Class<?> owner, Class<?> enclosing)
            throws NoSuchFieldException {
        for (Field field : owner.getDeclaredFields()) {
            if (enclosing.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new NoSuchFieldException(owner.getName() + " enclosing " + enclosing.getName());
    }
}
