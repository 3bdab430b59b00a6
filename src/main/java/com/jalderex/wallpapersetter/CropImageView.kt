/*
 * Lets the user pick a crop of a bitmap displayed scaled to fit the view. The crop rectangle is
 * held in bitmap pixels, and fit gives the scale and letterbox offsets that map between view and
 * bitmap coordinates for both drawing and touch. A press near a corner starts a resize anchored at
 * the opposite corner, a press inside starts a move, and both are clamped to the image and to any
 * aspect ratio. A gesture that changed the crop raises cropEditVersion on release, while setters
 * called from code change the crop silently.
 */
package com.jalderex.wallpapersetter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.min

/**
 * Shows a bitmap fitted in the view with a crop rectangle that the user moves by dragging inside
 * it and resizes by its corners. The crop is kept in bitmap pixels, inside the image and at the
 * aspect ratio when one is set.
 */
class CropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var bitmap: Bitmap? = null
    private var aspectRatio: Float? = null
    /** The crop in bitmap pixels. */
    private val crop = RectF()

    /** Grows by one for each crop the user changes by touch; never for a change made in code. */
    var cropEditVersion = 0
        /**
         * Callers can compare this with a saved value to tell whether the user has edited the crop
         * since then.
         */
        private set

    private val density = resources.displayMetrics.density
    /**
     * 140 of 255 alpha black darkens the area outside the crop without hiding it.
     */
    private val dimPaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }
    private val framePaint = Paint().apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2 * density
    }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    // Touch state: which corner is dragged (0..3 clockwise from top-left), -1 moves, null is idle.
    private var dragCorner: Int? = null
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Set only when a move actually changes the crop, and read on release.
     */
    private var changedByTouch = false

    fun setImageBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        // A new image discards the old crop; setCropRectFractions can restore one afterwards.
        reset()
    }

    /** Null is free; a ratio re-fits the current crop, keeping its centre. */
    fun setAspectRatio(ratio: Float?) {
        aspectRatio = ratio
        // Without an image only the ratio is stored, and the next reset applies it.
        if (ratio == null || bitmap == null) return
        // The result never exceeds the old crop and keeps its centre, so it stays inside the
        // image. Example: a 1000×800 crop at 16/9 gives w = min(1000, 1422) = 1000 and h = 562.5.
        val w = min(crop.width(), crop.height() * ratio)
        val h = w / ratio
        crop.set(crop.centerX() - w / 2, crop.centerY() - h / 2, crop.centerX() + w / 2, crop.centerY() + h / 2)
        invalidate()
    }

    /** The largest crop the ratio allows, centred. */
    fun reset() {
        val b = bitmap ?: return
        val ratio = aspectRatio
        var w = b.width.toFloat()
        var h = b.height.toFloat()
        if (ratio != null) {
            // Example: a 4000×3000 bitmap at 9/16 gives 1.333 > 0.5625, so w = 1687.5, h = 3000
            // and left = 1156.25.
            if (w / h > ratio) w = h * ratio else h = w / ratio
        }
        crop.set((b.width - w) / 2, (b.height - h) / 2, (b.width + w) / 2, (b.height + h) / 2)
        invalidate()
    }

    /** The crop in 0..1 fractions of the bitmap; null with no image. */
    fun getCropRectFractions(): RectF? {
        val b = bitmap ?: return null
        // Fractions keep the same framing on a bitmap of any resolution.
        return RectF(crop.left / b.width, crop.top / b.height, crop.right / b.width, crop.bottom / b.height)
    }

    /** Restores a crop given in fractions; null leaves the crop as it is. */
    fun setCropRectFractions(fractions: RectF?) {
        val b = bitmap ?: return
        if (fractions == null) return
        crop.set(fractions.left * b.width, fractions.top * b.height, fractions.right * b.width, fractions.bottom * b.height)
        // Clips the crop to the image. If there is no overlap at all, RectF.intersect leaves the
        // rectangle unchanged, and the aspect ratio is not re-applied here.
        crop.intersect(0f, 0f, b.width.toFloat(), b.height.toFloat())
        invalidate()
    }

    /** The crop cut from the full-resolution bitmap; null with no image. */
    fun getCroppedBitmap(): Bitmap? {
        val b = bitmap ?: return null
        // Truncation and clamping keep a region of at least 1×1 inside the bitmap, which
        // createBitmap requires. For example, left 1156.25 and width 1687.5 become 1156 and 1687.
        val left = crop.left.toInt().coerceIn(0, b.width - 1)
        val top = crop.top.toInt().coerceIn(0, b.height - 1)
        val width = crop.width().toInt().coerceIn(1, b.width - left)
        val height = crop.height().toInt().coerceIn(1, b.height - top)
        return Bitmap.createBitmap(b, left, top, width, height)
    }

    /** Bitmap-to-view scale and offsets of the fitted image. */
    private fun fit(b: Bitmap): Triple<Float, Float, Float> {
        // The smaller factor fits the whole image. Example: a 4000×3000 bitmap in a 1080×1920 view
        // gives scale 0.27, dx 0 and dy 555.
        val scale = min(width.toFloat() / b.width, height.toFloat() / b.height)
        return Triple(scale, (width - b.width * scale) / 2, (height - b.height * scale) / 2)
    }

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        val (scale, dx, dy) = fit(b)
        val image = RectF(dx, dy, dx + b.width * scale, dy + b.height * scale)
        canvas.drawBitmap(b, null, image, bitmapPaint)
        val frame = RectF(dx + crop.left * scale, dy + crop.top * scale, dx + crop.right * scale, dy + crop.bottom * scale)
        // Four bands dim the image around the frame: full-width strips above and below, and side
        // strips only between the frame's top and bottom, so no area is dimmed twice.
        canvas.drawRect(image.left, image.top, image.right, frame.top, dimPaint)
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, dimPaint)
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, dimPaint)
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, dimPaint)
        canvas.drawRect(frame, framePaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val b = bitmap ?: return false
        val (scale, dx, dy) = fit(b)
        // Touch position in bitmap pixels.
        val x = (event.x - dx) / scale
        val y = (event.y - dy) / scale
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A 24 dp grab radius converted to bitmap pixels, so it stays 24 dp on screen. At
                // density 3 and scale 0.27 it is about 267 bitmap pixels.
                val slop = 24 * density / scale
                val corners = listOf(crop.left to crop.top, crop.right to crop.top, crop.right to crop.bottom, crop.left to crop.bottom)
                // Corners are tested before the interior, so a press near a corner resizes even
                // though it is also inside the crop. The list order matches the dragCorner
                // numbering.
                val corner = corners.indexOfFirst { (cx, cy) -> abs(cx - x) <= slop && abs(cy - y) <= slop }
                dragCorner = when {
                    corner >= 0 -> corner
                    crop.contains(x, y) -> -1
                    else -> return false
                }
                lastX = x; lastY = y
                changedByTouch = false
                // This stops an ancestor from taking over the gesture, for example to scroll.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val corner = dragCorner ?: return false
                // The snapshot shows whether clamping left the crop unchanged, so a blocked drag
                // counts as no edit.
                val before = RectF(crop)
                if (corner < 0) move(b, x - lastX, y - lastY) else resize(b, corner, x, y)
                lastX = x; lastY = y
                if (crop != before) { changedByTouch = true; invalidate() }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Raised once per gesture, not once per move, and only when some move changed the
                // crop.
                if (dragCorner != null && changedByTouch) cropEditVersion++
                dragCorner = null
            }
        }
        return true
    }

    private fun move(b: Bitmap, ddx: Float, ddy: Float) {
        // The delta is clamped so that no edge leaves the image. With left at 10 and right 5
        // pixels short of the width, the x move is limited to -10..5.
        val ox = ddx.coerceIn(-crop.left, b.width - crop.right)
        val oy = ddy.coerceIn(-crop.top, b.height - crop.bottom)
        crop.offset(ox, oy)
    }

    /** Moves one corner with the opposite one fixed, within the image and at the ratio. */
    private fun resize(b: Bitmap, corner: Int, x: Float, y: Float) {
        val minSize = 16f
        // The anchor is the corner opposite the dragged one: 0 top-left, 1 top-right, 2
        // bottom-right, 3 bottom-left.
        val anchorX = if (corner == 0 || corner == 3) crop.right else crop.left
        val anchorY = if (corner == 0 || corner == 1) crop.bottom else crop.top
        // The finger may cross the anchor; the limit is then the room on the finger's side of the
        // anchor.
        val maxW = if (x < anchorX) anchorX else b.width - anchorX
        val maxH = if (y < anchorY) anchorY else b.height - anchorY
        var w = abs(x - anchorX).coerceIn(minSize, maxW)
        var h = abs(y - anchorY).coerceIn(minSize, maxH)
        aspectRatio?.let { ratio ->
            if (w / h > ratio) w = h * ratio else h = w / ratio
            if (w > maxW) { w = maxW; h = w / ratio }
            if (h > maxH) { h = maxH; w = h * ratio }
        }
        // When the finger is left of or above the anchor, the crop grows away from the anchor in
        // that direction.
        val left = if (x < anchorX) anchorX - w else anchorX
        val top = if (y < anchorY) anchorY - h else anchorY
        crop.set(left, top, left + w, top + h)
    }
}
