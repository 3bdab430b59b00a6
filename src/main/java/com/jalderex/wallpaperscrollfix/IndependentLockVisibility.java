/*
 * Keeps a separate static lock wallpaper drawn by the keyguard picture engine when each slot has
 * its own static image. Four entry points, the renderer factory, the engine's alpha setter, the
 * engine's update and the lock image renderer's calls, each check through independentController
 * that both slots hold valid static images with positive wallpaper ids, then run the original
 * inside a thread-local Scope. While a Scope is open the effect-support check answers false, and a
 * Scope opened from the renderer's calls also makes the controller's layer and engine checks
 * answer false. A second thread-local marks a stream renderer during an update so its restart is
 * refused.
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
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps an independent static lock wallpaper visible on MIUI's Pictorial keyguard
 * engine when home and lock hold separate static images.
 */
final class IndependentLockVisibility {
    private static final String TAG = "WallpaperLockVisibility";
    private static final String HOST = "com.miui.miwallpaper.";
    private static final int HOME = 1;
    private static final int LOCK = 2;

    private final Class<?> pictorialService;
    private final Class<?> pictorialEngine;
    private final Class<?> lockImage;
    private final Class<?> lockStream;
    private final Class<?> wallpaperTypes;
    private final Class<?> owners;
    /**
     * Open Scope for this thread; only withIndependentLock sets and removes it.
     */
    private final ThreadLocal<Scope> scope = new ThreadLocal<>();
    /**
     * Stream renderer whose restart is refused while an update on this thread runs.
     */
    private final ThreadLocal<Object> rebindStream = new ThreadLocal<>();
    /**
     * Each flag lets its info line be logged at most once per installed instance; compareAndSet
     * keeps concurrent callers from both logging.
     */
    private final AtomicBoolean factoryReported = new AtomicBoolean();
    private final AtomicBoolean visibilityReported = new AtomicBoolean();

    static void install(ClassLoader loader) {
        // Only RuntimeException and LinkageError are caught, so any other failure from
        // construction or hooking reaches the caller.
        try {
            new IndependentLockVisibility(loader).hook(loader);
            Log.i(TAG, "independent static lock visibility guard installed");
        } catch (RuntimeException | LinkageError t) {
            Log.w(TAG, "independent static lock visibility guard unavailable", t);
        }
    }

    private IndependentLockVisibility(ClassLoader loader) {
        pictorialService = findClass(HOST + "wallpaperservice.MiuiKeyguardPictorialWallpaper", loader);
        pictorialEngine = findClass(pictorialService.getName() + "$KeyguardEngine", loader);
        lockImage = findClass(
                HOST + "wallpaperservice.impl.keyguard.KeyguardImageEngineImpl", loader);
        lockStream = findClass(
                HOST + "wallpaperservice.impl.keyguard.KeyguardStreamImageEngineImpl", loader);
        wallpaperTypes = findClass(HOST + "utils.WallpaperTypeUtils", loader);
        owners = findClass(HOST + "utils.PackageUtils", loader);
    }

    private void hook(ClassLoader loader) {
        Class<?> controller = findClass(HOST + "manager.WallpaperServiceController", loader);
        Class<?> effect = findClass(HOST + "utils.EffectUtils", loader);
        Method layer = findMethodExact(controller, "b");
        Method engine = findMethodExact(controller, "B");
        Method effectSupport = findMethodExact(effect, "e");
        Method factory = findMethodExact(wallpaperTypes, "b", pictorialService.getSuperclass(),
                String.class, boolean.class, int.class);
        Method alphaMethod = findMethodExact(pictorialEngine, "j", float.class, boolean.class);
        Method update = findMethodExact(pictorialEngine, "e", int.class, String.class);
        Method restartStream = findMethodExact(lockStream, "p", String.class);
        Method show = findMethodExact(lockImage, "a");
        Method fadeIn = findMethodExact(lockImage, "d");
        Method cropLayout = findMethodExact(lockImage, "r");

        // Inside an independent lock scope the stream effect is reported as off.
        xposed().hook(effectSupport).setPriority(51)
                .intercept(chain -> scope.get() == null
                        ? chain.proceed() : Boolean.valueOf(false));
        xposed().hook(layer).intercept(this::sameLayer);
        xposed().hook(engine).intercept(this::sameLayer);
        xposed().hook(factory).intercept(this::create);
        xposed().hook(alphaMethod).intercept(this::setAlpha);
        xposed().hook(update).intercept(this::update);
        // FALSE is returned without restarting only for the exact instance marked by update on
        // this thread; other instances restart normally.
        xposed().hook(restartStream).intercept(chain -> chain.getThisObject() == rebindStream.get()
                ? Boolean.FALSE : chain.proceed());
        // These three renderer methods share the show handler, which opens a Scope with visibility
        // set.
        for (Method method : new Method[]{show, fadeIn, cropLayout}) {
            xposed().hook(method).intercept(this::show);
        }
    }

