/*
 * Changes how the host wallpaper app publishes a static (image or dark) wallpaper pair to the
 * Android system, and which renderer its main desktop engine uses, through interception hooks
 * registered once in install(). The apply hook records the requested screen in a thread-local
 * Update. The publish hook then maps each HOME, LOCK or BOTH publication onto one slot, a forced
 * combined BOTH mirror, or a skipped call. Engine factory and destroy hooks keep weak references
 * to the primary desktop and keyguard engines, which the flag, separation and stream hooks read.
 * Renderer changes are posted to the main looper by queueDesktopSelection, and a restore hook
 * reconciles both mirrors afterwards.
 */
package com.jalderex.wallpaperscrollfix;

import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.List;

final class WallpaperModePolicy {

    private static final String TAG = "WallpaperModeTrace";

    private static final String HOST = "com.miui.miwallpaper.";

    /**
     * HOME and LOCK equal WallpaperManager.FLAG_SYSTEM and FLAG_LOCK, and BOTH is their union;
     * they serve both as which arguments and as exact engine flag values.
     */
    private static final int HOME = 1;
    private static final int LOCK = 2;
    private static final int BOTH = 3;

    /**
     * Set only after the constructor and hook() both complete; every hook that checks it passes
     * calls through unchanged while it is false.
     */
    private static volatile boolean installed;

    private final Method publish;
    private final Method selectDesktop;
    private final Method nativeBoth;
    private final Class<?> controller;
    private final Class<?> desktopWindow;
    private final Class<?> keyguardWindow;
    private final Class<?> streamEngine;
    private final Class<?> effectUtils;
    private final Class<?> packageUtils;
    private final Class<?> wallpaperTypes;
    /**
     * Innermost owned apply on this thread; update() puts the outer value back afterwards, so
     * nested applies unwind correctly.
     */
    private final ThreadLocal<Update> applying = new ThreadLocal<>();
    /**
     * Non-null only while writeMirror invokes publish, so the publish hook forwards that call
     * without remapping it.
     */
    private final ThreadLocal<Boolean> writing = new ThreadLocal<>();
    /**
     * Non-null while a keyguard engine with exactly LOCK flags runs a hooked call on this thread;
     * the stream hook then answers false.
     */
    private final ThreadLocal<Boolean> independentLock = new ThreadLocal<>();
    /**
     * Weak so destroyed engines are not retained; replaced only by engines that pass isPrimary and
     * cleared by the onDestroy hook.
     */
    private volatile WeakReference<WallpaperService.Engine> desktop =
            new WeakReference<>(null);
    private volatile WeakReference<WallpaperService.Engine> keyguard =
            new WeakReference<>(null);
    /**
     * Last host service seen by restore, an owned apply or an accepted publish; read by posted
     * tasks and hooks that have no service of their own.
     */
    private volatile WeakReference<Object> manager = new WeakReference<>(null);
    /**
     * Lets the unmanaged BOTH publish message be logged at most once.
     */
    private static boolean loggedUnmanagedBoth;

    /**
     * Any failure while finding classes or methods or while registering hooks is logged and leaves
     * installed false, so every hook that checks it keeps passing through.
     */
    static void install(ClassLoader classLoader) {
        try {
            WallpaperModePolicy policy = new WallpaperModePolicy(classLoader);
            policy.hook();
            installed = true;
            Log.i(TAG, "static wallpaper mode policy installed");
        } catch (Throwable throwable) {
            Log.w(TAG, "static wallpaper mode policy unavailable", throwable);
        }
    }

    static boolean isInstalled() {
        return installed;
    }

    /**
     * NONE keeps home and lock published separately; DESKTOP and STREAM both allow one combined
     * BOTH mirror and differ only in the log text.
     */
    private enum SharedRenderer {
        NONE,
        DESKTOP,
        STREAM
    }

