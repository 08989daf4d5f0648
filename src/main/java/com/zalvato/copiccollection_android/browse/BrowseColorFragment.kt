/*
 * Shows the parent BrowseFragment's selected colour as a swatch, a sample image and two pen-status
 * icons. Two buttons toggle the parent's complementary and memo modes. The parent pushes colour
 * changes through browseFragmentSelectedColorChanged, and each refresh reads selectedColor back
 * through the weak browseFragment reference. A ResourceManager listener lives from onViewCreated
 * to onDestroyView, so a sample image that downloads later replaces the empty one.
 */
package com.zalvato.copiccollection_android.browse

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.ResourceManager
import com.zalvato.copiccollection_android.model.ResourceManagerListener

import java.lang.ref.WeakReference

class BrowseColorFragment : Fragment(), BrowseFragment.ChildBrowseFragment {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.browse_color_fragment, container, false)

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.complementaryButton).setOnClickListener {
            // If the parent reference was never set or has been cleared, the tap does nothing.
            val fragment = browseFragment?.get() ?: return@setOnClickListener
            fragment.isComplementaryMode = !fragment.isComplementaryMode
        }

        requireView().findViewById<Button>(R.id.memoButton).setOnClickListener {
            val fragment = browseFragment?.get() ?: return@setOnClickListener
            fragment.isMemoMode = !fragment.isMemoMode
        }

        // The listener is registered on every view creation and removed when that view is
        // destroyed.
        resourceManagerListener = object : ResourceManagerListener {
            override fun onResourceDownloadDidFinish(fileName: String) {
                // The download may finish after this fragment's view has been destroyed
                if (this@BrowseColorFragment.view == null) return
                // Passing false shows whatever image is now cached without requesting it again, so
                // a download that still leaves no image cannot start another one.
                updateColorSampleImage(false)
            }
        }
        ResourceManager.addListener(resourceManagerListener!!)

        updateColorSample()
        updateColorSampleImage(true)
        updatePenImageViews()
    }

    /**
     * Holds the listener added in onViewCreated, so onDestroyView removes that same instance.
     */
    private var resourceManagerListener: ResourceManagerListener? = null

    override fun onDestroyView() {
        super.onDestroyView()
        resourceManagerListener?.let { ResourceManager.removeListener(it) }
    }

    override fun browseFragmentSelectedColorChanged(browseFragment: BrowseFragment) {
        // The parent may report a change while this page has no view. The next onViewCreated draws
        // the current colour anyway.
        if (view == null) return

        updateColorSample()
        updateColorSampleImage(true)
        updatePenImageViews()
    }

    private fun updateColorSample() {
        val fragment = browseFragment?.get() ?: return
        val color = fragment.selectedColor ?: return
        val colorSampleView = requireView().findViewById<View>(R.id.colorSampleView)
        colorSampleView?.setBackgroundColor(color.color)
    }

    /**
     * Shows what ResourceManager already has for the colour and clears the image view when that is
     * null. Only when willDownload is set does it request the missing image; the listener above
     * calls back here after the download finishes.
     */
    private fun updateColorSampleImage(willDownload: Boolean) {
        val context = context ?: return
        val fragment = browseFragment?.get() ?: return
        val color = fragment.selectedColor ?: return
        val image = ResourceManager.sampleImage(context, color)
        requireView().findViewById<ImageView>(R.id.colorSampleImageView).setImageBitmap(image)
        if (willDownload && image == null) {
            ResourceManager.downloadSampleImage(context, color)
        }
    }

    private fun updatePenImageViews() {
        val fragment = browseFragment?.get() ?: return
        val color = fragment.selectedColor ?: return
        val colorId = color.colorId ?: return
        val copics = CopicManager.copicsWithColorId(colorId)

        // The stock icon switches to its highlighted drawable when at least one pen with this
        // colour id is stocked. The buy icon does the same when at least one pen is marked to be
        // bought.
        val stockCopic = copics.firstOrNull{ CollectionManager.isStocked(it) }
        val stockImageResourceId = if (stockCopic != null) { R.drawable.browse_icon_have_sl } else { R.drawable.browse_icon_have }
        requireView().findViewById<ImageView>(R.id.stockImageView).setImageResource(stockImageResourceId)

        val buyCopic = copics.firstOrNull{ CollectionManager.willBeBought(it) }
        val buyImageResourceId = if (buyCopic != null) { R.drawable.browse_icon_buy_sl } else { R.drawable.browse_icon_buy }
        requireView().findViewById<ImageView>(R.id.buyImageView).setImageResource(buyImageResourceId)
    }

    /**
     * Set by BrowseFragment's init; while it is null, every update method returns without touching
     * the views.
     */
    var browseFragment: WeakReference<BrowseFragment>? = null
}
