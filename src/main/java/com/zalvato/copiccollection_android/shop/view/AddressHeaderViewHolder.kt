package com.zalvato.copiccollection_android.shop.view

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Holds no state or binding; the header row shows only what its layout inflates.
 */
class AddressHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
