/*
 * Decodes an image from a content URI, optionally upscales it to cover a given screen size, and
 * sets it as the home, lock or both wallpapers; it can also save one frame of a video as a JPEG.
 * No method throws: each catches its own exceptions and reports the outcome through a toast, a
 * Boolean or a null bitmap.
 */
package com.jalderex.wallpapersetter

import android.app.WallpaperManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

object WallpaperBitmap {

    /**
     * Returns null when the resolver gives no stream, when the decoder cannot read the data, or
     * when an exception is thrown; only an exception leads to the toast and the clipboard report.
     */
    fun decodeUri(context: Context, uri: Uri): Bitmap? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val options = BitmapFactory.Options().apply {
                    // Requests Display P3 as the decoded bitmap's colour space instead of leaving
                    // the choice to the decoder.
                    inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.DISPLAY_P3)
                }
                BitmapFactory.decodeStream(inputStream, null, options)
            }
        } catch (e: Exception) {
            // Gathers the URI parts, the device model, the OS release and the full stack trace
            // into one text block for the clipboard.
            val detail = buildString {
                appendLine("=== WallpaperSetter 解码失败 ===")
                appendLine("时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
                appendLine("URI: $uri")
                appendLine("scheme: ${uri.scheme}")
                appendLine("authority: ${uri.authority}")
                appendLine("path: ${uri.path}")
                appendLine("系统: ${Build.MANUFACTURER} ${Build.MODEL}")
                appendLine("Android版本: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                appendLine()
                appendLine("异常信息: ${e::class.java.name}: ${e.message}")
                appendLine()
                appendLine("堆栈:")
                appendLine(Log.getStackTraceString(e))
            }
            Log.e("WallpaperSetter", "Failed to decode URI: $uri", e)
            // Clipboard access can itself throw, and the user then gets a shorter toast with only
            // the exception message.
            try {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("WallpaperSetter Debug Info", detail))
                AppToasts.show(
                    context,
                    "解码失败: ${e.message}\n详细信息已复制到剪贴板，可反馈给开发者"
                )
            } catch (clipEx: Exception) {
                Log.e("WallpaperSetter", "Failed to copy to clipboard", clipEx)
                AppToasts.show(context, "解码失败: ${e.message}")
            }
            null
        }
    }

    fun setBoth(context: Context, bitmap: Bitmap) =
        setBitmap(context, bitmap, WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK, "桌面 + 锁屏壁纸已设置")

    fun setStandard(context: Context, bitmap: Bitmap) =
        setBitmap(context, bitmap, WallpaperManager.FLAG_SYSTEM, "桌面壁纸已设置")

    fun setLock(context: Context, bitmap: Bitmap) =
        setBitmap(context, bitmap, WallpaperManager.FLAG_LOCK, "锁屏壁纸已设置")

    /**
     * The three public setters all call this method, and flags picks the target screen; combining
     * FLAG_SYSTEM and FLAG_LOCK sets both screens in one call. Returns true only if the manager
     * call did not throw.
     */
    private fun setBitmap(context: Context, bitmap: Bitmap, flags: Int, successToast: String): Boolean {
        return try {
            WallpaperManager.getInstance(context).setBitmap(bitmap, null, true, flags)
            AppToasts.show(context, successToast)
            true
        } catch (e: Exception) {
            AppToasts.show(context, "设置失败: ${e.message}")
            false
        }
    }

    /**
     * 将图片按比例放大至铺满屏幕（最长边不超过 4096），无需放大时返回原图。
     */
    fun expandForOs4(context: Context, src: Bitmap, screenW: Int, screenH: Int): Bitmap {
        // The larger ratio makes the result cover the screen on both axes. For example, a
        // 1000x2000 source on a 1440x3200 screen gives max(1.44, 1.6) = 1.6, so the target is
        // 1600x3200.
        val scale = max(screenW.toFloat() / src.width, screenH.toFloat() / src.height)
        // A source that already covers the screen in both dimensions comes back unchanged, so this
        // method never shrinks an image.
        if (scale <= 1f) return src

        var nw = (src.width * scale + 0.5f).toInt()
        var nh = (src.height * scale + 0.5f).toInt()

        val maxDim = 4096
        // Both sides are scaled by the same factor so that the longer side becomes about 4096,
        // which keeps the aspect ratio.
        if (nw > maxDim || nh > maxDim) {
            val k = maxDim.toFloat() / max(nw, nh)
            nw = (nw * k).toInt()
            nh = (nh * k).toInt()
        }

        // After the cap, one side may end up no larger than the source; scaling would then not
        // enlarge the image, so the original is kept and no toast is shown.
        return if (nw <= src.width || nh <= src.height) {
            src
        } else {
            val out = Bitmap.createScaledBitmap(src, nw, nh, true)
            AppToasts.show(context, "已按 HyperOS4 引擎规则扩展壁纸至 ${nw}x${nh}")
            out
        }
    }

    /**
     * Writes one frame to outFile as a JPEG at quality 90. Returns false when there is no frame or
     * on any exception, and the finally block releases the retriever even after the early return.
     */
    fun extractVideoThumb(context: Context, uri: Uri, outFile: File): Boolean {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            // A negative time lets the retriever pick a representative frame.
            val bmp = retriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return false
            FileOutputStream(outFile).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            true
        } catch (e: Exception) {
            Log.e("WallpaperSetter", "extract video thumb failed", e)
            false
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }
}
