/*
 * Fits the video's width-to-height ratio inside the size the parent measured by trimming one side.
 * A ratio of zero or below, which is the starting value, keeps the plain TextureView size.
 */
package com.jalderex.wallpapersetter

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/** Shows the video at its aspect ratio, fitted within the view's bounds. */
class VideoPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextureView(context, attrs) {
    private var videoAspectRatio = 0f

    fun setVideoAspectRatio(ratio: Float) {
        if (ratio == videoAspectRatio) return
        videoAspectRatio = ratio
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (videoAspectRatio <= 0f) return
        var w = measuredWidth
        var h = measuredHeight
        // For example, 1080×1920 at ratio 1.78: 1080 is not above 1920·1.78, so the width stays
        // and the height becomes 1080/1.78 = 607.
        if (w > h * videoAspectRatio) w = (h * videoAspectRatio).toInt() else h = (w / videoAspectRatio).toInt()
        setMeasuredDimension(w, h)
    }
}
