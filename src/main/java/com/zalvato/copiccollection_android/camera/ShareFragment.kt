/*
 * Shows a captured photo composed for sharing and lets the user confirm, cancel or share it. When
 * the view is created, the image at imagePath is decoded and combined with the picker entries read
 * for that file. createBitmapForShare fits the photo into a square, draws a labelled swatch at
 * each picker's position and stamps a logo in the top-right corner. The share button writes the
 * result to a JPEG in the external cache, turns it into a content URI through FileProvider and
 * passes it to share, which opens the system chooser. OK and Cancel finish the hosting activity
 * with the matching result.
 */
package com.zalvato.copiccollection_android.camera

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.appcompat.app.AlertDialog
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.SnsManager
import com.zalvato.copiccollection_android.model.luminance

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ShareFragment : Fragment() {

    /**
     * The composed square image built in onViewCreated. The share button reads it, so sharing does
     * nothing while it is null.
     */
    private var bitmap: Bitmap? = null
    /**
     * Path of the photo to show. It must be set before the view is created, because onViewCreated
     * reads it only once.
     */
    var imagePath: String? = null
    private var items: List<MutableMap<String, Any>> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.share_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Local copy of the attached context. When the fragment has no context, no image is built
        // and no button gets a listener.
        val context = context
        if (context != null) {
            imagePath?.let {
                val bitmap = BitmapFactory.decodeFile(it)
                // Picker entries for the file; each one is read below through its point and
                // colorId keys.
                val pickers = SnsManager.pickers(File(it))
                this.bitmap = createBitmapForShare(bitmap, pickers, context)

                this.view!!.findViewById<ImageView>(R.id.imageView).setImageBitmap(this.bitmap)
            }

            // Both exit buttons finish the activity with no data: OK reports RESULT_OK and Cancel
            // reports RESULT_CANCELED.
            this.view!!.findViewById<Button>(R.id.okButton).setOnClickListener {
                activity?.setResult(Activity.RESULT_OK, null)
                activity?.finish()
            }

            this.view!!.findViewById<Button>(R.id.cancelButton).setOnClickListener {
                activity?.setResult(Activity.RESULT_CANCELED, null)
                activity?.finish()
            }

            this.view!!.findViewById<Button>(R.id.shareButton).setOnClickListener {
                bitmap?.let {

                    // Stays null unless every step of writing the JPEG succeeds, which decides
                    // between sharing and showing the error dialog.
                    var file: File? = null
                    try {
                        val newFile = File(context.externalCacheDir, "copic_share.jpg")
                        // A fixed file name is reused, so any earlier share image is deleted
                        // before the new one is written.
                        if (newFile.exists()) {
                            newFile.delete()
                        }

                        newFile.createNewFile()

                        val fos = FileOutputStream(newFile)
                        val stream = ByteArrayOutputStream()
                        // The image is compressed at quality 100 into memory first, then written
                        // to the file in one call; use closes the file stream.
                        it.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        fos.use { fos.write(stream.toByteArray()) }
                        file = newFile
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    if (file != null) {
                        try {
                            // The authority is the package name. getUriForFile throws unless a
                            // provider with that authority covers the cache directory, and the
                            // exception is only printed.
                            val uri = FileProvider.getUriForFile(context, context.packageName, file)
                            if (uri != null) {
                                share("#copic_app", uri)
                            }
                        } catch (e: Exception) {
                            System.out.print(e.localizedMessage)
                        }
                    } else {
                        AlertDialog.Builder(context).apply {
                            setTitle("イメージの生成に失敗しました。")
                            setPositiveButton("OK") { _, _ -> }
                            show()
                        }
                    }
                }
            }
        }
    }

    private fun share(text: String?, imageUri: Uri?) {
        // Nothing happens when there is neither non-empty text nor an image.
        if ((text != null && text.isNotEmpty()) || imageUri != null) {
            val builder = ShareCompat.IntentBuilder.from(activity)
            builder.setChooserTitle("共有")
            builder.setSubject("共有")
            text?.let {
                builder.setText(it)
                builder.setType("text/plain")
            }
            // This is set after the text, so when both are given the type ends as image/jpeg and
            // the text goes along as extra text.
            imageUri?.let {
                builder.setStream(it)
                builder.setType("image/jpeg")
            }
            builder.startChooser()
        }
    }

    fun createBitmapForShare(bitmap: Bitmap, pickers: List<Map<String, Any?>>?, context: Context): Bitmap {
        // The output is a square whose side is the longer edge of the photo, so the shorter axis
        // gets blank bars.
        val square = Math.max(bitmap.width, bitmap.height)
        val destBitmap = Bitmap.createBitmap(square, square, bitmap.config)
        val dest = Canvas(destBitmap)
        dest.save()

        val destRect = _fitRect(
            Size(bitmap.width, bitmap.height),
            RectF(0f, 0f, square.toFloat(), square.toFloat())
        )
        // Example: for a 400x300 photo the square is 400, the fitted rect runs from 0,50 to
        // 400,350, and scale is min(400/400, 300/300) = 1.
        var scale = Math.min(
            destRect.width() / bitmap.width,
            destRect.height() / bitmap.height
        )

        val matrix = Matrix().apply {
            reset()
            preScale(scale, scale)
            postTranslate(destRect.left, destRect.top)
        }
        dest.drawBitmap(bitmap, matrix, null)

        dest.restore()
        dest.save()

        // Swatch sizes, text size and stroke widths are given in dp and multiplied by density, so
        // they do not grow with the photo's resolution.
        val scaleFactor = context.resources.displayMetrics.density
        val colorPalletWidth = 52f * scaleFactor
        val colorPalletHeight = 32f * scaleFactor
        pickers?.forEach {
            // Entries without a Pair point, a String colorId or a known colour are skipped.
            val point = it["point"] as? Pair<*, *> ?: return@forEach
            // Point values are fractions of the fitted image, not of the square. In the 400x300
            // example, x 0.5 and y 0.5 give px 200 and py 50 + 150 = 200.
            val px = destRect.left + destRect.width() * (point.first as Number).toFloat()
            val py = destRect.top + destRect.height() * (point.second as Number).toFloat()
            val colorId = it["colorId"] as? String ?: return@forEach
            val color = CopicManager.colorWithColorId(colorId) ?: return@forEach
            // A box 52 by 32 dp centred on the point.
            val palletRect =
                RectF(
                    px - colorPalletWidth * 0.5f,
                    py - colorPalletHeight * 0.5f,
                    px - colorPalletWidth * 0.5f + colorPalletWidth,
                    py - colorPalletHeight * 0.5f + colorPalletHeight
                )

            val corner = colorPalletHeight * 0.2f
            val colorPaint = Paint().apply {
                setColor(color.color)
                style = Paint.Style.FILL
                strokeWidth = 0f
            }
            dest.drawRoundRect(palletRect, corner, corner, colorPaint)

            val textPaint = Paint().apply {
                // The label is black on light swatches (luminance above 0.75) and white otherwise.
                setColor(if (luminance(color.color) > 0.75) Color.BLACK else Color.WHITE)
                textSize = 12f * scaleFactor
                typeface = Typeface.DEFAULT_BOLD
            }
            val textWidth = textPaint.measureText(colorId)
            // The label is centred horizontally; the 4 dp offset below the middle lowers the
            // baseline so the text sits around the centre.
            dest.drawText(
                colorId,
                palletRect.left + (colorPalletWidth - textWidth) * 0.5f,
                palletRect.top + colorPalletHeight * 0.5f + 4 * scaleFactor,
                textPaint
            )

            // A thick black outline with a thinner white one drawn over it gives a two-tone border
            // that stands out on light and dark photos.
            val borderPaint = Paint().apply {
                setColor(Color.BLACK)
                style = Paint.Style.STROKE
                strokeWidth = 3f * scaleFactor
            }
            dest.drawRoundRect(palletRect, corner, corner, borderPaint)

            val bodyPaint = Paint().apply {
                setColor(Color.WHITE)
                style = Paint.Style.STROKE
                strokeWidth = 1.2f * scaleFactor
            }
            dest.drawRoundRect(palletRect, corner, corner, bodyPaint)
        }

        dest.restore()

        // The logo is scaled to a quarter of the square's side and anchored to its top-right
        // corner.
        val logoWidth = square * 0.25f
        try {
            val logo = BitmapFactory.decodeResource(resources, R.drawable.copic_logo)
            // When the logo has zero width, the scale left over from drawing the photo is reused.
            if (logo.width > 0) {
                scale = logoWidth / logo.width
            }
            matrix.reset()
            matrix.preScale(scale, scale)
            matrix.postTranslate(
                square - logoWidth,
                0f
            )
            dest.drawBitmap(logo, matrix, null)
        } catch (e: Exception) {
            System.out.print(e.localizedMessage)
        }

        return destBitmap
    }

    // Centres size inside rect keeping its aspect ratio; rect is modified in place.
    private fun _fitRect(size: Size, rect: RectF): RectF {
        // Non-positive sizes yield an empty rect at the origin, which leaves the caller's rect
        // untouched.
        if (size.width <= 0 || size.height <= 0) {
            return RectF()
        }

        val scaleX = rect.width() / size.width
        val scaleY = rect.height() / size.height

        val scale = Math.min(scaleX, scaleY)
        // Sizes are truncated to whole pixels before centring, so the leftover space is split
        // evenly between the two margins.
        val destWidth = (scale * size.width).toInt()
        val destHeight = (scale * size.height).toInt()

        val destTop = rect.top + (rect.height() - destHeight) * 0.5f
        val destLeft = rect.left + (rect.width() - destWidth) * 0.5f

        rect.left = destLeft
        rect.top = destTop
        rect.right = destLeft + destWidth
        rect.bottom = destTop + destHeight

        return rect
    }
}
