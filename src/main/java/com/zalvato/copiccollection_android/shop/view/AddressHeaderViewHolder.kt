/*
 * Holds the view of a header row in a RecyclerView and binds no data of its own.
 */
package com.zalvato.copiccollection_android.shop.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View

class AddressHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