    /**
     * Every lookup must succeed or the constructor throws, which install() catches; the three
     * Method fields are later invoked reflectively as well as hooked.
     */
    private WallpaperModePolicy(ClassLoader classLoader) {
        Class<?> wallpaperManager = XH.findClass(
                HOST + "server.MiuiWallpaperManagerService", classLoader);
        effectUtils = XH.findClass(HOST + "utils.EffectUtils",
                classLoader);
        packageUtils = XH.findClass(HOST + "utils.PackageUtils",
                classLoader);
        wallpaperTypes = XH.findClass(HOST + "utils.WallpaperTypeUtils",
                classLoader);
        controller = XH.findClass(HOST + "manager.WallpaperServiceController",
                classLoader);
        desktopWindow = XH.findClass(
                HOST + "wallpaperservice.ImageWallpaper$DesktopEngine", classLoader);
        keyguardWindow = XH.findClass(
                HOST + "wallpaperservice.MiuiKeyguardPictorialWallpaper$KeyguardEngine",
                classLoader);
        streamEngine = XH.findClass(
                HOST + "wallpaperservice.impl.StreamingImageEngineImpl",
                classLoader);
        nativeBoth = XH.findMethodExact(wallpaperManager, "H");
        selectDesktop = XH.findMethodExact(desktopWindow, "d", int.class, String.class);
        publish = XH.findMethodExact(wallpaperManager, "S",
                String.class, String.class, String.class, int.class);
    }

    /**
     * All methods are looked up before the first hook is registered, so a missing method aborts
     * before any interception starts; the declaring class of publish supplies the service methods.
     */
    private void hook() {
        Class<?> wallpaperManager = publish.getDeclaringClass();
        Method apply = XH.findMethodExact(wallpaperManager, "d",
                String.class, int.class, String.class, String.class,
                int.class, int.class, boolean.class);
        Method restore = XH.findMethodExact(wallpaperManager, "O");
        Method effectSettings = XH.findMethodExact(wallpaperManager, "W",
                XH.findClass(HOST + "server.MiuiWallpaperData",
                        wallpaperManager.getClassLoader()));
        Method separate = XH.findMethodExact(controller, "B");
        Method stream = XH.findMethodExact(effectUtils, "e");
        Method desktopFactory = XH.findMethodExact(desktopWindow, "b");
        Method keyguardFactory = XH.findMethodExact(keyguardWindow, "b");
        Method keyguardAlphaUpdate = XH.findMethodExact(keyguardWindow, "j", float.class,
                boolean.class);
        Method flagsChanged = XH.findMethodExact(
                WallpaperService.Engine.class, "onWallpaperFlagsChanged", int.class);
        Method engineDestroy = XH.findMethodExact(desktopWindow.getSuperclass(), "onDestroy");
        XposedInterface xposed = MainHook.xposed();

        xposed.hook(publish).intercept(this::publish);
        xposed.hook(apply).intercept(this::update);
        // The original runs first, then the desktop engine gets a chance to switch renderer for
        // the new effect settings.
        xposed.hook(effectSettings).intercept(chain -> {
            Object effectResult = chain.proceed();
            if (installed && MainHook.sForceEffectEnabled) {
                queueDesktopSelection();
            }
            return effectResult;
        });
        // The service is cached before the original runs, so hooks reached during the restore can
        // read it; reconciliation runs only after the original finished.
        xposed.hook(restore).intercept(chain -> {
            Object service = chain.getThisObject();
            manager = new WeakReference<>(service);
            Object result = chain.proceed();
            reconcileAfterRestore(service);
            return result;
        });
        // During an owned apply on the same service and thread, the original is skipped and false
        // is returned; other threads, services or calls outside update() run normally.
        xposed.hook(nativeBoth).intercept(chain -> {
            Update target = applying.get();
            if (installed && target != null && target.manager == chain.getThisObject()) {
                return false;
            }
            return chain.proceed();
        });
        // Only primary-display, non-preview engines are remembered; the original factory runs in
        // every case.
        xposed.hook(desktopFactory).intercept(chain -> {
            WallpaperService.Engine engine = (WallpaperService.Engine) chain.getThisObject();
            if (isPrimary(engine)) {
                desktop = new WeakReference<>(engine);
            }
            return chain.proceed();
        });
        // Same tracking for the keyguard engine, and the factory itself runs under
        // withIndependentLock.
        xposed.hook(keyguardFactory).intercept(chain -> {
            WallpaperService.Engine engine = (WallpaperService.Engine) chain.getThisObject();
            if (isPrimary(engine)) {
                keyguard = new WeakReference<>(engine);
            }
            return withIndependentLock(chain);
        });
        xposed.hook(keyguardAlphaUpdate).intercept(this::withIndependentLock);
        // Compared by identity against both references, because the hooked onDestroy is declared
        // on the desktop engine's superclass and can be reached by either engine.
        xposed.hook(engineDestroy).intercept(chain -> {
            Object engine = chain.getThisObject();
            if (engine == desktop.get()) {
                desktop = new WeakReference<>(null);
            }
            if (engine == keyguard.get()) {
                keyguard = new WeakReference<>(null);
            }
            return chain.proceed();
        });
        // The hooked method is declared on WallpaperService.Engine, so the instance and identity
        // checks limit the follow-up to the tracked desktop engine.
        xposed.hook(flagsChanged).intercept(chain -> {
            Object result = chain.proceed();
            if (installed && desktopWindow.isInstance(chain.getThisObject())
                    && chain.getThisObject() == desktop.get()) {
                queueDesktopSelection();
            }
            return result;
        });
        // A true result becomes false only when the desktop runs exactly HOME and the keyguard
        // exactly LOCK over an owned static pair; flags of 3 on either engine keep the original
        // answer.
        xposed.hook(separate).intercept(chain -> {
            Object result = chain.proceed();
            if (installed && Boolean.TRUE.equals(result)
                    && hasFlags(desktop.get(), HOME)
                    && hasFlags(keyguard.get(), LOCK)
                    && ownsStaticPair(manager.get())) {
                return false;
            }
            return result;
        });
        // Once installed the original is never called; the answer is computed here and is false on
        // a thread marked by withIndependentLock.
        xposed.hook(stream).intercept(chain -> {
            if (!installed) {
                return chain.proceed();
            }
            return MainHook.sForceEffectEnabled && independentLock.get() == null
                    && hasFlags(desktop.get(), BOTH)
                    && eligibleForStream(manager.get());
        });
    }

