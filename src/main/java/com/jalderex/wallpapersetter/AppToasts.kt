/*
 * Keeps the last toast in a process-wide field so the next call cancels it before showing. The
 * application context is used so the field never holds an Activity.
 */
package com.jalderex.wallpapersetter

import android.content.Context
import android.widget.Toast

/** Short toasts; a new message replaces the one still showing instead of queueing behind it. */
object AppToasts {
    private var current: Toast? = null

    fun show(context: Context, message: String) {
        current?.cancel()
        current = Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
