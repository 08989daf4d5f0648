/*
 * Holds a tab's image resource and lazily builds its white-tinted drawable.
 */
package com.zalvato.copiccollection_android.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable

class TabBarItem {
    var imageRes = 0
    var selectedImageRes = 0

    private var _imageDrawable : Drawable? = null
    /**
     * The first call's context creates and caches the drawable; later calls return it unchanged.
     */
    fun imageDrawable(context: Context) : Drawable {
        _imageDrawable?.let {
            return it
        }

        val ret = context.resources.getDrawable(imageRes, null)
        ret.setTint(Color.WHITE)
        _imageDrawable = ret
        return ret
    }
}
