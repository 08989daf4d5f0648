/*
 * Loads a marker colour catalogue from two JSON assets and converts colours between packed sRGB
 * ints, CIE XYZ and CIELAB. readJson reads copic.json, and its colour step also reads
 * color_fill_3.json to turn each Lab string into a fill colour. Together they build the id-keyed
 * colour map, one Copic entry per pen type and the category list. All three results live in the
 * singleton and stay empty until readJson succeeds. Lookups, distance and complementary search
 * read that shared state, while the top-level functions carry the colour maths.
 */
package com.zalvato.copiccollection_android.model

import android.content.Context
import android.graphics.Color
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject
import kotlin.Triple
import kotlin.math.max
import kotlin.math.min

object CopicManager {
    /**
     * Keyed by colour id. It is replaced as a whole by createCopicColorsAndCopics, and its
     * insertion order follows the JSON array.
     */
    private var copicColorMap: Map<String, CopicColor> = emptyMap()
    var copics: List<Copic> = emptyList()
    var categories: List<CopicCategory> = emptyList()

    /**
     * Exposes the map's values, so iteration follows first insertion of each id.
     */
    var copicColors: Collection<CopicColor>
        get() = copicColorMap.values
        set(value) {
            // 代入された値は使わない（色マスターはJSONから作る）
        }

    // 色変換で使う内部値
    var _m: List<List<Double>> = listOf(
        listOf(0.4124, 0.3576, 0.1805),
        listOf(0.2126, 0.7152, 0.0722),
        listOf(0.0193, 0.1192, 0.9505)
    )

    /**
     * Filled by init with the inverse of _m.
     */
    val _mi = Array(3) { Array<Double?>(3) { null } }
    /**
     * Holds the XYZ of linear white (1,1,1), the row sums of _m: about (0.9505, 1.0, 1.089).
     */
    val _whiteXyz: Array<Double?> = arrayOfNulls(3)

    /**
     * (6/29)^3 ≈ 0.008856, where _labFunc switches from its linear segment to the cube root.
     */
    var _t1 = (6.0 / 29.0).pow(3.0)
    var _d629 = 6.0 / 29.0
    var _d629_2 = (6.0 / 29.0) * (6.0 / 29.0)
    /**
     * (29/6)^2 ≈ 23.36; one third of it is the 7.787 slope used in xyz2lab.
     */
    var _d296 = 29.0 / 6.0 * (29.0 / 6.0)
    var _d429 = 4.0 / 29.0
    var _d16116 = 16.0 / 116.0

    private fun _rgb2x(r: Double, g: Double, b: Double): Double =
        _m[0][0] * r + _m[0][1] * g + _m[0][2] * b

    private fun _rgb2y(r: Double, g: Double, b: Double): Double =
        _m[1][0] * r + _m[1][1] * g + _m[1][2] * b

    private fun _rgb2z(r: Double, g: Double, b: Double): Double =
        _m[2][0] * r + _m[2][1] * g + _m[2][2] * b

    /**
     * At t = _t1 both branches give 6/29: the cube root gives 6/29, and the line gives 2/29 +
     * 4/29, so the curve is continuous.
     */
    private fun _labFunc(t: Double): Double {
        return if (t > _t1) t.pow(1.0 / 3.0) else _d296 * (1.0 / 3.0) * t + _d429
    }

    /**
     * Computes the inverse as the adjugate (transposed cofactors) divided by the determinant.
     */
    init {
        // 逆行列の係数を求めておく
        val m00 = _m[0][0]; val m01 = _m[0][1]; val m02 = _m[0][2]
        val m10 = _m[1][0]; val m11 = _m[1][1]; val m12 = _m[1][2]
        val m20 = _m[2][0]; val m21 = _m[2][1]; val m22 = _m[2][2]
        // The determinant is expanded along the first row; the matrix is fixed and nonsingular, so
        // the division is defined.
        val det = m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20) + m02 * (m10 * m21 - m11 * m20)
        _mi[0][0] = (m11 * m22 - m12 * m21) / det
        _mi[0][1] = (m02 * m21 - m01 * m22) / det
        _mi[0][2] = (m01 * m12 - m02 * m11) / det
        _mi[1][0] = (m12 * m20 - m10 * m22) / det
        _mi[1][1] = (m22 * m00 - m02 * m20) / det
        _mi[1][2] = (m02 * m10 - m12 * m00) / det
        _mi[2][0] = (m10 * m21 - m11 * m20) / det
        _mi[2][1] = (m20 * m01 - m00 * m21) / det
        _mi[2][2] = (m00 * m11 - m01 * m10) / det

