/*
 * Keeps the user's stocked markers, markers to buy and per-color memos as process-wide mutable
 * state, and matches markers by colorId and type rather than by object identity. load and save
 * move that state to and from collection.json through JSONUnarchiver and JSONArchiver, which rely
 * on Copic's JSONCoding methods. exportJsonObject and importJsonObject use a portable form
 * instead, writing each marker as "colorId:rawType" and resolving these strings back through
 * CopicManager on import. load leaves any list untouched when its saved entry is missing or of
 * another type.
 */
package com.zalvato.copiccollection_android.model

import android.content.Context

import java.io.File

import jp.sydatix.json.JSONArchiver
import jp.sydatix.json.JSONUnarchiver

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CollectionManager {
    var stockCopics: MutableList<Copic> = mutableListOf()
    var buyCopics: MutableList<Copic> = mutableListOf()
    var memoMap: MutableMap<String, String> = mutableMapOf()

    /**
     * A different Copic instance for the same marker still matches, because only colorId and type
     * are compared.
     */
    fun isStocked(copic: Copic): Boolean =
        stockCopics.any { it.colorId == copic.colorId && it.type == copic.type }

    fun addToStock(copic: Copic) {
        // Skipping duplicates keeps at most one entry per colorId and type pair, as long as
        // entries are added only through this method.
        if (isStocked(copic)) return
        stockCopics.add(copic)
    }

    fun removeFromStock(copic: Copic) {
        // Every matching entry is removed, including duplicates that came in through load.
        stockCopics.removeAll { it.colorId == copic.colorId && it.type == copic.type }
    }

    fun willBeBought(copic: Copic): Boolean =
        buyCopics.any { it.colorId == copic.colorId && it.type == copic.type }

    fun addToBuy(copic: Copic) {
        if (willBeBought(copic)) return
        buyCopics.add(copic)
    }

    fun removeFromBuy(copic: Copic) {
        buyCopics.removeAll { it.colorId == copic.colorId && it.type == copic.type }
    }

    fun setMemo(memo: String, color: CopicColor) {
        // A color with a null colorId is ignored, and an existing memo for the same id is
        // overwritten.
        color.colorId?.let { memoMap[it] = memo }
    }

    private fun collectionFile(context: Context): File {
        return File(context.filesDir, "collection.json")
    }

    fun load(context: Context) {
        val file = collectionFile(context)
        // With no saved file the in-memory state stays as it is, for example empty on first
        // launch.
        if (!file.exists()) return

        // If the unarchived root is not a map, no list is touched.
        val dict = JSONUnarchiver.unarchivedObjectWithFile(file) as? Map<*, *> ?: return

        (dict["stockList"] as? List<Copic>)?.let {
            // The list is cleared only inside the let, so a missing or mistyped "stockList" keeps
            // the current stock.
            stockCopics.clear()
            stockCopics.addAll(it)
        }
        (dict["buyList"] as? List<Copic>)?.let {
            buyCopics.clear()
            buyCopics.addAll(it)
        }
        (dict["memoDict"] as? Map<String, String>)?.let {
            memoMap.clear()
            memoMap.putAll(it)
        }
    }

    fun save(context: Context) {
        val file = collectionFile(context)
        val dict: MutableMap<String, Any> = mutableMapOf(
            "stockList" to stockCopics,
            "buyList" to buyCopics,
            "memoDict" to memoMap
        )
        // These keys must match the ones load reads back.
        JSONArchiver.archiveRootObject(dict, file)
    }

    // import/export
    fun exportJsonObject(): JSONObject {
        val obj = JSONObject()

        val stockArray = JSONArray()
        // For example, colorId "Y11" with a type rawValue of 2 is written as "Y11:2".
        stockCopics.forEach { c ->
            stockArray.put(c.colorId + ":" + c.type.rawValue)
        }
        obj.put("stockList", stockArray)

        val buyArray = JSONArray()
        buyCopics.forEach { c ->
            buyArray.put(c.colorId + ":" + c.type.rawValue)
        }
        obj.put("buyList", buyArray)

        val memoObj = JSONObject()
        // Memos are copied key by key into a plain JSONObject.
        memoMap.keys.forEach { key ->
            memoObj.put(key, memoMap[key])
        }
        obj.put("memoDict", memoObj)

        return obj
    }

    @Throws(JSONException::class)
    fun importJsonObject(obj: JSONObject) {
        // stockList
        obj.getJSONArray("stockList")?.let { arr ->
            val list = mutableListOf<Copic>()
            for (i in 0 until arr.length()) {
                // Elements that are not strings are skipped.
                val s = arr.get(i) as? String ?: continue
                val parts = s.split(":")
                // Entries such as "Y11" or "a:b:c" do not split into exactly two parts and are
                // dropped.
                if (parts.size != 2) continue
                val colorId = parts[0]
                // A non-numeric type part such as "Y11:x" throws NumberFormatException, which ends
                // the import before the stock list is cleared.
                val typeRaw = parts[1].toInt()
                val copic = CopicManager.copicWithColorIdAndType(colorId, CopicType.valueOf(typeRaw))
                // Pairs that CopicManager cannot resolve are dropped without notice.
                if (copic != null) list.add(copic)
            }
            // The stock is replaced only after every entry has been parsed.
            stockCopics.clear()
            stockCopics.addAll(list)
        }

        // buyList
        obj.getJSONArray("buyList")?.let { arr ->
            val list = mutableListOf<Copic>()
            for (i in 0 until arr.length()) {
                val s = arr.get(i) as? String ?: continue
                val parts = s.split(":")
                if (parts.size != 2) continue
                val colorId = parts[0]
                val typeRaw = parts[1].toInt()
                val copic = CopicManager.copicWithColorIdAndType(colorId, CopicType.valueOf(typeRaw))
                if (copic != null) list.add(copic)
            }
            buyCopics.clear()
            buyCopics.addAll(list)
        }

        // memoDict
        obj.getJSONObject("memoDict")?.let { memoObj ->
            val map = mutableMapOf<String, String>()
            val keys = memoObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Memo values that are not strings are skipped.
                val memo = memoObj.get(key) as? String ?: continue
                map[key] = memo
            }
            // Memos are replaced as a whole, so keys that are absent from the import are lost.
            memoMap.clear()
            memoMap.putAll(map)
        }
    }
}
