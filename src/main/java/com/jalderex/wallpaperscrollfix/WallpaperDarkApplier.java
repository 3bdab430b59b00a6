/*
 * Takes a wallpaper-apply request from an Intent and runs it on one worker thread. The worker
 * decodes the light and dark images and writes them through the MiuiWallpaperManager object,
 * either as a dark-mode pair or as a plain image, then broadcasts a success flag back to the
 * sender package. apply() parses the intent, deduplicates by request ID and gets a ready manager
 * from ensureManagerReady. A per-request instance then runs applyRequest, which routes to applyOne
 * or applyCombinedImage. Each dark write is confirmed afterwards by polling the screen's wallpaper
 * type, and results for ID-carrying requests are cached so a repeated ID is answered without
 * writing again.
 */
package com.jalderex.wallpaperscrollfix;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 处理壁纸应用请求：解码浅色/深色图片，通过 MiuiWallpaperManager 写入深色模式壁纸或普通图片壁纸，
 * 最后回发结果广播。
 */
public final class WallpaperDarkApplier {

    private static final String TAG = "WallpaperScrollFix";
    /**
     * Extra key read from the incoming intent and echoed on the result broadcast; its presence
     * switches decoding to staged files and turns on request validation.
     */
    private static final String IMAGE_REQUEST_ID = "image_request_id";
    /**
     * decodeStaged accepts only content URIs under this authority.
     */
    private static final String STAGING_AUTHORITY = "com.jalderex.wallpapersetter.fileprovider";
    private static final String MIUI_SERVICE_CLASS =
            "com.miui.miwallpaper.server.MiuiWallpaperManagerService";
    /**
     * Fallback location of the current wallpaper files, read from its dark/ and image/
     * subdirectories when the manager gives no usable path.
     */
    private static final String THEME_MAGIC_DIR =
            "/data/system/theme_magic/users/0/wallpaper/";
    private static final String TYPE_DARK = "dark";

    // which：1=首页、2=锁屏、3=两者；mask：1=浅色、2=深色
    private static final int WHICH_HOME = 1;
    private static final int WHICH_LOCK = 2;
    private static final int WHICH_BOTH = 3;
    /**
     * Bit flags, so mask 3 asks for both light and dark.
     */
    private static final int MASK_LIGHT = 1 << 0;
    private static final int MASK_DARK = 1 << 1;

