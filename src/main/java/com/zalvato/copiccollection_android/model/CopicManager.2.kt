package com.zalvato.copiccollection_android.model

import kotlin.Triple
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Converts CIE Lab to an opaque ARGB int via XYZ and sRGB; each channel is clamped to 0..1 first,
 * so out-of-gamut Lab still yields a valid color.
 */
fun colorWithLab(l: Double, a: Double, b: Double): Int {
    val xyz = lab2xyz(l, a, b)
    val rgb = xyz2rgb(xyz.first, xyz.second, xyz.third)
    // Channels scale by 255 and truncate, so 0.999 becomes 254, not 255.
    return 0xFF000000.toInt() or
            (((rgb.first * 0xFF).toInt() and 0xFF) shl 16) or
            (((rgb.second * 0xFF).toInt() and 0xFF) shl 8) or
            ((rgb.third * 0xFF).toInt() and 0xFF)
}

fun lab2xyz(l: Double, a: Double, b: Double): Triple<Double, Double, Double> {
    // fy is the cube-root domain value; L=100 gives fy=1.0 and Y=100.
    val fy = (l + 16.0f) / 116.0
    val fx = fy + a / 500.0
    val fz = fy - b / 200.0
    val originY = fy.pow(3.0)
    val originX = fx.pow(3.0)
    val originZ = fz.pow(3.0)
    // Below 0.008856 the linear segment replaces the cube, avoiding a dark-end discontinuity.
    val y = (if(originY > 0.008856) originY else (fy - 4.0 / 29.0) / 7.787) * 100.0
    // Results use the same D65 white (95.047, 100, 108.883) that xyz2lab divides by, so the two
    // round-trip.
    val x = (if(originX > 0.008856) originX else (fx - 4.0 / 29.0) / 7.787) * 95.047 // D65 emphasize.
    val z = (if(originZ > 0.008856) originZ else (fz - 4.0 / 29.0) / 7.787) * 108.883 // D65 emphasize.
    return Triple(x, y, z)
}

fun xyz2lab(x: Double, y: Double, z: Double): Triple<Double, Double, Double> {
    val x = x / 95.047
    val y = y / 100.0 // D65 emphasize.
    val z = z / 108.883

    // Linear branch for tiny ratios; 0.008856 is about (6/29)^3, where both branches meet.
    val fx = if (x > 0.008856) x.pow(1.0/3.0) else (7.787 * x + 16.0/116.0) // D65 emphasize.
    val fy = if (y > 0.008856) y.pow(1.0/3.0) else (7.787 * y) + (16.0/116.0)
    val fz = if (z > 0.008856) z.pow(1.0/3.0) else (7.787 * z + 16.0/116.0) // D65 emphasize.

    val l = 116.0 * fy - 16.0
    val a = 500.0 * (fx - fy)
    val b = 200.0 * (fy - fz)

    return Triple(l, a, b)
}

// Convert to D65 based xyz.
fun rgb2xyz(r: Double, g: Double, b: Double): Triple<Double, Double, Double> {

    // Inputs are gamma-encoded sRGB in 0..1; this removes the gamma before the linear matrix.
    val r2 = if (r > 0.04045) ((r + 0.055) / 1.055).pow(2.4) else r / 12.92
    val g2 = if (g > 0.04045) ((g + 0.055) / 1.055).pow(2.4) else g / 12.92
    val b2 = if (b > 0.04045) ((b + 0.055) / 1.055).pow(2.4) else b / 12.92

    // Output is scaled to 0..100, so white (1,1,1) gives Y=100.
    val vX = (r2 * 0.4124 + g2 * 0.3576 + b2 * 0.1805) * 100.0
    val vY = (r2 * 0.2126 + g2 * 0.7152 + b2 * 0.0722) * 100.0
    val vZ = (r2 * 0.0193 + g2 * 0.1192 + b2 * 0.9505) * 100.0

    return Triple(vX, vY, vZ)
}


fun xyz2rgb(x: Double, y: Double, z: Double): Triple<Double, Double, Double> {
    // Expects XYZ on the 0..100 scale from lab2xyz or rgb2xyz.
    val x = x / 100.0
    val y = y / 100.0
    val z = z / 100.0

    var r = x *  3.2406 + y * -1.5372 + z * -0.4986
    var g = x * -0.9689 + y *  1.8758 + z *  0.0415
    var b = x *  0.0557 + y * -0.2040 + z *  1.0570

    r = if (r > 0.0031308) 1.055 * r.pow(1.0/2.4) - 0.055 else 12.92 * r
    g = if (g > 0.0031308) 1.055 * g.pow(1.0/2.4) - 0.055 else 12.92 * g
    b = if (b > 0.0031308) 1.055 * b.pow(1.0/2.4) - 0.055 else 12.92 * b

    // Clamping after gamma keeps negative or above-1 values from out-of-gamut colors inside 0..1.
    r = min(max(0.0, r), 1.0)
    g = min(max(0.0, g), 1.0)
    b = min(max(0.0, b), 1.0)
    return Triple(r, g, b)
}



/**
 * Weighted sum of the 8-bit RGB channels, ignoring alpha; white gives about 1.0, black 0.0.
 */
fun luminance(color: Int): Double {
    return ((color and 0xFF0000) shr 16) / 255.0 * 0.298912 +
            ((color and 0xFF00) shr 8) / 255.0 * 0.586611 +
            ((color and 0xFF) shr 0) / 255.0 * 0.114478
}
