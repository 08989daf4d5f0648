/*
 * Row holder for a category header in the color system list. Assigning category stores it and
 * writes its identifier into nameTextView; setting null clears that text.
 */
package com.zalvato.copiccollection_android.browse.colorSystem.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CopicCategory

class ColorSystemCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    // Variables

    var category: CopicCategory? = null
        set(value) {
            field = value
            val nameTextView = itemView.findViewById<TextView>(R.id.nameTextView)
            nameTextView.text = category?.identifier
        }

}
