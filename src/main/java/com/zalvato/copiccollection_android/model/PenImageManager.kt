/*
 * Builds and caches per-pen PNG images by tinting mask artwork with each pen's ink colour, then
 * reads them back as bitmaps by type and colour. Generation runs through CopicManager.copics once.
 * It decodes the shared body and mask drawables, paints ink and shadow layers into reusable
 * scratch canvases, stacks them under the body art and writes a normal and a "_ds" file into the
 * cache's pen directory. hasAllPenBitmaps tells whether that pass is still needed, and
 * penBitmapWithCopic only returns images that have already been written. The file-name scheme used
 * by these methods must stay in step.
 */
package com.zalvato.copiccollection_android.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import com.zalvato.copiccollection_android.R
import java.io.File

/**
 * Stateless holder; all state lives in the files under the cache directory, so results survive
 * across calls but can be removed by the system along with the rest of the cache.
 */
object PenImageManager {
    enum class ImageType {
        NORMAL,
        DISABLED,
        HIGHLIGHTED,
    }

    fun penDir(context: Context): File {
        return File(context.cacheDir, "pen")
    }

    /**
     * File names are "<rawValue>_<colorId>" plus "_ds" or "_hl", with no extension; for example a
     * NORMAL pen of type raw value "copic" and colour id "B00" maps to "copic_B00". A null colorId
     * is interpolated as the text "null".
     */
    fun penImageFile(context: Context, copic: Copic, imageType: ImageType): File {
        val name = when (imageType) {
            ImageType.NORMAL -> "${copic.type.rawValue}_${copic.colorId}"
            ImageType.DISABLED -> "${copic.type.rawValue}_${copic.colorId}_ds"
            ImageType.HIGHLIGHTED -> "${copic.type.rawValue}_${copic.colorId}_hl"
        }
        return File(penDir(context), name)
    }

    /**
     * Only NORMAL and DISABLED files are checked, matching the two files that createPenBitmaps
     * writes; pens without a colorId are ignored, so an empty collection yields true once the
     * directory exists.
     */
    fun hasAllPenBitmaps(context: Context): Boolean {
        val penDir = penDir(context)
        if (!penDir.exists()) return false

        for (copic in CopicManager.copics) {
            val colorId = copic.colorId ?: continue
            if (!File(penDir, "${copic.type.rawValue}_$colorId").exists()) return false
            if (!File(penDir, "${copic.type.rawValue}_${colorId}_ds").exists()) return false
        }

        return true
    }

    /**
     * Returns null when the file has not been generated yet or cannot be decoded, so callers must
     * handle a missing image.
     */
    fun penBitmapWithCopic(context: Context, copic: Copic, imageType: ImageType): Bitmap? {
        val file = penImageFile(context, copic, imageType)
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    /**
     * Clears the canvas to fully transparent, draws the mask, then SRC_IN keeps the mask's alpha
     * while replacing its RGB with the colour. The result is a solid-colour silhouette of the
     * mask. Without the clear, pixels from the previous pen would remain where the new mask is
     * transparent.
     */
    private fun drawTintedImage(color: Int, maskBitmap: Bitmap, canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawBitmap(maskBitmap, 0f, 0f, null)
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Synchronous and decodes about twenty drawables, so it should run off the main thread. It is
     * safe to call again: pens whose normal and disabled files both exist are skipped, and only
     * missing files are written.
     */
    fun createPenBitmaps(context: Context, progressCallback: (Int) -> Unit) {
        val resources = context.resources
        val sketchBody = BitmapFactory.decodeResource(resources, R.drawable.collection_item_sketch)
        val sketchBodyMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_sketch_mask)
        val sketchCapMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_sketch_colormask_for_normal)
        val sketchCapShadowMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_sketch_colormask_for_shadow)

