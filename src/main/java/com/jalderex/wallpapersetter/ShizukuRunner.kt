/*
 * Runs a command through Shizuku's service only when the binder is alive, the server is not
 * pre-v11 and permission is granted, then blocks the calling thread until the process exits and
 * returns its exit code; failed checks and exceptions give -1.
 */
package com.jalderex.wallpapersetter

import android.content.pm.PackageManager
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku

/** Runs shell commands through Shizuku's server process. */
object ShizukuRunner {

    /** The command's exit code; -1 when Shizuku is unavailable, not permitted or the call fails. */
    fun exec(vararg args: String): Int = try {
        if (!Shizuku.pingBinder() || Shizuku.isPreV11()
            || Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) -1
        else {
            val process = IShizukuService.Stub.asInterface(Shizuku.getBinder())
                .newProcess(arrayOf(*args), null, null)
            // The finally block releases the remote process even when waitFor throws.
            try { process.waitFor() } finally { process.destroy() }
        }
    } catch (e: Exception) {
        android.util.Log.w("WallpaperSetter", "shizuku exec failed: ${args.joinToString(" ")}", e)
        -1
    }
}
