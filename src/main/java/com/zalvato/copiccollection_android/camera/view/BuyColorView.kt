/*
 * Draws a rounded tile filled with a CopicColor's color, with its colorId centered on top.
 * Assigning copicColor triggers a redraw. draw paints nothing of its own when the color, its
 * colorId or the canvas is null. Corner radii follow the view's size, and the label switches
 * between black and white by luminance.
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

class BuyColorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Each assignment invalidates the view, so draw runs again with the new value.
     */
    var copicColor: CopicColor? = null
        set(value) {
            field = value
            invalidate()
        }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        val copicColor = this.copicColor ?: return
        val colorId = copicColor.colorId ?: return
        canvas ?: return

        val resources : Resources = resources
        val metrics : DisplayMetrics = resources.displayMetrics

        val backgroundPaint = Paint()
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        var path = Path()
        path.reset()
        // Radii scale with each axis separately, so a 100x40 px view gets elliptical corners of
        // 15x6 px.
        val rx = width * 0.15f
        val ry = height * 0.15f
        path.addRoundRect(rectF, rx, ry, Path.Direction.CW)
        // Clipping to the same rounded shape confines all later drawing, including the label, to
        // the tile.
        canvas.clipPath(path)

        backgroundPaint.apply {
            color = copicColor.color
            style = Paint.Style.FILL
            strokeWidth = 0f
        }
        canvas.drawRoundRect(rectF, rx, ry, backgroundPaint)

        // Dark text on light colours, light text otherwise
        val paint = Paint()
        paint.apply {
            // Only colors with luminance above 0.75 get black text; everything at or below it
            // stays white.
            color = if (luminance(copicColor.color) > 0.75) Color.BLACK else Color.WHITE
            val fontSize = 13f * metrics.density
            textSize = fontSize
            typeface = Typeface.DEFAULT_BOLD
        }

        val textWidth = paint.measureText(colorId)
        val x = (width - textWidth) * 0.5f
        // y is the text baseline, set 4 dp below the center and truncated to whole pixels: at
        // density 2.625 the 10.5 px offset becomes 10 px.
        val y = height * 0.5f + (4f * metrics.density).toInt()
        canvas.drawText(colorId, x, y, paint)
    }
}