    // 锁屏引擎以 LOCK 标志运行时，在本次调用期间标记当前线程为独立锁屏。
    private Object withIndependentLock(XposedInterface.Chain chain) throws Throwable {
        // The null check makes nested calls reuse the outer mark, and only the call that set it
        // removes it in finally, so an exception cannot leave the thread marked.
        if (installed && independentLock.get() == null
                && hasFlags((WallpaperService.Engine) chain.getThisObject(), LOCK)) {
            independentLock.set(Boolean.TRUE);
            try {
                return chain.proceed();
            } finally {
                independentLock.remove();
            }
        }
        return chain.proceed();
    }

    // 本模块管理的静态壁纸写入 HOME 或 LOCK 时，记录本次更新的目标与原生双屏状态，
    // 供 publish 判断镜像目标。
    private Object update(XposedInterface.Chain chain) throws Throwable {
        Object service = chain.getThisObject();
        // Argument 1 is the screen, 2 the type and 3 the owner; BOTH and other values are never
        // recorded.
        int which = (Integer) chain.getArg(1);
        if (installed && (which == HOME || which == LOCK)
                && isStatic((String) chain.getArg(2)) && owns(chain.getArg(3))
                && ownsStaticPair(service)) {
            manager = new WeakReference<>(service);
            // The outer Update is kept so a nested owned apply restores it instead of clearing it.
            Update previous = applying.get();
            boolean both;
            // The current nativeBoth result is read before the new Update is stored; if the
            // reflective call fails, the apply runs untracked.
            try {
                both = Boolean.TRUE.equals(nativeBoth.invoke(service));
            } catch (ReflectiveOperationException | RuntimeException exception) {
                return chain.proceed();
            }
            // For example which=2 with nativeBoth true stores Update(service, LOCK, true), and
            // publish then treats a BOTH publish on this thread as LOCK.
            applying.set(new Update(service, which, both));
            try {
                return chain.proceed();
            } finally {
                if (previous == null) {
                    applying.remove();
                } else {
                    applying.set(previous);
                }
            }
        }
        return chain.proceed();
    }

