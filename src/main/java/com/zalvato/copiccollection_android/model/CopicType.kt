/*
 * Maps pen types to integer codes, English names and localized resource strings, with lookups from
 * a code or an English name that fall back to sketch when nothing matches.
 */
package com.zalvato.copiccollection_android.model

import android.content.res.Resources

import com.zalvato.copiccollection_android.R

enum class CopicType(val rawValue: Int) {
    sketch(0),
    ciao(1),
    copic(2),
    wide(3),
    variousInk(4);

    override fun toString(): String {
        return when(this) {
            sketch -> "Sketch"
            ciao -> "Ciao"
            copic -> "Copic"
            wide -> "Wide"
            variousInk -> "Various Ink"
        }
    }

    /**
     * Reads a per-type string resource, so the text follows the device locale, unlike toString.
     */
    fun toLocalizedString(resources: Resources): String {
        return when(this) {
            sketch -> resources.getString(R.string.Sketch)
            ciao -> resources.getString(R.string.Ciao)
            copic -> resources.getString(R.string.Copic)
            wide -> resources.getString(R.string.Wide)
            variousInk -> resources.getString(R.string.Various_Ink)
        }
    }

    companion object {
        /**
         * Matches on ordinal, which equals rawValue for every entry as declared: valueOf(3)
         * returns wide, while valueOf(7) or valueOf(-1) falls through to sketch.
         */
        fun valueOf(value: Int): CopicType {
            for(type in CopicType.values()) {
                if(type.ordinal == value) return type
            }
            return sketch
        }

        /**
         * Reverses toString with an exact, case-sensitive match, so "wide" or "Various ink"
         * returns sketch.
         */
        fun valueWithName(name: String): CopicType {
            when(name) {
                "Sketch" -> return sketch
                "Ciao" -> return ciao
                "Copic" -> return copic
                "Wide" -> return wide
                "Various Ink" -> return variousInk
                else -> return sketch
            }
        }
    }
}