        val white = listOf(1.0, 1.0, 1.0)
        _whiteXyz[0] = _rgb2x(white[0], white[1], white[2])
        _whiteXyz[1] = _rgb2y(white[0], white[1], white[2])
        _whiteXyz[2] = _rgb2z(white[0], white[1], white[2])
    }

    /**
     * Chains rgbWithColor, rgb2xyz and xyz2lab. Opaque white comes out as about L = 100, a = 0, b
     * = 0.
     */
    fun labWithColor(color: Int): Triple<Double, Double, Double> {
        val xyz = xyzWithColor(color)
        return xyz2lab(xyz.first, xyz.second, xyz.third)
    }

    fun xyzWithColor(color: Int): Triple<Double, Double, Double> {
        val rgbTriple = rgbWithColor(color)
        return rgb2xyz(rgbTriple.first, rgbTriple.second, rgbTriple.third)
    }

    /**
     * Alpha is ignored. For example, 0xFF3366CC gives (0.2, 0.4, 0.8).
     */
    fun rgbWithColor(color: Int): Triple<Double, Double, Double> {
        val r = ((color shr 16 and 0xFF).toDouble()) / 255.0
        val g = ((color shr 8 and 0xFF).toDouble()) / 255.0
        val b = ((color and 0xFF).toDouble()) / 255.0
        return Triple(r, g, b)
    }

    /**
     * Lines are joined with no separator, which still yields valid JSON because newlines are only
     * whitespace there. If the asset is missing, assets.open throws.
     */
    private fun readAssetFile(context: Context, fileName: String): String? {
        val inStream = context.assets.open(fileName)
        val reader = BufferedReader(InputStreamReader(inStream))
        var text = ""
        while (true) {
            val line = reader.readLine() ?: break
            text += line
        }
        reader.close()
        inStream.close()
        return text
    }

    /**
     * Maps colour ids to opaque ARGB. Each entry's "lab" text must be "L:a:b"; entries with
     * another part count are skipped, and a non-numeric part throws.
     */
    private fun readColorFill(context: Context): Map<String, Int>? {
        val jsonText = readAssetFile(context, "color_fill_3.json") ?: return null
        val obj = JSONObject(jsonText)
        val result = mutableMapOf<String, Int>()
        val colorsArray = obj.optJSONArray("colors") ?: return null
        for (i in 0 until colorsArray.length()) {
            val c = colorsArray.get(i) as? JSONObject ?: continue
            val id = c.optString("id") ?: continue
            val labStr = c.optString("lab") ?: continue
            val labArray = labStr.split(":")
            if (labArray.size != 3) continue
            val l = labArray[0].toDouble()
            val a = labArray[1].toDouble()
            val b = labArray[2].toDouble()
            result[id] = colorWithLab(l, a, b)
        }
        // Makes id "0" fall back to white if the asset lacks it.
        if (result["0"] == null) result["0"] = Color.WHITE
        return result
    }

    /**
     * If the fill asset yields no map, the method returns before touching shared state.
     */
    private fun createCopicColorsAndCopics(context: Context, colorsArray: JSONArray) {
        val colorFill = readColorFill(context) ?: return

        val colorMap = mutableMapOf<String, CopicColor>()
        val copicList = mutableListOf<Copic>()
        // 読み込めた色だけに振る連番
        var colorIndex = 0

        for (i in 0 until colorsArray.length()) {
            val colorDict = colorsArray.get(i) as? JSONObject ?: continue
            val id = colorDict.optString("id") ?: continue

            val copicColor = CopicColor()
            copicColor.colorId = id
            copicColor.name = colorDict.optString("name")
            copicColor.originStory = colorDict.optString("story")
            // Post-increment, so the first colour read gets index 0.
            copicColor.colorIndex = colorIndex++
            colorMap[id] = copicColor

            // The first hyphen is dropped to match fill ids, so "A-1" looks up "A1". If no fill is
            // found, the colour is left unchanged.
            colorFill[id.replaceFirst("-", "")]?.let { fillColor ->
                copicColor.color = fillColor
            }

            // Each colour always gets sketch and variousInk entries. Copic, ciao and wide entries
            // exist only when their flags are true. Order per colour is copic, sketch, ciao, wide,
            // variousInk.
            if (colorDict.optBoolean("copic")) {
                copicList.add(Copic().apply { type = CopicType.copic; colorId = id })
                copicColor.hasCopic = true
            }

            copicList.add(Copic().apply { type = CopicType.sketch; colorId = id })
            copicColor.hasSketch = true

            if (colorDict.optBoolean("ciao")) {
                copicList.add(Copic().apply { type = CopicType.ciao; colorId = id })
                copicColor.hasCiao = true
            }

            if (colorDict.optBoolean("wide")) {
                copicList.add(Copic().apply { type = CopicType.wide; colorId = id })
                copicColor.hasWide = true
            }

            copicList.add(Copic().apply { type = CopicType.variousInk; colorId = id })
            copicColor.hasVairousInk = true
        }

        // Assigned only after the loop, so readers never see a half-built map. A duplicate id
        // replaces the map value, but both sets of Copic entries stay in the list.
        copicColorMap = colorMap
        copics = copicList
    }

    /**
     * Categories keep array order. Each categorizedColors key fills colorIds of the first category
     * with that identifier. Keys with no match are ignored, and non-string elements are dropped.
     */
    private fun createCategories(context: Context, categoriesArray: JSONArray, categorizedColorDict: JSONObject) {
        val categoryList = mutableListOf<CopicCategory>()
        for (i in 0 until categoriesArray.length()) {
            val categoryDict = categoriesArray.get(i) as? JSONObject ?: continue
            val category = CopicCategory().apply {
                identifier = categoryDict.optString("id")
                name = categoryDict.optString("name")
            }
            categoryList.add(category)
        }
        for (categoryId in categorizedColorDict.keys()) {
            val categoryColorIds = categorizedColorDict.get(categoryId) as? JSONArray ?: continue
            categoryList.firstOrNull { it.identifier == categoryId }?.apply {
                colorIds = (0 until categoryColorIds.length()).mapNotNull { categoryColorIds.get(it) as? String }
            }
        }
        categories = categoryList
    }

    /**
     * Colours are built before categories. If either category key is missing, colours still update
     * but categories keep their old value. Malformed JSON makes JSONObject throw.
     */
    fun readJson(context: Context) {
        val jsonText = readAssetFile(context, "copic.json") ?: return
        val dict = JSONObject(jsonText)
        val colorsArray = dict.optJSONArray("colors") ?: return
        createCopicColorsAndCopics(context, colorsArray)

        val categoriesArray = dict.optJSONArray("colorCategories") ?: return
        val categorizedColorDict = dict.optJSONObject("categorizedColors") ?: return
        createCategories(context, categoriesArray, categorizedColorDict)
    }

    /**
     * Returns the first category in list order that lists the id, or null.
     */
    fun categoryWithColorId(colorId: String): CopicCategory? = categories.firstOrNull { it.colorIds.contains(colorId) }

    fun colorWithColorId(colorId: String): CopicColor? = copicColorMap[colorId]

    /**
     * Euclidean distance in Lab. Black maps to L = 0 and white to L ≈ 100, so that pair is about
     * 100 apart.
     */
    fun distance(color0: Int, color1: Int): Double {
        val lab0 = labWithColor(color0)
        val lab1 = labWithColor(color1)
        val dL = lab0.first - lab1.first
        val dA = lab0.second - lab1.second
        val dB = lab0.third - lab1.third
        return kotlin.math.sqrt(dL * dL + dA * dA + dB * dB)
    }

    /**
     * Returns colours near the hue opposite the given one, with similar saturation and value,
     * closest first.
     */
    fun complementaryColorsWithColor(color: CopicColor): List<CopicColor> {
        val hsv = FloatArray(3)
        Color.colorToHSV(color.color, hsv)
        // s and v are copied now because the loop reuses and overwrites hsv.
        var h = hsv[0] / 360f
        val s = hsv[1]
        val v = hsv[2]
        // Half a turn on the unit hue circle: red at 0 becomes 0.5 (cyan), and 0.7 becomes 0.2.
        h += if (h < 0.5f) 0.5f else -0.5f

        val results = mutableListOf<Pair<CopicColor, Float>>()
        for (aColor in copicColors) {
            if (aColor.colorId == color.colorId) continue
            Color.colorToHSV(aColor.color, hsv)
            val h2 = hsv[0] / 360f
            val s2 = hsv[1]
            val v2 = hsv[2]
            // Hue is a circle, so 0.95 and 0.05 lie 0.1 apart.
            val dh = kotlin.math.abs(h - h2).let { min(it, 1f - it) }
            val ds = kotlin.math.abs(s - s2)
            val dv = kotlin.math.abs(v - v2)
            // A candidate with hue 190° (0.528) against target 0.5 has dh = 0.028. It passes if
            // both s and v differ by less than 0.34.
            if (dh < 0.1f && ds < 0.34f && dv < 0.34f) {
                val sum = dh + ds + dv
                results.add(Pair(aColor, sum))
            }
        }
        // sortedBy is stable, so equal sums keep map order.
        return results.sortedBy { it.second }.map { it.first }
    }

    /**
     * Linear scan; results keep creation order.
     */
    fun copicsWithColorId(colorId: String): List<Copic> = copics.filter { it.colorId == colorId }

    /**
     * Returns null when no copic has this id and type.
     */
    fun copicWithColorIdAndType(colorId: String, type: CopicType): Copic? = copics.firstOrNull { it.colorId == colorId && it.type == type }

    /**
     * Follows the category's id order; ids without copics add nothing.
     */
    fun copicsWithCategory(category: CopicCategory): List<Copic> = category.colorIds.flatMap { copicsWithColorId(it) }
}

