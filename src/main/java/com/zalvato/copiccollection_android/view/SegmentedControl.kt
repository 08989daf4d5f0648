/*
 * Draws a row of equal-width text buttons that act as one segmented selector. addSegment appends a
 * button whose click stores its index in selectedIndex and then notifies onValueChangedListener.
 * Setting selectedIndex restyles every button, filling the selected one with tintColor and giving
 * it black text. onMeasure and onLayout split the width, minus 16dp padding on each side, evenly
 * among the buttons and inset them 8dp vertically.
 */
package com.zalvato.copiccollection_android.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.Button
import android.widget.RelativeLayout

class SegmentedControl : RelativeLayout {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * -1 matches no button, so every segment is drawn unselected.
     */
    var selectedIndex = -1
        set(value) {
            field = value
            updateButtons()
        }

    var onValueChangedListener : ValueChangedListener? = null

    var buttons : MutableList<Button> = ArrayList()

    /**
     * Only read when updateButtons runs, so a change shows on the next selectedIndex assignment.
     */
    var tintColor = Color.LTGRAY

    fun addSegment(title:String)
    {
        // Captured per button, so each click reports the position the segment was added at.
        val index = buttons.size
        val button = Button(context)
        button.text = title
        button.typeface = Typeface.DEFAULT_BOLD
        button.setPadding(0, 0, 0, 0)
        button.textAlignment = TEXT_ALIGNMENT_CENTER
        button.isAllCaps = false
        button.background = null

        button.setOnClickListener {
            this.selectedIndex = index
            this.onValueChangedListener?.onValueChanged(this, selectedIndex)
        }

        // The new button gets no border or fill until selectedIndex is assigned, since only
        // updateButtons builds backgrounds.
        addView(button)
        buttons.add(button)
        requestLayout()
    }

    private fun updateButtons()
    {
        val displayMetrics = context.resources.displayMetrics

        buttons.forEachIndexed { index, button ->
            button.setTextColor(if (index == selectedIndex) Color.BLACK else tintColor)

            // only the outer corners of the first and last segment are rounded
            val r = 6f * displayMetrics.density
            // Pairs of x and y radii in the order top-left, top-right, bottom-right, bottom-left;
            // a lone segment gets all four corners rounded.
            val radii = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
            if (index == 0) {
                radii[0] = r
                radii[1] = r
                radii[6] = r
                radii[7] = r
            }
            if (index == buttons.size - 1) {
                radii[2] = r
                radii[3] = r
                radii[4] = r
                radii[5] = r
            }
            val background = GradientDrawable()
            background.cornerRadii = radii
            background.setStroke((1 * displayMetrics.density).toInt(), tintColor)
            background.setColor(if (index == selectedIndex) tintColor else Color.TRANSPARENT)
            button.background = background
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val displayMetrics = context.resources.displayMetrics

        if (buttons.size == 0) {
            return
        }

        val px = (16*displayMetrics.density).toInt()
        val py = (8*displayMetrics.density).toInt()
        // For example, a 1080px width at density 3 with three segments gives px 48, so each button
        // is (1080 - 96) / 3 = 328px wide.
        val w = (measuredWidth - px * 2) / buttons.size
        val h = measuredHeight - py * 2
        buttons.forEach {
            var ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            var hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            it.measure(ws, hs)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        val displayMetrics = context.resources.displayMetrics

        if (buttons.size == 0) {
            return
        }

        var x = (16*displayMetrics.density).toInt()
        var y = (8*displayMetrics.density).toInt()
        val w = (width - x*2) / buttons.size
        val h = height - y*2
        buttons.forEach {
            // every segment except the last overlaps its right neighbour slightly
            val x2 = x+w+(if (it != buttons.last()) 2*displayMetrics.density.toInt() else 0)
            it.layout(x, y, x2, y+h)
            x += w
        }
    }
}
