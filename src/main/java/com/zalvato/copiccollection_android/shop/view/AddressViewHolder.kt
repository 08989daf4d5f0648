/*
 * Binds one shop to a RecyclerView row. Assigning shop fills in the name, the postal code with the
 * address, the phone number and four product badges. Each assignment rewrites every one of these
 * views, so a recycled row never keeps the previous shop's text or badges. Assigning null leaves
 * the row's views as they were.
 */
package com.zalvato.copiccollection_android.shop.view

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.Shop

class AddressViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)  {

    /** 表示に使う`Shop`です */
    var shop: Shop? = null
        set(value) {
            // The field is stored before updateTextViews runs because that method reads the shop
            // property, not the new value.
            field = value
            updateTextViews()
        }

    private fun updateTextViews() {
        shop?.let {
            itemView.findViewById<TextView>(R.id.nameTextView).text = it.name

            val postalCode = it.postalCode ?: ""
            val address = it.address ?: ""
            // The postal code gets its own line only when it is non-empty. For example, postal
            // code "123" and address "A" give "123\nA", while a missing postal code gives just
            // "A".
            val postalString = if (postalCode.isNotEmpty()) postalCode + "\n" else ""
            val fullAddress = postalString + address
            itemView.findViewById<TextView>(R.id.addressTextView).text = fullAddress

            itemView.findViewById<TextView>(R.id.telTextView).text = it.tel

            val selectedBackground = R.drawable.address_pen_selected_background
            val background = R.drawable.address_pen_background

            // Each badge gets the selected background when its flag is true and the plain one
            // otherwise, so no badge keeps a state from an earlier shop.
            itemView.findViewById<TextView>(R.id.hasCopicTextView).setBackgroundResource(
                   if (it.hasCopic) selectedBackground else background)
            itemView.findViewById<TextView>(R.id.hasSketchTextView).setBackgroundResource(
                if (it.hasSketch) selectedBackground else background)
            itemView.findViewById<TextView>(R.id.hasCiaoTextView).setBackgroundResource(
                if (it.hasCiao) selectedBackground else background)
            itemView.findViewById<TextView>(R.id.hasVariousInkTextView).setBackgroundResource(
                if (it.hasVariousInk) selectedBackground else background)

            // A recycled row that was hidden is shown again for a later shop with product flags.
            if (!it.hasCopic && !it.hasSketch && !it.hasCiao && !it.hasVariousInk) {
                // With no product flags, the separator and the badge area are removed from the
                // layout rather than showing four unselected badges.
                itemView.findViewById<ImageView>(R.id.belowTelSeparator).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.typeConstraint).visibility = View.GONE
            } else {
                itemView.findViewById<ImageView>(R.id.belowTelSeparator).visibility = View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.typeConstraint).visibility = View.VISIBLE
            }
        }
    }

}
