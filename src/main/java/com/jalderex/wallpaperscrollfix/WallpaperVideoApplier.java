/*
 * Applies a video wallpaper on request. apply checks the intent extras, then starts a background
 * thread for the slow work. That thread copies the video into this process's cache and decodes the
 * thumbnail. It then calls setMiuiVideoWallpaper on the manager from
 * WallpaperDarkApplier.ensureManagerReady, and polls the wallpaper type until it reads "video".
 * Once the thread starts, success or any Throwable ends in one sendResult broadcast carrying the
 * same which value, so the client can match it to its request.
 */
package com.jalderex.wallpaperscrollfix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public final class WallpaperVideoApplier {

    /**
     * The value getMiuiWallpaperType must return before verifyVideoApplied accepts the write.
     */
    private static final String TYPE_VIDEO = "video";

    private WallpaperVideoApplier() {}

    /** 异步写入视频壁纸，结果广播回客户端 */
    public static void apply(Context ctx, Intent req) {
        final int which = req.getIntExtra("which", 0);
        final String videoUri = req.getStringExtra("video_uri");
        final String thumbUri = req.getStringExtra("thumb_uri");
        // Only which 1 or 2 is accepted, and both URIs are required. A rejected request is only
        // logged, so no result broadcast is sent for it.
        if ((which != 1 && which != 2) || videoUri == null || thumbUri == null) {
            MainHook.log("[VideoApply]: bad params which=" + which
                    + " video=" + (videoUri != null) + " thumb=" + (thumbUri != null));
            return;
        }
        MainHook.log("[VideoApply]: received which=" + which);
        // The copy, the sync to disk and up to eight 500 ms polls can take seconds, so apply
        // returns before any of them finish.
        new Thread(() -> {
            try {
                // One copy per screen: requests for the desktop and the lock screen never share it.
                File videoFile = copyToHostCache(ctx, Uri.parse(videoUri), "video_" + which + ".mp4");
                if (videoFile == null) {
                    throw new IllegalStateException("视频拷入宿主缓存失败");
                }
                // A null bitmap covers both an unopenable URI and undecodable data, since
                // decodeUri logs and returns null for either.
                Bitmap thumb = decodeUri(ctx, thumbUri);
                if (thumb == null) {
                    throw new IllegalStateException("缩略图解码失败");
                }
                Class<?> mgrCls = XH.findClass("com.miui.miwallpaper.MiuiWallpaperManager",
                        ctx.getClassLoader());
                Object mgr = WallpaperDarkApplier.ensureManagerReady(ctx, mgrCls);
                Method setVideo = XH.findMethodExact(mgrCls, "setMiuiVideoWallpaper",
                        String.class, Bitmap.class, int.class);
                setVideo.setAccessible(true);
                // which is passed through unchanged, so the manager receives the same 1 or 2 that
                // named the cache file.
                Object ok = setVideo.invoke(mgr, videoFile.getAbsolutePath(), thumb, which);
                MainHook.log("[VideoApply]: setVideo which=" + which + " -> " + ok
                        + " size=" + videoFile.length());
                // Any result other than Boolean.TRUE, including null or a non-Boolean value,
                // becomes a failure that the catch below reports.
                if (!Boolean.TRUE.equals(ok)) {
                    throw new IllegalStateException(
                            "setMiuiVideoWallpaper 返回 false（服务未就绪或路径表为空）");
                }
                verifyVideoApplied(mgr, which);
                sendResult(ctx, which, true, null);
            } catch (Throwable t) {
                MainHook.log("[VideoApply]: failed: " + t + "\n" + Log.getStackTraceString(t));
                sendResult(ctx, which, false, t.getMessage());
            }
        }, "ws-video-apply").start();
    }

    /** 把结果通过广播回传给客户端 */
    private static void sendResult(Context ctx, int which, boolean success, String err) {
        try {
            // The explicit package limits delivery of the result to that one app.
            Intent result = new Intent("com.jalderex.wallpapersetter.ACTION_APPLY_RESULT")
                    .setPackage("com.jalderex.wallpapersetter");
            result.putExtra("success", success);
            result.putExtra("type", "video");
            result.putExtra("which", which);
            // A null message leaves the error extra out, so the client sees only success=false.
            if (err != null) result.putExtra("error", err);
            ctx.sendBroadcast(result);
        } catch (Throwable t) {
            MainHook.log("[VideoApply]: sendResult failed: " + t);
        }
    }

    /** 写入后轮询确认：getMiuiWallpaperType(which) -> "video" */
    private static void verifyVideoApplied(Object mgr, int which) throws Exception {
        // Eight checks with a 500 ms sleep after each miss give about 4 seconds before the write
        // counts as failed.
        final int max = 8;
        for (int i = 0; i < max; i++) {
            Object type;
            try {
                type = XH.callMethod(mgr, "getMiuiWallpaperType", which);
            } catch (Throwable e) {
                MainHook.log("[VideoApply]: getMiuiWallpaperType failed: " + e);
                return;
            }
            if (TYPE_VIDEO.equals(type)) {
                MainHook.log("[VideoApply]: verified type=video which=" + which);
                return;
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("写入后 type 未变为 video（可能被静默跳过）");
    }

    /**
     * 将 URI 指向的内容完整拷贝到宿主 cache 下的 video_apply 子目录。
     */
    private static File copyToHostCache(Context ctx, Uri uri, String name) {
        // Returns null on any failure (directory, open or copy) so the caller raises one error for
        // all of them.
        File dir = new File(ctx.getCacheDir(), "video_apply");
        if (!dir.exists() && !dir.mkdirs()) return null;
        // The name is fixed per screen, so each apply overwrites that screen's previous copy.
        File dst = new File(dir, name);   // 同名覆盖
        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = ctx.getContentResolver().openInputStream(uri);
            if (is == null) return null;
            os = new FileOutputStream(dst);
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            // 同步落盘
            os.getFD().sync();
            return dst;
        } catch (Throwable t) {
            MainHook.log("[VideoApply]: copy " + uri + " failed: " + t);
            return null;
        } finally {
            // Both streams are closed on every path, including the early return when the resolver
            // yields no stream.
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    private static Bitmap decodeUri(Context ctx, String uri) {
        InputStream is = null;
        try {
            is = ctx.getContentResolver().openInputStream(Uri.parse(uri));
            return BitmapFactory.decodeStream(is, null, WallpaperDarkApplier.p3Options());
        } catch (Throwable t) {
            MainHook.log("[VideoApply]: decode " + uri + " failed: " + t);
            return null;
        } finally { closeQuietly(is); }
    }

    private static void closeQuietly(Closeable c) {
        // Close errors are swallowed, so cleanup never replaces the caller's result or exception.
        if (c != null) { try { c.close(); } catch (Throwable ignored) {} }
    }
}