    private Object publish(XposedInterface.Chain chain) throws Throwable {
        // Calls made by writeMirror carry the writing mark and reach the original untouched.
        if (!installed || writing.get() != null) {
            return chain.proceed();
        }
        Object service = chain.getThisObject();
        String path = (String) chain.getArg(0);
        String type = (String) chain.getArg(1);
        Object owner = chain.getArg(2);
        int which = (Integer) chain.getArg(3);

        if (which == HOME || which == LOCK || which == BOTH) {
            if (!isStatic(type) || !owns(owner) || !ownsStaticPair(service)) {
                if (which == BOTH && !loggedUnmanagedBoth) {
                    loggedUnmanagedBoth = true;
                    Log.i(TAG, "unmanaged both-publish passed through (which=3 possible) type=" + type);
                }
                return chain.proceed();
            }
            // Null when either slot's file is missing, in which case the original runs unchanged.
            Pair pair = readPair(service);
            if (pair == null) {
                return chain.proceed();
            }

            // An owned apply on this service decides the target; otherwise the incoming which is
            // used.
            Update update = applying.get();
            boolean owned = update != null && update.manager == service;
            int target = owned ? update.target : which;
            // A BOTH target is narrowed by path: with home /a and lock /b, publishing /b gives
            // LOCK, while /a, or /b when both slots hold /b, gives HOME.
            if (target == BOTH) {
                target = pair.lock.path.equals(path) && !pair.home.path.equals(path)
                        ? LOCK : HOME;
            }
            Mirror expected = target == LOCK ? pair.lock : pair.home;
            // A publish whose path is not the chosen slot's file is left to the original.
            if (!expected.path.equals(path)) {
                Log.i(TAG, "mirror path mismatch, native pass-through which=" + which);
                return chain.proceed();
            }
            // 缓存 manager，供后续引擎选择与门槛判断使用
            manager = new WeakReference<>(service);

            // 强制效果开启且双屏可共享渲染时，以 which=3 发布 HOME 静态镜像。
            if (MainHook.sForceEffectEnabled) {
                SharedRenderer renderer = publicationRenderer(service, pair);
                if (renderer != SharedRenderer.NONE) {
                    // A lock update while already combined returns null without calling the
                    // original; only the desktop engine selection is refreshed.
                    if (target == LOCK && isCombined(service)) {
                        Log.i(TAG, "force kept which=3 for lock update"
                                + " renderer=" + renderer
                                + " type=" + pair.home.type);
                        queueDesktopSelection();
                        return null;
                    }
                    Log.i(TAG, "force published home mirror which=3"
                            + " renderer=" + renderer
                            + " type=" + pair.home.type);
                    // Whatever screen was requested, the home slot's file and type are published
                    // to both screens with owner "none".
                    Object forced = chain.proceed(
                            new Object[]{pair.home.path, pair.home.type, "none", BOTH});
                    queueDesktopSelection();
                    return forced;
                }
                // When an apply that nativeBoth reported as both screens first publishes an image
                // to HOME while already combined, that publish is skipped and null returned.
                if (owned && update.both && target == HOME
                        && "image".equals(expected.type) && isCombined(service)) {
                    Log.i(TAG, "force deferred first mirror of simultaneous wallpaper set");
                    return null;
                }
            }

            // Before a home-only publish, a missing system lock wallpaper is first restored from
            // the lock slot, since otherwise the lock screen would share the system wallpaper.
            if (target == HOME) {
                ensureIndependentLock(service, pair.lock);
            }
            // Only a changed target rewrites the call: which=3 narrowed to 2 proceeds with which=2
            // and the original path, type and owner.
            if (target != which) {
                Log.i(TAG, "independent mirror which=" + which + "->" + target);
                return chain.proceed(new Object[]{path, type, owner, target});
            }
        }
        return chain.proceed();
    }

