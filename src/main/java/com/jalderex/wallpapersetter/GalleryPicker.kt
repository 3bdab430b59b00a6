package com.jalderex.wallpapersetter

import android.app.Activity
import android.content.Intent

/**
 * Builds the picker Intent: the gallery's pick route when an activity resolves it, else the
 * system's generic picker. mime is an image type, or an image and a video type (both kinds).
 */
object GalleryPicker {
    private const val GALLERY_PACKAGE = "com.miui.gallery"
    const val GENERIC_ROUTE = "系统通用"

    fun build(activity: Activity, mime: String): Pair<Intent, String> {
        val gallery = withTypes(Intent(Intent.ACTION_PICK).setPackage(GALLERY_PACKAGE), mime)
        // resolveActivity is null when the gallery is not installed or does not handle this pick.
        return if (gallery.resolveActivity(activity.packageManager) != null) gallery to "相册"
        else fallbackIntent(mime) to GENERIC_ROUTE
    }

    fun fallbackIntent(mime: String): Intent =
        withTypes(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE), mime)

    private fun withTypes(intent: Intent, mime: String): Intent {
        val types = mime.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (types.size == 1) return intent.setType(types[0])
        return intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
    }
}
