/*
 * Paints a nine-patch store background and a white centred title on top of the normal Button
 * rendering.
 */
package com.zalvato.copiccollection_android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import android.util.AttributeSet
import android.widget.Button
import com.zalvato.copiccollection_android.R

class StoreButton : Button {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    companion object {
        // Shared by every StoreButton; draw sets its color, size and alignment again before each
        // use.
        val titlePaint = Paint()
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        val displayMetrics = resources.displayMetrics

        val bg = resources.getDrawable(R.drawable.store_btn_bg)
        // If the resource is not a NinePatchDrawable, the cast yields null and nothing extra is
        // drawn.
        val npcBg = bg as? NinePatchDrawable

        npcBg?.let { npcBg ->

            val rect = Rect(0, 0, width, height)
            npcBg.bounds = rect
            npcBg.draw(canvas)

            titlePaint.color = Color.WHITE
            titlePaint.textSize = 12.0f*displayMetrics.density
            titlePaint.textAlign = Paint.Align.CENTER

            // The baseline sits 20dp from the top, so at density 2 the 24px title is drawn at y
            // 40px, centred on width / 2.
            canvas?.drawText(text, 0, text.length, width * 0.5f, 20 * displayMetrics.density, titlePaint)
        }
    }
}
