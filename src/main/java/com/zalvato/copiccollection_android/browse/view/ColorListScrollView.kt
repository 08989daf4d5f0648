/*
 * A horizontal scroll view that records whether a touch is in progress. When the finger lifts, it
 * notifies a weakly held delegate, then passes every event on to the base class.
 */
package com.zalvato.copiccollection_android.browse.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

import java.lang.ref.WeakReference

class ColorListScrollView : HorizontalScrollView {
    constructor(context : Context) : this(context, null)
    constructor(context : Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet? = null, defStyle : Int = 0) : super(context, attrs, defStyle)
    var delegate: WeakReference<ColorListScrollViewDelegate>? = null
    /**
     * Set on ACTION_DOWN and cleared only on ACTION_UP.
     */
    var isScrolling : Boolean = false

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            isScrolling = true
        } else if (ev.action == MotionEvent.ACTION_UP) {
            isScrolling = false
            // The delegate runs before super.onTouchEvent handles the same release, and nothing
            // happens if the delegate has been cleared.
            delegate?.let { wd ->
                wd.get()?.let { delegate ->
                    delegate.colorListScrollViewEventUp(this)
                }
            }
        }
        return super.onTouchEvent(ev)
    }
}
