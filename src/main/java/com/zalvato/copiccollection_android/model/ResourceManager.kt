/*
 * Keeps color sample images in a cache folder and fetches missing ones over HTTP. sampleImage only
 * reads the cache and returns null when the file is absent. downloadSampleImage fetches one file
 * in the background to the same path sampleImage reads. It then tells registered listeners on the
 * main thread, passing the relative file name, so they can read the image again.
 */
package com.zalvato.copiccollection_android.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ResourceManager {
    /**
     * The relative file name is appended directly, so this must end with a slash.
     */
    var baseUrlString = "https://assets.example/collection/rsrc/"

    private val listeners = mutableListOf<ResourceManagerListener>()

    fun addListener(listener: ResourceManagerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ResourceManagerListener) {
        listeners.remove(listener)
    }

    private fun sampleImageFileName(color: CopicColor): String? {
        val colorId = color.colorId ?: return null
        val sampleColorStr = colorId.replace("-", "")
        return "sample@2x/Sample_${sampleColorStr}@2x.jpg"
    }

    private fun sampleImageFile(context: Context, color: CopicColor): File? {
        val fileName = sampleImageFileName(color) ?: return null
        // The name holds a subfolder, so the path is cacheDir/resource/sample@2x/file.
        return File(File(context.cacheDir, "resource"), fileName)
    }

    fun sampleImage(context: Context, color: CopicColor): Bitmap? {
        val file = sampleImageFile(context, color) ?: return null
        if (!file.exists()) return null
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    /**
     * This one flag covers every color: while a download runs, further calls return at once
     * without queueing, so callers must request again later.
     */
    var isDownloading = false

    fun downloadSampleImage(context: Context, color: CopicColor) {
        if (isDownloading) return
        val fileName = sampleImageFileName(color) ?: return
        val file = sampleImageFile(context, color) ?: return
        isDownloading = true

        // Both folder levels must exist first, since FileOutputStream does not create missing
        // folders.
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }

        GlobalScope.launch {
            try {
                val url = URL(baseUrlString + fileName)
                val connection = url.openConnection() as HttpURLConnection
                connection.connect()
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The body goes to a side file that replaces the cached image only once it is
                    // complete, so a failed request leaves the previous image in place.
                    val partFile = File(file.path + ".part")
                    connection.inputStream.buffered().use { input ->
                        FileOutputStream(partFile).buffered().use { output ->
                            input.copyTo(output)
                        }
                    }
                    if (file.exists()) file.delete()
                    partFile.renameTo(file)

                    // Listeners get the relative file name rather than the color.
                    GlobalScope.launch(Dispatchers.Main) {
                        listeners.forEach { listener ->
                            listener.onResourceDownloadDidFinish(fileName)
                        }
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                // failed to download
                Log.d("COPIC", "failed to download, $e")
            }

            // Reset on success, on failure and on non-200 responses alike, but listeners are
            // called only after a stored download.
            isDownloading = false
        }
    }
}
