/*
 * Stand-in for the system wallpaper app's Application (com.miui.miwallpaper), which can't be had
 * here: a Context of the package com.miui.miwallpaper whose onCreate, run through the module loader
 * stand-in, lets the module's onCreate hook take the host's Context. Its cache and files folders
 * are its own, apart from the app's.
 */
package com.miui.miwallpaper;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

public class MiWallpaperApplication extends ContextWrapper {

    public MiWallpaperApplication(Context base) {
        super(base);
    }

    public void onCreate() {
    }

    @Override
    public String getPackageName() {
        return "com.miui.miwallpaper";
    }

    @Override
    public File getCacheDir() {
        return folder("cache");
    }

    @Override
    public File getFilesDir() {
        return folder("files");
    }

    private File folder(String name) {
        File folder = new File(getBaseContext().getDataDir(), "miwallpaper/" + name);
        folder.mkdirs();
        return folder;
    }
}
