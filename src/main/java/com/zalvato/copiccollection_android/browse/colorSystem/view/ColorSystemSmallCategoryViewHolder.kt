/*
 * Holds a cell whose category setter writes the category's identifier into nameTextView, and
 * clears that text when the category is null.
 */
package com.zalvato.copiccollection_android.browse.colorSystem.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CopicCategory

class ColorSystemSmallCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var category : CopicCategory? = null
        set(value) {
            field = value
            val view = this.itemView.findViewById<TextView>(R.id.nameTextView)
            view.text = category?.identifier
        }
}
