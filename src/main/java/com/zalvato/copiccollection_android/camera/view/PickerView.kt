/*
 * Draws a rounded-rectangle swatch of a CopicColor labelled with its colorId and framed by a
 * double black-and-white border. Assigning copicColor triggers a redraw. draw paints nothing of
 * its own when the color, colorId or canvas is null. The clip, fill, label and two strokes all
 * share one rectangle and corner radius. The paint is reused in that order: text first, then the
 * black stroke, then the white one.
 */
package com.zalvato.copiccollection_android.camera.view

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View

import com.zalvato.copiccollection_android.model.CopicColor
import com.zalvato.copiccollection_android.model.luminance

class PickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Each assignment invalidates the view so the next draw uses the new color.
     */
    var copicColor: CopicColor? = null
        set(value) {
            field = value
            invalidate()
        }

    var isDragging: Boolean = false

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        val copicColor = this.copicColor ?: return
        val colorId = copicColor.colorId ?: return
        canvas ?: return

        val resources : Resources = resources
        val metrics : DisplayMetrics = resources.displayMetrics

        val backgroundPaint = Paint()
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // Both radii come from the height alone, so corners stay circular at any width; a 40 px
        // tall view gets 8 px corners.
        val cornerRadius = height * 0.2f
        var path = Path()
        path.reset()
        path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW)
        // Clipping to the rounded shape keeps the fill, text and strokes from spilling past the
        // corners.
        canvas.clipPath(path)

        backgroundPaint.apply {
            color = copicColor.color
            style = Paint.Style.FILL
            strokeWidth = 0f
        }
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, backgroundPaint)

        // Dark text on light colours, light text otherwise
        val paint = Paint()
        paint.apply {
            // A label is black only when luminance is above 0.75, otherwise white.
            color = if (luminance(copicColor.color) > 0.75) Color.BLACK else Color.WHITE
            val fontSize = 12f * metrics.density
            textSize = fontSize
            typeface = Typeface.DEFAULT_BOLD
        }

        val textWidth = paint.measureText(colorId)
        val x = (width - textWidth) * 0.5f
        // The baseline is 4 dp below center, truncated to whole pixels: at density 2.625 the 10.5
        // px offset becomes 10 px.
        val y = height * 0.5f + (4f * metrics.density).toInt()
        canvas.drawText(colorId, x, y, paint)

        // Under the clip only the inner half of this 3 dp stroke is visible, a 1.5 dp black band.
        val borderWidth = 3f * metrics.density
        paint.apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = borderWidth
        }
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint)


        // The white 1.2 dp line is drawn over the black one. Clipped to its inner 0.6 dp, it
        // leaves black visible from 0.6 to 1.5 dp in from the edge.
        paint.apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 1.2f * metrics.density
        }
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint)
    }
}
