/*
 * Replaces a renderer's resetAnimatorHideStatus call with a startGlassAnim call, but only while a
 * qualifying desktop engine's task is running and a chain of reflective checks passes. The task's
 * run hook stores the engine in a thread-local for the length of that call, and the reset hook on
 * the same thread reads it. startSharedWake then checks the renderer, the controller, the window
 * and the effect ids, calls V, checks again and starts the animation. If any check fails or
 * throws, the original reset runs instead, and only the first such failure is logged.
 */
package com.jalderex.wallpaperscrollfix;

import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TabletWallpaperWakeFix {
    private static final String TAG = "WallpaperTabletWakeFix";
    private static final String HOST = "com.miui.miwallpaper.";
    /**
     * Compared with the task's int field a; a task of any other kind runs without marking an
     * engine.
     */
    private static final int DESKTOP_WAKE_RESET = 9;
    /**
     * Holds the engine only inside a marked run on this thread, so a reset on another thread, or
     * outside that run, reads null and proceeds normally.
     */
    private final ThreadLocal<Object> wakeEngine = new ThreadLocal<>();
    /**
     * Flipped once by compareAndSet, so later fallbacks from this instance are not logged again.
     */
    private final AtomicBoolean reportedFailure = new AtomicBoolean();
    private final Class<?> desktopEngineClass;

    private final Class<?> animatorClass;
    private final Field taskKind;
    private final Field taskEngine;
    private final Field desktopRenderer;
    private final Field engineController;
    private final Field engineWindow;
    private final Field windowListener;
    private final Field listenerWindow;
    private final Field keyguardLayout;
    private final Field registeredListeners;
    private final Field locked;
    private final Field screenOn;
    private final Field animator;
    private final Method sameImage;
    private final Method miuiWallpaper;
    private final Method sameNativeEffect;
    private final Method manager;
    private final Method effectId;
    private final Method shaderId;
    private final Method sameBlur;
    private final Method effectType;
    private final Method systemEffectType;
    private final Method glassId;
    private final Method effectShown;
    private final Method prepareRender;
    private final Method startWake;
    private final Method windowSurface;
    private final Method reset;
    private final Method run;

    /**
     * Every lookup throws on a missing class or member, and field() also throws on a wrong field
     * type, so construction either resolves every handle or fails before any hook is installed.
     */
    private TabletWallpaperWakeFix(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> task = XH.findClass("l1.a", loader);
        desktopEngineClass = XH.findClass(HOST + "wallpaperservice.impl.desktop.DesktopImageEngineImpl", loader);
        Class<?> engine = XH.findClass(HOST + "wallpaperservice.impl.ImageEngineImpl", loader);
        Class<?> window = XH.findClass(HOST + "wallpaperservice.UniversalWallpaper$UniversalEngine", loader);
        Class<?> keyguardWindow = XH.findClass(HOST + "wallpaperservice.MiuiKeyguardPictorialWallpaper$KeyguardEngine", loader);
        Class<?> controller = XH.findClass(HOST + "manager.WallpaperServiceController", loader);
        Class<?> managerClass = XH.findClass(HOST + "server.MiuiWallpaperManagerService", loader);
        Class<?> systemSettings = XH.findClass(HOST + "utils.SystemSettingUtils", loader);
        Class<?> renderer = XH.findClass(HOST + "opengl.AnimImageWallpaperRenderer", loader);
        Class<?> desktopRendererClass = XH.findClass(
                HOST + "container.openGL.DesktopAnimImageWallpaperRenderer", loader);
        animatorClass = XH.findClass(HOST + "opengl.ordinary.AnimatorProgram", loader);
        taskKind = field(task, "a", int.class);
        taskEngine = field(task, "b", desktopEngineClass);
        desktopRenderer = field(desktopEngineClass, "H", desktopRendererClass);
        engineController = field(engine, "q", controller);
        engineWindow = field(engine, "g", window);
        // Read without a type check; its declared type is then the listener type that
        // enclosingWindow must match.
        windowListener = window.getDeclaredField("t");
        windowListener.setAccessible(true);
        // May be null, in which case keyguardLayerHidden treats any non-null listener in slot 2 as
        // not hidden.
        listenerWindow = enclosingWindow(windowListener.getType(), window, loader);
        keyguardLayout = field(keyguardWindow, "w", WindowManager.LayoutParams.class);
        registeredListeners = field(controller, "r", Map.class);
        locked = field(controller, "b", boolean.class);
        screenOn = field(controller, "a", boolean.class);
        // mAnimator is declared on the renderer's superclass, so it is looked up there, but it is
        // read from the renderer instance.
        animator = field(renderer.getSuperclass(), "mAnimator", animatorClass);
        sameImage = XH.findMethodExact(controller, "o");
        miuiWallpaper = XH.findMethodExact(controller, "y");
        sameNativeEffect = XH.findMethodExact(controller, "b");
        manager = XH.findMethodExact(managerClass, "p");
        effectId = XH.findMethodExact(managerClass, "n", int.class);
        shaderId = XH.findMethodExact(managerClass, "x", int.class);
        sameBlur = XH.findMethodExact(managerClass, "F");
        effectType = XH.findMethodExact(animatorClass, "getEffectType");
        systemEffectType = XH.findMethodExact(systemSettings, "i", int.class);
        glassId = XH.findMethodExact(animatorClass, "getGlassId");
        effectShown = XH.findMethodExact(animatorClass, "isShowAnimatorStatus");
        prepareRender = XH.findMethodExact(engine, "V");
        startWake = XH.findMethodExact(renderer, "startGlassAnim");
        windowSurface = XH.findMethodExact(window, "c");
        reset = XH.findMethodExact(renderer, "resetAnimatorHideStatus");
        run = XH.findMethodExact(task, "run");
    }

    /**
     * Construction and hooking failures are caught here, so the host process keeps running with
     * its own behaviour and no partial hook from this class.
     */
    static void install(ClassLoader loader) {
        try {
            new TabletWallpaperWakeFix(loader).hook();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            Log.w(TAG, "same-effect wake fix unavailable", exception);
        }
    }

    private void hook() {
        XposedInterface xposed = MainHook.xposed();
        // If hooking reset throws, run is never hooked and the exception reaches the catch in
        // install.
        xposed.hook(reset).intercept(this::replaceReset);
        xposed.hook(run).intercept(this::markDesktopWake);
    }

    /**
     * A read failure is reported and the task proceeds unmarked. The exact class comparison means
     * a subclass of the desktop engine is never marked.
     */
    private Object markDesktopWake(XposedInterface.Chain chain) throws Throwable {
        Object engine = null;
        try {
            if (taskKind.getInt(chain.getThisObject()) == DESKTOP_WAKE_RESET) engine = taskEngine.get(chain.getThisObject());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            reportFallback(exception);
        }
        if (engine == null || engine.getClass() != desktopEngineClass) return chain.proceed();
        // Restores the outer value instead of clearing it, so a nested marked run on the same
        // thread does not unmark the outer one.
        Object previous = wakeEngine.get();
        wakeEngine.set(engine);
        try {
            return chain.proceed();
        } finally {
            if (previous == null) wakeEngine.remove();
            else wakeEngine.set(previous);
        }
    }

    /**
     * Returning null skips the original reset entirely; that happens only when startSharedWake
     * returns true.
     */
    private Object replaceReset(XposedInterface.Chain chain) throws Throwable {
        Object engine = wakeEngine.get();
        if (engine == null) return chain.proceed();
        try {
            if (startSharedWake(engine, chain.getThisObject())) return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            reportFallback(exception);
        }
        return chain.proceed();
    }

    /**
     * The renderer must be the same object as the engine's H field. The ids for arguments 1 and 2
     * must match: home ids 5 and 5 with types 3 and 3 pass, but a home id of 0 fails. The shader
     * ids only need to be equal.
     */
    private boolean startSharedWake(Object engine, Object renderer) throws ReflectiveOperationException {
        Object controller = engineController.get(engine);
        if (desktopRenderer.get(engine) != renderer || !reusesDesktop(engine, controller)) return false;
        Object wallpaperManager = manager.invoke(null);
        int homeId = (int) effectId.invoke(wallpaperManager, 1);
        int shader = (int) shaderId.invoke(wallpaperManager, 1);
        int type = (int) systemEffectType.invoke(null, 1);
        Object program = animator.get(renderer);
        // Boxed equals compares the reflective results, so a null or non-Integer result for
        // argument 2 fails the check instead of throwing on unboxing.
        if (!(homeId > 0
                && Integer.valueOf(homeId).equals(effectId.invoke(wallpaperManager, 2))
                && type > 0
                && Integer.valueOf(type).equals(systemEffectType.invoke(null, 2))
                && Integer.valueOf(shader).equals(shaderId.invoke(wallpaperManager, 2))
                && Boolean.TRUE.equals(sameBlur.invoke(wallpaperManager))
                && matchesProgram(program, type, shader)
                && Boolean.TRUE.equals(effectShown.invoke(program)))) return false;

        // After V, the controller state and the current animator are read again, so the wake
        // starts only if both still qualify; if this returns false, the original reset still runs
        // after V has already run.
        prepareRender.invoke(engine);
        if (!reusesDesktop(engine, controller)) return false;
        if (!matchesProgram(animator.get(renderer), type, shader)) return false;
        startWake.invoke(renderer);
        return true;
    }

    private void reportFallback(Throwable failure) {
        if (reportedFailure.compareAndSet(false, true)) {
            // The throwable is passed to Log.w, so its stack trace appears with the message.
            Log.w(TAG, "same-effect wake fix fell back to Xiaomi reset", failure);
        }
    }

    /**
     * Requires a non-null controller with its b and a flags set, TRUE from o, y and b, and a
     * non-preview engine window on display 0. The window's own listener must sit in the map under
     * key 1, and key 2 must be empty or hidden. Both the platform surface and the SurfaceControl
     * returned by c must be valid.
     */
    private boolean reusesDesktop(Object engine, Object controller) throws ReflectiveOperationException {
        if (controller == null
                || !locked.getBoolean(controller)
                || !screenOn.getBoolean(controller)
                || !Boolean.TRUE.equals(sameImage.invoke(controller))
                || !Boolean.TRUE.equals(miuiWallpaper.invoke(null))
                || !Boolean.TRUE.equals(sameNativeEffect.invoke(controller))) return false;

        Object windowObject = engineWindow.get(engine);
        if (!(windowObject instanceof WallpaperService.Engine)) return false;
        WallpaperService.Engine window = (WallpaperService.Engine) windowObject;
        if (window.isPreview() || window.getDisplayContext().getDisplay().getDisplayId() != 0) return false;
        Object listener = windowListener.get(window);
        Object listenersObject = registeredListeners.get(controller);
        if (!(listenersObject instanceof Map)) return false;
        Map<?, ?> listeners = (Map<?, ?>) listenersObject;
        if (listener == null) return false;
        // get(1) and get(2) autobox to Integer keys and compare listeners by identity, so an equal
        // but distinct listener object fails.
        if (listeners.get(1) != listener || !keyguardLayerHidden(listeners.get(2))) return false;
        SurfaceHolder holder = window.getSurfaceHolder();
        Surface surface = holder == null ? null : holder.getSurface();
        if (surface == null || !surface.isValid()) return false;
        Object surfaceObject = windowSurface.invoke(window);
        return surfaceObject instanceof SurfaceControl && ((SurfaceControl) surfaceObject).isValid();
    }

    /**
     * An absent listener counts as hidden. Otherwise the listener must be of the listenerWindow
     * owner type, its window must be a keyguard engine, and that window's layout alpha must be
     * exactly 0f.
     */
    private boolean keyguardLayerHidden(Object listener) throws ReflectiveOperationException {
        if (listener == null) return true;
        if (listenerWindow == null || !listenerWindow.getDeclaringClass().isInstance(listener)) return false;
        Object window = listenerWindow.get(listener);
        if (!keyguardLayout.getDeclaringClass().isInstance(window)) return false;
        Object layout = keyguardLayout.get(window);
        return layout instanceof WindowManager.LayoutParams && ((WindowManager.LayoutParams) layout).alpha == 0f;
    }

    /**
     * Looks up the nested class named window's name plus "$2" and requires it to be assignable to
     * the listener field's type. It returns the first non-static field whose type is exactly
     * window, made accessible. A type mismatch, a RuntimeException during lookup, or no such field
     * yields null.
     */
    static Field enclosingWindow(Class<?> listenerType, Class<?> window, ClassLoader loader) {
        try {
            Class<?> listener = XH.findClass(window.getName() + "$2", loader);
            if (!listenerType.isAssignableFrom(listener)) return null;
            for (Field field : listener.getDeclaredFields()) {
                if (field.getType() == window && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    /**
     * The last test resolves the public startGlassAnim on the program's runtime class and requires
     * its declaring class to differ from AnimatorProgram, so a program that does not override it
     * fails. getMethod throws if there is no public startGlassAnim.
     */
    private boolean matchesProgram(Object program, int type, int shader) throws ReflectiveOperationException {
        return program != null
                && Integer.valueOf(type).equals(effectType.invoke(program))
                && Integer.valueOf(shader).equals(glassId.invoke(program))
                && program.getClass().getMethod("startGlassAnim").getDeclaringClass() != animatorClass;
    }

    /**
     * The field's declared type must be assignable to the requested type: a field typed as a
     * subclass passes, while one typed as a superclass or unrelated type throws
     * NoSuchFieldException naming owner.name.
     */
    private static Field field(Class<?> owner, String name, Class<?> type)
            throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        if (!type.isAssignableFrom(field.getType())) throw new NoSuchFieldException(owner.getName() + "." + name);
        field.setAccessible(true);
        return field;
    }
}
