/*
 * Inflates a callout whose background image passes taps along a chain of weak references, from the
 * attached pen button to that button's section view and then to its stand view, which gets
 * penCalloutDidSelect. If any link is unset or already collected, the tap is dropped.
 */
package com.zalvato.copiccollection_android.collection.view

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import com.zalvato.copiccollection_android.R
import java.lang.ref.WeakReference

class PenCalloutView: ConstraintLayout {

    /**
     * Weak, so the callout never keeps its button alive. While null, taps do nothing.
     */
    var penButton: WeakReference<PenButton>? = null

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.pen_callout_view, this, true)

        val backgroundImageView = findViewById<ImageView>(R.id.backgroundImageView)

        backgroundImageView.setOnClickListener {
            val penButton = this.penButton?.get() ?: return@setOnClickListener
            val penSectionView = penButton.penSectionView?.get() ?: return@setOnClickListener
            val penStandView = penSectionView.penStandView?.get() ?: return@setOnClickListener

            // The callout passes itself so the stand knows which callout was tapped.
            penStandView.penCalloutDidSelect(this, penButton, penSectionView)
        }
    }
}
