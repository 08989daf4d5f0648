/*
 * A compound view that inflates complementary_color_view into itself and turns its text view 90
 * degrees once at construction. Each non-null copicColor assignment shows the color id, tints
 * tipView with the color and picks black or white text by luminance.
 */
package com.zalvato.copiccollection_android.browse.view

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CopicColor
import com.zalvato.copiccollection_android.model.luminance

class ComplementaryColorView : ConstraintLayout {
    constructor(context : Context) : this(context, null)
    constructor(context : Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet? = null, defStyle : Int = 0) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.complementary_color_view,this, true)

        findViewById<TextView>(R.id.textView).rotation = 90.0f
    }

    var copicColor : CopicColor? = null
        set(value) {
            field = value
            // Assigning null leaves the previous text, text color and tint in place.
            value?.let {
                findViewById<TextView>(R.id.textView).text = it.colorId
                // The two constants are opaque black and opaque white as ARGB ints; colors with
                // luminance above 0.75 get black.
                findViewById<TextView>(R.id.textView).setTextColor(if (luminance(it.color) > 0.75) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                findViewById<View>(R.id.tipView).setBackgroundColor(it.color)
            }
        }
}
