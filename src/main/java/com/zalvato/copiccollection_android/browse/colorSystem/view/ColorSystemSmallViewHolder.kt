/*
 * Binds one color to a cell: assigning a color fills the background with it, shows its colorId and
 * picks a text color. Assigning null empties the text and makes the background transparent.
 */
package com.zalvato.copiccollection_android.browse.colorSystem.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CopicColor
import com.zalvato.copiccollection_android.model.luminance

class ColorSystemSmallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var copicColor : CopicColor? = null
        set(value) {
            field = value
            value?.let {
                val view = this.itemView.findViewById<TextView>(R.id.idTextView)
                view.text = it.colorId
                
                // Colors with luminance above 0.75 get black text and all others get white, so the
                // id stays readable on the cell's own color.
                this.itemView.findViewById<TextView>(R.id.idTextView).setTextColor(if (luminance(it.color) > 0.75) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                this.itemView.setBackgroundColor(it.color)

            } ?: run {
                // The text color set by an earlier color is left as it was, since only the text
                // and the background are reset here.
                val view = this.itemView.findViewById<TextView>(R.id.idTextView)
                view.text = null
                this.itemView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
        }
}
