/*
 * Turns an integer into a mode by ordinal, so 2 gives BUY. Any value outside 0 to 2 gives ALL.
 */
package com.zalvato.copiccollection_android.browse.colorSystem

enum class ColorSystemMode(rawValue: Int) {
    ALL(0),
    STOCK(1),
    BUY(2);

    companion object {
        fun valueOf(value: Int): ColorSystemMode = ColorSystemMode.values().firstOrNull{it.ordinal == value} ?: ALL
    }
}
