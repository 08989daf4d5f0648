/*
 * A list row that shows one Copic's type name with two toggle buttons, one for stock status and
 * one for buy status, both kept in CollectionManager. A click flips the matching status, saves the
 * collection with the row's context and redraws only that button's icon; assigning copic redraws
 * both icons. positionType picks a top, middle or bottom background image.
 */
package com.zalvato.copiccollection_android.browse.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.Copic

class StatusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    enum class PositionType(val type: Int) {
        TOP(0),
        MIDDLE(1),
        BOTTOM(2)
    }

    var copic : Copic? = null
        set(value) {
            field = value

            val textView = this.itemView.findViewById<TextView>(R.id.nameTextView)
            // The name is the copic's type localized with the item's resources; a null copic or
            // type clears the text.
            textView.text = value?.type?.let { it.toLocalizedString(this.itemView.resources)}

            // With a null copic both updates do nothing, so the icons keep whatever state they
            // last showed.
            this.updateStockButton()
            this.updateBuyButton()
        }

    /**
     * The setter does not run for this default, so the background image is only set once a value
     * is assigned.
     */
    var positionType = PositionType.TOP
        set(value) {
            field = value
            updateBackgroundImageView()
        }

    /**
     * Listeners are set once per holder and read copic when clicked, so they always act on the
     * copic most recently bound; a click with no copic does nothing.
     */
    init {
        this.itemView.findViewById<ImageButton>(R.id.stockButton).setOnClickListener{
            this.copic?.let {
                if (CollectionManager.isStocked(it)) {
                    CollectionManager.removeFromStock(it)
                } else {
                    CollectionManager.addToStock(it)
                }
                // The collection is saved on every toggle, before the icon is refreshed.
                CollectionManager.save(this.itemView.context)

                this.updateStockButton()
            }
        }

        this.itemView.findViewById<ImageButton>(R.id.buyButton).setOnClickListener{
            this.copic?.let {
                if (CollectionManager.willBeBought(it)) {
                    CollectionManager.removeFromBuy(it)
                } else {
                    CollectionManager.addToBuy(it)
                }
                CollectionManager.save(this.itemView.context)

                this.updateBuyButton()
            }
        }
    }

    private fun updateStockButton() {
        this.copic?.let {
            // The first drawable is used while the copic is stocked, the second otherwise;
            // updateBuyButton follows the same pattern with willBeBought.
            val resId = if (CollectionManager.isStocked(it)) R.drawable.browse_penicon_have_sl else R.drawable.browse_penicon_have
            this.itemView.findViewById<ImageButton>(R.id.stockButton).setImageResource(resId)
        }
    }

    private fun updateBuyButton() {
        this.copic?.let {
            val resId = if (CollectionManager.willBeBought(it)) R.drawable.browse_penicon_buy_sl else R.drawable.browse_penicon_buy
            this.itemView.findViewById<ImageButton>(R.id.buyButton).setImageResource(resId)
        }
    }

    private fun updateBackgroundImageView() {
        // The when covers all three enum values, so every position maps to exactly one background
        // drawable.
        val resId = when(this.positionType) {
            PositionType.TOP -> R.drawable.browse_cell_bg_top
            PositionType.MIDDLE -> R.drawable.browse_cell_bg_middle
            PositionType.BOTTOM -> R.drawable.browse_cell_bg_bottom
        }
        this.itemView.findViewById<ImageView>(R.id.backgroundImageView).setImageResource(resId)
    }
}
