/*
 * Shows one asset's image in a RecyclerView row together with a selection check button. Assigning
 * asset clears the image and requests a bitmap from AssetManager, whose callback applies it only
 * if the holder still shows the same identifier. The editing and selected setters both redraw the
 * button, so they can be set in any order: editing decides whether it is visible, and selected
 * decides which drawable it uses.
 */
package com.zalvato.copiccollection_android.sns.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.Asset
import com.zalvato.copiccollection_android.model.AssetManager

class SnsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val imageView = itemView.findViewById<ImageView>(R.id.snsImageView)
    private val checkButton = itemView.findViewById<Button>(R.id.checkButton)

    var asset : Asset? = null
        set(value) {
            field = value
            updateImageView()
        }

    private fun updateImageView()
    {
        // Clearing first keeps a recycled row from showing the previous asset's bitmap; with a
        // null asset the image stays empty.
        imageView.setImageBitmap(null)

        this.itemView.context?.let { context->
            this.asset?.let { asset->
                AssetManager.bitmap(asset.identifier, this.asset?.orientation ?: 0, context) { bitmap->
                    // A load that ends after the holder was bound to another asset is dropped.
                    if (this.asset?.identifier == asset.identifier) {
                        this.imageView.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    var editing : Boolean = false
        set(value) {
            field = value
            updateCheckButton()
        }

    var selected : Boolean = false
        set(value) {
            field = value
            updateCheckButton()
        }

    private fun updateCheckButton() {
        this.itemView.context?.let { context ->
            context.resources?.let { resources ->
                val resId = if (selected) R.drawable.sns_selected_on else R.drawable.sns_selected_off
                this.checkButton.background = resources.getDrawable(resId, null)
                this.checkButton.visibility = if (editing) View.VISIBLE else View.GONE
            }
        }
    }
}
