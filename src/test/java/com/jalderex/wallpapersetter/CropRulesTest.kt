/*
 * Checks CropImageView's rules on a 400×400 view, GalleryPicker's choice of intent and
 * AntiDarkenCompensator's lift. Crops are read as fractions of the image, so the expected
 * rectangles follow from the image size alone. Touch edits are synthetic MotionEvents sent
 * straight to onTouchEvent and counted by cropEditVersion.
 */
package com.jalderex.wallpapersetter

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The crop view's, the picker's and the anti-darken compensation's rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropRulesTest {
    private fun view(bitmap: Bitmap?): CropImageView = CropImageView(RuntimeEnvironment.getApplication()).apply {
        // The ints passed to measure are MeasureSpecs whose mode bits are zero, so 400 means
        // unspecified. layout then fixes the bounds at 400×400.
        measure(400, 400); layout(0, 0, 400, 400)
        bitmap?.let { setImageBitmap(it) }
    }

    private fun touch(v: CropImageView, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Builds a single-pointer event at (x, y) with meta state 0 and hands it to onTouchEvent
        // without dispatch.
        v.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun ratioCropsAreTheLargestCentredAndStayInsideTheImage() {
        val v = view(Device.solid(400, 200, Color.RED))
        v.setAspectRatio(1f)
        v.reset()
        // On a 400×200 image the largest centred square is 200×200 at x 100 to 300, which gives
        // fractions 0.25 to 0.75 across and the full height.
        assertEquals(RectF(0.25f, 0f, 0.75f, 1f), v.getCropRectFractions())

        // A new ratio re-fits the current crop, about its centre.
        v.setAspectRatio(2f)
        val f = v.getCropRectFractions()!!
        // Converted to pixels, the fractions must give 2:1 and lie inside the earlier square, for
        // example 200×100 centred in it.
        assertEquals(2f, f.width() * 400 / (f.height() * 200), 0.01f)
        assertTrue(f.left >= 0.25f && f.right <= 0.75f)

        // Left −0.5 is pulled in to 0. The 200-pixel cropped width shows the rectangle is also
        // resized to the ratio, not only moved.
        v.setCropRectFractions(RectF(-0.5f, 0.1f, 0.5f, 0.9f))
        assertEquals(0f, v.getCropRectFractions()!!.left)
        assertEquals(200, v.getCroppedBitmap()!!.width)
        // null resets to the default crop, which at 2:1 on a 2:1 image is the whole image, so left
        // is 0.
        v.setCropRectFractions(null)
        assertEquals(0f, v.getCropRectFractions()!!.left)
    }

    @Test
    fun onlyTouchEditsCountAndDragsStayInTheImage() {
        val v = view(Device.solid(400, 400, Color.RED))
        v.setAspectRatio(1f)
        v.setCropRectFractions(RectF(0.25f, 0.25f, 0.75f, 0.75f))
        // Setting fractions in code leaves the edit counter at 0.
        assertEquals(0, v.cropEditVersion)

        touch(v, MotionEvent.ACTION_DOWN, 200f, 200f)
        touch(v, MotionEvent.ACTION_MOVE, 400f, 400f)
        touch(v, MotionEvent.ACTION_UP, 400f, 400f)
        assertEquals(1, v.cropEditVersion)
        // A 200-pixel drag moves the crop by 0.5 here, from 0.25–0.75 to 0.5–1.0, reaching the
        // edges exactly.
        assertEquals(RectF(0.5f, 0.5f, 1f, 1f), v.getCropRectFractions())

        // Dragging the bottom-right corner resizes at the ratio, held inside the image.
        touch(v, MotionEvent.ACTION_DOWN, 400f, 400f)
        touch(v, MotionEvent.ACTION_MOVE, 300f, 350f)
        touch(v, MotionEvent.ACTION_UP, 300f, 350f)
        val f = v.getCropRectFractions()!!
        assertEquals(f.width(), f.height(), 0.001f)
        // The crop stays square and its left edge stays at 0.5 while the dragged corner moves.
        assertEquals(0.5f, f.left)
        assertEquals(2, v.cropEditVersion)

        // A tap that moves nothing is no edit.
        touch(v, MotionEvent.ACTION_DOWN, f.centerX() * 400, f.centerY() * 400)
        touch(v, MotionEvent.ACTION_UP, f.centerX() * 400, f.centerY() * 400)
        assertEquals(2, v.cropEditVersion)
    }

    @Test
    fun noImageNoCrop() {
        val v = view(null)
        assertNull(v.getCropRectFractions())
        assertNull(v.getCroppedBitmap())
    }

    @Test
    fun pickerTakesTheGalleryWhenItResolvesElseTheGenericOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val (generic, genericRoute) = GalleryPicker.build(activity, "image/*, video/*")
        assertEquals(GalleryPicker.GENERIC_ROUTE, genericRoute)
        assertEquals("*/*", generic.type)

        val gallery = Intent(Intent.ACTION_PICK).setPackage("com.miui.gallery").setType("image/*")
        // Only once the gallery's ACTION_PICK resolves does build choose it and set its package.
        shadowOf(activity.packageManager).addResolveInfoForIntent(gallery, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.miui.gallery"; name = "Picker" }
        })
        val (picked, route) = GalleryPicker.build(activity, "image/*")
        assertEquals("相册", route)
        assertEquals("com.miui.gallery", picked.`package`)
    }

    @Test
    fun compensationLiftsToTheThresholdKeepingBlackAndWhite() {
        val source = Device.solid(64, 64, Color.rgb(40, 40, 40)).apply {
            setPixel(0, 0, Color.BLACK); setPixel(1, 0, Color.WHITE)
        }
        // A 40-grey image is not bright, and the one black and one white pixel among 4096 barely
        // move its average.
        assertFalse(AntiDarkenCompensator.isBrightImage(source))
        val lifted = AntiDarkenCompensator.compensate(source)

        assertEquals(AntiDarkenCompensator.BRIGHT_THRESHOLD, Device.luminance(lifted), 0.02f)
        assertEquals(Color.BLACK, lifted.getPixel(0, 0))
        assertEquals(Color.WHITE, lifted.getPixel(1, 0))
        // The source bitmap is left as it was, so compensate does not alter its input.
        assertEquals(Color.rgb(40, 40, 40), source.getPixel(5, 5))
        // A 200-grey image already counts as bright.
        assertTrue(AntiDarkenCompensator.isBrightImage(Device.solid(8, 8, Color.rgb(200, 200, 200))))
    }
}
