/*
 * Fills one buy-list row from a copic: each assignment to copic updates the pen button and the
 * colour id and type labels.
 */
package com.zalvato.copiccollection_android.buy.view

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.collection.view.PenButton
import com.zalvato.copiccollection_android.model.Copic

class BuyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * The setter runs on every assignment, including null. A null copic sets empty text on both
     * labels.
     */
    var copic: Copic? = null
        set(value) {
            field = value

            itemView.findViewById<PenButton>(R.id.penButton).apply {
                this.copic = this@BuyViewHolder.copic
                // Every row's pen button is put in the pushed state, whatever the copic.
                setPushed(true)
                updateAppearance(false)
            }

            itemView.findViewById<TextView>(R.id.colorIdTextView).text = copic?.colorId
            itemView.findViewById<TextView>(R.id.typeTextView).text =
                copic?.type?.toLocalizedString(itemView.resources)
        }
}
