/*
 * Lets the user adjust the brightness, contrast, saturation and tint of one photo. When the view
 * is created, the fragment loads the image from imageUri or imagePath, turns it upright, shows it
 * and connects four 0–100 seek bars to itself. Releasing a bar stores its value as a 0–1 fraction
 * in the matching field and redraws a filtered copy of the untouched source bitmap. OK writes the
 * filtered copy to the hosting AdjustActivity and opens a MeterFragment or PickerFragment
 * according to the activity's type, while Cancel finishes with a canceled result.
 */
package com.zalvato.copiccollection_android.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import com.zalvato.copiccollection_android.R
import java.io.File

import kotlinx.android.synthetic.main.adjust_fragment.view.*

class AdjustFragment : Fragment(), SeekBar.OnSeekBarChangeListener {
    // Source of the image when set; otherwise imagePath is read as a file. Set it before the view
    // is created, since loading happens only in onViewCreated.
    var imageUri: Uri? = null

    // Slider values as fractions from 0 to 1. At 0.5 every filter step in createFilteredBitmap
    // leaves colors unchanged.
    var brightness = 0.5f
    var saturation = 0.5f
    var contrast = 0.5f
    var tint = 0.5f

    // Upright, unfiltered source image. Every redraw filters this bitmap afresh, so adjustments
    // never stack on an earlier result.
    var bitmap: Bitmap? = null
    var imagePath: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.adjust_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All setup runs only while a context is attached. Without one, no image is loaded and no
        // button or bar is connected.
        context?.apply {
            // Without a uri the image is read from its path.
            val imageUri = this@AdjustFragment.imageUri ?: imagePath?.let { Uri.fromFile(File(it)) }
            if (imageUri != null) {
                bitmap = getBitmap(imageUri, requireView().imageView.measuredWidth, requireView().imageView.measuredHeight)
                requireView().imageView.setImageBitmap(bitmap)
            }

            // A max of 100 pairs with the division by 100 in onStopTrackingTouch and the
            // multiplication by 100 in updateSeekBars.
            requireView().contrastSeekBar.max = 100
            requireView().tintSeekBar.max = 100
            requireView().saturationSeekBar.max = 100
            requireView().brightnessSeekBar.max = 100

            requireView().contrastSeekBar.setOnSeekBarChangeListener(this@AdjustFragment)
            requireView().tintSeekBar.setOnSeekBarChangeListener(this@AdjustFragment)
            requireView().saturationSeekBar.setOnSeekBarChangeListener(this@AdjustFragment)
            requireView().brightnessSeekBar.setOnSeekBarChangeListener(this@AdjustFragment)

            requireView().okButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // With no loaded bitmap the OK button does nothing. The copy handed on is
                    // filtered with the current field values, the same ones the preview was drawn
                    // with.
                    bitmap?.apply {
                        (activity as? AdjustActivity)?.bitmap = createFilteredBitmap(this, contrast, brightness, saturation, tint)

                        // For the meter type, old entries in the activity's colorMaps are cleared
                        // before a MeterFragment is shown. Other types get a PickerFragment and
                        // colorMaps is left as it is.
                        if ((activity as? AdjustActivity)?.type == CameraType.Meter) {
                            (activity as? AdjustActivity)?.colorMaps?.clear()
                            val meterFragment = MeterFragment()
                            childFragmentManager.beginTransaction().add(R.id.container, meterFragment).commit()
                        } else {
                            val pickFragment = PickerFragment()
                            childFragmentManager.beginTransaction().add(R.id.container, pickFragment).commit()
                        }
                    }
                }
            })

            requireView().cancelButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val returnIntent = Intent()
                    val bundle = Bundle()
                    // needsRefresh is passed back even on cancel; it is false when the host is not
                    // an AdjustActivity.
                    val hasResult = (activity as? AdjustActivity)?.needsRefresh ?: false
                    bundle.putBoolean("needsRefresh", hasResult)
                    returnIntent.putExtras(bundle)
                    activity?.setResult(Activity.RESULT_CANCELED, returnIntent)
                    activity?.finish()
                }
            })

            // Setting progress from code notifies only onProgressChanged, which is empty, so this
            // moves the bars to the stored values without redrawing.
            updateSeekBars()
        }
    }

    // Decodes the image through the content resolver and turns it upright. Returns null when no
    // activity is attached or decoding fails. An error while reading the orientation only leaves
    // the image unrotated.
    private fun getBitmap(uri: Uri, width: Int, height: Int): Bitmap? {
        activity?.contentResolver?.let { contentResolver ->
            var bitmap: Bitmap? = null
            try {
                bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (bitmap == null) {
                return null
            }

            var rotate = 0
            try {
                // The media store's orientation column is read first. An empty or failing query
                // leaves rotate at 0.
                MediaStore.Images.Media.query(contentResolver, uri, arrayOf(MediaStore.Images.ImageColumns.ORIENTATION))?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        rotate = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Fall back to the EXIF orientation when the media store has none
            if (rotate == 0) {
                try {
                    val inputStream = contentResolver.openInputStream(uri) ?: return bitmap
                    val exif = inputStream.use { ExifInterface(it) }
                    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    // EXIF codes map to clockwise degrees. Mirrored or unknown codes fall to 0 and
                    // leave the image as it is.
                    rotate = when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270
                        else -> 0
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (rotate != 0) {
                val w = bitmap.width
                val h = bitmap.height
                // For 90 or 270 degrees the result swaps width and height, so a 4000×3000 bitmap
                // becomes 3000×4000.
                val mtx = Matrix()

                if (rotate != 0) {
                    mtx.postRotate(rotate.toFloat())
                }

                // Rotate the bitmap upright
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
            }

            return bitmap
        }

        return null
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    // Values are committed only when the user lets go of a bar, so the image is refiltered once
    // per drag rather than on every step. A progress of 73 becomes 0.73 in whichever field matches
    // the bar.
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        seekBar?.apply {
            val progress = this.progress.toFloat() / 100f

            if (seekBar == requireView().brightnessSeekBar) {
                this@AdjustFragment.brightness = progress
            }
            if (seekBar == requireView().contrastSeekBar) {
                this@AdjustFragment.contrast = progress
            }
            if (seekBar == requireView().tintSeekBar) {
                this@AdjustFragment.tint = progress
            }
            if (seekBar == requireView().saturationSeekBar) {
                this@AdjustFragment.saturation = progress
            }

            updateImageView()
        }
    }

    private fun updateSeekBars() {
        requireView().brightnessSeekBar.progress = (brightness*100).toInt()
        requireView().contrastSeekBar.progress = (contrast*100).toInt()
        requireView().saturationSeekBar.progress = (saturation*100).toInt()
        requireView().tintSeekBar.progress = (tint*100).toInt()
    }

    // Shows a new filtered copy but keeps the bitmap field as the source.
    private fun updateImageView() {
        bitmap?.apply {
            val bitmap = createFilteredBitmap(this, contrast, brightness, saturation, tint)
            requireView().imageView.setImageBitmap(bitmap)
        }
    }

    // Builds one ColorMatrix by postConcat in the order brightness, contrast, saturation, tint, so
    // each step acts on the colors the previous step produced. It then draws the source through
    // that matrix into a new bitmap of the same size and config.
    private fun createFilteredBitmap(bitmap: Bitmap, contrast: Float, brightness: Float, saturation: Float, tint: Float): Bitmap {
        // color axes for ColorMatrix.setRotate
        val r = 0
        val g = 1
        val b = 2

        val base = ColorMatrix()
        base.reset()

        // brightness
        val scale = brightness - 0.5f + 1f
        var cm = ColorMatrix()
        cm.reset()


        // Scales RGB by brightness + 0.5, a range of 0.5 to 1.5. Brightness 0.8 gives 1.3, so a
        // channel value of 100 becomes 130; alpha is untouched.
        cm.set(floatArrayOf(
                scale, 0f,    0f,    0f, 0f,
                0f,    scale, 0f,    0f,  0f,
                0f,    0f,    scale, 0f,   0f,
                0f,    0f,    0f,    1f,  0f))

        base.postConcat(cm)

        // contrast (only increased above the midpoint)
        val c = Math.max(contrast - 0.5f, 0f) + 1f
        cm = ColorMatrix()
        cm.reset()
        // The offset keeps 128 fixed while other values spread away from it. Contrast 0.8 gives c
        // = 1.3 and an offset of -38.4, so 128 stays 128 and 200 becomes 221.6.
        val skewVal = -128 * (c - 1f)

        cm.set(floatArrayOf(
                c, 0f, 0f, 0f, skewVal,
                0f, c, 0f, 0f, skewVal,
                0f, 0f, c, 0f, skewVal,
                0f, 0f, 0f, 1f, 0f))

        base.postConcat(cm)

        // saturation
        cm = ColorMatrix()
        cm.reset()
        // Maps the 0–1 value to 0–2: 0 gives grayscale, 0.5 keeps the colors and 1 strengthens
        // them.
        cm.setSaturation(2f * saturation)
        base.postConcat(cm)

        // tint
        val tintValue = 0.03f
        // Tint becomes a hue turn of at most ±5.4 degrees per axis. Tint 0.75 gives (0.25 × 2) ×
        // 180 × 0.03 = 2.7 degrees.
        val t = ((tint - 0.5f) * 2f) * 180f * tintValue
        cm = ColorMatrix()
        cm.reset()
        // setRotate replaces the whole matrix, so the turns around the green and blue axes are
        // concatenated onto the one around red.
        cm.setRotate(r, t)
        cm.postConcat(ColorMatrix().apply { setRotate(g, t) })
        cm.postConcat(ColorMatrix().apply { setRotate(b, t) })

        base.postConcat(cm)

        // The color filter applies base to every drawn pixel, and the source bitmap itself is not
        // modified.
        val filteredImage = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        val canvas = Canvas(filteredImage)
        val paint = Paint()

        paint.colorFilter = ColorMatrixColorFilter(base)
        canvas.drawBitmap(bitmap, 0F, 0F, paint)

        return filteredImage
    }
}
