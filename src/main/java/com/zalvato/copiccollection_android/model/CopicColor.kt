/*
 * A plain mutable record for one color: its id, name, packed color value, index, luminance, text
 * color and flags for the marker lines that include it. CollectionManager keys memos by its
 * colorId.
 */
package com.zalvato.copiccollection_android.model

class CopicColor {
    fun getR(): Int {
        return 0
    }

    fun getG(): Int {
        return 0
    }

    fun getB(): Int {
        return 0
    }

    var colorId: String? = null
    var name: String? = null
    var color: Int = 0
    var originStory: String? = null
    var colorIndex: Int = 0
    var hasSketch: Boolean = true
    var hasCiao: Boolean = false
    var hasWide: Boolean = false
    var hasCopic: Boolean = false
    var hasVairousInk: Boolean = true
    var luminance: Float = 0f
    var textColor: Int = 0
}
