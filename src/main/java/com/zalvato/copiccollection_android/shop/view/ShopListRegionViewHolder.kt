/*
 * Binds a list heading row that shows a region name.
 */
package com.zalvato.copiccollection_android.shop.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.zalvato.copiccollection_android.R

class ShopListRegionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var region: String? = null
        set(value) {
            field = value
            // The title is rewritten on every assignment, and a null region leaves it empty.
            itemView.findViewById<TextView>(R.id.nameTextView).text = region
        }
}
