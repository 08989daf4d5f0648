/*
 * Draws an ellipse of a CopicColor's color with its colorId centered, ringed by a black stroke
 * under a thinner white one. Assigning copicColor triggers a redraw. draw adds nothing past View's
 * own drawing when the color, colorId or canvas is null. One Paint is reused for the label and
 * then both outlines, so their drawing order matters.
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

class DraggingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Each assignment invalidates the view so the swatch repaints.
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
        // Radii of half the width and height turn the rounded rect into a full ellipse; a 60x60 px
        // view becomes a circle of radius 30 px.
        path.addRoundRect(rectF, width * 0.5f, height * 0.5f, Path.Direction.CW)
        // The clip keeps the fill, label and both strokes inside the ellipse. Strokes are centered
        // on the edge, so only their inner halves show.
        canvas.clipPath(path)

        backgroundPaint.apply {
            color = copicColor.color
            style = Paint.Style.FILL
            strokeWidth = 0f
        }
        canvas.drawRoundRect(rectF, width * 0.5f, height * 0.5f, backgroundPaint)

        // Dark text on light colours, light text otherwise
        val paint = Paint()
        paint.apply {
            // The 0.75 luminance cutoff means only quite light colors get a black label.
            color = if (luminance(copicColor.color) > 0.75) Color.BLACK else Color.WHITE
            val fontSize = 13f * metrics.density
            textSize = fontSize
            typeface = Typeface.DEFAULT_BOLD
        }

        val textWidth = paint.measureText(colorId)
        val x = (width - textWidth) * 0.5f
        // The baseline sits 4 dp below center, truncated to whole pixels: at density 2 that is 8
        // px.
        val y = height * 0.5f + (4f * metrics.density).toInt()
        canvas.drawText(colorId, x, y, paint)

        // The text paint is switched to STROKE here, so only the outline is drawn, not a filled
        // shape over the label.
        paint.apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 3f * metrics.density
        }
        canvas.drawRoundRect(rectF, width * 0.5f, height * 0.5f, paint)

        // Drawn after the black stroke so the white line lies on top. Under the clip, white covers
        // the outer 0.6 dp and black shows from 0.6 to 1.5 dp inside the edge.
        paint.apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 1.2f * metrics.density
        }
        canvas.drawRoundRect(rectF, width * 0.5f, height * 0.5f, paint)

    }
}
