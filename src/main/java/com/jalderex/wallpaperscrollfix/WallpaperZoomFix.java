/*
 * Rewrites the wallpaper surface position while the wallpaper is zoomed, by hooking window-manager
 * methods through the Xposed API. The animation hook records, per surface layer, the zoom z and
 * the pivot it just applied. After updateSurfacePosition actually moves a wallpaper surface, the
 * position hook replaces that position with z·offset + (1−z)·pivot if the recorded z differs from
 * mWallpaperScale. Two further hooks, on setWallpaperOffset and on updateScaleIfNeeded, keep the
 * recorded z in step, and the keyguard hook freezes offsets on the lock screen.
 */
package com.jalderex.wallpaperscrollfix;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceControl;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 统一壁纸缩放时的 surface 位置写入。
 *
 * <ul>
 *   <li>{@code MiuiWallpaperSurfaceAnimation.updateScaleIfNeeded} @ exit：成功后按图层记录
 *       {z, px, py, tAnimX, tAnimY}。</li>
 *   <li>{@code WindowState.updateSurfacePosition} @ exit：mIsWallpaper、位置确实被写入（前后比较）、
 *       非 DeferredResize 帧、且记录的 z 与 mWallpaperScale 不同时，
 *       将位置置为 {@code z·(tx,ty) + (1-z)·(px,py)}（按设备类型取 current/portrait 偏移）。</li>
 *   <li>{@code WindowState.setWallpaperOffset} @ exit：mWallpaperScale 变化时更新记录的 z。</li>
 *   <li>{@code WindowState.updateScaleIfNeeded} @ exit：矩阵缩放变化时更新记录的 z。</li>
 *   <li>{@code DisplayContent.isKeyguardLockedOrAodShowing} @ exit：追踪锁屏状态。</li>
 * </ul>
 */
public class WallpaperZoomFix {

    private static final String TAG = "WallpaperScrollFix";
    /**
     * Log caps: at most five position rewrites and three record rebases are logged per process, so
     * hooks that run every frame cannot flood the log.
     */
    private static final int MAX_FIXUP_LOGS = 5;
    private static final int MAX_EVENT_LOGS = 3;
    /**
     * Tolerance for treating two zoom values as equal. For example, a recorded z of 0.95 and an
     * mWallpaperScale of 0.9504 differ by 0.0004, so no rewrite happens.
     */
    private static final float Z_EPSILON = 0.001F;

    /** 记录：缩放 z、缩放中心 (px, py)、动画位移 tAnim */
    private static final class AnimWrite {
        /**
         * The only mutable field. rebasedRecord changes z in place, while the pivot and tAnim stay
         * as the animation hook recorded them.
         */
        float z;
        final float px, py;
        final int tAnimX, tAnimY;
        AnimWrite(float z, float px, float py, int tAnimX, int tAnimY) {
            this.z = z; this.px = px; this.py = py; this.tAnimX = tAnimX; this.tAnimY = tAnimY;
        }
    }

    /**
     * Keyed by layerKey of the surface layer id, so the animation hook and the WindowState hooks
     * find the same record through different objects. Every access holds this map's monitor.
     */
    private static final Map<String, AnimWrite> sAnimWrites = new HashMap<>();
    /**
     * Limit on distinct layers; hookAnimWrite clears the map when a new layer would exceed it.
     */
    private static final int MAX_RECORDS = 16;

    private static int sFixupLogCount = 0;
    private static int sEventLogCount = 0;
    /**
     * Set by install before any hook is registered; readOffsets reads it to choose which offset
     * fields to use.
     */
    private static boolean sFoldOrTabletDevice;

    // 锁屏期间偏移锁定
    private static volatile int sLockscreenOffsetX = 0;
    private static volatile int sLockscreenOffsetY = 0;
    private static volatile boolean sIsKeyguardShowing = false;
    private static volatile boolean sLockscreenOffsetCaptured = false;

    public static void install(ClassLoader classLoader) {
        // Device detection runs first because the position hook reads sFoldOrTabletDevice through
        // readOffsets. Each installer catches its own failure, so one missing method does not stop
        // the remaining hooks.
        sFoldOrTabletDevice = detectFoldOrTablet(classLoader);
        hookAnimWrite(classLoader);
        hookWmsPositionWrite(classLoader);
        hookZoomChannelChange(classLoader);
        hookMatrixRewrite(classLoader);
        hookKeyguardStateTracking(classLoader);
    }

