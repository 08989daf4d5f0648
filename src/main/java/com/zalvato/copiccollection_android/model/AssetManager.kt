/*
 * Lists JPEG images from the device's MediaStore and loads small, upright thumbnails for them,
 * keeping loaded thumbnails in an in-memory cache. assets() queries the external image table,
 * filters the rows by file state, extension and an optional path prefix, takes each orientation
 * from the row or from EXIF, and returns the images sorted by date added. bitmap() answers from
 * the LRU cache, keyed by the image id as a string, or else pushes a load onto an OperationQueue
 * that fetches, rotates and shrinks the thumbnail and then fills the cache. Both paths hand the
 * result to the completion on the main dispatcher.
 */
package com.zalvato.copiccollection_android.model

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.provider.BaseColumns
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import android.util.LruCache
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object AssetManager
{
    // Background queue that bitmap() pushes thumbnail loads onto.
    private val operationQueue = OperationQueue("BitmapOperationQueue", 3)
    // Created once in init and shared by all callers; it is filled only by the background path of
    // bitmap().
    private var bitmapCache: LruCache<String, Bitmap>? = null

    init {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        // Use 1/8th of the available memory for this memory cache.
        val cacheSize = maxMemory / 8
        // Capacity is counted in kilobytes. For example, a 256 MB heap limit gives 262144 KB, and
        // one eighth of that is a 32768 KB cache.
        bitmapCache = object : LruCache<String, Bitmap>(cacheSize) {
            // A 128x128 ARGB_8888 bitmap uses 65536 bytes, so it is charged as 64 units.
            override fun sizeOf(key: String, bitmap: Bitmap): Int
            {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.byteCount / 1024
            }
        }
    }

    // A null parentPath keeps images from every folder. Null is returned only when the query
    // returns no cursor. If the query fails in another way, the images collected before the
    // failure are still returned.
    fun assets(parentPath: String?, context: Context): List<Asset>?
    {
        var list: ArrayList<Asset> = ArrayList()
        try {
            val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // A null projection asks for every column, which covers the id, data, date and
            // orientation columns read below.
            val cursor: Cursor = context.contentResolver.query(images, null, null, null, null) ?: return null
            val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            while (cursor.moveToNext())
            {
                try
                {
                    val identifierColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID)
                    val identifier = cursor.getLong(identifierColumn)
                    val path: String = cursor.getString(dataColumn)
                    val dateAddedColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                    // DATE_ADDED is stored in seconds, while Date takes milliseconds, so a value
                    // of 5 becomes 5000 ms.
                    val dateAdded = Date(1000 * cursor.getLong(dateAddedColumn))
                    val orientationColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION)
                    var orientation = cursor.getInt(orientationColumn)
                    val file = File(path)
                    // Hidden files and zero-length files are skipped before any EXIF work is done.
                    if (file.isHidden) continue
                    if (!(file.length() > 0)) continue
                    val fileName: String = file.getName()
                    // The extension check is case-sensitive, so ".jpg" and ".JPG" pass but ".Jpg"
                    // is rejected.
                    if (!(fileName.endsWith(".jpg") || fileName.endsWith(".JPG") || fileName.endsWith(
                            ".jpeg"
                        ) || fileName.endsWith(".JPEG")
                                )
                    ) continue
                    if (parentPath != null)
                    {
                        // This is a plain string prefix test, so a parentPath of "/a/b" also
                        // matches "/a/bc/x.jpg".
                        if (!file.toString().startsWith(parentPath)) continue
                    }
                    // EXIF is read only when MediaStore reports 0, and an EXIF orientation of
                    // NORMAL leaves the value at 0.
                    if (orientation == 0)
                    {
                        // Check the metadata before falling back to the provided orientation.
                        try
                        {
                            val exifInterface = ExifInterface(file.getAbsolutePath())
                            var rotation = exifInterface.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL
                            )
                            if (rotation != ExifInterface.ORIENTATION_NORMAL)
                            {
                                when (rotation)
                                {
                                    ExifInterface.ORIENTATION_ROTATE_90 ->
                                    {
                                        rotation = 90
                                    }
                                    ExifInterface.ORIENTATION_ROTATE_180 ->
                                    {
                                        rotation = 180
                                    }
                                    ExifInterface.ORIENTATION_ROTATE_270 ->
                                    {
                                        rotation = 270
                                    }
                                }
                                orientation = rotation
                            }
                        } catch (e: Exception)
                        {
                            e.printStackTrace()
                            // A file whose EXIF cannot be read is left out of the result instead
                            // of being kept with orientation 0.
                            continue
                        }
                    }
                    val asset = Asset()
                    asset.path = path
                    asset.identifier = identifier
                    asset.orientation = orientation
                    asset.date = dateAdded
                    list.add(asset)
                } catch (e: Exception)
                {
                    // An error in one row skips only that image, and the loop goes on to the next
                    // row.
                    e.printStackTrace()
                }
            }
            cursor.close()
        } catch (e: Exception)
        {
            e.printStackTrace()
        }
        if (list.size > 1)
        {
            // The sort is ascending by date added, so the oldest images come first.
            list.sortBy { it.date }
        }
        return list
    }

    // The completion gets null when the thumbnail cannot be loaded. The orientation is applied
    // only when the bitmap is not already cached, because the cache key is the identifier alone.
    fun bitmap(identifier: Long, orientation: Int, context: Context, completion: ((Bitmap?) -> Unit)?): Unit
    {
        var bitmap = _cachedBitmap(identifier)
        if (bitmap != null) {
            // Even a cache hit is delivered through a launched coroutine, so the completion never
            // runs before bitmap() returns.
            GlobalScope.launch(Dispatchers.Main) {
                completion?.invoke(bitmap)
            }
            return
        }

        operationQueue.push {
            bitmap = _retrieveBitmap(identifier = identifier, orientation = orientation, context = context)
            // Only non-null results are cached, so a failed load is tried again on the next call.
            bitmap?.let { bitmapCache?.put(identifier.toString(), it) }

            GlobalScope.launch(Dispatchers.Main) {
                completion?.invoke(bitmap)
            }
        }
    }

    // Returns null both on a cache miss and when the cache has not been created.
    private fun _cachedBitmap(identifier: Long): Bitmap?
    {
        return bitmapCache?.get(identifier.toString())
    }

    // Blocks while the thumbnail is fetched, so it is called only from the operation queue. It
    // returns null if there is no thumbnail or the fetch throws.
    private fun _retrieveBitmap(identifier: Long, orientation: Int, context: Context): Bitmap?
    {
        // Get thumbnail and load synchronously
        try
        {
            // MICRO_KIND asks for MediaStore's smallest thumbnail size, and no decode options are
            // passed.
            val bitmap: Bitmap? = MediaStore.Images.Thumbnails.getThumbnail(
                context.contentResolver,
                identifier,
                MediaStore.Images.Thumbnails.MICRO_KIND,
                null
            )
            if (bitmap != null)
            {
                var rotatedBitmap: Bitmap = if (orientation != 0) {
                    _rotatedBitmap(bitmap, orientation)
                } else { bitmap }
                // The image is scaled to fit 128x128 while keeping its aspect ratio. For example,
                // 96x200 gives a scale of min(1.333, 0.64) = 0.64, which yields about 61x128.
                // Images already within bounds are not enlarged.
                val size = 128
                if (rotatedBitmap.width > size || rotatedBitmap.height > size)
                {
                    val matrix = Matrix()
                    val scale = Math.min(
                        size.toFloat() / rotatedBitmap.width,
                        size.toFloat() / rotatedBitmap.height
                    )
                    matrix.postScale(scale, scale)
                    rotatedBitmap = Bitmap.createBitmap(
                        rotatedBitmap,
                        0,
                        0,
                        rotatedBitmap.width,
                        rotatedBitmap.height,
                        matrix,
                        true
                    )
                }
                return rotatedBitmap
            }
        } catch (e: Exception)
        {
            e.printStackTrace()
        }

        return null
    }

    // Each case builds a matrix and copies the bitmap through createBitmap with filtering turned
    // on. Orientations other than the listed values return the input bitmap unchanged.
    private fun _rotatedBitmap(bitmap: Bitmap, orientation: Int): Bitmap
    {
        var rotatedBitmap: Bitmap = bitmap
        if (orientation == 0)
        {
            val matrix = Matrix()
            matrix.postScale(1f, -1f)
            rotatedBitmap = Bitmap.createBitmap(
                rotatedBitmap,
                0,
                0,
                rotatedBitmap.width,
                rotatedBitmap.height,
                matrix,
                true
            )
        } else if (orientation == 90)
        {
            val matrix = Matrix()
            // A 90-degree turn swaps the width and height, so the size check in _retrieveBitmap
            // runs on the rotated dimensions.
            matrix.postRotate(90f)
            rotatedBitmap = Bitmap.createBitmap(
                rotatedBitmap,
                0,
                0,
                rotatedBitmap.width,
                rotatedBitmap.height,
                matrix,
                true
            )
        } else if (orientation == 180)
        {
            val matrix = Matrix()
            matrix.postRotate(180f)
            rotatedBitmap = Bitmap.createBitmap(
                rotatedBitmap,
                0,
                0,
                rotatedBitmap.width,
                rotatedBitmap.height,
                matrix,
                true
            )
        } else if (orientation == 270)
        {
            val matrix = Matrix()
            matrix.postRotate(270f)
            rotatedBitmap = Bitmap.createBitmap(
                rotatedBitmap,
                0,
                0,
                rotatedBitmap.width,
                rotatedBitmap.height,
                matrix,
                true
            )
        }
        return rotatedBitmap
    }
}
