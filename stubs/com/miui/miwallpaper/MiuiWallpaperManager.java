/*
 * Stand-in for the system wallpaper app's MiuiWallpaperManager, which can't be had here: only the
 * members the module's command channel calls. It keeps what was written for each screen
 * (1 desktop, 2 lock) so that types, files and effects read back; images are kept as PNG files
 * under the host's files folder.
 */
package com.miui.miwallpaper;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class MiuiWallpaperManager {

    /** One manager per device (application). */
    private static final Map<Context, MiuiWallpaperManager> INSTANCES = new WeakHashMap<>();

    /** What one screen shows. */
    public static final class Screen {
        public String type = "image";
        public String lightPath;
        public String darkPath;
        public String videoPath;
        public int effectId;
        public int blur = -1;
    }

    private final File dir;
    private final Map<Integer, Screen> screens = new HashMap<>();

    private MiuiWallpaperManager(Context context) {
        dir = new File(context.getFilesDir(), "miwallpaper");
    }

    public static synchronized MiuiWallpaperManager initSync(Context context) {
        return INSTANCES.computeIfAbsent(context.getApplicationContext(), MiuiWallpaperManager::new);
    }

    public boolean isServiceReady() {
        return true;
    }

    public synchronized Screen screen(int which) {
        return screens.computeIfAbsent(which, k -> new Screen());
    }

    public String getMiuiWallpaperType(int which) {
        return screen(which).type;
    }

    public int getEffectId(int which) {
        return screen(which).effectId;
    }

    public String[] getMiuiWallpaperDarkFilePath(int which) {
        Screen screen = screen(which);
        return new String[]{screen.lightPath, screen.darkPath};
    }

    /** which 1, 2 or 3 (both). */
    public boolean setMiuiDarkModeWallpaper(Bitmap unused, Bitmap light, Bitmap dark, int which) {
        for (int w : screens(which)) {
            Screen screen = screen(w);
            screen.lightPath = save(light, w + "_light");
            screen.darkPath = save(dark, w + "_dark");
            screen.type = "dark";
        }
        return true;
    }

    public int setWallpaper(int which, String type, Bitmap bitmap, Object a3, Object a4, Object a5,
                            Object a6, boolean a7, boolean a8, boolean a9, int effectId, int blur,
                            boolean a12, Object a13, int[] clockTypeInfo, int a15, int a16,
                            Object a17, int a18, Object a19, int a20) {
        for (int w : screens(which)) {
            Screen screen = screen(w);
            screen.type = type;
            screen.lightPath = save(bitmap, w + "_image");
            screen.darkPath = null;
            if (effectId >= 0) screen.effectId = effectId;
            if (blur >= 0) screen.blur = blur;
        }
        return 0;
    }

    public boolean setMiuiVideoWallpaper(String path, Bitmap thumb, int which) {
        if (!new File(path).isFile()) return false;
        Screen screen = screen(which);
        screen.type = "video";
        screen.videoPath = path;
        screen.lightPath = save(thumb, which + "_thumb");
        return true;
    }

    /** The effect the wallpaper controller service was given for a screen. */
    public void changeWallpaperInfo(int which, int effectId, int blur) {
        Screen screen = screen(which);
        screen.effectId = effectId;
        if (blur >= 0) screen.blur = blur;
    }

    private static int[] screens(int which) {
        return which == 3 ? new int[]{1, 2} : new int[]{which};
    }

    private String save(Bitmap bitmap, String name) {
        if (bitmap == null) return null;
        File file = new File(dir, name + ".png");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file.getAbsolutePath();
    }
}
