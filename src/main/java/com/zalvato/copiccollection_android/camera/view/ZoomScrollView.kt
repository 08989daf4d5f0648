/*
 * Pans and pinch-zooms one child view by deriving its scale and translation from two values,
 * zoomScale and contentOffset, and reports each change to a weakly held delegate. Each touch goes
 * to a ScaleGestureDetector first and then to a GestureDetector. While a pinch runs, the pinch
 * listener sets isZooming so that scroll events are ignored. A fling runs a coroutine off the main
 * thread that posts decaying offset steps back to the main thread until a step drops below one
 * unit, 50 steps pass, or a new touch raises the cancel flag.
 */
package com.zalvato.copiccollection_android.camera.view

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.RelativeLayout
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ZoomScrollView(context: Context, attrs: AttributeSet?, defStyle: Int) : RelativeLayout(context, attrs, defStyle) {

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Child that gets moved and scaled; while it is null, setting contentOffset changes nothing
     * and setting zoomScale stores the value without applying or reporting it.
     */
    var zoomView: View? = null

    /**
     * Pan position in unscaled content units, kept on each axis between the negative scrollable
     * extent and 0.
     */
    var contentOffset: PointF = PointF(0.0f, 0.0f)
        get
        set(offset) {
            zoomView?.let { zoomView ->
                var maxOffsetX = -(zoomView.width - width / zoomScale)
                if (maxOffsetX > 0.0f) {
                    maxOffsetX = 0.0f
                }
                var maxOffsetY = -(zoomView.height - height / zoomScale)
                if (maxOffsetY > 0.0f) {
                    maxOffsetY = 0.0f
                }

                var x = offset.x
                var y = offset.y
                x = when {
                    x > 0 -> 0f
                    x < maxOffsetX -> maxOffsetX
                    else -> x
                }
                y = when {
                    y > 0 -> 0f
                    y < maxOffsetY -> maxOffsetY
                    else -> y
                }
                field = PointF(x , y)

                // The first term shifts by half of the growth from scaling, and the second
                // converts the offset to pixels; with the numbers above, an offset of -500 gives
                // 500 - 1000 = -500 px.
                zoomView.translationX = (zoomScale * width - width) * 0.5f + contentOffset.x * zoomScale
                zoomView.translationY = (zoomScale * height - height) * 0.5f + contentOffset.y * zoomScale

                // Notify
                delegate?.get()?.let { delegate ->
                    delegate.zoomScrollViewDidChangeContentOffset(this@ZoomScrollView)
                }
            }
        }

    /**
     * Held weakly so the view does not keep its delegate alive; every notification is skipped once
     * the reference is null or collected.
     */
    var delegate: WeakReference<ZoomScrollViewDelegate>? = null

    var zoomScale: Float = 1f
        get
        set(zoomScale) {
            // A zero or NaN would persist through the multiplication in onScale, so such values
            // leave the scale unchanged.
            if (zoomScale == 0.0f) {
                return
            }
            if (zoomScale.isNaN()) {
                return
            }
            var scale = zoomScale
            if (scale < minZoomScale) {
                scale = minZoomScale
            } else if (scale > maxZoomScale) {
                scale = maxZoomScale
            }
            // The offset is not re-clamped here; onScale sets contentOffset right after it changes
            // the scale.
            field = scale
            zoomView?.let { zoomView ->
                zoomView.scaleX = scale
                zoomView.scaleY = scale

                delegate?.get()?.let { delegate ->
                    delegate.zoomScrollViewDidChangeZoomScale(this@ZoomScrollView)
                }
            }
        }

    /**
     * These bounds take effect only the next time zoomScale is assigned.
     */
    var minZoomScale = 1f
    var maxZoomScale = 16f

    private var beginFocus = PointF(0.0f, 0.0f)
    private var beginFocusOffset = PointF(0.0f, 0.0f)

    /**
     * True from onScaleBegin to onScaleEnd; onScroll ignores drags in that time, so the pinch
     * alone positions the content.
     */
    internal var isZooming: Boolean = false

    private val scaleGestureDetector: ScaleGestureDetector = instantiateScaleGestureDetector()

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Reported before the detectors see the event, with decelerate always false, even when
        // this touch-up starts a fling.
        if (event?.action == MotionEvent.ACTION_UP) {
            delegate?.get()?.let { delegate ->
                delegate.zoomScrollViewDidEndDragging(this, false)
            }
        }

        scaleGestureDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Consuming every event keeps the whole gesture stream coming to this view.
        return true
    }

    private fun instantiateGestureDetector(): GestureDetector {
        return GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            private var isFlinging = false
            private var isFlingCanceled = false

            override fun onDown(e: MotionEvent?): Boolean {
                // A new touch stops any running fling, whose loop checks this flag before and
                // after each frame delay.
                isFlingCanceled = true

                this@ZoomScrollView.delegate?.get()?.let { delegate ->
                    delegate.zoomScrollViewWillBeginDragging(this@ZoomScrollView)
                }
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                if (this@ZoomScrollView.isZooming) {
                    return true
                }
                // distanceX is the previous finger position minus the current one in pixels, so
                // dividing by the scale gives content units; at scale 2 a 20 px move to the left
                // lowers the offset by 10, which shifts the view 20 px.
                val offsetX: Float = contentOffset.x - distanceX / zoomScale
                val offsetY: Float = contentOffset.y - distanceY / zoomScale
                contentOffset = PointF(offsetX, offsetY)
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                this.isFlingCanceled = true

                // Wait for a running fling to stop
                var t = 0
                while(this.isFlinging) {
                    if (t >= 50) {
                        break
                    }
                    Thread.sleep(1000 / 30)
                    t += 1
                }

                var vx = velocityX
                var vy = velocityY
                val deceleration = 0.9f
                this.isFlinging = true
                // Cleared only after the wait, so the new loop is not stopped by the cancel raised
                // above.
                this.isFlingCanceled = false

                GlobalScope.launch(Dispatchers.Default) {
                    var t = 0
                    while(t < 50) {
                        if (isFlingCanceled) {
                            break
                        }

                        delay(1000 / 60)

                        if (isFlingCanceled) {
                            break
                        }

                        // The velocity in pixels per second becomes a per-frame step in content
                        // units that shrinks by 10% each frame; at 2000 px/s and scale 1, steps
                        // start at 50, and 38 of them, about 491 units in all, are applied before
                        // a step falls below 1.
                        val dx: Float = (0.4f / 16f) * vx / zoomScale
                        val dy: Float = (0.4f / 16f) * vy / zoomScale

                        // Stops once both axes move less than one unit.
                        if (abs(dx) < 1 && abs(dy) < 1) {
                            break
                        }

                        // Offset changes touch view properties, so they are posted to the main
                        // thread from the fling's background thread.
                        launch(Dispatchers.Main) {
                            contentOffset = PointF(contentOffset.x + dx, contentOffset.y + dy)
                        }

                        vx *= deceleration
                        vy *= deceleration

                        t += 1
                    }
                    // Reached on every exit from the loop, so a later onFling that is waiting
                    // above can proceed.
                    isFlinging = false
                    launch(Dispatchers.Main) {
                        delegate?.get()?.zoomScrollViewDidEndDecelerating(this@ZoomScrollView)
                    }
                }

                return true
            }
        })
    }

    private val gestureDetector: GestureDetector = instantiateGestureDetector()

    private fun instantiateScaleGestureDetector(): ScaleGestureDetector {
        return ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
                if (detector == null) {
                    return false
                }

                this@ZoomScrollView.isZooming = true
                beginFocus.x = detector.focusX
                beginFocus.y = detector.focusY

                // Content point under the pinch focus at the start; a focus at x 300 with offset 0
                // and scale 1 gives 300.
                beginFocusOffset.x = -contentOffset.x + beginFocus.x / zoomScale
                beginFocusOffset.y = -contentOffset.y + beginFocus.y / zoomScale

                delegate?.get()?.let { delegate ->
                    delegate.zoomScrollViewWillBeginZooming(this@ZoomScrollView)
                }

                return true
            }

            override fun onScale(detector: ScaleGestureDetector?): Boolean {
                if (detector == null) {
                    return false
                }

                var scaleFactor = detector.scaleFactor
                val scaleBoost = 0.02f
                // Adds a 2% boost in the pinch direction: 1.1 becomes 1.122 and 0.9 becomes 0.882,
                // while exactly 1 is left untouched.
                if (scaleFactor > 1) {
                    scaleFactor *= 1 + scaleBoost
                } else if (scaleFactor < 1) {
                    scaleFactor *= 1 - scaleBoost
                }

                zoomScale *= scaleFactor
                // Keeps the starting content point under the starting focus, using the scale as
                // already clamped; with the example above, scale 2 gives an offset of -(300 - 150)
                // = -150, which the setter then clamps.
                contentOffset = PointF(-(beginFocusOffset.x - beginFocus.x / zoomScale),
                        -(beginFocusOffset.y - beginFocus.y / zoomScale))

                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector?) {
                // Re-enables onScroll for later drags.
                this@ZoomScrollView.isZooming = false

                delegate?.get()?.let { delegate ->
                    delegate.zoomScrollViewDidEndZooming(this@ZoomScrollView)
                }
            }
        })
    }

}
