/*
 * Callback that a ColorListScrollView invokes when a touch on it lifts.
 */
package com.zalvato.copiccollection_android.browse.view

interface ColorListScrollViewDelegate {
    fun colorListScrollViewEventUp(view : ColorListScrollView)
}
