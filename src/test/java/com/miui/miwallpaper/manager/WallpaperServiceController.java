/*
 * Records the host calls a test checks: both dark checks always return true, while the
 * show-when-locked setter and the scroll check add their call, with its argument, to HostCalls.
 */
package com.miui.miwallpaper.manager;

import android.content.Context;

import host.HostCalls;

/** Test host: the older wallpaper host's controller checks. */
public class WallpaperServiceController {
    boolean getIsDarkWallpaperColor(int which) {
        return true;
    }

    boolean getWallpaperIsDark(int which) {
        return true;
    }

    void setDesktopWallpaperShowWhenLocked(boolean show) {
        HostCalls.record("showWhenLocked(" + show + ")");
    }
}

class MiuiWallpaperManager {
    void checkWallpaperScroll(Context context) {
        HostCalls.record("checkWallpaperScroll");
    }
}
