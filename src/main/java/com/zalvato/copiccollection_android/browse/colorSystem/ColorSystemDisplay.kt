/*
 * Turns a stored integer into LARGE or SMALL by declaration position (ordinal). Any other integer
 * gives LARGE.
 */
package com.zalvato.copiccollection_android.browse.colorSystem

enum class ColorSystemDisplay(rawValue: Int) {
    LARGE(0),
    SMALL(1);

    companion object {
        fun valueOf(value: Int): ColorSystemDisplay = ColorSystemDisplay.values().firstOrNull{it.ordinal == value} ?: LARGE
    }

}
