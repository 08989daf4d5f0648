/*
 * Lays out one ImageButton per TabBarItem in equal-width cells across a dark bar. Setting items
 * rebuilds the buttons and restyles them. Tapping a button sets selectedItem, which puts a rounded
 * black background behind the matching button, and then calls tabBarDidSelect on the delegate.
 */
package com.zalvato.copiccollection_android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.graphics.drawable.GradientDrawable
import java.lang.ref.WeakReference

class TabBar : RelativeLayout {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setBackgroundColor(0xff1c1c1c.toInt())
    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Held weakly, so the bar never keeps its delegate alive; once it is collected, selections are
     * no longer reported.
     */
    var delegate : WeakReference<TabBarDelegate>? = null

    private val imageButtons = ArrayList<ImageButton>()

    var selectedItem : TabBarItem? = null
        set(value) {
            field = value
            updateButtons()
        }

    var items : List<TabBarItem> = listOf()
        set(value) {
            field = value
            refreshButtons()
            updateButtons()
        }

    private fun refreshButtons() {
        imageButtons.forEach {
            removeView(it)
        }
        imageButtons.clear()

        items.forEachIndexed { index, item ->
            val imageButton = ImageButton(context)
            imageButton.setImageDrawable(item.imageDrawable(context))
            // The tag carries the position so the click listener can look the item up in the
            // current list.
            imageButton.tag = index

            addView(imageButton)
            imageButtons.add(imageButton)

            imageButton.setOnClickListener {
                val nextIndex = it.tag as? Int
                nextIndex?.let { nextIndex->
                    if (nextIndex >= items.size) {
                        return@setOnClickListener
                    }
                    val nextItem = items[nextIndex]
                    selectedItem = nextItem
                    delegate?.get()?.tabBarDidSelect(this, nextItem)
                }
            }
        }
    }

    private fun updateButtons() {
        val displayMetrics = resources.displayMetrics

        val background = GradientDrawable()
        background.cornerRadius = 8*displayMetrics.density
        background.setColor(0xff000000.toInt())

        // Items are compared by TabBarItem's identity equality, and zip stops at the shorter list.
        items.zip(imageButtons).forEach {
            (item, button) -> button.background = (if (item == selectedItem) background else null)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        val displayMetrics = resources.displayMetrics
        // Integer division leaves the remainder unused at the right; for example, width 1000 with
        // 3 buttons gives 333px cells and 1px spare, and each button is inset 4dp from every side
        // of its cell.
        val w = if (imageButtons.size > 0) width / imageButtons.size else 0
        val h = height

        var x = 0
        var y = 0
        imageButtons.forEach {
            val pad = (4*displayMetrics.density).toInt()
            it.layout(x+pad, y+pad, x+w-pad, y+h-pad)
            x += w
        }
    }
}
