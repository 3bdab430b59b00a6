/*
 * Returns isScrollable as given and ignores the other arguments, so a true result from a false
 * input can only come from a hook.
 */
package com.android.thememanager.util;

/** Test host: the theme manager's cropper check, answering the isScrollable it is given. */
public class FixScreenSizeUtils {
    public static boolean q(int width, int height, boolean isScrollable, boolean flag) {
        return isScrollable;
    }
}
