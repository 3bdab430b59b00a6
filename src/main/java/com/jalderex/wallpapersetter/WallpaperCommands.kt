/*
 * Changes two system settings through ShizukuRunner on background threads and reports the result
 * with toasts on the UI thread, or copies the same commands as text for manual use. An exit code
 * of -1 means the runner could not run the command, and it triggers the caller's onShizukuFailed
 * callback.
 */
package com.jalderex.wallpapersetter

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object WallpaperCommands {

    /**
     * Shell equivalent of enableScroll: nine writes spaced half a second apart, with the
     * force-stop after the third write.
     */
    private val SCROLL_COMMAND = listOf(
        "i=0",
        "while [ \$i -lt 9 ]; do",
        "  settings put secure pref_key_wallpaper_screen_scrolled_span 1",
        "  [ \$i -eq 2 ] && am force-stop com.miui.miwallpaper",
        "  sleep 0.5",
        "  i=\$((i+1))",
        "done"
    ).joinToString("\n")

    /**
     * enabled writes 1 and disabled writes 2; the same array is both executed and copied to the
     * clipboard.
     */
    private fun zoomArgs(enabled: Boolean) =
        arrayOf("settings", "put", "system", "miui_home_animation_rate", if (enabled) "1" else "2")

    fun enableScroll(activity: Activity, onShizukuFailed: () -> Unit = {}) {
        AppToasts.show(activity, "正在执行，请稍候...")

        Thread {
            try {
                val start = System.currentTimeMillis()
                var killed = false

                // With 500 ms sleeps, writes happen at about 0, 0.5 and 1 s, the force-stop at
                // about 1 s, and then writes continue until elapsed reaches 4 s, roughly nine
                // writes in all.
                while (true) {
                    val elapsed = System.currentTimeMillis() - start

                    val execCode = ShizukuRunner.exec(
                        "settings", "put", "secure",
                        "pref_key_wallpaper_screen_scrolled_span", "1"
                    )
                    // Only -1 stops the loop; other non-zero exit codes are ignored.
                    if (execCode == -1) {
                        activity.runOnUiThread { onShizukuFailed() }
                        return@Thread
                    }

                    if (!killed && elapsed >= 1_000) {
                        val killCode = ShizukuRunner.exec("am", "force-stop", "com.miui.miwallpaper")
                        if (killCode == -1) {
                            activity.runOnUiThread { onShizukuFailed() }
                            return@Thread
                        }
                        killed = true
                    }

                    // Because killed is required, the loop cannot end before the force-stop has
                    // run.
                    if (killed && elapsed >= 4_000) break

                    Thread.sleep(500)
                }

                activity.runOnUiThread { AppToasts.show(activity, "随屏滚动已开启") }

            } catch (e: Exception) {
                // Any exception, including an interrupted sleep, is reported the same way as a
                // runner failure.
                activity.runOnUiThread { onShizukuFailed() }
            }
        }.start()
    }

    fun copyScrollCommand(activity: Activity) {
        copyToClipboard(activity, "Shizuku 命令", SCROLL_COMMAND)
        AppToasts.show(activity, "命令已复制到剪贴板！\n请在 Shizuku 终端中执行。")
    }

    /**
     * Unlike enableScroll, this method separates -1 from other non-zero exit codes, which get
     * their own toast.
     */
    fun setWallpaperZoom(activity: Activity, enabled: Boolean, onShizukuFailed: () -> Unit = {}) {
        AppToasts.show(activity, "正在执行，请稍候...")
        Thread {
            val args = zoomArgs(enabled)
            val code = ShizukuRunner.exec(*args)
            activity.runOnUiThread {
                when (code) {
                    -1 -> onShizukuFailed()
                    0 -> AppToasts.show(
                        activity,
                        if (enabled) "壁纸缩放已开启" else "壁纸缩放已关闭"
                    )
                    else -> AppToasts.show(activity, "执行失败（exit=$code）")
                }
            }
        }.start()
    }

    fun copyZoomCommand(activity: Activity, enabled: Boolean) {
        copyToClipboard(activity, "Shizuku 命令", zoomArgs(enabled).joinToString(" "))
        AppToasts.show(activity, "命令已复制到剪贴板！\n请在 Shizuku 终端中执行。")
    }

    private fun copyToClipboard(context: Context, label: String, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
    }
}
