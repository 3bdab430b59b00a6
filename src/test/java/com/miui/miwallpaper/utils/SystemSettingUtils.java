/*
 * y records its argument, y(1) for 1, in HostCalls; SystemBuildUtil.isOs3AtLeast always returns
 * true.
 */
package com.miui.miwallpaper.utils;

import host.HostCalls;

/** Test host: the wallpaper host's setting writers (HyperOS4) and build check (older host). */
public class SystemSettingUtils {
    public static void y(int span) {
        HostCalls.record("y(" + span + ")");
    }
}

class SystemBuildUtil {
    static boolean isOs3AtLeast() {
        return true;
    }
}
