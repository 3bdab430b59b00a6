/*
 * Stand-in for the system wallpaper app's wallpaper controller service (action
 * android.service.wallpaper.WallPaperControllerService), which can't be had here: the binder the
 * app binds, answering only transaction 27 (which, then the effect bundle) by recording the effect
 * and blur for that screen in MiuiWallpaperManager.
 */
package com.miui.miwallpaper;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

public class WallpaperControllerService extends Binder {

    public static final String ACTION = "android.service.wallpaper.WallPaperControllerService";
    private static final String DESCRIPTOR = "com.miui.miwallpaper.IMiuiWallpaperManagerService";
    private static final int TX_CHANGE_WALLPAPER_INFO = 27;

    private final Context context;

    public WallpaperControllerService(Context context) {
        this.context = context;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != TX_CHANGE_WALLPAPER_INFO) return false;
        data.enforceInterface(DESCRIPTOR);
        int which = data.readInt();
        Bundle info = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
        MiuiWallpaperManager.initSync(context).changeWallpaperInfo(which,
                info.getInt("effect_id"), info.getInt("enable_blur", -1));
        return true;
    }
}