    /** 折叠屏 ∪ 大屏 → 用 current 偏移；否则用 portrait 偏移 */
    static boolean detectFoldOrTablet(ClassLoader classLoader) {
        try {
            Class<?> systemProperties = XH.findClass("android.os.SystemProperties", classLoader);
            // If either property read throws, the catch treats the device as fold or tablet, which
            // selects the current offsets.
            int multiDisplayType = (int) XH.callStaticMethod(systemProperties, "getInt",
                    "persist.sys.muiltdisplay_type", 0);
            String chars = (String) XH.callStaticMethod(systemProperties, "get",
                    "ro.build.characteristics", "");
            // True when the display type equals 2 or the characteristics string contains "tablet";
            // the empty default string never matches.
            boolean foldOrTablet = multiDisplayType == 2 || chars.contains("tablet");
            MainHook.log(TAG + "[ZoomFix]: device foldOrTablet=" + foldOrTablet
                    + " (type=" + multiDisplayType + " chars=" + chars + ")");
            return foldOrTablet;
        } catch (Throwable t) {
            MainHook.logError(TAG + "[ZoomFix]: device detect failed, assume tablet", t);
            return true;
        }
    }

    // ---------- Hook ①：记录每帧动画写入的 z + tAnim ----------

    private static void hookAnimWrite(ClassLoader classLoader) {
        XposedInterface xp = MainHook.xposed();
        try {
            Class<?> surfaceAnimCls = XH.findClass("com.android.server.wm.MiuiWallpaperSurfaceAnimation", classLoader);
            Method m = XH.findMethodExact(surfaceAnimCls, "updateScaleIfNeeded",
                    SurfaceControl.class, Rect.class, float.class, float.class, float.class, Point.class);

            xp.hook(m).intercept(chain -> {
                // The original runs first, and its Boolean result gates the record, so only
                // successful scale updates are stored. Arguments 3 and 4 are not used.
                Object result = chain.proceed();  // 先执行原方法
                try {
                    if (!Boolean.TRUE.equals(result)) return result;  // 未成功，不记录
                    SurfaceControl leash = (SurfaceControl) chain.getArg(0);
                    Rect bounds = (Rect) chain.getArg(1);
                    float realZ = (Float) chain.getArg(2);
                    Point tAnim = (Point) chain.getArg(5);
                    if (leash == null || bounds == null || tAnim == null) return result;
                    int layerId = getLayerId(leash);
                    // A layer id of -1 means the lookup failed, and no record is stored without a
                    // key.
                    if (layerId < 0) return result;

                    Object thisAnim = chain.getThisObject();
                    float px = XH.getFloatField(thisAnim, "mPivotX");
                    float py = XH.getFloatField(thisAnim, "mPivotY");
                    // mPivotX and mPivotY are fractions of left+right and top+bottom. For bounds
                    // (0, 0, 1080, 2400) and both fractions 0.5, the pivot is (540, 1200).
                    float pivotX = (bounds.left + bounds.right) * px;
                    float pivotY = (bounds.top + bounds.bottom) * py;

                    synchronized (sAnimWrites) {
                        // If a new layer would become the seventeenth entry, the whole map is
                        // cleared first and restarts with just this record. A known layer is
                        // simply overwritten.
                        if (!sAnimWrites.containsKey(layerKey(layerId))
                                && sAnimWrites.size() >= MAX_RECORDS) {
                            sAnimWrites.clear();
                        }
                        sAnimWrites.put(layerKey(layerId),
                                new AnimWrite(realZ, pivotX, pivotY, tAnim.x, tAnim.y));
                    }
                } catch (Throwable t) {
                    MainHook.logError(TAG + "[ZoomFix]: hookAnimWrite failed", t);
                }
                // Recording errors are logged and the original result is still returned, so the
                // hooked method's outcome is unchanged.
                return result;
            });
            MainHook.log(TAG + "[ZoomFix]: Hook MiuiWallpaperSurfaceAnimation.updateScaleIfNeeded OK");
        } catch (Throwable t) {
            MainHook.logError(TAG + "[ZoomFix]: Hook updateScaleIfNeeded failed", t);
        }
    }

    // ---------- Hook ②：位置写入统一 ----------

