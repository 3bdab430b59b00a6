/*
 * Holds the context passed at construction and a public boolean d, false until something sets it.
 */
package com.miui.miwallpaper.container.openGL;

import android.content.Context;

/** Test host: the HyperOS4 desktop renderer, with its scroll flag d. */
public class DesktopAnimImageWallpaperRenderer {
    public boolean d;
    final Context mContext;

    public DesktopAnimImageWallpaperRenderer(Context context) {
        mContext = context;
    }
}
