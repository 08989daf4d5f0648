/*
 * Callbacks a ZoomScrollView sends on the main thread as its offset and scale change, and as
 * drags, pinches and fling deceleration begin and end.
 */
package com.zalvato.copiccollection_android.camera.view

interface ZoomScrollViewDelegate {

    /**
     * Fires after each applied offset change, including every fling step.
     */
    fun zoomScrollViewDidChangeContentOffset(zoomScrollView: ZoomScrollView)
    fun zoomScrollViewDidChangeZoomScale(zoomScrollView: ZoomScrollView)

    fun zoomScrollViewDidSingleTap(zoomScrollView: ZoomScrollView)

    fun zoomScrollViewWillBeginDragging(zoomScrollView: ZoomScrollView)
    fun zoomScrollViewDidEndDragging(zoomScrollView: ZoomScrollView, decelerate: Boolean)

    fun zoomScrollViewWillBeginZooming(zoomScrollView: ZoomScrollView)
    fun zoomScrollViewDidEndZooming(zoomScrollView: ZoomScrollView)

    fun zoomScrollViewWillBeginDecelerating(zoomScrollView: ZoomScrollView)
    fun zoomScrollViewDidEndDecelerating(zoomScrollView: ZoomScrollView)

}
