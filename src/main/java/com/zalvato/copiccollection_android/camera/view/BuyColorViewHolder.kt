/*
 * Caches a row's BuyColorView, looked up once by R.id.buyColorView, for an adapter to bind.
 */
package com.zalvato.copiccollection_android.camera.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View

import com.zalvato.copiccollection_android.R

class BuyColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val buyColorView: BuyColorView = itemView.findViewById(R.id.buyColorView)
}