    private static void hookWmsPositionWrite(ClassLoader classLoader) {
        XposedInterface xp = MainHook.xposed();
        try {
            Class<?> windowStateCls = XH.findClass("com.android.server.wm.WindowState", classLoader);
            Method m = XH.findMethodExact(windowStateCls, "updateSurfacePosition",
                    SurfaceControl.Transaction.class);

            xp.hook(m).intercept(chain -> {
                Object win = chain.getThisObject();
                // 调用前拷贝 mLastSurfacePosition，用于前后比较
                Point lastBefore = null;
                try {
                    if (XH.getBooleanField(win, "mIsWallpaper")) {
                        Object lp = XH.getObjectField(win, "mLastSurfacePosition");
                        if (lp instanceof Point) lastBefore = new Point((Point) lp);
                    }
                } catch (Throwable t) {
                    MainHook.logError(TAG + "[ZoomFix]: hookWmsPositionWrite.before failed", t);
                }

                Object result = chain.proceed();

                try {
                    if (!XH.getBooleanField(win, "mIsWallpaper")) return result;

                    SurfaceControl.Transaction transaction = (SurfaceControl.Transaction) chain.getArg(0);
                    SurfaceControl leash = (SurfaceControl) XH.getObjectField(win, "mSurfaceControl");
                    // lastBefore stays null when the window was not a wallpaper before the call or
                    // the field was not a Point; then no rewrite is tried.
                    if (transaction == null || leash == null || lastBefore == null) return result;

                    // 位置未变化 → 不处理
                    Point lastAfter = (Point) XH.getObjectField(win, "mLastSurfacePosition");
                    // If the original wrote no new position, no extra setPosition is added to the
                    // transaction.
                    if (lastBefore.equals(lastAfter)) return result;

                    // DeferredResize 帧不修正位置
                    if (isDeferredResize(win)) return result;

                    int layerId = getLayerId(leash);
                    if (layerId < 0) return result;
                    AnimWrite w;
                    synchronized (sAnimWrites) {
                        w = sAnimWrites.get(layerKey(layerId));
                    }
                    if (w == null) return result;

                    float chZ = XH.getFloatField(win, "mWallpaperScale");
                    // If the recorded z matches mWallpaperScale within Z_EPSILON, the original
                    // position is kept.
                    if (Math.abs(w.z - chZ) < Z_EPSILON) return result;

                    // 锁屏期间使用首次捕获的偏移
                    int offX, offY;
                    // On the lock screen, the first rewrite reads and stores the offsets and later
                    // rewrites reuse them, so offset changes there do not move the surface. After
                    // dismissal, live offsets are read again.
                    if (sIsKeyguardShowing && sLockscreenOffsetCaptured) {
                        offX = sLockscreenOffsetX;
                        offY = sLockscreenOffsetY;
                    } else {
                        int[] off = readOffsets(win);
                        offX = off[0];
                        offY = off[1];
                        if (sIsKeyguardShowing) {
                            sLockscreenOffsetX = offX;
                            sLockscreenOffsetY = offY;
                            sLockscreenOffsetCaptured = true;
                        }
                    }
                    // Example: z = 0.9, offset (-100, 0) and pivot (540, 1200) give x = -90 + 54 =
                    // -36 and y = 0 + 120 = 120. tAnim is only logged, not used in the result.
                    float scrnX = w.z * offX + (1 - w.z) * w.px;
                    float scrnY = w.z * offY + (1 - w.z) * w.py;
                    // Set on the same transaction after the original's own write, so this value
                    // replaces it when the transaction is applied.
                    transaction.setPosition(leash, scrnX, scrnY);
                    if (sFixupLogCount < MAX_FIXUP_LOGS) {
                        sFixupLogCount++;
                        MainHook.log(TAG + "[ZoomFix]: position unified z=" + w.z
                                + " ch=" + chZ
                                + " t=(" + offX + ", " + offY + ")"
                                + " tAnim=(" + w.tAnimX + ", " + w.tAnimY + ")"
                                + " -> (" + scrnX + ", " + scrnY + ") layer=L" + layerId);
                    }
                } catch (Throwable t) {
                    MainHook.logError(TAG + "[ZoomFix]: hookWmsPositionWrite failed", t);
                }
                return result;
            });
            MainHook.log(TAG + "[ZoomFix]: Hook WindowState.updateSurfacePosition OK");
        } catch (Throwable t) {
            MainHook.logError(TAG + "[ZoomFix]: Hook updateSurfacePosition failed", t);
        }
    }

