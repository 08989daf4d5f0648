/*
 * Callback SegmentedControl invokes with itself and the tapped segment index.
 */
package com.zalvato.copiccollection_android.view

import android.view.View

interface ValueChangedListener {
    fun onValueChanged(view: View, index: Int)
}
