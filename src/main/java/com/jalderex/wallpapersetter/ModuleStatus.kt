/*
 * Keeps the bound Xposed services reported by XposedServiceHelper and tells observers which one is
 * current, the most recently bound one that is still alive. Callbacks are reposted to the main
 * looper, so the set and observers are only changed on that thread. The helper listener is
 * registered on the first observe call.
 */
package com.jalderex.wallpapersetter

import android.os.Handler
import android.os.Looper
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper

/**
 * Tracks whether an Xposed module framework is currently active.
 * `isActive()` reports whether the app is attached to a running Xposed host.
 */
object ModuleStatus : XposedServiceHelper.OnServiceListener {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val observers = mutableSetOf<(XposedService?) -> Unit>()
    /**
     * Insertion order makes lastOrNull() the newest service. Adding a duplicate returns false and
     * notifies nobody.
     */
    private val connected = linkedSetOf<XposedService>()
    private var listenerRegistered = false

    fun isActive(): Boolean = connected.isNotEmpty()

    fun observe(observer: (XposedService?) -> Unit) {
        observers += observer
        if (!listenerRegistered) {
            listenerRegistered = true
            XposedServiceHelper.registerListener(this)
        }
        // A new observer gets the current service at once, or null when none is bound.
        observer(connected.lastOrNull())
    }

    fun removeObserver(observer: (XposedService?) -> Unit) {
        observers -= observer
    }

    override fun onServiceBind(service: XposedService) {
        mainHandler.post {
            if (connected.add(service)) {
                notifyObservers()
            }
        }
    }

    override fun onServiceDied(service: XposedService) {
        mainHandler.post {
            // Observers are told only when the current service dies. Example: A binds, then B; A
            // dying notifies nobody, and B dying sends A.
            val wasCurrent = connected.lastOrNull() === service
            connected.remove(service)
            if (wasCurrent) notifyObservers()
        }
    }

    private fun notifyObservers() {
        val service = connected.lastOrNull()
        // Iterating a copy lets observers remove themselves during notification.
        observers.toList().forEach { it(service) }
    }
}