    /**
     * One thread serializes every request, so two applies never interleave and the unsynchronized
     * COMPLETED map is touched only from this thread.
     */
    private static final ExecutorService APPLY_EXECUTOR =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "ws-dark-apply"));
    /**
     * Insertion-ordered cache of finished request IDs; the oldest entry is dropped once it grows
     * past 64.
     */
    private static final LinkedHashMap<String, ApplyResult> COMPLETED = new LinkedHashMap<>();

    /**
     * Payload of the result broadcast: success flag plus an optional error message.
     */
    private record ApplyResult(boolean success, String error) {
    }

    /**
     * Kept for the content resolver used by the two URI decoders.
     */
    private final Context mContext;
    // MiuiWallpaperManager（setDark 与 setWallpaper 共用）
    private final Object mMgr;

    private WallpaperDarkApplier(Context context, Object mgr) {
        this.mContext = context;
        this.mMgr = mgr;
    }

    /**
     * Returns at once; all decoding and writing happens on APPLY_EXECUTOR. A request without an ID
     * needs positive which and mask, or it is dropped with no broadcast. A request with an ID is
     * always acknowledged, because its ranges are checked later in validateRequest and a failure
     * becomes a result.
     */
    public static void apply(Context context, Intent intent) {
        int which = intent.getIntExtra("which", 0);
        int mask = intent.getIntExtra("mask", 0);
        String light = intent.getStringExtra("light_uri");
        String dark = intent.getStringExtra("dark_uri");
        String requestId = intent.getStringExtra(IMAGE_REQUEST_ID);
        boolean imageRequest = requestId != null;
        // Example: which=0, mask=1 and no request ID returns here, and the sender gets no result.
        if (context == null || !imageRequest && (which <= 0 || mask <= 0)) return;
        boolean forceImage = intent.getBooleanExtra("force_image", false);
        // True only for force_image with which=3, mask exactly 1 (light only) and the MainHook
        // flag set; mask=3 under the same intent stays false and takes the per-screen path.
        boolean forceCombined = forceImage && which == WHICH_BOTH && mask == MASK_LIGHT
                && MainHook.sForceEffectEnabled;
        MainHook.log("WallpaperScrollFix[DarkApply]: received which=" + which + " mask=" + mask
                + " forceImage=" + forceImage + " light=" + (light != null) + " dark=" + (dark != null)
                + " requestId=" + requestId);

        APPLY_EXECUTOR.execute(() -> {
            // A repeated request ID gets its cached result resent, and the wallpaper is not
            // written a second time.
            ApplyResult completed = requestId == null ? null : COMPLETED.get(requestId);
            if (completed != null) {
                sendResult(context, requestId, completed);
                return;
            }
            ApplyResult result;
            try {
                // Runs before any manager work; a malformed UUID makes fromString throw
                // IllegalArgumentException, which the catch below turns into a failure result.
                if (requestId != null) validateRequest(requestId, which, mask);
                Class<?> mgrClass = XH.findClass("com.miui.miwallpaper.MiuiWallpaperManager",
                        context.getClassLoader());
                Object mgr = ensureManagerReady(context, mgrClass);
                new WallpaperDarkApplier(context, mgr)
                        .applyRequest(which, mask, light, dark, forceCombined, forceImage, requestId);
                result = new ApplyResult(true, null);
            } catch (Throwable t) {
                MainHook.log("WallpaperScrollFix[DarkApply]: failed: " + t + "\n"
                        + android.util.Log.getStackTraceString(t));
                // null 消息也必须有 ack，否则发送方只能等超时
                result = new ApplyResult(false, t.getMessage());
            }
            // Requests without an ID are not cached. Example: the 65th cached ID evicts the
            // earliest inserted one.
            if (requestId != null) {
                COMPLETED.put(requestId, result);
                if (COMPLETED.size() > 64) COMPLETED.remove(COMPLETED.keySet().iterator().next());
            }
            // Requests without an ID are also answered, just without the request-id extra.
            sendResult(context, requestId, result);
        });
    }

    /**
     * The round-trip comparison accepts only the canonical lowercase 36-character form, so an
     * uppercase ID or a short form such as 1-1-1-1-1 that fromString would parse is rejected.
     * which and mask must both be 1 to 3.
     */
    private static void validateRequest(String requestId, int which, int mask) {
        UUID parsed = UUID.fromString(requestId);
        if (!parsed.toString().equals(requestId) || which < 1 || which > 3
                || mask < 1 || mask > 3) {
            throw new IllegalArgumentException("图片请求参数无效");
        }
    }

    /**
     * The broadcast is limited to the sender package; if sending fails, the error is only logged
     * and nothing is retried.
     */
    private static void sendResult(Context context, String requestId, ApplyResult result) {
        try {
            Intent intent = new Intent("com.jalderex.wallpapersetter.ACTION_APPLY_RESULT")
                    .setPackage("com.jalderex.wallpapersetter");
            intent.putExtra("success", result.success());
            if (requestId != null) intent.putExtra(IMAGE_REQUEST_ID, requestId);
            if (result.error() != null) intent.putExtra("error", result.error());
            context.sendBroadcast(intent);
        } catch (Throwable t) {
            MainHook.log("WallpaperScrollFix[DarkApply]: sendResult failed: " + t);
        }
    }

    /**
     * 取一个就绪的 MiuiWallpaperManager：服务未就绪时每秒重新 initSync，最多重试 5 次；
     * 仍未就绪则抛出。
     */
    static Object ensureManagerReady(Context context, Class<?> mgrClass) throws Exception {
        // initSync is called again after each wait, so every check runs on a freshly obtained
        // manager; the total wait is about five seconds.
        Object mgr = XH.callStaticMethod(mgrClass, "initSync", context);
        for (int i = 0; i < 5; i++) {
            final Object ready;
            try {
                ready = XH.callMethod(mgr, "isServiceReady");
            } catch (Throwable t) {
                // 找不到 isServiceReady（跨版本）→ 停止重试
                MainHook.log("WallpaperScrollFix[DarkApply]: isServiceReady reflect failed: " + t);
                // If isServiceReady cannot be called, retrying stops, and the final check below
                // also swallows that failure, so the manager is returned unchecked.
                break;
            }
            if (Boolean.TRUE.equals(ready)) return mgr;
            MainHook.log("WallpaperScrollFix[DarkApply]: service not ready, retry " + (i + 1) + "/5");
            Thread.sleep(1000);
            mgr = XH.callStaticMethod(mgrClass, "initSync", context);
        }
        // Final check after the loop: only a result that is not TRUE throws. The
        // IllegalStateException is rethrown explicitly because the catch-all after it would
        // otherwise swallow it.
        try {
            Object ready = XH.callMethod(mgr, "isServiceReady");
            if (!Boolean.TRUE.equals(ready)) {
                throw new IllegalStateException("壁纸服务未就绪（bindService 超时）");
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Throwable ignore) { }
        return mgr;
    }

    private void applyRequest(int which, int mask, String light, String dark,
                              boolean forceCombined, boolean forceImage, String requestId) throws Exception {
        Bitmap lightBitmap = null;
        Bitmap darkBitmap = null;
        try {
            // Light is needed when the light bit is set or the dark bit is absent. Example: mask=1
            // needs light only, mask=2 dark only, mask=3 both.
            boolean needsLight = (mask & MASK_LIGHT) != 0 || (mask & MASK_DARK) == 0;
            boolean needsDark = (mask & MASK_DARK) != 0;
            // Without a request ID, a supplied light URI is decoded even for mask=2, so a dark
            // update can carry a new light image. With an ID, the staged light file is read only
            // when needed.
            if (needsLight || requestId == null && light != null) {
                lightBitmap = requestId == null ? decodeUri(light)
                        : decodeStaged(light, requestId, "light", "浅色");
                // A failed light decode is tolerated while dark is requested; applyOne then falls
                // back to the current light file or the dark image. decodeStaged throws instead of
                // returning null, so this case arises only through decodeUri.
                if (lightBitmap == null && !needsDark) {
                    throw new IllegalStateException("浅色图片解码失败");
                }
            }
            if (needsDark) {
                darkBitmap = requestId == null ? decodeUri(dark)
                        : decodeStaged(dark, requestId, "dark", "深色");
                if (darkBitmap == null) {
                    throw new IllegalStateException("深色图片解码失败");
                }
            }
            // forceCombined implies mask=1, so darkBitmap is null here and only the light image is
            // written.
            if (forceCombined) {
                // 合图模式：首页与锁屏一次写入同一张图片，不写深色
                applyCombinedImage(lightBitmap);
            } else if ((which & WHICH_BOTH) == WHICH_BOTH) {
                applyOne(WHICH_HOME, lightBitmap, darkBitmap, forceImage);
                applyOne(WHICH_LOCK, lightBitmap, darkBitmap, forceImage);
            } else {
                applyOne(which, lightBitmap, darkBitmap, forceImage);
            }
        } finally {
            // Both bitmaps are recycled after every write has returned, and also on failure.
            if (lightBitmap != null) lightBitmap.recycle();
            if (darkBitmap != null) darkBitmap.recycle();
        }
    }

    private Bitmap decodeStaged(String rawUri, String requestId, String role, String label)
            throws IOException {
        try {
            Uri uri = rawUri == null ? Uri.EMPTY : Uri.parse(rawUri);
            if (!"content".equals(uri.getScheme())
                    || !STAGING_AUTHORITY.equals(uri.getAuthority())
                    || !uri.getPathSegments().equals(
                    Arrays.asList("wallpaper_apply", requestId, role + ".png"))) {
                throw new IOException("暂存路径与当前请求不匹配");
            }
            // This descriptor only checks for an empty file and is closed before decoding, which
            // opens the URI again.
            try (AssetFileDescriptor fd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                if (fd == null || fd.getLength() == 0) throw new IOException("暂存文件为空");
            }
            ImageDecoder.Source source = ImageDecoder.createSource(mContext.getContentResolver(), uri);
            Bitmap bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
                // 软件分配、目标色彩空间 Display P3；部分解码的图像视为失败
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.DISPLAY_P3));
                // Returning false makes decodeBitmap throw instead of returning a partially
                // decoded image.
                decoder.setOnPartialImageListener(exception -> false);
            });
            // Example: a 16-bit PNG that decodes as RGBA_F16 is copied to ARGB_8888; the original
            // is recycled even if the copy throws.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap converted;
                try {
                    converted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                } finally {
                    bitmap.recycle();
                }
                if (converted == null) throw new IOException("无法转换暂存图像格式");
                bitmap = converted;
            }
            return bitmap;
        } catch (IOException | RuntimeException e) {
            throw new IOException(label + "图片解码失败", e);
        }
    }

    private void applyOne(int which, Bitmap light, Bitmap dark, boolean forceImage) throws Exception {
        // The current type decides whether an existing dark image must be kept paired with a new
        // light image.
        String type = currentType(which);
        MainHook.log("WallpaperScrollFix[DarkApply]: which=" + which
                + " currentType=" + type + " forceImage=" + forceImage);
        if (dark != null) {
            Bitmap existingLight = null;
            // light is null here only after a failed decodeUri or for mask=2 with a request ID;
            // the current light file is then kept beside the new dark image.
            if (light == null) existingLight = decodeCurrentFile(which, type, false);
            try {
                // Fallback order for the light side: new light, then current light file, then the
                // dark bitmap itself.
                setDarkPair(which, light != null ? light : (existingLight != null ? existingLight : dark), dark);
            } finally {
                if (existingLight != null) existingLight.recycle();
            }
        } else if (!forceImage && TYPE_DARK.equals(type)) {
            // light is non-null on this branch: a null dark means the mask had no dark bit, so
            // light was required and checked in applyRequest.
            Bitmap existingDark = decodeCurrentFile(which, type, true);
            try {
                // If the current dark file cannot be read, the new light image is used on both
                // sides.
                setDarkPair(which, light, existingDark != null ? existingDark : light);
            } finally {
                if (existingDark != null) existingDark.recycle();
            }
        } else {
            // 只换图，不写深色
            setImageNoDarken(light, which, -1, -1);
        }
    }

    private void setDarkPair(int which, Bitmap light, Bitmap dark) throws Exception {
        // A result other than TRUE throws; otherwise the write is confirmed by polling for type
        // "dark".
        Object result = invokeSetDark(light, dark, which);
        MainHook.log("WallpaperScrollFix[DarkApply]: setDark which=" + which
                + " -> " + result + " typeAfter=" + currentType(which));
        if (!Boolean.TRUE.equals(result)) {
            throw new IllegalStateException("setMiuiDarkModeWallpaper 返回 false（服务未就绪或路径表为空）");
        }
        verifyDarkApplied(which);
    }

    private void applyCombinedImage(Bitmap light) throws Exception {
        // Example: home effect 3 and lock effect 3 give 3, while 3 and 5 give -1.
        int homeEffect = readEffectId(WHICH_HOME);
        int lockEffect = readEffectId(WHICH_LOCK);
        // 两侧效果不一致时退回默认
        int commonEffect = homeEffect == lockEffect ? homeEffect : -1;
        // A single write with WHICH_BOTH covers home and lock together.
        setImageNoDarken(light, WHICH_BOTH, commonEffect, readCommonBlur());
    }

    /**
     * 通过 21 参数 setWallpaper 只写入图片（type="image"），不写深色图；effectId/blur 原样传入。
     */
    private void setImageNoDarken(Bitmap bitmap, int which, int effectId, int blur) throws Exception {
        Method setWallpaper = null;
        // Matches by name and parameter count only, among methods declared on the manager's
        // runtime class; inherited methods are not searched and the first match wins.
        for (Method m : mMgr.getClass().getDeclaredMethods()) {
            if (m.getName().equals("setWallpaper") && m.getParameterCount() == 21) {
                setWallpaper = m; break;
            }
        }
        if (setWallpaper == null) throw new IllegalStateException("21 参 setWallpaper 未找到（宿主版本漂移）");
        setWallpaper.setAccessible(true);

        // WallpaperApplierBuilder.DEFAULT_CLOCK_TYPE_INFO，读取不到时用 {-1, -1}
        Object clockTypeInfo = new int[]{-1, -1};
        try {
            Class<?> builderClass = XH.findClass(
                    "com.miui.miwallpaper.MiuiWallpaperManager$WallpaperApplierBuilder",
                    mMgr.getClass().getClassLoader());
            Object d = XH.getStaticObjectField(builderClass, "DEFAULT_CLOCK_TYPE_INFO");
            if (d instanceof int[]) clockTypeInfo = d;
        } catch (Throwable ignore) { }

        // Arguments are positional; only the annotated slots are set from this method's
        // parameters, and the rest are fixed values.
        Object result = setWallpaper.invoke(mMgr,
                which,      // 0 which
                "image",    // 1 wallpaperType
                bitmap,     // 2 底图
                null,       // 3
                null,       // 4
                null,       // 5
                null,       // 6
                false,      // 7
                true,       // 8
                false,      // 9
                effectId,   // 10 effectId
                blur,       // 11 blur
                false,      // 12
                null,       // 13
                clockTypeInfo, // 14 clockTypeInfo
                0,          // 15
                0,          // 16
                null,       // 17
                -1,         // 18
                null,       // 19
                -1          // 20
        );
        MainHook.log("WallpaperScrollFix[DarkApply]: setImageNoDarken which=" + which
                + " effectId=" + effectId + " blur=" + blur + " -> " + result);
        // Only an Integer 0 counts as success; null or any other type is a failure.
        if (!(result instanceof Integer) || ((Integer) result) != 0) {
            throw new IllegalStateException("setWallpaper 返回 " + result + "（非 0 即失败）");
        }
    }

    /**
     * getEffectId(which)：仅取非负值；失败或不可用返回 -1。
     */
    private int readEffectId(int which) {
        try {
            // Example: a return of -2 or a non-Integer becomes -1.
            Object r = XH.callMethod(mMgr, "getEffectId", which);
            return (r instanceof Integer && (Integer) r >= 0) ? (Integer) r : -1;
        } catch (Throwable t) {
            MainHook.log("WallpaperScrollFix[DarkApply]: getEffectId failed which=" + which + ": " + t);
            return -1;
        }
    }

    /**
     * 首页与锁屏的模糊状态一致时返回 1/0，否则或读取失败返回 -1。
     */
    private int readCommonBlur() {
        try {
            Class<?> serviceClass = XH.findClass(MIUI_SERVICE_CLASS,
                    mMgr.getClass().getClassLoader());
            // Calls static p, then C on its result once per screen; only two equal Boolean results
            // are mapped to a number.
            Object service = XH.callStaticMethod(serviceClass, "p");
            Object homeBlur = XH.callMethod(service, "C", WHICH_HOME);
            Object lockBlur = XH.callMethod(service, "C", WHICH_LOCK);
            // Example: true and true give 1, false and false give 0, and true and false fall
            // through to -1.
            if (homeBlur instanceof Boolean && homeBlur.equals(lockBlur)) {
                return (Boolean) homeBlur ? 1 : 0;
            }
        } catch (Throwable t) {
            MainHook.log("WallpaperScrollFix[DarkApply]: could not read common blur state: " + t);
        }
        return -1;
    }

    /** setDark 静默跳过时写入不生效。写后轮询该屏 type=="dark" 作为真实确认（best-effort 3s）。 */
    private void verifyDarkApplied(int which) throws Exception {
        // Six polls with a 500 ms sleep after each failed one allow about three seconds, then one
        // more read supplies the error message.
        for (int i = 0; i < 6; i++) {
            String after = currentType(which);
            if (TYPE_DARK.equals(after)) {
                MainHook.log("WallpaperScrollFix[DarkApply]: verified type=dark which=" + which);
                return;
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("写入后 type 仍为 " + currentType(which)
                + "（set* 可能被 isServiceReady 静默跳过）");
    }

    private String currentType(int which) {
        try {
            // A failed call or a non-String result gives null, which never equals "dark".
            Object type = XH.callMethod(mMgr, "getMiuiWallpaperType", which);
            return type instanceof String ? (String) type : null;
        } catch (Throwable t) {
            MainHook.log("WallpaperScrollFix[DarkApply]: getMiuiWallpaperType failed: " + t);
            return null;
        }
    }

    private Object invokeSetDark(Bitmap light, Bitmap dark, int which) throws Exception {
        Method target;
        Class<?> mgrClass = mMgr.getClass();
        try {
            // The Bitmap-first overload is preferred and the InputStream-first one is the
            // fallback; either way, the first argument is passed as null.
            target = XH.findMethodExact(mgrClass, "setMiuiDarkModeWallpaper",
                    Bitmap.class, Bitmap.class, Bitmap.class, int.class);
        } catch (Throwable t) {
            target = XH.findMethodExact(mgrClass, "setMiuiDarkModeWallpaper",
                    InputStream.class, Bitmap.class, Bitmap.class, int.class);
        }
        target.setAccessible(true);
        // The argument order is null, light, dark, which.
        return target.invoke(mMgr, null, light, dark, which);
    }

    private Bitmap decodeCurrentFile(int which, String type, boolean wantDark) {
        // Lock files are read only for which=2; any other value reads the home file.
        String name = which == WHICH_LOCK ? "lock_wallpaper" : "home_wallpaper";
        ArrayList<String> candidates = new ArrayList<>(2);
        // Dark type: the manager-reported path (index 1 for dark, 0 for light) is tried first,
        // then the fixed file. Other types can supply only a light image from image/; a dark
        // request then yields null.
        if (TYPE_DARK.equals(type)) {
            try {
                Object result = XH.callMethod(mMgr, "getMiuiWallpaperDarkFilePath", which);
                // 返回值可能是 String[] 或 List
                if (result instanceof String[] && ((String[]) result).length >= 2) {
                    candidates.add(((String[]) result)[wantDark ? 1 : 0]);
                } else if (result instanceof List && ((List<?>) result).size() >= 2) {
                    // A non-String element throws ClassCastException, caught below, so only the
                    // fixed path remains.
                    candidates.add((String) ((List<?>) result).get(wantDark ? 1 : 0));
                }
            } catch (Throwable t) {
                MainHook.log("WallpaperScrollFix[DarkApply]: getMiuiWallpaperDarkFilePath failed: " + t);
            }
            candidates.add(THEME_MAGIC_DIR + "dark/" + name + (wantDark ? "_dark.jpg" : ".jpg"));
        } else if (!wantDark) {
            candidates.add(THEME_MAGIC_DIR + "image/" + name + ".jpg");
        } else {
            return null;
        }
        // Candidates are tried in order; a failed decode is logged and the next one is tried, and
        // the method returns null if none decodes.
        for (String candidate : candidates) {
            try {
                Bitmap bitmap = decodePath(candidate);
                if (bitmap != null) return bitmap;
            } catch (Throwable t) {
                MainHook.log("WallpaperScrollFix[DarkApply]: decode " + candidate + " failed: " + t);
            }
        }
        return null;
    }

    /**
     * Any failure, including a null from decodeStream, gives null; used for requests without an
     * ID.
     */
    private Bitmap decodeUri(String uriStr) {
        if (uriStr == null) return null;
        InputStream in = null;
        try {
            in = mContext.getContentResolver().openInputStream(Uri.parse(uriStr));
            return BitmapFactory.decodeStream(in, null, p3Options());
        } catch (Throwable t) {
            MainHook.log("WallpaperScrollFix[DarkApply]: decode " + uriStr + " failed: " + t);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * A missing or unreadable file throws; decodeCurrentFile catches it and moves on.
     */
    private Bitmap decodePath(String path) throws Exception {
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            return BitmapFactory.decodeStream(in, null, p3Options());
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Decodes into Display P3 where the field exists; if setting it fails, plain default options
     * are returned.
     */
    static BitmapFactory.Options p3Options() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        try {
            o.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
        } catch (Throwable ignore) { }
        return o;
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) try { in.close(); } catch (Throwable ignore) { }
    }
}
