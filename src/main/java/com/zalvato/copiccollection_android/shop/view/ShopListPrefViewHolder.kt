/*
 * Binds a list heading row whose title shows pref with its shop count in parentheses. For example,
 * pref "A" with 3 shops gives "A (3)".
 */
package com.zalvato.copiccollection_android.shop.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.Shop

class ShopListPrefViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {

    /** 表示に使う`pref`です */
    var pref: String? = null
        set(value) {
            field = value
            updateTitle()
        }

    var shops: List<Shop>? = null
        set(value) {
            field = value
            updateTitle()
        }

    /**
     * Does nothing until both pref and shops are set, so they can be assigned in either order, and
     * each later change rewrites the title.
     */
    private fun updateTitle() {
        pref?.let {pref->
            shops?.let {shops->
                itemView.findViewById<TextView>(R.id.nameTextView).text = pref + " (" + shops.size + ")"
            }
        }

    }
}
