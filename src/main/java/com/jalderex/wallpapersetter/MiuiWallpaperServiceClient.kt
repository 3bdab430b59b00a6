/*
 * Binds to the wallpaper controller service in the com.miui.miwallpaper package, sends one one-way
 * transaction carrying the target and a Bundle of effect options, then unbinds.
 * changeWallpaperInfo hands the parcel-writing step to withBinder. withBinder delivers either the
 * bound binder or an error message once, through the connection callback or a 6-second timeout on
 * the main looper. onDone reports success as soon as the transaction is sent, and no remote result
 * is read.
 */
package com.jalderex.wallpapersetter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel

/**
 * Switches the wallpaper effect through the MIUI wallpaper controller service
 * using a one-way Binder transaction (code 27).
 */
object MiuiWallpaperServiceClient {

    private const val SERVICE_ACTION = "android.service.wallpaper.WallPaperControllerService"
    private const val DESCRIPTOR = "com.miui.miwallpaper.IMiuiWallpaperManagerService"
    private const val TX_CHANGE_WALLPAPER_INFO = 27

    fun changeWallpaperInfo(
        context: Context,
        which: Int,
        effectId: Int,
        blurOn: Boolean?,
        onDone: (Boolean, String?) -> Unit
    ) {
        withBinder(context) { ok, binder, error ->
            if (!ok || binder == null) {
                onDone(false, error); return@withBinder
            }
            try {
                val data = Parcel.obtain()
                try {
                    // The parcel holds the interface token, the which int, then a non-null marker
                    // 1 followed by the Bundle, which is the usual AIDL encoding of a nullable
                    // Parcelable argument.
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeInt(which)
                    val b = Bundle().apply {
                        putInt("effect_id", effectId)
                        // When blurOn is null, the enable_blur key is left out entirely rather
                        // than set to 0.
                        if (blurOn != null) putInt("enable_blur", if (blurOn) 1 else 0)
                        putBoolean("support_matting", false)
                    }
                    data.writeInt(1); b.writeToParcel(data, 0)
                    // With FLAG_ONEWAY and a null reply parcel, transact does not wait for the
                    // remote side.
                    binder.transact(TX_CHANGE_WALLPAPER_INFO, data, null, IBinder.FLAG_ONEWAY)
                    onDone(true, null)
                } finally {
                    // The parcel is recycled even when transact throws. The exception then reaches
                    // the outer catch and is reported through onDone.
                    data.recycle()
                }
            } catch (t: Throwable) {
                onDone(false, t.message ?: t.toString())
            }
        }
    }

    private fun withBinder(context: Context, onService: (Boolean, IBinder?, String?) -> Unit) {
        // Prevents both the connection callback and the timeout from delivering a result. Both run
        // on the main looper, so no lock is used.
        var settled = false
        val main = Handler(Looper.getMainLooper())
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                if (settled) return
                settled = true
                // Cancels the pending timeout. The Handler is created per call, so only that
                // timeout is removed.
                main.removeCallbacksAndMessages(null)
                try {
                    onService(true, service, null)
                } finally {
                    // Unbinding happens after onService returns, so the binder is only used inside
                    // that callback.
                    try { context.unbindService(this) } catch (_: Exception) {}
                }
            }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        val bound = try {
            context.bindService(
                Intent(SERVICE_ACTION).setPackage("com.miui.miwallpaper"),
                conn, Context.BIND_AUTO_CREATE
            )
        } catch (_: Throwable) { false }
        if (!bound) {
            // bindService can leave a connection in place even when it returns false, so unbind is
            // still attempted.
            try { context.unbindService(conn) } catch (_: Exception) {}
            onService(false, null, "无法绑定壁纸服务（宿主不可见或未运行）")
            return
        }
        // If no connection arrives within 6000 ms, the binding is dropped and a timeout error is
        // reported.
        main.postDelayed({
            if (!settled) {
                settled = true
                try { context.unbindService(conn) } catch (_: Exception) {}
                onService(false, null, "绑定壁纸服务超时")
            }
        }, 6000L)
    }
}
