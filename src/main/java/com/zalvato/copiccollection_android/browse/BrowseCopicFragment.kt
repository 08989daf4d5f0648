/*
 * Lists the pens available in the parent's selected colour, one row per pen type. numberOfCopics
 * counts the type flags set on the colour. copicAt maps a row index to a pen by walking the same
 * flags in the same fixed order, so the two must stay in step. Each colour change from the parent
 * calls reloadData, which makes the adapter rebind every row.
 */
package com.zalvato.copiccollection_android.browse

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.browse.view.StatusViewHolder
import com.zalvato.copiccollection_android.model.Copic
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType

import java.lang.ref.WeakReference

class BrowseCopicFragment : Fragment(), BrowseFragment.ChildBrowseFragment {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.browse_copic_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.largeRecyclerView).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.largeRecyclerView).adapter = _RecyclerAdapter()
    }

    override fun browseFragmentSelectedColorChanged(browseFragment: BrowseFragment) {
        if (view == null) return
        reloadData()
    }

    inner class _RecyclerAdapter : RecyclerView.Adapter<StatusViewHolder>() {
        /**
         * Read from the parent on every call, so the row count follows selectedColor once
         * reloadData has been called.
         */
        override fun getItemCount(): Int = numberOfCopics()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.status_view_holder, parent, false)
            return StatusViewHolder(view)
        }

        override fun onBindViewHolder(holder: StatusViewHolder, position: Int) {
            holder.copic = copicAt(position)

            // The row position sets the holder's shape; a single row is position 0 and gets TOP,
            // not BOTTOM.
            if (position == 0) {
                holder.positionType = StatusViewHolder.PositionType.TOP
            } else if (position == itemCount - 1) {
                holder.positionType = StatusViewHolder.PositionType.BOTTOM
            } else {
                holder.positionType = StatusViewHolder.PositionType.MIDDLE
            }
        }
    }

    /**
     * Returns 0 when there is no parent or no selection, which gives an empty list.
     */
    private fun numberOfCopics(): Int {
        val fragment = browseFragment?.get() ?: return 0
        val color = fragment.selectedColor ?: return 0
        var count = 0

        if (color.hasSketch) { count += 1 }
        if (color.hasCiao) { count += 1 }
        if (color.hasCopic) { count += 1 }
        if (color.hasWide) { count += 1 }
        if (color.hasVairousInk) { count += 1 }

        return count
    }

    private fun copicAt(position: Int): Copic? {
        val fragment = browseFragment?.get() ?: return null
        val color = fragment.selectedColor ?: return null
        val colorId = color.colorId ?: return null
        // Each type the colour has uses up one row, in the order sketch, ciao, copic, wide,
        // various ink. Example: with only ciao and copic set, position 0 skips sketch and returns
        // the ciao pen. Position 1 decrements past ciao and returns the copic pen.
        var count = position

        if (color.hasSketch) {
            if (count == 0) return CopicManager.copicWithColorIdAndType(colorId, CopicType.sketch)
            count -= 1
        }
        if (color.hasCiao) {
            if (count == 0) return CopicManager.copicWithColorIdAndType(colorId, CopicType.ciao)
            count -= 1
        }
        if (color.hasCopic) {
            if (count == 0) return CopicManager.copicWithColorIdAndType(colorId, CopicType.copic)
            count -= 1
        }
        if (color.hasWide) {
            if (count == 0) return CopicManager.copicWithColorIdAndType(colorId, CopicType.wide)
            count -= 1
        }
        if (color.hasVairousInk) {
            if (count == 0) return CopicManager.copicWithColorIdAndType(colorId, CopicType.variousInk)
        }

        // Reached when the position is past the last available type.
        return null
    }

    /**
     * Calls requireView, so it is valid only while the view exists;
     * browseFragmentSelectedColorChanged checks for the view before calling it.
     */
    fun reloadData() {
        requireView().findViewById<RecyclerView>(R.id.largeRecyclerView).adapter?.notifyDataSetChanged()
    }

    var browseFragment: WeakReference<BrowseFragment>? = null
}
