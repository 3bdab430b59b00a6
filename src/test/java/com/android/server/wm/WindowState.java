/*
 * Minimal window-manager classes that the system_server hook test defines from these class files
 * under their own package. updateSurfacePosition always writes (10, 0) and updateScaleIfNeeded
 * just returns true. So any other position the test sees comes from a hook reading the public
 * offset, scale and pivot fields.
 */
package com.android.server.wm;

import android.graphics.Point;
import android.view.SurfaceControl;

/** Test host: system_server's wallpaper window, writing its surface position. */
public class WindowState {
    public boolean mIsWallpaper = true;
    public SurfaceControl mSurfaceControl;
    public Point mLastSurfacePosition = new Point();
    public float mWallpaperScale = 1f;
    public int mPortraitXOffset;
    public int mPortraitYOffset;
    public int mXOffset;
    public int mYOffset;

    void updateSurfacePosition(SurfaceControl.Transaction t) {
        mLastSurfacePosition.set(10, 0);
        t.setPosition(mSurfaceControl, 10, 0);
    }
}

class MiuiWallpaperSurfaceAnimation {
    float mPivotX = 0.5f;
    float mPivotY = 0.5f;

    boolean updateScaleIfNeeded(SurfaceControl leash, android.graphics.Rect bounds, float z,
                                float x, float y, Point tAnim) {
        return true;
    }
}
