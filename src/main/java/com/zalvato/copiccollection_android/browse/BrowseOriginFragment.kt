/*
 * Shows the origin story of the parent BrowseFragment's selected colour in a single text view. It
 * refreshes when its view is created and whenever the parent reports a new colour.
 */
package com.zalvato.copiccollection_android.browse

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zalvato.copiccollection_android.R

import java.lang.ref.WeakReference

class BrowseOriginFragment : Fragment(), BrowseFragment.ChildBrowseFragment {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.browse_origin_fragment, container, false)

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateOriginTextView()
    }

    override fun browseFragmentSelectedColorChanged(browseFragment: BrowseFragment) {
        // Notifications that arrive while the view does not exist are dropped; onViewCreated
        // catches up.
        if (view == null) return
        updateOriginTextView()
    }

    private fun updateOriginTextView() {
        val fragment = browseFragment?.get() ?: return
        val color = fragment.selectedColor ?: return
        val originTextView = requireView().findViewById<TextView>(R.id.originTextView)
        originTextView?.text = color.originStory
    }

    /**
     * Set by BrowseFragment's init; while it is null, nothing is shown.
     */
    var browseFragment: WeakReference<BrowseFragment>? = null
}
