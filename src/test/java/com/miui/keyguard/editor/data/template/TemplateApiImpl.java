/*
 * cropBitmap returns the input's top-left quarter; applyGalleryWallpaper ignores its arguments and
 * returns whatever the static duringApply supplier gives, so a test sets the result and can act
 * mid-apply.
 */
package com.miui.keyguard.editor.data.template;

import android.graphics.Bitmap;

import com.miui.keyguard.editor.data.bean.WallpaperInfo;
import com.miui.keyguard.editor.data.bean.WallpaperPositionInfo;

import java.util.function.Supplier;

/** Test host: the AOD editor's apply and crop; an apply runs what the test hands it. */
public class TemplateApiImpl {
    /**
     * Must be set before an apply; get on a null field throws NullPointerException.
     */
    public static Supplier<Object> duringApply;

    public Bitmap cropBitmap(Bitmap input, WallpaperPositionInfo info, boolean flag) {
        // Integer halves: 200x400 gives the 100x200 block at (0, 0).
        return Bitmap.createBitmap(input, 0, 0, input.getWidth() / 2, input.getHeight() / 2);
    }

    public Object applyGalleryWallpaper(WallpaperInfo info, String path, boolean isLock,
                                        boolean flag) {
        return duringApply.get();
    }
}

class WallpaperApplyParam {
}
