/*
 * A RecyclerView layout manager that places every item as a square cell on a fixed grid of
 * numberOfColumns by numberOfRows, with free scrolling on both axes. A full layout scraps all
 * children, resets both offsets to zero and rebuilds the visible cells. Each scroll clamps the
 * delta, shifts the attached children and calls refreshChildViews. That call recycles children
 * that left the viewport and attaches cells that entered it. Each attached child stores its
 * adapter position in its tag, which is how a refresh knows which cells are already on screen.
 */
package com.zalvato.copiccollection_android.browse.colorSystem.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View

import java.lang.ref.WeakReference

class ColorSystemLayoutManager : RecyclerView.LayoutManager() {
    /**
     * While this is null or cleared, wide falls back to 128, isVisibleAt reports nothing visible,
     * and both scroll methods return the requested delta without moving anything.
     */
    var recyclerView : WeakReference<RecyclerView>? = null
    var numberOfColumns : Int = 0
    var numberOfRows : Int = 0
    private var offsetX : Int = 0
    private var offsetY : Int = 0

    /**
     * Cell edge in pixels is 64dp scaled by screen density, for example 128 at density 2.0, or 128
     * when no view or display metrics can be reached.
     */
    val wide : Int
        get() = this.recyclerView?.get()?.let {view -> view.resources?.displayMetrics?.let { dm -> (64 * dm.density).toInt() }} ?: 128
    // Items are laid out column by column: index = numberOfRows * column + row
    private fun isVisibleAt(index: Int) : Boolean {
        // With 5 rows, index 12 gives row 2 and column 2, so the cell's top-left corner sits at (2
        // * wide, 2 * wide) in content coordinates.
        val row = index % this.numberOfRows
        val column = ((index - row) / this.numberOfRows)
        val x = column * this.wide
        val y = row * this.wide
        this.recyclerView?.get()?.let {
            // Each test rejects a cell that lies wholly past one edge of the viewport, shifted by
            // the scroll offsets; a cell that only touches an edge still counts as visible.
            if (x > offsetX + it.width) {
                return@isVisibleAt false
            }
            if (x + this.wide < offsetX) {
                return@isVisibleAt false
            }
            if (y > offsetY + it.height) {
                return@isVisibleAt false
            }
            if (y + this.wide < offsetY) {
                return@isVisibleAt false
            }
            return@isVisibleAt true
        }
        return false
    }
    /**
     * Makes two passes. The first keeps the positions of children that are still visible and
     * collects the rest. The second walks every grid cell and attaches each visible cell that is
     * not yet attached, placed at its grid position minus the offsets.
     */
    fun refreshChildViews(recycler: RecyclerView.Recycler) {
        var indices = mutableListOf<Int>()
        val erases = mutableListOf<View>()
        for (i in 0..childCount-1) {
            val child: View = getChildAt(i)
            child.let {
                // The tag is set when the view is attached below, so every child added by this
                // class carries its position as an Int.
                val index = it.tag as Int
                if (this.isVisibleAt(index)) {
                    indices.add(index)
                } else {
                    erases.add(it)
                }

            }
        }
        // Removal waits until the scan is done, because removing inside the loop would shift the
        // indices that getChildAt walks.
        for (erase in erases) {
            this.removeAndRecycleView(erase, recycler)
        }

        for (x in 0..numberOfColumns-1) {
            val childLeft = x * wide - offsetX
            for (y in 0..this.numberOfRows-1) {
                val index = this.numberOfRows * x + y
                // The indices check stops a second view from being attached for a cell that is
                // already on screen.
                if (this.isVisibleAt(index) && !indices.contains(index)) {
                    val view = recycler.getViewForPosition(index)
                    view.tag = index
                    this.addView(view)

                    val childTop = y * wide - offsetY
                    measureChild(view, 0, 0)
                    // layoutDecorated fixes the bounds to wide by wide, whatever size measureChild
                    // produced.
                    layoutDecorated(view, childLeft, childTop, childLeft+wide,childTop+wide)
                }
            }
        }
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Scrapping every attached view and zeroing the offsets means each full layout returns to
        // the top-left corner and rebuilds the cells from scratch.
        this.detachAndScrapAttachedViews(recycler)
        offsetX = 0
        offsetY = 0
        this.refreshChildViews(recycler)
    }
    override fun canScrollHorizontally() : Boolean
    {
        return true
    }
    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        this.recyclerView?.get()?.let {
            // Scrolling is clamped to [0, content width - viewport width], or to 0 when the content
            // is narrower. Example: 10 columns of 128px in a 1000px view gives a limit of 280.
            val scrollMax = Math.max((numberOfColumns * this.wide) - it.width, 0)
            var appliedDx = 0
            // With offsetX 250, a limit of 280 and dx 50, the applied delta is 30; with offsetX 20
            // and dx -50, it is -20.
            if (this.offsetX + dx < 0) {
                appliedDx = -this.offsetX
            } else if (offsetX + dx > scrollMax) {
                appliedDx = scrollMax - this.offsetX
            } else {
                appliedDx = dx
            }
            this.offsetX += appliedDx
            // Children move opposite to the scroll. Returning appliedDx instead of dx reports to
            // RecyclerView how much of the scroll was actually used.
            this.offsetChildrenHorizontal(-appliedDx)

            this.refreshChildViews(recycler)
            return@scrollHorizontallyBy appliedDx
        }
        return dx
    }

    override fun canScrollVertically() : Boolean
    {
        return true
    }
    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {

        this.recyclerView?.get()?.let {
            // Same clamping as the horizontal case, using rows and the view height, with the same
            // fallback of returning dy when no view is held.
            val scrollMax = Math.max((numberOfRows * this.wide) - it.height, 0)
            var appliedDy = 0
            if (this.offsetY + dy < 0) {
                appliedDy = -this.offsetY
            } else if (offsetY + dy > scrollMax) {
                appliedDy = scrollMax - this.offsetY
            } else {
                appliedDy = dy
            }
            this.offsetY += appliedDy
            this.offsetChildrenVertical(-appliedDy)

            this.refreshChildViews(recycler)
            return@scrollVerticallyBy appliedDy
        }
        return dy
    }
}
