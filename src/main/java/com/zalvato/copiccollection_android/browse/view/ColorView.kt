/*
 * A view that paints its background in a color's value. When isColorIdShown is on, it also draws
 * the color id rotated 90 degrees, plus an optional dark gradient strip along the right edge.
 * Setting copicColor changes only the background; the id and strip are drawn in draw, which
 * toggling isColorIdShown triggers through invalidate.
 */
package com.zalvato.copiccollection_android.browse.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import com.zalvato.copiccollection_android.model.CopicColor
import com.zalvato.copiccollection_android.model.luminance

class ColorView : View {
    constructor(context : Context) : this(context, null)
    constructor(context : Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet? = null, defStyle : Int = 0) : super(context, attrs, defStyle)
    /**
     * Read only inside draw, and only while the id is shown and the color has an id; changing it
     * does not invalidate.
     */
    var hasShadow : Boolean = false
    var copicColor: CopicColor? = null
        set(value) {
            // Assigning null keeps the previous background and does not invalidate.
            field = value
            value?.let {
                setBackgroundColor(it.color)
            }
        }
    var isColorIdShown : Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        if (!isColorIdShown) {
            return
        }

        val resources = this.resources
        val metrics = resources.displayMetrics

        copicColor?.let{ copicColor ->
            copicColor.colorId?.let { colorId ->
                canvas?.save()
                // Rotation is about the point at horizontal center, a quarter of the way down. The
                // text is shifted 16dp left and 4dp down from that point in the rotated frame.
                canvas?.rotate(90f, width * 0.5f, height * 0.25f)
                val paint = Paint()
                paint.color = if (luminance(copicColor.color) > 0.75) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                paint.textSize = 13 * metrics.density
                paint.typeface = Typeface.DEFAULT_BOLD
                canvas?.drawText(colorId, width * 0.5f - (16*metrics.density).toInt(), height * 0.25f + (4 * metrics.density).toInt(), paint)
                canvas?.restore()

                if (hasShadow) {
                    try {
                        // The strip is 7.5% of the width, for example 15px on a 200px view. It
                        // fades from the color itself to black at the right edge.
                        val length = width * 0.075f
                        val shader = LinearGradient(width - length, 0f, width.toFloat(), 0f, copicColor.color, android.graphics.Color.BLACK, Shader.TileMode.MIRROR)
                        val shaderPaint = Paint()
                        shaderPaint.setShader(shader)

                        canvas?.drawRect(width-length, 0f, width.toFloat() , height.toFloat(), shaderPaint)
                    } catch (e : Exception) { print(e.localizedMessage)}
                }
            }
        }
    }
}