    // 恢复后按共享渲染状态重建双屏静态镜像，否则确保独立锁屏存在。
    private void reconcileAfterRestore(Object service) {
        Pair pair = readPair(service);
        if (pair == null) {
            return;
        }
        // With a shareable renderer a BOTH mirror is written only if not already combined;
        // otherwise the lock slot is republished when the system lacks a lock wallpaper.
        SharedRenderer renderer = publicationRenderer(service, pair);
        if (renderer != SharedRenderer.NONE) {
            if (!isCombined(service)) {
                Log.i(TAG, "force restoring combined static mirror"
                        + " renderer=" + renderer
                        + " type=" + pair.home.type);
                writeMirror(service, pair.home, BOTH);
            }
        } else {
            ensureIndependentLock(service, pair.lock);
        }
        queueDesktopSelection();
    }

    // HOME 已有系统壁纸而 LOCK 没有独立壁纸时，从 MiWallpaper 锁屏槽位恢复独立锁屏。
    private void ensureIndependentLock(Object service, Mirror lock) {
        // getWallpaperId returns -1 for LOCK when no separate lock wallpaper exists, so the lock
        // slot is written only when the home id is positive and the lock id is exactly -1; any
        // failure, including a cast failure, is only logged.
        try {
            android.app.WallpaperManager wallpaperManager = (android.app.WallpaperManager)
                    XH.getObjectField(service, "j");
            if (wallpaperManager.getWallpaperId(HOME) <= 0
                    || wallpaperManager.getWallpaperId(LOCK) != -1) {
                return;
            }
            Log.i(TAG, "restoring independent lock from its MiWallpaper slot");
            writeMirror(service, lock, LOCK);
        } catch (Throwable throwable) {
            Log.w(TAG, "independent lock restore unavailable", throwable);
        }
    }