    // ---------- Hook ③：mWallpaperScale 变化 ⇒ 更新记录的 z ----------

    private static void hookZoomChannelChange(ClassLoader classLoader) {
        XposedInterface xp = MainHook.xposed();
        try {
            Class<?> windowStateCls = XH.findClass("com.android.server.wm.WindowState", classLoader);
            Method m = XH.findMethodExact(windowStateCls, "setWallpaperOffset",
                    int.class, int.class, float.class);
            xp.hook(m).intercept(chain -> {
                Object win = chain.getThisObject();
                // The scale is read before proceed only for wallpaper windows; when hasBefore is
                // false, the after-step is skipped entirely.
                float zBefore = 0f;
                boolean hasBefore = false;
                try {
                    if (XH.getBooleanField(win, "mIsWallpaper")) {
                        zBefore = XH.getFloatField(win, "mWallpaperScale");
                        hasBefore = true;
                    }
                } catch (Throwable t) {
                    MainHook.logError(TAG + "[ZoomFix]: hookZoomChannelChange.before failed", t);
                }
                Object result = chain.proceed();
                if (hasBefore) {
                    try {
                        if (!XH.getBooleanField(win, "mIsWallpaper")) return result;
                        float zAfter = XH.getFloatField(win, "mWallpaperScale");
                        // Exact comparison here; the Z_EPSILON tolerance is applied later, inside
                        // rebasedRecord.
                        if (zBefore == zAfter) return result;
                        rebasedRecord(win, zAfter, "channel " + zBefore + "->" + zAfter);
                    } catch (Throwable t) {
                        MainHook.logError(TAG + "[ZoomFix]: hookZoomChannelChange failed", t);
                    }
                }
                return result;
            });
            MainHook.log(TAG + "[ZoomFix]: Hook WindowState.setWallpaperOffset OK");
        } catch (Throwable t) {
            MainHook.logError(TAG + "[ZoomFix]: Hook setWallpaperOffset failed", t);
        }
    }

    // ---------- Hook ④：矩阵缩放改写 ⇒ 更新记录的 z ----------

    private static void hookMatrixRewrite(ClassLoader classLoader) {
        XposedInterface xp = MainHook.xposed();
        try {
            Class<?> windowStateCls = XH.findClass("com.android.server.wm.WindowState", classLoader);
            Method m = XH.findMethodExact(windowStateCls, "updateScaleIfNeeded");
            xp.hook(m).intercept(chain -> {
                Object win = chain.getThisObject();
                // Both matrix scales are saved, so a change in either one triggers a rebase.
                float h0 = 0f, v0 = 0f;
                boolean hasBefore = false;
                try {
                    if (XH.getBooleanField(win, "mIsWallpaper")) {
                        h0 = XH.getFloatField(win, "mLastHScale");
                        v0 = XH.getFloatField(win, "mLastVScale");
                        hasBefore = true;
                    }
                } catch (Throwable t) {
                    MainHook.logError(TAG + "[ZoomFix]: hookMatrixRewrite.before failed", t);
                }
                Object result = chain.proceed();
                if (hasBefore) {
                    try {
                        if (!XH.getBooleanField(win, "mIsWallpaper")) return result;
                        float h1 = XH.getFloatField(win, "mLastHScale");
                        float v1 = XH.getFloatField(win, "mLastVScale");
                        if (h0 == h1 && v0 == v1) return result;  // 矩阵未改 → 无 rebase
                        // The record takes the current mWallpaperScale as its new z, not the
                        // matrix scales.
                        rebasedRecord(win, XH.getFloatField(win, "mWallpaperScale"), "matrix rewritten");
                    } catch (Throwable t) {
                        MainHook.logError(TAG + "[ZoomFix]: hookMatrixRewrite failed", t);
                    }
                }
                return result;
            });
            MainHook.log(TAG + "[ZoomFix]: Hook WindowState.updateScaleIfNeeded OK");
        } catch (Throwable t) {
            MainHook.logError(TAG + "[ZoomFix]: Hook updateScaleIfNeeded failed", t);
        }
    }