/**
 * Channels are scaled by 255 and truncated, with alpha fixed opaque. Lab (50, 0, 0) gives linear ≈
 * 0.184, gamma ≈ 0.466, ×255 = 118, so 0xFF767676.
 */
fun colorWithLab(l: Double, a: Double, b: Double): Int {
    val xyz = lab2xyz(l, a, b)
    val rgb = xyz2rgb(xyz.first, xyz.second, xyz.third)
    return 0xFF000000.toInt() or
            (((rgb.first * 0xFF).toInt() and 0xFF) shl 16) or
            (((rgb.second * 0xFF).toInt() and 0xFF) shl 8) or
            ((rgb.third * 0xFF).toInt() and 0xFF)
}

/**
 * Inverts the Lab f function and scales by the D65 white (95.047, 100, 108.883). L = 100 with a =
 * b = 0 returns that white.
 */
fun lab2xyz(l: Double, a: Double, b: Double): Triple<Double, Double, Double> {
    val fy = (l + 16.0f) / 116.0
    val fx = fy + a / 500.0
    val fz = fy - b / 200.0
    val originY = fy.pow(3.0)
    val originX = fx.pow(3.0)
    val originZ = fz.pow(3.0)
    // The branch tests f³ against 0.008856, which is the same as comparing f with 6/29.
    val y = (if(originY > 0.008856) originY else (fy - 4.0 / 29.0) / 7.787) * 100.0
    val x = (if(originX > 0.008856) originX else (fx - 4.0 / 29.0) / 7.787) * 95.047 // D65 emphasize.
    val z = (if(originZ > 0.008856) originZ else (fz - 4.0 / 29.0) / 7.787) * 108.883 // D65 emphasize.
    return Triple(x, y, z)
}

