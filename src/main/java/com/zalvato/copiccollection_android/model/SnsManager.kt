/*
 * Keeps an in-memory list of saved images and saves it as JSON to sns.dat in the app's private Sns
 * folder. Each entry is a map holding "fileName", "date" and, when known, "pickers", a list of
 * maps with a "point" pair and a "colorId". addImage writes a bitmap as a JPEG into that folder,
 * adds it to the media store and appends an entry. load rebuilds the list from the file, and
 * addImage or delete change only memory until save runs.
 */
package com.zalvato.copiccollection_android.model

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import android.text.format.DateFormat

import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object SnsManager {

    /**
     * Shared by every method of this singleton, and load swaps in a new list. Entries are matched
     * only by "fileName", which holds just the name and not the path.
     */
    private var items = ArrayList<MutableMap<String, Any>>()

    fun itemDir(context: Context): File {
        return File(context.filesDir, "Sns")
    }

    fun itemFile(context: Context): File {
        return File(itemDir(context), "sns.dat")
    }

    /**
     * Returns the first entry whose name matches. It returns null when there is no such entry, the
     * entry has no "pickers" key, or the value is not a List.
     */
    fun pickers(file: File): List<Map<String, Any>>? {
        return items.find { it["fileName"] == file.name }?.get("pickers") as? List<Map<String, Any>>
    }

    /**
     * Returns the written file, or null when writing or the media store insert throws, in which
     * case no entry is added. The Sns folder is created here, so save can only write sns.dat once
     * this has run or the folder exists.
     */
    fun addImage(bitmap: Bitmap, pickers: List<Map<String, Any>>?, context: Context): File? {
        val dir = itemDir(context)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        //日時をフォーマットする
        val date = Date()
        // Locale.US keeps the digits ASCII whatever the device locale. The name has only second
        // resolution.
        val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        val dateString = formatter.format(date)

        val fileName = "copic_$dateString.jpg"
        val file = File(dir, fileName)
        try {
            file.createNewFile()
            val fos = FileOutputStream(file)
            val bos = ByteArrayOutputStream()
            // Compresses the whole image into memory at full quality, then writes it to the file
            // in one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            // Closed once written, before the media store step that may throw.
            fos.use { it.write(bos.toByteArray()) }

            val values = ContentValues()
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // The DATA column points the media store at this file's absolute path.
            values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        val item = mutableMapOf<String, Any>()
        item.put("fileName", fileName)
        // This is a second Date taken after the write, so it can differ slightly from the time in
        // the file name.
        item.put("date", Date())

        if (pickers != null) {
            // toList copies the list, so later changes to the caller's list don't reach the stored
            // entry.
            item.put("pickers", pickers.toList())
        }
        this.items.add(item)
        return file
    }

    /**
     * Removes only the first matching entry. The file is deleted even when no entry exists, and
     * nothing is saved to disk here.
     */
    fun delete(file: File) {
        val item = this.items.find { it["fileName"] == file.name }
        if (item != null) {
            this.items.remove(item)
        }
        if (file.exists()) {
            file.delete()
        }
    }

    fun load(context: Context) {
        val file = this.itemFile(context)
        val items = ArrayList<MutableMap<String, Any>>()
        try {
            val inputStream = FileInputStream(file)
            // available() is taken as the whole file size and filled by a single read. The bytes
            // are decoded with the platform default charset.
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            val string = String(buffer)
            val root = JSONObject(string)
            val jsonItems = root.get("items") as? JSONArray ?: return
            for (i in 0 until jsonItems.length()) {
                try {
                    val jsonItem = jsonItems.get(i) as JSONObject
                    // JSONObject.get throws on a missing key, and the inner catch then drops only
                    // this entry.
                    val fileName = jsonItem.get("fileName") as? String ?: continue
                    val dateString = jsonItem.get("date") as? String ?: continue
                    val item = mutableMapOf<String, Any>()
                    item["fileName"] = fileName
                    // An unparsable date gives null, the cast to Any throws, and the inner catch
                    // drops the entry.
                    item["date"] = this.dateFromString(dateString) as Any
                    val pickers = ArrayList<MutableMap<String, Any?>>()
                    val jsonPickers = jsonItem.get("pickers") as? JSONArray
                    if (jsonPickers != null) {
                        for (j in 0 until jsonPickers.length()) {
                            val jsonPicker = jsonPickers.get(j) as JSONObject
                            // Coordinates are stored as strings, so "12.5" becomes 12.5f. A value
                            // that is not a string stops this image's picker list, keeping the
                            // pickers already read.
                            val pointX = jsonPicker.get("pointX") as? String ?: break
                            val pointY = jsonPicker.get("pointY") as? String ?: break
                            val colorId = jsonPicker.get("colorId") as? String ?: break
                            val picker = mutableMapOf<String, Any?>()
                            picker["point"] = Pair(
                                pointX.toFloat(),
                                pointY.toFloat()
                            )
                            picker["colorId"] = colorId
                            pickers.add(picker)
                        }
                    }

                    // Always set, even to an empty list, so loaded entries always have "pickers".
                    item["pickers"] = pickers
                    items.add(item)
                } catch (e: Exception) {
                    print(e.localizedMessage)
                }

            }
        } catch (e: Exception) {
            print(e.localizedMessage)
        }
        this.items = items
    }

    fun save(context: Context) {
        val root = JSONObject()
        val jsonItems = JSONArray()
        for (item in this.items) {
            val fileName = item["fileName"] as? String ?: continue
            // Entries without a string name or a Date are left out of the file.
            val date = item["date"] as? Date ?: continue
            // An item added with null pickers is written with an empty list, as load reads it.
            val pickers = item["pickers"] as? List<Map<String, Any?>> ?: emptyList()

            val jsonPickers = JSONArray()
            for (picker in pickers) {
                // Pickers with no Pair point or no colorId are skipped. Each point part is written
                // as a float string, which is what load expects.
                val point = picker["point"] as? Pair<*, *> ?: continue
                val colorId = picker["colorId"] ?: continue
                val jsonPicker = JSONObject()
                jsonPicker.put(
                    "pointX",
                    (point.first as Number).toFloat().toString()
                )
                jsonPicker.put(
                    "pointY",
                    (point.second as Number).toFloat().toString()
                )
                jsonPicker.put("colorId", colorId)
                jsonPickers.put(jsonPicker)
            }

            val jsonItem = JSONObject()
            jsonItem.put("fileName", fileName)
            // This uses the same pattern that dateFromString parses, so the date survives a round
            // trip to the second, but milliseconds are lost.
            jsonItem.put("date", stringFromDate(date))
            jsonItem.put("pickers", jsonPickers)
            jsonItems.put(jsonItem)
        }

        root.put("items", jsonItems)

        val file = this.itemFile(context)
        try {
            // FileWriter replaces the whole file, and any failure is only printed.
            val bw = BufferedWriter(FileWriter(file))
            bw.write(root.toString())
            bw.close()
        } catch (e: Exception) {
            print(e.localizedMessage)
        }
    }

    private fun dateFromString(string: String): Date? {
        // Parses with the default locale and returns null when parsing fails.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        var date: Date? = null
        try {
            date = formatter.parse(string)
        } catch (e: Exception) {

        }
        return date
    }

    private fun stringFromDate(date: Date): String {
        val formatter = DateFormat.format("yyyy-MM-dd HH:mm:ss", date)
        return formatter.toString()
    }
}
