/*
 * A ConstraintLayout that shows one pen as a rendered bitmap, lifts itself while pushed, and
 * passes taps, double taps and long presses up to a stand view. Gestures go through a
 * GestureDetector to the stand view, which is reached through two weak references: penSectionView,
 * then that section's penStandView. The pushed state selects which image is shown: NORMAL while
 * pushed, DISABLED otherwise. Each image is rendered once on a background coroutine, applied on
 * the main thread, and cached until copic changes. A caller sets copic and penSectionView, then
 * calls updateAppearance to draw; willBeBought only toggles the star icon.
 */
package com.zalvato.copiccollection_android.collection.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.constraintlayout.widget.ConstraintLayout
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.Copic
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType
import com.zalvato.copiccollection_android.model.PenImageManager
import com.zalvato.copiccollection_android.model.luminance

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PenButton : ConstraintLayout
{
    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

    // Inflating with attachToRoot true makes the layout's views children of this button, which the
    // later findViewById lookups for backgroundImageView and starImageView rely on;
    // gestureDetector is also set here, before any touch can arrive.
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.pen_button, this, true)

        val listener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // The tap still counts as consumed when either weak reference is unset or
                // collected; the event is then simply dropped without reaching a stand view.
                val sectionView = penSectionView?.get() ?: return true
                val penStandView = sectionView.penStandView?.get() ?: return true
                penStandView.penButtonDidTap(this@PenButton, sectionView)
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                val sectionView = penSectionView?.get() ?: return true
                val penStandView = sectionView.penStandView?.get() ?: return true
                penStandView.penButtonDidDoubleTap(this@PenButton, sectionView)
                return true
            }

            override fun onLongPress(e: MotionEvent?) {
                val sectionView = penSectionView?.get() ?: return
                val penStandView = sectionView.penStandView?.get() ?: return
                penStandView.penButtonDidLongPress(this@PenButton, sectionView)
            }
        }
        gestureDetector = GestureDetector(context, listener)
    }

    // Clearing both cached bitmaps makes the next update render for the new pen, but the setter
    // itself redraws nothing, so updateAppearance must follow.
    var copic: Copic? = null
        set(value)
        {
            field = value
            disabledBitmap = null
            normalBitmap = null
        }

    private var _isPushed: Boolean = false
    var isPushed: Boolean
        get() = _isPushed
        set(value) { setPushed(value, false) }

    // Setting the same value again returns at once, so neither the translation nor the image is
    // touched; a real change moves the view and swaps between the NORMAL and DISABLED images.
    fun setPushed(flag: Boolean, animated: Boolean = false)
    {
        if (_isPushed == flag) return
        _isPushed = flag

        val dm = resources.displayMetrics
        // A pushed button rises by 9 dp, so at density 2.0 translationY becomes -18 px, and an
        // unpushed one returns to 0.
        val translationY = if (_isPushed) - 9 * dm.density else 0f
        if (this.translationY != translationY)
        {
            if (animated)
            {
                // The animated path runs for 100 ms with an overshoot, so the button briefly
                // passes its target before settling.
                animate().setDuration(100)
                animate().setInterpolator(OvershootInterpolator())

                animate().translationY(translationY)
            }
            else this.translationY = translationY
        }
        // The image is only refreshed while the button is attached to a parent.
        if (parent != null) updateBackgroundImageView(false)
    }

    private fun textWidth(text: String, paint: Paint): Float
    {
        // The width is the sum of the per-character advances that getTextWidths reports, which is
        // what centring the text below needs.
        val widths = FloatArray(text.length)
        paint.getTextWidths(text, widths)
        return widths.sum()
    }

    // Splits a name into at most two lines. One or two words come back as they are, whatever their
    // width. With three or more, words are added to a prefix until it exceeds maxWidth, and the
    // break falls before that word. For example, "Pale Sky Blue Green" that first overflows at
    // "Pale Sky Blue" gives "Pale Sky" and "Blue Green". If the first word alone is too wide, the
    // break falls after it. If nothing overflows, the whole text stays on one line.
    private fun textComponents(text: String, paint: Paint, maxWidth: Float): List<String>
    {
        val components = text.split(" ")
        if (components.size == 1) return listOf(components[0])
        if (components.size == 2) return listOf(components[0], components[1])

        var result = ""
        for (i in components.indices)
        {
            if (result.isNotEmpty()) result += " "
            result += components[i]
            val width = textWidth(result, paint)
            if (width > maxWidth)
            {
                return if (i == 0) listOf(components[i], components.subList(i + 1, components.size).joinToString(separator = " "))
                else listOf(components.subList(0, i).joinToString(separator = " "), components.subList(i, components.size).joinToString(separator = " "))
            }
        }

        return listOf(text)
    }

    // Per-image caches for the current copic, filled by updateBackgroundImageView and cleared by
    // the copic setter.
    internal var normalBitmap: Bitmap? = null
    internal var disabledBitmap: Bitmap? = null

    // Returns null when the pen, its colorId, its colour entry, the colour's name or the pen image
    // is missing; the background update then just clears its busy flag and shows nothing new.
    internal fun createPenBitmap(imageType: PenImageManager.ImageType): Bitmap?
    {
        val context = context
        val dm = context.resources.displayMetrics
        val copic = copic ?: return null
        val colorId = copic.colorId ?: return null
        val copicColor = CopicManager.colorWithColorId(colorId) ?: return null
        val colorName = copicColor.name ?: return null

        val luminance = luminance(copicColor.color)
        // Text on darker colours (luminance below 0.75) is drawn translucent white, and on lighter
        // ones translucent black, so the label contrasts with the pen body.
        val colorIdTextColor = if (luminance < 0.75) 0xB2FFFFFF.toInt() else 0xB2000000.toInt()
        // sketch colorId color while pushed
        val pushedSketchColorIdTextColor = if (luminance < 0.75) 0x66FFFFFF else 0xFF000000.toInt()

        val penImage = PenImageManager.penBitmapWithCopic(context, copic, imageType) ?: return null
        // The canvas is 62 dp wide, or 124 dp for wide pens, and 103 dp tall; at density 3.0 that
        // gives 186 or 372 by 309 px.
        val w = if (copic.type == CopicType.wide)  (124 * dm.density).toInt() else (62 * dm.density).toInt()
        val bitmap = Bitmap.createBitmap(w, (103 * dm.density).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        // The pen image is centred horizontally and pinned to the top; an image wider than the
        // canvas gets a negative x and is clipped on both sides.
        canvas.drawBitmap(penImage, 0.5f * (bitmap.width - penImage.width), 0.0f, paint)

        when (copic.type)
        {
            CopicType.copic -> {
                // colorId text
                run {
                    paint.textSize = 16 * dm.density
                    val width = textWidth(colorId, paint)
                    val x = 0.5f * (bitmap.width - width)
                    val y = 22 * dm.density
                    paint.color = colorIdTextColor
                    canvas.drawText(colorId, x, y, paint)
                }

                // colorName text
                run {
                    paint.textSize = 7 * dm.density
                    val components = textComponents(colorName, paint, 44 * dm.density)
                    // Names are wrapped to 44 dp. A single line sits at a 35 dp baseline, while
                    // two lines start at 31 dp and step 8 dp to 39 dp, keeping the block centred
                    // on 35 dp.
                    var y = if (components.size == 1) 35.0f else 31.0f
                    y *= dm.density

                    for (text in components)
                    {
                        val width = textWidth(text, paint)
                        val x = 0.5f * (bitmap.width - width)

                        paint.color = colorIdTextColor
                        canvas.drawText(text, x, y, paint)
                        y += 8 * dm.density
                    }
                }
            }
            CopicType.wide -> {
                // colorId text
                run {
                    paint.textSize = 13 * dm.density
                    val width = textWidth(colorId, paint)
                    val x = 0.5f * (bitmap.width - width)
                    val y = 22 * dm.density
                    paint.color = colorIdTextColor
                    canvas.drawText(colorId, x, y, paint)
                }

                // colorName text
                run {
                    paint.textSize = 7 * dm.density
                    val components = textComponents(colorName, paint, 60 * dm.density)
                    // Wide pens wrap names to 60 dp. A single line sits at 32 dp, and two lines
                    // run at 29 and 36 dp.
                    var y = if (components.size == 1) 32.0f else 29.0f
                    y *= dm.density

                    for (text in components)
                    {
                        val width = textWidth(text, paint)
                        val x = 0.5f * (bitmap.width - width)

                        paint.color = colorIdTextColor
                        canvas.drawText(text, x, y, paint)
                        y += 7 * dm.density
                    }
                }
            }
            CopicType.sketch -> {
                // colorId text
                run {
                    paint.textSize = 11 * dm.density
                    val width = textWidth(colorId, paint)
                    val x = 0.5f * (bitmap.width - width)
                    val y = 22 * dm.density
                    // Sketch pens switch the id text to the alternate colour while pushed, which is
                    // the NORMAL image.
                    paint.color = if (imageType != PenImageManager.ImageType.NORMAL) colorIdTextColor else pushedSketchColorIdTextColor
                    canvas.drawText(colorId, x, y, paint)
                }

                // colorName text
                run {
                    paint.textSize = 6 * dm.density
                    val components =
                        textComponents(colorName, paint, 44 * dm.density)
                    // Sketch names use smaller 6 dp text. A single line sits at 31 dp, and two
                    // lines run at 29 and 35 dp.
                    var y = if (components.size == 1) 31.0f else 29.0f
                    y *= dm.density

                    for (text in components)
                    {
                        val width = textWidth(text, paint)
                        val x = 0.5f * (bitmap.width - width)

                        paint.color = colorIdTextColor
                        canvas.drawText(text, x, y, paint)
                        y += 6 * dm.density
                    }
                }
            }
            CopicType.variousInk -> {
                // caption bg
                run {
                    // The caption background is decoded on every render and stretched over the
                    // full width from 46 dp to 66 dp. The id and name are drawn on top in
                    // translucent white whatever the luminance, and the name is drawn as one
                    // unwrapped line.
                    val captionBackground = BitmapFactory.decodeResource(resources, R.drawable.collection_item_caption_bg)
                    val d = 0 * dm.density
                    val src = Rect(0, 0, captionBackground.width, captionBackground.height)
                    val dest = Rect((d).toInt(), (46 * dm.density).toInt(), (bitmap.width + d).toInt(), (46 * dm.density + 20 * dm.density).toInt())

                    canvas.drawBitmap(captionBackground, src, dest, null)
                }

                // colorId text
                run {
                    paint.textSize = 11 * dm.density
                    val width = textWidth(colorId, paint)
                    val x = 0.5f * (bitmap.width - width)
                    val y = 57 * dm.density
                    paint.color = 0xB2FFFFFF.toInt()
                    canvas.drawText(colorId, x, y, paint)
                }

                // colorName text
                run {
                    paint.textSize = 7 * dm.density
                    val width = textWidth(colorName, paint)
                    val x = 0.5f * (bitmap.width - width)
                    val y = 64 * dm.density

                    paint.color = 0xB2FFFFFF.toInt()
                    canvas.drawText(colorName, x, y, paint)
                }
            }
            CopicType.ciao -> {
                // caption bg
                run {
                    // Same caption layout as the variousInk case: a stretched band from 46 dp to
                    // 66 dp, with white id and name text.
                    val captionBackground = BitmapFactory.decodeResource(resources, R.drawable.collection_item_caption_bg)
                    val d = 0 * dm.density
                    val src = Rect(0, 0, captionBackground.width, captionBackground.height)
                    val dest = Rect((d).toInt(), (46 * dm.density).toInt(), (bitmap.width + d).toInt(), (46 * dm.density + 20 * dm.density).toInt())

                    canvas.drawBitmap(captionBackground, src, dest, null)
                }

                // colorId text
                run {
                    paint.textSize = 11 * dm.density
                    val width = textWidth(colorId, paint)
                    val x = 0.5f * (bitmap.width - width)
                    val y = 57 * dm.density
                    paint.color = 0xB2FFFFFF.toInt()
                    canvas.drawText(colorId, x, y, paint)
                }

                // colorName text
                run {
                    paint.textSize = 7 * dm.density
                    val width = textWidth(colorName, paint)
                    val x = 0.5f * (bitmap.width - width)
                    val y = 64 * dm.density

                    paint.color = 0xB2FFFFFF.toInt()
                    canvas.drawText(colorName, x, y, paint)
                }
            }
            else -> {
            }
        }

        return bitmap
    }

    // The image is replaced at once; when animated, it fades from transparent to opaque over 250
    // ms.
    internal fun setBackgroundImage(bitmap: Bitmap?, animated: Boolean)
    {
        findViewById<ImageView>(R.id.backgroundImageView).setImageBitmap(bitmap)

        if (animated)
        {
            findViewById<ImageView>(R.id.backgroundImageView).alpha = 0.0f
            findViewById<ImageView>(R.id.backgroundImageView).animate().alpha(1.0f)
            findViewById<ImageView>(R.id.backgroundImageView).animate().duration = 250
            findViewById<ImageView>(R.id.backgroundImageView).animate().start()
        }
    }

    private var isCreatingBitmap = false
    private fun updateBackgroundImageView(animated: Boolean)
    {
        // While pushed the NORMAL image is shown, and the DISABLED one otherwise.
        val imageType = if (isPushed) PenImageManager.ImageType.NORMAL else PenImageManager.ImageType.DISABLED

        val bitmap: Bitmap? = if (imageType == PenImageManager.ImageType.NORMAL)
            normalBitmap
        else if (imageType == PenImageManager.ImageType.DISABLED)
            disabledBitmap
        else null
        // A cached image is shown synchronously and no render starts.
        if (bitmap != null)
        {
            setBackgroundImage(bitmap, animated)
            updateStarImageView()
            return
        }

        // Only one render runs at a time; a request arriving meanwhile returns here without
        // queuing, and the flag is cleared on the main thread once the render has ended, with or
        // without a bitmap.
        if (isCreatingBitmap) return
        isCreatingBitmap = true
        // The pen being rendered is kept so the result can be checked against copic once the
        // render ends.
        val renderedCopic = copic

        // The bitmap is built off the main thread and then handed back to Dispatchers.Main,
        // because the image views may only be changed there.
        GlobalScope.launch {
            val penBitmap = createPenBitmap(imageType)
            GlobalScope.launch(Dispatchers.Main) {
                isCreatingBitmap = false
                // A pen or pushed state changed during the render is rendered anew instead, so
                // the bitmap of the old one is neither stored nor shown.
                if (copic !== renderedCopic || isPushed != (imageType == PenImageManager.ImageType.NORMAL))
                    updateBackgroundImageView(animated)
                else if (penBitmap != null)
                {
                    if (imageType == PenImageManager.ImageType.NORMAL)
                        normalBitmap = penBitmap
                    else if (imageType == PenImageManager.ImageType.DISABLED)
                        disabledBitmap = penBitmap
                    setBackgroundImage(penBitmap, animated)
                    updateStarImageView()
                }
            }
        }
    }

    // Setting the same value does nothing; a change updates the star only while the button is
    // attached.
    var willBeBought: Boolean = false
        set(value)
        {
            if (field == value) return
            field = value

            if (parent != null) updateStarImageView()
        }

    internal fun updateStarImageView()
    {
        // INVISIBLE keeps the star's space in the layout, so toggling it never shifts the other
        // views.
        findViewById<ImageView>(R.id.starImageView).visibility = (if (willBeBought) View.VISIBLE else View.INVISIBLE)
    }

    // Set by the owning section; held weakly so the button does not keep its section or stand
    // alive.
    var penSectionView: WeakReference<PenSectionView>? = null
    private lateinit var gestureDetector: GestureDetector

    // Entry point for outside callers after copic changes; it uses the cached image when present
    // and otherwise starts a render.
    fun updateAppearance(animated: Boolean)
    {
        updateBackgroundImageView(animated)
    }

    // Every event goes to the detector, and returning true claims the touch stream from
    // ACTION_DOWN onward, so taps, double taps and long presses are recognised here rather than by
    // the parents.
    override fun onTouchEvent(event: MotionEvent): Boolean
    {
        gestureDetector.onTouchEvent(event)
        return true
    }
}