    // ---------- Hook ⑤：锁屏状态追踪 ----------
    // 用于锁定锁屏期间的偏移值

    private static void hookKeyguardStateTracking(ClassLoader classLoader) {
        XposedInterface xp = MainHook.xposed();
        try {
            Class<?> displayContentCls = XH.findClass("com.android.server.wm.DisplayContent", classLoader);
            Method m = XH.findMethodExact(displayContentCls, "isKeyguardLockedOrAodShowing");
            xp.hook(m).intercept(chain -> {
                // Each call refreshes sIsKeyguardShowing from its result, so the tracked state is
                // only as recent as the last caller of this method.
                Object result = chain.proceed();
                try {
                    boolean showing = Boolean.TRUE.equals(result);
                    if (sIsKeyguardShowing != showing) {
                        boolean wasShowing = sIsKeyguardShowing;
                        sIsKeyguardShowing = showing;
                        // 从锁屏状态变为未锁屏状态时，清除锁定值下次锁屏会重新捕获
                        if (!showing && wasShowing) {
                            sLockscreenOffsetCaptured = false;
                            MainHook.log(TAG + "[ZoomFix]: keyguard dismissed, cleared offset capture");
                        } else if (showing && !wasShowing) {
                            MainHook.log(TAG + "[ZoomFix]: keyguard showing, will capture offset on next render");
                        }
                    }
                } catch (Throwable t) {
                    MainHook.logError(TAG + "[ZoomFix]: hookKeyguardStateTracking update failed", t);
                }
                return result;
            });
            MainHook.log(TAG + "[ZoomFix]: Hook DisplayContent.isKeyguardLockedOrAodShowing OK");
        } catch (Throwable t) {
            MainHook.logError(TAG + "[ZoomFix]: Hook keyguard state tracking failed", t);
        }
    }

    /** 用新 z 更新该窗口图层的记录 */
    private static void rebasedRecord(Object win, float z, String reason) {
        SurfaceControl leash = (SurfaceControl) XH.getObjectField(win, "mSurfaceControl");
        if (leash == null) return;
        int layerId = getLayerId(leash);
        if (layerId < 0) return;
        synchronized (sAnimWrites) {
            AnimWrite w = sAnimWrites.get(layerKey(layerId));
            if (w == null) return;  // 无记录则不处理
            if (Math.abs(w.z - z) < Z_EPSILON) return;
            logEvent(reason + ", record z " + w.z + " -> " + z + " layer=L" + layerId);
            w.z = z;
        }
    }

    // ---------- helpers ----------

    /** DeferredResize 帧判定：frame 尺寸变化或 surfaceInsets 变化 */
    private static boolean isDeferredResize(Object win) {
        try {
            Object wf = XH.getObjectField(win, "mWindowFrames");
            if ((boolean) XH.callMethod(wf, "isFrameSizeChanged")
                    || (boolean) XH.callMethod(win, "surfaceInsetsChanging"))
                return true;  // DeferredResize 帧
        } catch (Throwable ignored) {}
        return false;  // 普通写者帧 / 判定失败
    }

    /**
     * Fold or tablet devices use mXOffset/mYOffset, others use the portrait fields. A read error
     * throws into the position hook's catch, which skips the rewrite because setPosition has not
     * run yet.
     */
    private static int[] readOffsets(Object win) {
        int offX = sFoldOrTabletDevice
                ? XH.getIntField(win, "mXOffset")
                : XH.getIntField(win, "mPortraitXOffset");
        int offY = sFoldOrTabletDevice
                ? XH.getIntField(win, "mYOffset")
                : XH.getIntField(win, "mPortraitYOffset");
        return new int[]{offX, offY};
    }

    /**
     * -1 signals failure; every caller treats a negative id as having no key and does nothing.
     */
    private static int getLayerId(SurfaceControl leash) {
        try {
            return (int) XH.callMethod(leash, "getLayerId");
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * The "L" prefix matches the layer tag printed in the log lines.
     */
    private static String layerKey(int layerId) {
        return "L" + layerId;
    }

    private static void logEvent(String msg) {
        // The counter is never reset, so only the first three rebases of the process are logged.
        if (sEventLogCount < MAX_EVENT_LOGS) {
            sEventLogCount++;
            MainHook.log(TAG + "[ZoomFix]: " + msg);
        }
    }
}
