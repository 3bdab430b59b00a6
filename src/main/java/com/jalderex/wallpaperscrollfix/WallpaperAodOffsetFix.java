/*
 * Shifts the wallpaper surface's on-screen position by an offset read from the lock-screen
 * wallpaper result on the default display, scaled by the wallpaper's current scale. The keyguard
 * panel hook opens a per-thread Lookup, and the window-manager wallpaper hook fills it. Once both
 * the lock and home answers have arrived, it publishes a shared Target that lasts four seconds.
 * The frame-draw hook opens a per-thread Frame, the setScale hook records the transaction, surface
 * and scale applied to the target's layer, and the setPosition hook rewrites the next matching
 * position once. All reflective handles are resolved in install before any hook is attached.
 */
package com.jalderex.wallpaperscrollfix;

import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceControl;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;

final class WallpaperAodOffsetFix {
    private static final String TAG = "WallpaperAodOffsetFix";

    private static final String VIEW_ROOT = "android.view.ViewRootImpl";
    private static final String FRAME_CALLBACK = "lambda$addKeyguardDrawingCallback$27";
    private static final String KEYGUARD_PANEL = "com.android.keyguard.panel.KeyguardPanelViewController";

    /**
     * How long a published Target stays usable after it is built, measured on the elapsed-realtime
     * clock.
     */
    private static final long ACTIVE_MS = 4_000L;
    /**
     * Set only while startLinkage runs on this thread, so wallpaper reads made outside that call
     * are ignored.
     */
    private static final ThreadLocal<Lookup> LOOKUP = new ThreadLocal<>();
    /**
     * Set only while a frame callback runs with a live target, so the transaction hooks act only
     * inside such a draw.
     */
    private static final ThreadLocal<Frame> DRAWING = new ThreadLocal<>();
    /**
     * Makes sure that only the first read failure in the process is logged.
     */
    private static final AtomicBoolean REPORTED_FAILURE = new AtomicBoolean();

    /**
     * Written on the animation-preparation thread and read on the draw thread, hence volatile;
     * null means no correction is pending.
     */
    private static volatile Target activeTarget;

    /**
     * Reflective handles filled once by install and read by the hooks afterwards.
     */
    private static Method getLayerId;
    private static Method getPosition;
    private static Method getDisplayManager;
    private static Method getRealDisplay;
    private static Field targetSurface;

    private WallpaperAodOffsetFix() {
    }

    static void install(ClassLoader loader) {
        try {
            Class<?> viewRoot = XH.findClass(VIEW_ROOT, loader);
            Class<?> keyguardPanel = XH.findClass(KEYGUARD_PANEL, loader);
            Class<?> windowManager = XH.findClass(
                    "android.view.IWindowManager$Stub$Proxy", loader);
            Class<?> animationTarget = XH.findClass(
                    "android.view.WallpaperAnimationTarget", loader);
            Class<?> displayManager = XH.findClass(
                    "android.hardware.display.DisplayManagerGlobal", loader);

            // Every lookup comes before the first hook, so a missing member throws into the outer
            // catch before anything is hooked.
            Method draw = findUniqueMethod(viewRoot, FRAME_CALLBACK);
            Method prepareAnimation = findUniqueMethod(keyguardPanel, "linkageViewAnim$default");
            Method wallpaperConfig = XH.findMethodExact(windowManager,
                    "getWallpaperByShowWhenLocked", int.class, boolean.class);
            Method scale = XH.findMethodExact(SurfaceControl.Transaction.class,
                    "setScale", SurfaceControl.class, float.class, float.class);
            Method position = XH.findMethodExact(SurfaceControl.Transaction.class,
                    "setPosition", SurfaceControl.class, float.class, float.class);
            getLayerId = XH.findMethodExact(SurfaceControl.class, "getLayerId");
            getPosition = XH.findMethodExact(animationTarget, "getPositionArray");
            targetSurface = findSurfaceField(animationTarget);
            getDisplayManager = XH.findMethodExact(displayManager, "getInstance");
            getRealDisplay = XH.findMethodExact(displayManager, "getRealDisplay", int.class);

            var xposed = MainHook.xposed();
            xposed.hook(position).intercept(WallpaperAodOffsetFix::setPosition);
            xposed.hook(scale).intercept(WallpaperAodOffsetFix::setScale);
            xposed.hook(draw).intercept(WallpaperAodOffsetFix::draw);
            xposed.hook(wallpaperConfig).intercept(WallpaperAodOffsetFix::readWallpaper);
            xposed.hook(prepareAnimation).intercept(WallpaperAodOffsetFix::startLinkage);

            // Deoptimization failures, including a missing member, are swallowed, so neither call
            // can abort install.
            deoptimize(xposed, viewRoot, "$r8$lambda$XuRzFU0WvTIJ6pjkVFkE4IZ0hlk");
            try {
                deoptimize(xposed,
                        XH.findClass("android.view.ViewRootImpl$$ExternalSyntheticLambda32", loader),
                        "onFrameDraw");
            } catch (RuntimeException ignored) {
                // The synthetic lambda class is optional.
            }
        } catch (Throwable t) {
            Log.w(TAG, "Wallpaper AOD offset fix unavailable on this build", t);
        }
    }

