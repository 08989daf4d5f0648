/*
 * Binds one list row: a Copic's type name, stock and buy icons, and a background picked by the
 * row's place in a group. Each property setter stores its value and refreshes its views at once,
 * looking them up by id each time. Setting copic also refreshes both icons.
 */
package com.zalvato.copiccollection_android.camera.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.Copic

class BuyStatusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each assignment picks the stock icon again, even when the value is unchanged; true selects
     * the _sl drawable.
     */
    var stocked: Boolean = false
        set(value) {
            field = value
            updateStockButton()
        }


    var bought: Boolean = false
        set(value) {
            field = value
            updateBuyButton()
        }

    var copic: Copic? = null
        set(value) {
            field = value
            val nameTextView = itemView.findViewById<TextView>(R.id.nameTextView)
            nameTextView.text = copic?.type.toString()

            updateStockButton()
            updateBuyButton()
        }

    /**
     * The default TOP does not go through the setter, so no background image is set until this
     * property is assigned.
     */
    var positionType: PositionType = PositionType.TOP
        set(value) {
            field = value
            updateBackgroundImageView()
        }

    /**
     * The setter switches on the enum itself and never reads these int codes.
     */
    enum class PositionType(val type: Int) {
        TOP(0), MIDDLE(1), BOTTOM(2)
    }

    private fun updateStockButton() {
        val stockButton = itemView.findViewById<ImageButton>(R.id.stockButton)
        stockButton.setImageResource(if (stocked) R.drawable.browse_penicon_have_sl else R.drawable.browse_penicon_have)
    }

    private fun updateBuyButton() {
        val buyButton = itemView.findViewById<ImageButton>(R.id.buyButton)
        buyButton.setImageResource(if (bought) R.drawable.browse_penicon_buy_sl else R.drawable.browse_penicon_buy)
    }

    private fun updateBackgroundImageView() {
        val backgroundImageView = itemView.findViewById<ImageView>(R.id.backgroundImageView)
        // The when covers all three values, so adding a PositionType needs a new drawable branch
        // here.
        val resId = when (positionType) {
            PositionType.TOP -> R.drawable.browse_cell_bg_top
            PositionType.MIDDLE -> R.drawable.browse_cell_bg_middle
            PositionType.BOTTOM -> R.drawable.browse_cell_bg_bottom
        }

        backgroundImageView.setImageResource(resId)
    }
}
