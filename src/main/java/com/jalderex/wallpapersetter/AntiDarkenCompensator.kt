/*
 * Measures an image's brightness on a sparse pixel grid and brightens dark images with a single
 * power curve. meanLuminance weights each sample with Rec. 709 coefficients after applying
 * x^gamma. isBrightImage measures at gamma 1, which means no change. compensate bisects gamma in
 * 0.05..1 against the threshold, then applies the chosen gamma as an 8-bit lookup to every pixel
 * of a mutable ARGB copy, keeping alpha.
 */
package com.jalderex.wallpapersetter

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max
import kotlin.math.pow

/**
 * Lifts a dark image so that the system's wallpaper dimming leaves it readable: a gamma tone
 * curve, which keeps black and white in place, raises its mean luminance to BRIGHT_THRESHOLD.
 */
object AntiDarkenCompensator {
    /** Mean luminance (0..1) from which an image passes unchanged. */
    const val BRIGHT_THRESHOLD = 0.4f
    private const val MAX_SAMPLES_PER_SIDE = 256
    private const val MIN_GAMMA = 0.05f

    /**
     * At gamma 1 the curve is the identity, so this is the plain mean luminance.
     */
    fun isBrightImage(bitmap: Bitmap): Boolean = meanLuminance(samples(bitmap), 1f) >= BRIGHT_THRESHOLD

    /** A new bitmap whose mean luminance reaches the threshold; the source is left as it is. */
    fun compensate(bitmap: Bitmap): Bitmap {
        val samples = samples(bitmap)
        // The mean luminance falls as gamma grows, so bisect for the gamma that meets the threshold.
        var low = MIN_GAMMA
        var high = 1f
        // 24 halvings shrink the 0.95 interval to about 6e-8.
        repeat(24) {
            val mid = (low + high) / 2
            if (meanLuminance(samples, mid) >= BRIGHT_THRESHOLD) low = mid else high = mid
        }
        // Adding 0.5 rounds to the nearest level. 0 and 255 map to themselves for any positive
        // gamma.
        val curve = IntArray(256) { (255 * (it / 255f).pow(low) + 0.5f).toInt().coerceIn(0, 255) }
        // The source bitmap is not modified. Converting to ARGB_8888 guarantees that getPixels and
        // setPixels round-trip.
        val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        // One reused row buffer keeps the extra memory to a single row.
        val row = IntArray(out.width)
        for (y in 0 until out.height) {
            out.getPixels(row, 0, out.width, 0, y, out.width, 1)
            for (x in row.indices) {
                val c = row[x]
                row[x] = Color.argb(Color.alpha(c), curve[Color.red(c)], curve[Color.green(c)], curve[Color.blue(c)])
            }
            out.setPixels(row, 0, out.width, 0, y, out.width, 1)
        }
        return out
    }

    private fun samples(bitmap: Bitmap): IntArray {
        // The step is the integer quotient, so each side gets roughly 256 samples, not at most
        // 256. A 4000-pixel width gives step 15 and 267 columns. Sides shorter than 512 pixels use
        // every pixel.
        val stepX = max(1, bitmap.width / MAX_SAMPLES_PER_SIDE)
        val stepY = max(1, bitmap.height / MAX_SAMPLES_PER_SIDE)
        val result = ArrayList<Int>()
        for (y in 0 until bitmap.height step stepY) for (x in 0 until bitmap.width step stepX) {
            result += bitmap.getPixel(x, y)
        }
        return result.toIntArray()
    }

    /** Mean Rec. 709 luminance of the samples after the tone curve x^gamma. */
    private fun meanLuminance(samples: IntArray, gamma: Float): Float {
        // A zero-sized bitmap counts as bright. isBrightImage is then true, and compensate's
        // bisection climbs toward gamma 1.
        if (samples.isEmpty()) return 1f
        val curve = FloatArray(256) { (it / 255f).pow(gamma) }
        var sum = 0.0
        for (c in samples) {
            sum += 0.2126 * curve[Color.red(c)] + 0.7152 * curve[Color.green(c)] + 0.0722 * curve[Color.blue(c)]
        }
        return (sum / samples.size).toFloat()
    }
}
