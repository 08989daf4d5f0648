/*
 * Downloads a shop list as CSV on a background coroutine, parses it into shops grouped by region
 * and prefecture, and publishes the result through this singleton's public properties.
 * downloadShopData fetches the text and hands it to parseCsv. When at least one prefecture was
 * parsed, it records the download time in default shared preferences. It then posts the optional
 * completion to the main thread. parseCsv builds fresh collections locally and assigns them to the
 * singleton only at its end, and isDownloading makes calls return early while a download runs.
 */
package com.zalvato.copiccollection_android.model

import android.content.Context
import android.preference.PreferenceManager
import android.text.format.DateFormat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ShopManager {
    var regions: List<String> = listOf()
    var regionToPrefsMap: Map<String, List<String>> = mapOf()
    var prefToShopsMap: Map<String, List<Shop>> = mapOf()
    var isDownloading = false

    /**
     * Splits on every comma with no quote handling, so a quoted field containing a comma yields an
     * extra cell; "a,,b" gives ["a", "", "b"].
     */
    private fun parseCsvLine(line: String): List<String> {
        return line.split(",")
    }

    private fun parseCsv(csv: String) {
        val shops: MutableList<Shop> = mutableListOf()
        val regions: MutableList<String> = mutableListOf()
        val regionToPrefsMap: MutableMap<String, List<String>> = mutableMapOf()
        val prefToShopsMap: MutableMap<String, List<Shop>> = mutableMapOf()

        var currentRegion = ""
        var currentPref = ""
        var currentPrefList: MutableList<String> = mutableListOf()
        var currentShopList: MutableList<Shop> = mutableListOf()

        // row counts every line, including a skipped header, so shopId is the zero-based line
        // number. The empty piece after the final newline has one cell and falls through both
        // branches.
        csv.split("\n").forEachIndexed{ row, line ->
            // the first line may be a date header (starting with "20") rather than shop data
            if (row == 0 && line.startsWith("20")) {
                return@forEachIndexed
            }

            val cells = parseCsvLine(line)
            // Rows with exactly 11 cells carry no stock flags, so all four flags are false. Rows
            // with 15 or more cells read the flags from cells 11 to 14 and ignore any extra cells.
            // Rows with 12 to 14 cells, or fewer than 11, are dropped.
            if (cells.count() == 11) {
                val parsedRegion = cells[0]
                // An empty region cell continues the previous region. The same list object is
                // stored in the map and kept in currentPrefList, so later prefectures appended to
                // it appear in the map. A repeated region name is added to regions again, and its
                // map entry is replaced.
                if (parsedRegion.isNotEmpty()) {
                    currentRegion = parsedRegion
                    regions += currentRegion
                    currentPrefList = mutableListOf()
                    regionToPrefsMap[currentRegion] = currentPrefList
                }

                val parsedPref = cells[1]
                if (parsedPref.isNotEmpty()) {
                    currentPref = parsedPref
                    currentPrefList += currentPref
                    currentShopList = mutableListOf()
                    prefToShopsMap[currentPref] = currentShopList
                }

                val shop = Shop()
                shop.region = currentRegion
                shop.prefecture = currentPref
                shop.name = cells[2]
                shop.ruby = cells[3]
                shop.postalCode = cells[4]
                shop.address = cells[5]
                shop.adressSupplemental = cells[6]
                shop.tel = cells[7]
                shop.url = cells[8]
                shop.latitude = cells[9].toDouble()
                shop.longitude = cells[10].toDouble()
                shop.shopId = row
                shop.hasCopic = false
                shop.hasSketch = false
                shop.hasCiao = false
                shop.hasVariousInk = false
                shops.add(shop)
                currentShopList.add(shop)
            } else if (cells.count() >= 15) {
                val parsedRegion = cells[0]
                if (parsedRegion.isNotEmpty()) {
                    currentRegion = parsedRegion
                    regions += currentRegion
                    currentPrefList = mutableListOf()
                    regionToPrefsMap[currentRegion] = currentPrefList
                }

                val parsedPref = cells[1]
                if (parsedPref.isNotEmpty()) {
                    currentPref = parsedPref
                    currentPrefList += currentPref
                    currentShopList = mutableListOf()
                    prefToShopsMap[currentPref] = currentShopList
                }

                val shop = Shop()
                shop.region = currentRegion
                shop.prefecture = currentPref
                shop.name = cells[2]
                shop.ruby = cells[3]
                shop.postalCode = cells[4]
                shop.address = cells[5]
                shop.adressSupplemental = cells[6]
                shop.tel = cells[7]
                shop.url = cells[8]
                shop.latitude = cells[9].toDouble()
                shop.longitude = cells[10].toDouble()
                shop.hasCopic = cells[11] == "1"
                shop.hasSketch = cells[12] == "1"
                shop.hasCiao = cells[13] == "1"
                shop.hasVariousInk = cells[14] == "1"
                shop.shopId = row
                shops.add(shop)
                currentShopList.add(shop)
            }
        }

        // Reached only after every line parsed, so a parse that throws leaves the previous regions
        // and maps in place.
        ShopManager.regions = regions
        ShopManager.regionToPrefsMap = regionToPrefsMap
        ShopManager.prefToShopsMap = prefToShopsMap
    }

    var shopDataUrlString = "https://app-data.example/collection/shopdata/shopdata.csv"

    fun downloadShopData(context: Context, completion: (() -> Unit)? = null) {
        // A call made during a download returns at once, and its completion is never invoked.
        if (isDownloading) {
            return
        }
        isDownloading = true
        GlobalScope.launch {
            try {
                val connection = URL(shopDataUrlString).openConnection() as HttpURLConnection
                connection.connect()
                // A non-200 response skips parsing but still resets the flag and runs the
                // completion.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val stream = connection.inputStream
                    val reader = BufferedReader(InputStreamReader(stream, "utf-8"))
                    val sb = StringBuffer()
                    // Closing the reader closes the stream too, also when a read throws.
                    reader.use {
                        while (true) {
                            val line = reader.readLine() ?: break
                            sb.append(line)
                            sb.append("\n")
                        }
                    }

                    parseCsv(sb.toString())
                    // The timestamp is written only when a prefecture was parsed, so a response
                    // with no usable rows leaves the last date unchanged.
                    if (prefToShopsMap.isNotEmpty()) {
                        val edit = PreferenceManager.getDefaultSharedPreferences(context).edit()
                        edit.putString("LastShopDownloadDate", DateFormat.format("yyyy/MM/dd, kk:mm:ss", Date()).toString())
                        edit.apply()
                    }
                }
            } catch (e: Exception) {
            }
            // Reached after success and after any caught exception, so a failed download does not
            // block later calls.
            isDownloading = false

            // The completion runs on the main thread whatever the outcome and receives no result,
            // so callers read the properties to learn what loaded.
            GlobalScope.launch(Dispatchers.Main) {
                completion?.invoke()
            }
        }
    }
}
