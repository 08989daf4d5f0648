/*
 * Row holder for one color in the color system list. Assigning copicColor paints the swatch, id
 * and name. It then asks CopicManager for every product with that color id. For each of five
 * product types it sets a label and a stock icon and a buy icon, whose selected state comes from
 * CollectionManager. Both branches of every type reset that type's views. So once a color with an
 * id is assigned, a recycled row keeps nothing from its previous binding.
 */
package com.zalvato.copiccollection_android.browse.colorSystem.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.CopicColor
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType

class ColorSystemColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    // Variables

    var copicColor: CopicColor? = null
        set(value) {
            field = value
            // Setting null changes no view, so the row goes on showing whatever it showed last.
            if (field == null) return
            // color is used as a packed ARGB Int for the swatch background.
            itemView.findViewById<ImageView>(R.id.frameImageView).setBackgroundColor(field!!.color)
            itemView.findViewById<TextView>(R.id.idTextView).text = field!!.colorId
            itemView.findViewById<TextView>(R.id.nameTextView).text = field!!.name

            // Without a color id, only the swatch and texts are updated. The five type rows stay
            // as the previous binding left them.
            val colorId = field!!.colorId ?: return
            // Each type below takes only the first product of that type from this list. Any
            // further product of the same type does not affect the row.
            val copics = CopicManager.copicsWithColorId(colorId)

            // Sketch
            val sketchCopic = copics.firstOrNull { it.type == CopicType.sketch }
            // The type exists for this color: its label is drawn fully opaque and both icons are
            // shown. Each icon uses its _sl drawable when the product is stocked or on the buy
            // list, and the plain drawable otherwise.
            if (sketchCopic != null) {
                // (0xFF shl 24) or 0x666666 builds 0xFF666666, an opaque gray. The else branch
                // uses the same gray with alpha 0x7F, about half transparent.
                itemView.findViewById<TextView>(R.id.sketchTextView).setTextColor((0xFF shl 24) or 0x666666)
                itemView.findViewById<ImageView>(R.id.sketchStockImageView).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.sketchStockImageView).setImageResource(if (CollectionManager.isStocked(sketchCopic)) R.drawable.system_icon_have_sl else R.drawable.system_icon_have)
                itemView.findViewById<ImageView>(R.id.sketchBuyImageView).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.sketchBuyImageView).setImageResource(if (CollectionManager.willBeBought(sketchCopic)) R.drawable.system_icon_buy_sl else R.drawable.system_icon_buy)
            } else {
                // The type does not exist for this color. INVISIBLE rather than GONE keeps the
                // icons' space in the layout, so the row's layout does not shift between colors.
                itemView.findViewById<TextView>(R.id.sketchTextView).setTextColor((0x7F shl 24) or 0x666666)
                itemView.findViewById<ImageView>(R.id.sketchStockImageView).visibility = View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.sketchBuyImageView).visibility = View.INVISIBLE
            }

            // Copic
            val copicCopic = copics.firstOrNull { it.type == CopicType.copic }
            // Same rules as sketch, applied to the copic type and its views.
            if (copicCopic != null) {
                itemView.findViewById<TextView>(R.id.copicTextView).setTextColor((0xFF shl 24) or 0x666666)
                itemView.findViewById<ImageView>(R.id.copicStockImageView).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.copicStockImageView).setImageResource(if (CollectionManager.isStocked(copicCopic)) R.drawable.system_icon_have_sl else R.drawable.system_icon_have)
                itemView.findViewById<ImageView>(R.id.copicBuyImageView).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.copicBuyImageView).setImageResource(if (CollectionManager.willBeBought(copicCopic)) R.drawable.system_icon_buy_sl else R.drawable.system_icon_buy)
            } else {
                itemView.findViewById<TextView>(R.id.copicTextView).setTextColor((0x7F shl 24) or 0x666666)
                itemView.findViewById<ImageView>(R.id.copicStockImageView).visibility = View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.copicBuyImageView).visibility = View.INVISIBLE
            }

            // Ciao
            val ciaoCopic = copics.firstOrNull { it.type == CopicType.ciao }
            // Same rules as sketch, applied to the ciao type and its views.
            if (ciaoCopic != null) {
                itemView.findViewById<TextView>(R.id.ciaoTextView).setTextColor((0xFF shl 24) or 0x666666)
                itemView.findViewById<ImageView>(R.id.ciaoStockImageView).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.ciaoStockImageView).setImageResource(if (CollectionManager.isStocked(ciaoCopic)) R.drawable.system_icon_have_sl else R.drawable.system_icon_have)
                itemView.findViewById<ImageView>(R.id.ciaoBuyImageView).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.ciaoBuyImageView).setImageResource(if (CollectionManager.willBeBought(ciaoCopic)) R.drawable.system_icon_buy_sl else R.drawable.system_icon_buy)
            } else {
                itemView.findViewById<TextView>(R.id.ciaoTextView).setTextColor((0x7F shl 24) or 0x666666)
                itemView.findViewById<ImageView>(R.id.ciaoStockImageView).visibility = View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.ciaoBuyImageView).visibility = View.INVISIBLE
            }

            // Wide
            val wideCopic = copics.firstOrNull { it.type == CopicType.wide }
            // Same rules as sketch, applied to the wide type and its views.
            if (wideCopic != null) {
                itemView.findViewById<TextView>(R.id.wideTextView).setTextColor((0xFF shl 24) or 0x666666)
                itemView.findViewById<ImageView>(R.id.wideStockImageView).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.wideStockImageView).setImageResource(if (CollectionManager.isStocked(wideCopic)) R.drawable.system_icon_have_sl else R.drawable.system_icon_have)
                itemView.findViewById<ImageView>(R.id.wideBuyImageView).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.wideBuyImageView).setImageResource(if (CollectionManager.willBeBought(wideCopic)) R.drawable.system_icon_buy_sl else R.drawable.system_icon_buy)
            } else {
                itemView.findViewById<TextView>(R.id.wideTextView).setTextColor((0x7F shl 24) or 0x666666)
                itemView.findViewById<ImageView>(R.id.wideStockImageView).visibility = View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.wideBuyImageView).visibility = View.INVISIBLE
            }

            // Various
            val variousCopic = copics.firstOrNull { it.type == CopicType.variousInk }
            // CopicType.variousInk drives the views whose ids begin with various, following the
            // same rules as sketch.
            if (variousCopic != null) {
                itemView.findViewById<TextView>(R.id.variousTextView).setTextColor((0xFF shl 24) or 0x666666)
                itemView.findViewById<ImageView>(R.id.variousStockImageView).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.variousStockImageView).setImageResource(if (CollectionManager.isStocked(variousCopic)) R.drawable.system_icon_have_sl else R.drawable.system_icon_have)
                itemView.findViewById<ImageView>(R.id.variousBuyImageView).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.variousBuyImageView).setImageResource(if (CollectionManager.willBeBought(variousCopic)) R.drawable.system_icon_buy_sl else R.drawable.system_icon_buy)
            } else {
                itemView.findViewById<TextView>(R.id.variousTextView).setTextColor((0x7F shl 24) or 0x666666)
                itemView.findViewById<ImageView>(R.id.variousStockImageView).visibility = View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.variousBuyImageView).visibility = View.INVISIBLE
            }
        }

}