    /**
     * Requires exactly one declared method with this name, whatever its parameters, so that a name
     * shared by overloads fails loudly instead of hooking the wrong one.
     */
    private static Method findUniqueMethod(Class<?> type, String name) {
        Method found = null;
        for (Method method : type.getDeclaredMethods()) {
            if (!name.equals(method.getName())) continue;
            if (found != null) {
                throw new IllegalStateException("Ambiguous " + type.getName() + "." + name);
            }
            found = method;
        }
        if (found == null) {
            throw new IllegalStateException("Missing " + type.getName() + "." + name);
        }
        found.setAccessible(true);
        return found;
    }

    /**
     * Picks the single instance field typed SurfaceControl; zero or several such fields throw,
     * which makes install give up.
     */
    private static Field findSurfaceField(Class<?> type) {
        Field found = null;
        for (Field field : type.getDeclaredFields()) {
            if (field.getType() != SurfaceControl.class
                    || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (found != null) {
                throw new IllegalStateException("Ambiguous wallpaper surface");
            }
            found = field;
        }
        if (found == null) {
            throw new IllegalStateException("Missing wallpaper surface");
        }
        found.setAccessible(true);
        return found;
    }

    private static void deoptimize(XposedInterface xposed, Class<?> type, String name) {
        try {
            xposed.deoptimize(findUniqueMethod(type, name));
        } catch (Throwable ignored) {
            // Deoptimization is best effort.
        }
    }

    private static Object startLinkage(XposedInterface.Chain chain) throws Throwable {
        // A nested call reuses the outer Lookup and leaves the published target alone.
        if (LOOKUP.get() != null) return chain.proceed();

        // Clears the previous target first so a stale offset cannot be applied while a new one is
        // being gathered.
        activeTarget = null;
        Lookup lookup = new Lookup();
        LOOKUP.set(lookup);
        try {
            return chain.proceed();
        } finally {
            LOOKUP.remove();
        }
    }

    private static Object readWallpaper(XposedInterface.Chain chain) throws Throwable {
        Object result = chain.proceed();
        Lookup lookup = LOOKUP.get();
        // Runs the real call first so the result can be recorded; calls for other displays or
        // outside a linkage pass through untouched.
        if (lookup == null || (Integer) chain.getArg(0) != Display.DEFAULT_DISPLAY) {
            return result;
        }

        try {
            boolean lockScreen = (Boolean) chain.getArg(1);
            // The boolean argument selects the lock-screen or home answer; the saw flags record
            // that a call happened even when it returned null.
            if (lockScreen) {
                lookup.sawLock = true;
                lookup.lock = result;
            } else {
                lookup.sawHome = true;
                lookup.home = result;
            }
            if (lookup.sawLock && lookup.sawHome) {
                activeTarget = createTarget(lookup);
            }
        } catch (Throwable t) {
            // A failed read withdraws any target, so no offset is applied from half-read data.
            activeTarget = null;
            reportFailure(t);
        }
        return result;
    }

    private static Target createTarget(Lookup lookup) throws ReflectiveOperationException {
        // A target is built only when the lock-screen call returned an object and the home call
        // returned null.
        if (lookup.lock == null || lookup.home != null) return null;

        Object surface = targetSurface.get(lookup.lock);
        float[] animationPosition = (float[]) getPosition.invoke(lookup.lock);
        if (surface == null
                || animationPosition == null
                || animationPosition.length < 2
                || !Float.isFinite(animationPosition[0])
                || !Float.isFinite(animationPosition[1])) {
            return null;
        }

        int layerId = (Integer) getLayerId.invoke(surface);
        // A negative layer id or a zero offset leaves nothing to correct.
        if (layerId < 0
                || (animationPosition[0] == 0f && animationPosition[1] == 0f)) {
            return null;
        }

        Object displayManager = getDisplayManager.invoke(null);
        Display display = (Display) getRealDisplay.invoke(displayManager, Display.DEFAULT_DISPLAY);
        if (display == null) return null;

        Point size = new Point();
        display.getRealSize(size);
        // The real display size supplies the width and height used later to rebuild the stock
        // pivot position.
        if (size.x <= 0 || size.y <= 0) return null;

        return new Target(layerId, animationPosition[0], animationPosition[1], size.x, size.y);
    }

    private static Object draw(XposedInterface.Chain chain) throws Throwable {
        Target target = activeTarget;
        // Expired targets and re-entrant draws on the same thread run unchanged.
        if (target == null
                || SystemClock.elapsedRealtime() > target.expiresAtMs
                || DRAWING.get() != null) {
            return chain.proceed();
        }

        DRAWING.set(new Frame(target));
        try {
            return chain.proceed();
        } finally {
            DRAWING.remove();
        }
    }

    private static Object setScale(XposedInterface.Chain chain) throws Throwable {
        Frame frame = DRAWING.get();
        // Proceeds before inspecting, so the scale is applied whether or not the frame is tracked;
        // each matching call overwrites the recorded scale until a position is rewritten.
        Object result = chain.proceed();
        // A target that was replaced or cleared since the draw began makes this frame inert.
        if (frame == null || frame.target != activeTarget || frame.used) return result;

        try {
            Object surface = chain.getArg(0);
            if (surface == null || (Integer) getLayerId.invoke(surface) != frame.target.layer) {
                return result;
            }
            frame.transaction = chain.getThisObject();
            frame.surface = surface;
            frame.scaleX = (Float) chain.getArg(1);
            frame.scaleY = (Float) chain.getArg(2);
        } catch (Throwable t) {
            reportFailure(t);
        }
        return result;
    }

    private static Object setPosition(XposedInterface.Chain chain) throws Throwable {
        Frame frame = DRAWING.get();
        // Acts only on the same transaction and surface instance that setScale matched for this
        // frame.
        if (frame == null
                || frame.used
                || frame.target != activeTarget
                || frame.transaction != chain.getThisObject()
                || frame.surface != chain.getArg(0)) {
            return chain.proceed();
        }
        // Marked before any check, so at most one position per frame is considered for correction,
        // even when it is then left unchanged.
        frame.used = true;

        Target target = frame.target;
        float originalX = (Float) chain.getArg(1);
        float originalY = (Float) chain.getArg(2);

        // Only shift origins that still sit at the stock scale pivot.
        float stockX = Math.round((1f - frame.scaleX) * target.width * 0.5f);
        float stockY = Math.round((1f - frame.scaleY) * target.height * 0.4f);
        // The offset is scaled like the surface, so an offset x of 200 at scale 0.9 moves the
        // origin by 180.
        float deltaX = frame.scaleX * target.x;
        float deltaY = frame.scaleY * target.y;
        if (!Float.isFinite(frame.scaleX)
                || !Float.isFinite(frame.scaleY)
                || !isPivotOnly(originalX, stockX, deltaX)
                || !isPivotOnly(originalY, stockY, deltaY)) {
            return chain.proceed();
        }

        // Continuing the example, an originalX of 54 becomes 234.
        float correctedX = originalX + deltaX;
        float correctedY = originalY + deltaY;
        if (!Float.isFinite(correctedX) || !Float.isFinite(correctedY)) {
            return chain.proceed();
        }
        // Only the coordinates change; the recorded surface is the same instance the call was made
        // with.
        return chain.proceed(new Object[]{frame.surface, correctedX, correctedY});
    }

    /**
     * A zero delta always passes. Otherwise the original must lie within the smaller of 1 pixel
     * and a quarter of the delta from the stock value. With delta 180 the tolerance is 1, so 54.5
     * passes against 54 and 56 does not.
     */
    private static boolean isPivotOnly(float original, float expected, float pageDelta) {
        return pageDelta == 0f
                || Math.abs(original - expected) <= Math.min(1f, Math.abs(pageDelta) * 0.25f);
    }

    private static void reportFailure(Throwable t) {
        if (REPORTED_FAILURE.compareAndSet(false, true)) {
            Log.w(TAG, "Cannot read AOD wallpaper parameters", t);
        }
    }

    /**
     * Holds the two wallpaper answers for one linkage on one thread.
     */
    private static final class Lookup {
        boolean sawLock;
        boolean sawHome;
        Object lock;
        Object home;
    }

    /**
     * Immutable snapshot of the layer to match, the unscaled offset and the display size, which is
     * shared across threads through activeTarget.
     */
    private static final class Target {
        final int layer;
        final float x;
        final float y;
        final int width;
        final int height;
        /**
         * The expiry is fixed when the Target is constructed, not when it is first used.
         */
        final long expiresAtMs = SystemClock.elapsedRealtime() + ACTIVE_MS;

        Target(int layer, float x, float y, int width, int height) {
            this.layer = layer;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Per-draw state. The transaction, surface and scale stay unset until setScale matches the
     * target layer, and used stops any further position rewrite.
     */
    private static final class Frame {
        final Target target;
        Object transaction;
        Object surface;
        float scaleX;
        float scaleY;
        boolean used;

        Frame(Target target) {
            this.target = target;
        }
    }
}