/**
 * Components are first normalised by the D65 white, so white XYZ gives fx = fy = fz = 1 and L =
 * 100.
 */
fun xyz2lab(x: Double, y: Double, z: Double): Triple<Double, Double, Double> {
    val x = x / 95.047
    val y = y / 100.0 // D65 emphasize.
    val z = z / 108.883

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

    // Removes the sRGB gamma curve. For example, 0.5 becomes about 0.214 linear.
    val r2 = if (r > 0.04045) ((r + 0.055) / 1.055).pow(2.4) else r / 12.92
    val g2 = if (g > 0.04045) ((g + 0.055) / 1.055).pow(2.4) else g / 12.92
    val b2 = if (b > 0.04045) ((b + 0.055) / 1.055).pow(2.4) else b / 12.92

    // Uses the same rows as _m, scaled by 100 so that white has Y = 100.
    val vX = (r2 * 0.4124 + g2 * 0.3576 + b2 * 0.1805) * 100.0
    val vY = (r2 * 0.2126 + g2 * 0.7152 + b2 * 0.0722) * 100.0
    val vZ = (r2 * 0.0193 + g2 * 0.1192 + b2 * 0.9505) * 100.0

    return Triple(vX, vY, vZ)
}


/**
 * Linear values can leave 0..1 for out-of-gamut input. Negative ones take the 12.92 branch and are
 * clamped to 0 below.
 */
fun xyz2rgb(x: Double, y: Double, z: Double): Triple<Double, Double, Double> {
    val x = x / 100.0
    val y = y / 100.0
    val z = z / 100.0

    var r = x *  3.2406 + y * -1.5372 + z * -0.4986
    var g = x * -0.9689 + y *  1.8758 + z *  0.0415
    var b = x *  0.0557 + y * -0.2040 + z *  1.0570

    r = if (r > 0.0031308) 1.055 * r.pow(1.0/2.4) - 0.055 else 12.92 * r
    g = if (g > 0.0031308) 1.055 * g.pow(1.0/2.4) - 0.055 else 12.92 * g
    b = if (b > 0.0031308) 1.055 * b.pow(1.0/2.4) - 0.055 else 12.92 * b

    r = min(max(0.0, r), 1.0)
    g = min(max(0.0, g), 1.0)
    b = min(max(0.0, b), 1.0)
    return Triple(r, g, b)
}



/**
 * Weighted channel sum in 0..1 with alpha masked off. The weights total 1.000001, so white gives
 * about 1.0.
 */
fun luminance(color: Int): Double {
    return ((color and 0xFF0000) shr 16) / 255.0 * 0.298912 +
            ((color and 0xFF00) shr 8) / 255.0 * 0.586611 +
            ((color and 0xFF) shr 0) / 255.0 * 0.114478
}