        val ciaoBody = BitmapFactory.decodeResource(resources, R.drawable.collection_item_ciao)
        val ciaoBodyMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_ciao_mask)
        val ciaoCapMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_ciao_colormask_for_normal)
        val ciaoCapShadowMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_ciao_colormask_for_shadow)

        val copicBody = BitmapFactory.decodeResource(resources, R.drawable.collection_item_copic)
        val copicBodyMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_copic_mask)
        val copicCapMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_copic_colormask_for_normal)
        val copicCapShadowMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_copic_colormask_for_shadow)

        val wideBody = BitmapFactory.decodeResource(resources, R.drawable.collection_item_wide)
        val wideBodyMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_wide_mask)
        val wideCapMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_wide_colormask_for_normal)
        val wideCapShadowMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_wide_colormask_for_shadow)

        val variousBody = BitmapFactory.decodeResource(resources, R.drawable.collection_item_various)
        val variousBodyMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_various_mask)
        val variousCapMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_various_colormask_for_normal)
        val variousCapShadowMask = BitmapFactory.decodeResource(resources, R.drawable.collection_item_various_colormask_for_shadow)

        // Scratch bitmaps are allocated once and reused for every pen. Wide pens get buffers sized
        // from the wide body, and every other type shares buffers sized from the sketch body.
        val sketchBodyImage = Bitmap.createBitmap(sketchBody.width, sketchBody.height, Bitmap.Config.ARGB_8888)
        val sketchBodyCanvas = Canvas(sketchBodyImage)
        val wideBodyImage = Bitmap.createBitmap(wideBody.width, wideBody.height, Bitmap.Config.ARGB_8888)
        val wideBodyCanvas = Canvas(wideBodyImage)

        val sketchCapImage = Bitmap.createBitmap(sketchBody.width, sketchBody.height, Bitmap.Config.ARGB_8888)
        val sketchCapCanvas = Canvas(sketchCapImage)
        val wideCapImage = Bitmap.createBitmap(wideBody.width, wideBody.height, Bitmap.Config.ARGB_8888)
        val wideCapCanvas = Canvas(wideCapImage)

        val sketchMaskImage = Bitmap.createBitmap(sketchBody.width, sketchBody.height, Bitmap.Config.ARGB_8888)
        val sketchMaskCanvas = Canvas(sketchMaskImage)
        val wideMaskImage = Bitmap.createBitmap(wideBody.width, wideBody.height, Bitmap.Config.ARGB_8888)
        val wideMaskCanvas = Canvas(wideMaskImage)

        val sketchResultImage = Bitmap.createBitmap(sketchBody.width, sketchBody.height, Bitmap.Config.ARGB_8888)
        val sketchResultCanvas = Canvas(sketchResultImage)
        val wideResultImage = Bitmap.createBitmap(wideBody.width, wideBody.height, Bitmap.Config.ARGB_8888)
        val wideResultCanvas = Canvas(wideResultImage)

        val penDir = penDir(context)
        // The mkdir result is not checked; if the directory cannot be created, the later file
        // writes fail.
        if (!penDir.exists()) penDir.mkdir()

        var completedCount = 0
        for (copic in CopicManager.copics) {
            val colorId = copic.colorId ?: continue
            // Pens whose colour id has no known colour are skipped without producing files or
            // advancing progress.
            val color = CopicManager.colorWithColorId(colorId) ?: continue
            val normalPenImage = File(penDir, "${copic.type.rawValue}_$colorId")
            val disabledPenImage = File(penDir, "${copic.type.rawValue}_${colorId}_ds")
            if (normalPenImage.exists() && disabledPenImage.exists()) continue

            val body: Bitmap
            val bodyMask: Bitmap
            val capMask: Bitmap
            val capShadowMask: Bitmap
            when (copic.type) {
                CopicType.copic -> {
                    body = copicBody
                    bodyMask = copicBodyMask
                    capMask = copicCapMask
                    capShadowMask = copicCapShadowMask
                }
                CopicType.sketch -> {
                    body = sketchBody
                    bodyMask = sketchBodyMask
                    capMask = sketchCapMask
                    capShadowMask = sketchCapShadowMask
                }
                CopicType.ciao -> {
                    body = ciaoBody
                    bodyMask = ciaoBodyMask
                    capMask = ciaoCapMask
                    capShadowMask = ciaoCapShadowMask
                }
                CopicType.wide -> {
                    body = wideBody
                    bodyMask = wideBodyMask
                    capMask = wideCapMask
                    capShadowMask = wideCapShadowMask
                }
                CopicType.variousInk -> {
                    body = variousBody
                    bodyMask = variousBodyMask
                    capMask = variousCapMask
                    capShadowMask = variousCapShadowMask
                }
            }

            // Despite the name, this layer receives the cap mask tinted with the ink colour. It is
            // redrawn for every pen because both outputs below use it.
            val bodyCanvas = if (copic.type == CopicType.wide) wideBodyCanvas else sketchBodyCanvas
            drawTintedImage(color.color, capMask, bodyCanvas)

            // Cap shadow: slightly more saturated and darker than the ink colour
            val hsv = FloatArray(3)
            Color.colorToHSV(color.color, hsv)
            // 20/255 is about 0.078, so a saturation of 0.5 becomes about 0.578 and 0.95 is
            // clamped to 1. The value drops by about 0.0196, so a value of 0.01 is clamped to 0
            // rather than going negative.
            hsv[1] += 20f / 255f
            if (hsv[1] > 1f) hsv[1] = 1f
            hsv[2] -= 5f / 255f
            if (hsv[2] < 0f) hsv[2] = 0f
            val shadeColor = Color.HSVToColor(hsv)

            val capShadowCanvas = if (copic.type == CopicType.wide) wideCapCanvas else sketchCapCanvas
            drawTintedImage(shadeColor, capShadowMask, capShadowCanvas)

            // Layer order matters: shadow first, then the ink layer over it, then the body artwork
            // on top. Transparent parts of the body let the colour layers show through, and its
            // opaque parts cover them.
            if (!normalPenImage.exists()) {
                val resultCanvas = if (copic.type == CopicType.wide) wideResultCanvas else sketchResultCanvas
                resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                resultCanvas.drawBitmap(if (copic.type == CopicType.wide) wideCapImage else sketchCapImage, 0f, 0f, null)
                resultCanvas.drawBitmap(if (copic.type == CopicType.wide) wideBodyImage else sketchBodyImage, 0f, 0f, null)
                resultCanvas.drawBitmap(body, 0f, 0f, null)

                val resultImage = if (copic.type == CopicType.wide) wideResultImage else sketchResultImage
                normalPenImage.outputStream().use {
                    // PNG is lossless, so the quality argument of 100 has no effect. The use block
                    // closes the stream even if compress throws.
                    resultImage.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }

            if (!disabledPenImage.exists()) {
                // 0x7F000000 is black with alpha 127 of 255. Tinting the body mask with it gives a
                // half-transparent dark overlay.
                val maskCanvas = if (copic.type == CopicType.wide) wideMaskCanvas else sketchMaskCanvas
                drawTintedImage(0x7F000000, bodyMask, maskCanvas)

                val resultCanvas = if (copic.type == CopicType.wide) wideResultCanvas else sketchResultCanvas
                resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                resultCanvas.drawBitmap(if (copic.type == CopicType.wide) wideCapImage else sketchCapImage, 0f, 0f, null)
                resultCanvas.drawBitmap(if (copic.type == CopicType.wide) wideBodyImage else sketchBodyImage, 0f, 0f, null)
                resultCanvas.drawBitmap(body, 0f, 0f, null)
                // The same stack as the normal image is rebuilt here because the result canvas may
                // have been cleared or never drawn for this pen. The overlay is drawn last so it
                // darkens everything beneath it.
                resultCanvas.drawBitmap(if (copic.type == CopicType.wide) wideMaskImage else sketchMaskImage, 0f, 0f, null)

                val resultImage = if (copic.type == CopicType.wide) wideResultImage else sketchResultImage
                disabledPenImage.outputStream().use {
                    resultImage.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }

            completedCount += 1
            // The percentage is the completed count over the total collection size, truncated by
            // toInt. For example, 50 pens done out of 200 reports 25. Skipped pens do not raise
            // the count.
            progressCallback(((completedCount.toFloat() / CopicManager.copics.size.toFloat()) * 100f).toInt())
        }
    }
}