    private Object create(XposedInterface.Chain chain) throws Throwable {
        Object window = chain.getArg(0);
        // Only a picture-service window, a static type, a true third argument and a mode including
        // the lock bit qualify; mode 3 does, mode 1 does not.
        if (!pictorialService.isInstance(window) || !isStatic(chain.getArg(1))
                || !Boolean.TRUE.equals(chain.getArg(2))
                || (((Integer) chain.getArg(3)) & LOCK) == 0) return chain.proceed();
        Object controller = null;
        try {
            controller = independentController(engineOf(window));
        } catch (RuntimeException | LinkageError ignored) {
            // Unexpected shapes leave the call untouched.
        }
        if (controller == null) return chain.proceed();
        // A Scope without visibility makes the effect check answer false during the factory call
        // while leaving the layer checks alone.
        Object renderer = withIndependentLock(chain, controller, false);
        if (lockImage.isInstance(renderer)
                && factoryReported.compareAndSet(false, true))
            Log.i(TAG, "selected drawable renderer for independent static Pictorial lock");
        return renderer;
    }

    private Object setAlpha(XposedInterface.Chain chain) throws Throwable {
        // Only a change to full opacity outside any Scope is considered; alpha 0.5f or a nested
        // call passes straight through.
        if (((Float) chain.getArg(0)) != 1f || scope.get() != null) return chain.proceed();
        WallpaperService.Engine engine = (WallpaperService.Engine) chain.getThisObject();
        Object controller = null;
        try {
            Object target = getObjectField(engine, "f");
            // The engine's current renderer must link back to it, as isCurrent checks.
            if (isCurrent(engine, target)) {
                controller = independentController(engine);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Unexpected shapes leave the call untouched.
        }
        return controller == null ? chain.proceed() : withIndependentLock(chain, controller, false);
    }

    private Object update(XposedInterface.Chain chain) throws Throwable {
        // Applies to a static type whose flags include the lock bit or bit 3, so flags 2 or 8
        // qualify and 1 does not, and never while a rebind is already running on this thread.
        if (!isStatic(chain.getArg(1)) || (((Integer) chain.getArg(0)) & (LOCK | (1 << 3))) == 0
                || rebindStream.get() != null) return chain.proceed();
        WallpaperService.Engine engine = (WallpaperService.Engine) chain.getThisObject();
        Object stream = null;
        try {
            Object instance = getObjectField(engine, "f");
            if (lockStream.isInstance(instance) && isCurrent(engine, instance)
                    && independentController(engine) != null) stream = instance;
        } catch (RuntimeException | LinkageError ignored) {
            // Unexpected shapes leave the call untouched.
        }
        if (stream == null) return chain.proceed();
        // The current stream renderer must not be reused while the update runs.
        rebindStream.set(stream);
        try {
            return chain.proceed();
        } finally {
            // Removing instead of restoring suffices because entry is refused while a stream is
            // already marked.
            rebindStream.remove();
        }
    }

    private Object show(XposedInterface.Chain chain) throws Throwable {
        // A call already inside a Scope runs unchanged.
        if (scope.get() != null) return chain.proceed();
        Object controller = null;
        try {
            Object instance = chain.getThisObject();
            // Field g of the renderer is its owning engine, the same back link isCurrent checks.
            Object owner = getObjectField(instance, "g");
            if (pictorialEngine.isInstance(owner)
                    && isCurrent((WallpaperService.Engine) owner, instance))
                controller = independentController((WallpaperService.Engine) owner);
        } catch (RuntimeException | LinkageError ignored) {
            // Unexpected shapes leave the call untouched.
        }
        return controller == null ? chain.proceed() : withIndependentLock(chain, controller, true);
    }

    /**
     * Acts only inside a visibility Scope and only for the controller recorded in it; the original
     * still runs so a true result can be logged once, but the caller always receives false.
     */
    private Object sameLayer(XposedInterface.Chain chain) throws Throwable {
        Scope active = scope.get();
        if (active == null || !active.visibility || active.controller != chain.getThisObject())
            return chain.proceed();
        Object result = chain.proceed();
        if (Boolean.TRUE.equals(result)
                && visibilityReported.compareAndSet(false, true)) {
            Log.i(TAG, "keeping actual independent static lock visible");
        }
        return false;
    }

    private Object withIndependentLock(XposedInterface.Chain chain, Object controller,
                                       boolean visibility) throws Throwable {
        // An open Scope is kept, so a nested call runs under the outer controller and visibility;
        // removing in finally is correct because only the outermost call sets it.
        if (scope.get() != null) return chain.proceed();
        scope.set(new Scope(controller, visibility));
        try {
            return chain.proceed();
        } finally {
            scope.remove();
        }
    }

    /**
     * Requires a two-way link: the renderer's field d must be a picture service whose engine is
     * this engine, the engine's field f must be this renderer, and the renderer's field g must be
     * this engine, so a stale renderer fails.
     */
    private boolean isCurrent(WallpaperService.Engine engine, Object target) {
        if (!lockImage.isInstance(target) && !lockStream.isInstance(target)) return false;
        Object owner = getObjectField(target, "d");
        return pictorialService.isInstance(owner) && engine == engineOf(owner)
                && getObjectField(engine, "f") == target && getObjectField(target, "g") == engine;
    }

    private WallpaperService.Engine engineOf(Object window) {
        Object value = getObjectField(window, "d");
        // Null when the window's field d is not a keyguard engine, which makes
        // independentController fail for that window.
        return pictorialEngine.isInstance(value) ? (WallpaperService.Engine) value : null;
    }

    /**
     * Returns the engine's controller only when the engine has the lock flag, both slots pass
     * validStaticSlot for the current dark flag and both wallpaper ids are positive; otherwise
     * null, and every caller then runs the original unchanged.
     */
    private Object independentController(WallpaperService.Engine engine) {
        if (!WallpaperModePolicy.hasFlags(engine, LOCK)) return null;
        Object controller = getObjectField(engine, "o");
        Object manager = getObjectField(controller, "m");
        boolean dark = getBooleanField(manager, "b");
        if (!validStaticSlot(manager, HOME, dark) || !validStaticSlot(manager, LOCK, dark))
            return null;
        WallpaperManager system = (WallpaperManager) getObjectField(manager, "j");
        return system.getWallpaperId(HOME) > 0 && system.getWallpaperId(LOCK) > 0
                ? controller : null;
    }

    /**
     * Same test as a stored slot path: image or dark type, owner accepted by PackageUtils.d, and a
     * non-empty path naming an existing file.
     */
    private boolean validStaticSlot(Object manager, int which, boolean dark) {
        Object data = callMethod(manager, "t", which);
        if (data == null || !isStatic(callStaticMethod(wallpaperTypes, "a", getObjectField(data, "b")))
                || !Boolean.TRUE.equals(callStaticMethod(owners, "d", getObjectField(data, "j"))))
            return false;
        Object path = callMethod(data, "c", dark);
        // A non-String result fails the pattern and counts as invalid.
        return path instanceof String value && !value.isEmpty() && new File(value).isFile();
    }

    private static boolean isStatic(Object type) {
        return "image".equals(type) || "dark".equals(type);
    }

    /**
     * visibility is true only for Scopes opened from the renderer's calls, and sameLayer acts only
     * on those.
     */
    private record Scope(Object controller, boolean visibility) {
    }
}