    // 是否为双屏同壁纸：桌面引擎 flags=BOTH 且系统没有独立锁屏壁纸。
    private boolean isCombined(Object service) {
        // Failures count as not combined, which in publish leads to the forced BOTH publish rather
        // than dropping a lock update.
        try {
            return hasFlags(desktop.get(), BOTH)
                    && ((android.app.WallpaperManager) XH.getObjectField(service, "j"))
                    .getWallpaperId(LOCK) == -1;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Publishes source through the hooked publish method with owner "none"; the mark is removed in
     * finally so later publishes on this thread are handled normally, and failures are logged, not
     * thrown.
     */
    private void writeMirror(Object service, Mirror source, int which) {
        writing.set(Boolean.TRUE);
        try {
            publish.invoke(service, source.path, source.type, "none", which);
        } catch (Throwable throwable) {
            Log.w(TAG, "static mirror publish failed which=" + which, throwable);
        } finally {
            writing.remove();
        }
    }

    /**
     * The work is posted to the main looper and rechecked there, because the desktop reference,
     * surface and flags can change before it runs.
     */
    private void queueDesktopSelection() {
        WallpaperService.Engine engine = desktop.get();
        if (engine == null || !MainHook.sForceEffectEnabled) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // The task gives up if another engine became the desktop, the engine stopped being
                // primary, its surface is invalid, or its boolean field e is set.
                if (engine != desktop.get() || !isPrimary(engine)
                        || !engine.getSurfaceHolder().getSurface().isValid()
                        || XH.getBooleanField(engine, "e")) {
                    return;
                }
                Object current = XH.getObjectField(engine, "f");
                Object service = manager.get();
                // wantStream needs exactly BOTH flags and an owned pair eligible for a stream
                // trial; when field f already is or is not a stream engine to match, nothing
                // changes.
                boolean wantStream = hasFlags(engine, BOTH)
                        && eligibleForStream(service);
                if (current == null || wantStream == streamEngine.isInstance(current)
                        || service == null) {
                    return;
                }

                // The desktop is reselected with the host's current HOME type, and only when that
                // type is image or dark.
                String type = (String) XH.callMethod(service, "v", HOME);
                if (isStatic(type)) {
                    Log.i(TAG, "updating main engine after flags=" + engine.getWallpaperFlags()
                            + " streaming=" + wantStream);
                    selectDesktop.invoke(engine, HOME, type);
                }
            } catch (Throwable throwable) {
                Log.w(TAG, "main engine selection unavailable", throwable);
            }
        });
    }

    private boolean eligibleForStream(Object service) {
        return ownsStaticPair(service) && supportsSharedStreamTrial(service);
    }

    /**
     * Gives STREAM when both effect ids pass supportsStreamEffect, DESKTOP when both are 0 with
     * blur off on both screens, and NONE otherwise or on any exception. Boolean field a being
     * true, a non-image type on either screen, or a non-true result from the controller rules
     * sharing out first.
     */
    private SharedRenderer sharedRenderer(Object service) {
        if (!MainHook.sForceEffectEnabled || !ownsStaticPair(service)) {
            return SharedRenderer.NONE;
        }
        try {
            if (XH.getBooleanField(service, "a")
                    || !"image".equals(XH.callMethod(service, "v", HOME))
                    || !"image".equals(XH.callMethod(service, "v", LOCK))) {
                return SharedRenderer.NONE;
            }
            Object controller = XH.callStaticMethod(this.controller, "m");
            if (!Boolean.TRUE.equals(XH.callMethod(controller, "o"))) {
                return SharedRenderer.NONE;
            }
            int home = (Integer) XH.callMethod(service, "n", HOME);
            int lock = (Integer) XH.callMethod(service, "n", LOCK);
            if (supportsStreamEffect(home) && supportsStreamEffect(lock)) {
                return SharedRenderer.STREAM;
            }
            if (home == 0 && lock == 0 && blurDisabled(service)) {
                return SharedRenderer.DESKTOP;
            }
            return SharedRenderer.NONE;
        } catch (Throwable throwable) {
            return SharedRenderer.NONE;
        }
    }

    /**
     * A stream trial wins first, and pairs that are not both dark fall back to sharedRenderer. A
     * dark pair shares the desktop renderer only if both screens request the same effect and their
     * light and dark files hold identical bytes; the stamps, slot objects, pair and effect are
     * then read again and must be unchanged, so a file replaced during the comparison yields NONE.
     */
    private SharedRenderer publicationRenderer(Object service, Pair pair) {
        if (supportsSharedStreamTrial(service)) {
            return SharedRenderer.STREAM;
        }
        if (!MainHook.sForceEffectEnabled || !"dark".equals(pair.home.type)
                || !"dark".equals(pair.lock.type)) {
            return sharedRenderer(service);
        }
        try {
            DarkEffect requested = matchingDarkEffect(service);
            if (requested == null) {
                return SharedRenderer.NONE;
            }
            Object homeSlot = XH.callMethod(service, "t", HOME);
            Object lockSlot = XH.callMethod(service, "t", LOCK);
            DarkFiles home = darkFiles(homeSlot);
            DarkFiles lock = darkFiles(lockSlot);
            if (home == null || lock == null
                    || !sameBytes(home.light, lock.light)
                    || !sameBytes(home.dark, lock.dark)
                    || !home.equals(darkFiles(homeSlot))
                    || !lock.equals(darkFiles(lockSlot))
                    || homeSlot != XH.callMethod(service, "t", HOME)
                    || lockSlot != XH.callMethod(service, "t", LOCK)
                    || !pair.equals(readPair(service))
                    || !requested.equals(matchingDarkEffect(service))) {
                return SharedRenderer.NONE;
            }
            return SharedRenderer.DESKTOP;
        } catch (IOException | RuntimeException | LinkageError exception) {
            return SharedRenderer.NONE;
        }
    }

    private boolean supportsSharedStreamTrial(Object service) {
        // Also needs boolean field a false, both effect ids passing supportsStreamEffect and
        // native effects; reflective runtime or linkage errors count as unsupported.
        if (!MainHook.sForceEffectEnabled || service == null) {
            return false;
        }
        try {
            return !XH.getBooleanField(service, "a")
                    && supportsStreamEffect((Integer) XH.callMethod(service, "n", HOME))
                    && supportsStreamEffect((Integer) XH.callMethod(service, "n", LOCK))
                    && hasNativeEffects();
        } catch (RuntimeException | LinkageError throwable) {
            return false;
        }
    }

    private DarkEffect matchingDarkEffect(Object service) {
        // A DarkEffect is returned only when both screens report equal effect ids and equal blur
        // values.
        if (XH.getBooleanField(service, "a")) {
            return null;
        }
        int home = (Integer) XH.callMethod(service, "n", HOME);
        boolean homeBlur = (Boolean) XH.callMethod(service, "C", HOME);
        if (!Integer.valueOf(home).equals(XH.callMethod(service, "n", LOCK))
                || !Boolean.valueOf(homeBlur).equals(XH.callMethod(service, "C", LOCK))) {
            return null;
        }
        // Effect 0 is accepted only with blur off.
        if (home == 0) {
            return homeBlur ? null : new DarkEffect(0, false);
        }
        // Because && binds tighter than ||, ids 10000 to 10004 and exactly 30000, 60000 and 70000
        // pass; 9999, 10005 or 20000 return null.
        if (home < 10000 || home > 10004
                && home != 30000 && home != 60000 && home != 70000) {
            return null;
        }
        Class<?> settings = XH.findClass(HOST + "utils.SystemSettingUtils",
                effectUtils.getClassLoader());
        // The version is the id divided by 10000, so 10003 gives 1 and 60000 gives 6, and it must
        // equal the static results for both HOME and LOCK.
        Integer version = home / 10000;
        if (!version.equals(XH.callStaticMethod(settings, "i", HOME))
                || !version.equals(XH.callStaticMethod(settings, "i", LOCK))) {
            return null;
        }
        return new DarkEffect(home, homeBlur);
    }

    private boolean blurDisabled(Object service) {
        // Both results must be exactly Boolean.FALSE; null or any other value counts as blur
        // enabled.
        return Boolean.FALSE.equals(XH.callMethod(service, "C", HOME))
                && Boolean.FALSE.equals(XH.callMethod(service, "C", LOCK));
    }

    private DarkFiles darkFiles(Object slot) throws IOException {
        // Requires the slot's boolean field m and a field i holding exactly two distinct non-empty
        // strings, taken as light then dark paths.
        if (slot == null || !XH.getBooleanField(slot, "m")) {
            return null;
        }
        Object mode = XH.getObjectField(slot, "i");
        if (!(mode instanceof List<?> files) || files.size() != 2
                || !(files.get(0) instanceof String light)
                || !(files.get(1) instanceof String dark)
                || light.isEmpty() || dark.isEmpty() || light.equals(dark)) {
            return null;
        }
        // A missing file makes stamp throw IOException, which publicationRenderer treats as not
        // shareable.
        FileStamp lightFile = stamp(new File(light).toPath());
        FileStamp darkFile = stamp(new File(dark).toPath());
        return lightFile == null || darkFile == null
                ? null : new DarkFiles(lightFile, darkFile);
    }

    /**
     * Links are not followed, so a symbolic link counts as non-regular and yields null, as do
     * empty files and file systems without a file key; key, size and modified time let callers
     * notice a replaced file.
     */
    private static FileStamp stamp(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path,
                BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        return attributes.isRegularFile() && attributes.size() > 0L
                && attributes.fileKey() != null
                ? new FileStamp(path, attributes.fileKey(), attributes.size(),
                attributes.lastModifiedTime()) : null;
    }

    private static boolean sameBytes(FileStamp left, FileStamp right)
            throws IOException {
        // Differing sizes fail without opening either file.
        if (left.size != right.size) {
            return false;
        }
        try (var first = Files.newInputStream(left.path);
             var second = Files.newInputStream(right.path)) {
            byte[] leftBlock = new byte[32 * 1024];
            byte[] rightBlock = new byte[leftBlock.length];
            int count;
            // readNBytes fills up to 32 KiB per block and returns 0 only at end of stream; the
            // second stream must supply the same count each round.
            while ((count = first.readNBytes(leftBlock, 0, leftBlock.length)) != 0) {
                if (second.readNBytes(rightBlock, 0, count) != count) {
                    return false;
                }
                for (int i = 0; i < count; i++) {
                    if (leftBlock[i] != rightBlock[i]) {
                        return false;
                    }
                }
            }
            // After the first stream ends the second must be at its end too, so a file that grew
            // since stamping fails.
            return second.read() == -1;
        }
    }

    /**
     * Uses the ten-thousands part: 10003 gives 1 and passes, while 0, 20001 and 100000 give 0, 2
     * and 10 and fail; negative ids fail too.
     */
    private static boolean supportsStreamEffect(int effect) {
        int version = effect / 10000;
        return version > 0 && version != 2 && version != 10;
    }

    private boolean hasNativeEffects() {
        try {
            // Any failure or non-true result counts as no native effects.
            return Boolean.TRUE.equals(XH.callStaticMethod(effectUtils, "d"));
        } catch (Throwable throwable) {
            return false;
        }
    }

    private boolean ownsStaticPair(Object service) {
        // A null service or any exception counts as not owned.
        if (service == null) {
            return false;
        }
        try {
            return ownsStaticSlot(service, HOME) && ownsStaticSlot(service, LOCK);
        } catch (Throwable throwable) {
            return false;
        }
    }

    private boolean ownsStaticSlot(Object service, int which) {
        // The slot must exist, its type must map to image or dark, and its field j must pass
        // owns().
        Object data = XH.callMethod(service, "t", which);
        return data != null && isStatic(typeOf(data))
                && owns(XH.getObjectField(data, "j"));
    }

    private Pair readPair(Object service) {
        if (!ownsStaticPair(service)) {
            return null;
        }
        try {
            // The service's boolean field b is passed to both slot path reads; a missing file in
            // either slot yields null.
            boolean forLockData = XH.getBooleanField(service, "b");
            Mirror home = readMirror(XH.callMethod(service, "t", HOME), forLockData);
            Mirror lock = readMirror(XH.callMethod(service, "t", LOCK), forLockData);
            return home == null || lock == null ? null : new Pair(home, lock);
        } catch (Throwable throwable) {
            return null;
        }
    }

    private Mirror readMirror(Object data, boolean forLockData) {
        String path = (String) XH.callMethod(data, "c", forLockData);
        // The path must name an existing regular file according to File.isFile().
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        return new Mirror(path, typeOf(data));
    }

    private String typeOf(Object data) {
        return (String) XH.callStaticMethod(wallpaperTypes, "a",
                XH.getObjectField(data, "b"));
    }

    private boolean owns(Object owner) {
        try {
            // Non-String owners, null included, are rejected without calling the check, and
            // exceptions count as not owned.
            return owner instanceof String
                    && Boolean.TRUE.equals(XH.callStaticMethod(packageUtils, "d", owner));
        } catch (Throwable throwable) {
            return false;
        }
    }

    private static boolean isStatic(String type) {
        return "image".equals(type) || "dark".equals(type);
    }

    private static boolean isPrimary(WallpaperService.Engine engine) {
        // A missing display context or display counts as not primary.
        if (engine == null || engine.isPreview() || engine.getDisplayContext() == null) {
            return false;
        }
        Display display = engine.getDisplayContext().getDisplay();
        return display != null && display.getDisplayId() == Display.DEFAULT_DISPLAY;
    }

    static boolean hasFlags(WallpaperService.Engine engine, int flags) {
        // Equality, not a bit test: an engine with flags 3 fails hasFlags(engine, HOME).
        return isPrimary(engine) && engine.getWallpaperFlags() == flags;
    }

    /**
     * Compared by value in publicationRenderer to notice a slot file change during the dark check.
     */
    private record Pair(Mirror home, Mirror lock) {}

    private record Mirror(String path, String type) {}

    /**
     * Record equality over path, file key, size and modified time is what publicationRenderer's
     * recheck relies on.
     */
    private record FileStamp(Path path, Object fileKey, long size, FileTime modified) {}

    private record DarkFiles(FileStamp light, FileStamp dark) {}

    /**
     * Compared by value to notice an effect change during the dark-file check.
     */
    private record DarkEffect(int id, boolean blur) {}

    /**
     * target is the screen an owned apply asked for, and both is the nativeBoth result read when
     * it started.
     */
    private record Update(Object manager, int target, boolean both) {}
}
