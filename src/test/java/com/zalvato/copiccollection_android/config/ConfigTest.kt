/*
 * Tests the config tab and the screens it opens: site and help links, the five-page guide,
 * shop-data download and the shop-tab switch, and data transfer by a six-digit code. Transfer
 * records live in an NCMBObject store that the test empties before each test and reads back
 * through the same background queries. saveRecord can backdate a record by writing its createDate
 * through reflection, and QueuedRandomSpi is placed first among security providers so export codes
 * come from a known sequence of draws. Most steps start background work, then block with waitUntil
 * or idle the main looper before asserting.
 */
package com.zalvato.copiccollection_android.config

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.nifcloud.mbaas.core.NCMBObject
import com.nifcloud.mbaas.core.NCMBQuery
import com.sun.net.httpserver.HttpServer
import com.zalvato.copiccollection_android.MainActivity
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.config.guide.GuideActivity
import com.zalvato.copiccollection_android.config.guide.GuideFragment
import com.zalvato.copiccollection_android.config.guide.GuideItemFragment
import com.zalvato.copiccollection_android.config.transfer.TransferActivity
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.Copic
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType
import com.zalvato.copiccollection_android.model.ShopManager
import com.zalvato.copiccollection_android.screenshot
import com.zalvato.copiccollection_android.shop.ShopFragment
import com.zalvato.copiccollection_android.startMainActivity
import com.zalvato.copiccollection_android.view.TabBar
import com.zalvato.copiccollection_android.waitUntil
import jp.sydatix.json.JSONCoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.Provider
import java.security.SecureRandom
import java.security.SecureRandomSpi
import java.security.Security
import java.time.Duration
import java.util.Date
import java.util.UUID

/** Draws the ints queued in [draws] (then real random ones) for the codes the export chooses. */
class QueuedRandomSpi : SecureRandomSpi() {
    /**
     * Seeds are ignored, so only the queue decides what the queued draws produce.
     */
    override fun engineSetSeed(seed: ByteArray) {}
    override fun engineGenerateSeed(numBytes: Int) = ByteArray(numBytes)
    /**
     * Every call takes the head of the queue. Only a 4-byte request gets it, written big-endian by
     * ByteBuffer; all other requests get ordinary random bytes.
     */
    override fun engineNextBytes(bytes: ByteArray) {
        val draw = draws.removeFirstOrNull()
        if (draw != null && bytes.size == 4) ByteBuffer.wrap(bytes).putInt(draw) else java.util.Random().nextBytes(bytes)
    }

    companion object {
        /**
         * Shared by every instance through the companion object, so the test fills it before
         * export and clears it in finally.
         */
        val draws = ArrayDeque<Int>()
    }
}

/**
 * Robolectric runs each test with a fresh MainActivity or TransferActivity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConfigTest {

    /**
     * Deletes every transfer record one at a time, waiting for each deletion's callback, so each
     * test starts with an empty store.
     */
    @Before
    fun emptyTransferStore() {
        transferRecords().forEach { record ->
            var deleted = false
            record.deleteObjectInBackground { deleted = true }
            waitUntil { deleted }
        }
    }

    private fun transferRecords(): List<NCMBObject> {
        // The query answers through a callback. found stays null until it runs, so the wait ends
        // only once the list has arrived, even an empty one.
        var found: List<NCMBObject>? = null
        NCMBQuery<NCMBObject>("transfer").findInBackground { objects, _ -> found = objects }
        waitUntil { found != null }
        return found!!
    }

    /** Saves a record as another device would have, [ageMinutes] ago. */
    private fun saveRecord(code: String, json: String = "{}", ageMinutes: Int = 0) {
        // The record has the fields that import reads: "code" and "json".
        val record = NCMBObject("transfer")
        record.put("code", code)
        record.put("json", json)
        var saved = false
        record.saveInBackground { saved = true }
        waitUntil { saved }
        // An age of 0 leaves createDate as the save set it.
        if (ageMinutes > 0) {
            // Reads NCMBObject's private static STORE map and takes the last object in its
            // "transfer" list, which is the one just saved.
            val store = NCMBObject::class.java.getDeclaredField("STORE").apply { isAccessible = true }.get(null) as Map<*, *>
            val stored = (store["transfer"] as List<*>).last()
            // Moves createDate back by ageMinutes. For example, 61 gives a date 3,660,000 ms ago,
            // which puts the record past the one-hour limit.
            NCMBObject::class.java.getDeclaredField("createDate").apply { isAccessible = true }
                .set(stored, Date(System.currentTimeMillis() - ageMinutes * 60 * 1000L))
        }
    }

    private fun configTab(): Pair<MainActivity, View> {
        val main = startMainActivity().get()
        val tabBar = main.findViewById<TabBar>(R.id.tabBar)
        // The last child of the tab bar is the config tab.
        tabBar.getChildAt(tabBar.childCount - 1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The config tab is the last of main.segments; its view exists once the looper has idled.
        return main to (main.segments.last() as ConfigFragment).requireView()
    }

    private fun <T : Activity> opened(main: MainActivity, type: Class<T>): T {
        // Takes the intent the activity started and builds that activity by hand, because
        // Robolectric does not launch it.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun openTransfer(): TransferActivity {
        val (main, config) = configTab()
        config.findViewById<Button>(R.id.dataTransferButton).performClick()
        return opened(main, TransferActivity::class.java)
    }

    private fun TransferActivity.importCode(code: String) {
        findViewById<Button>(R.id.importButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Appends one character at a time to dummyEditText, as typing would. An empty code appends
        // nothing.
        code.forEach { findViewById<EditText>(R.id.dummyEditText).text.append(it) }
    }

    private fun TransferActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun configTabShowsVersionAndOpensSiteAndHelp() {
        val (main, config) = configTab()
        assertEquals("ver. 1.0.0", config.findViewById<TextView>(R.id.versionTextView).text.toString())
        screenshot(main.window.decorView, "config")
        // Each button must start an ACTION_VIEW intent whose data is that button's page.
        mapOf(R.id.officialSiteButton to "https://markers.example/", R.id.helpButton to "https://markers.example/app/doc/jp/").forEach { (button, url) ->
            config.findViewById<Button>(button).performClick()
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
    }

    @Test
    fun guideShowsFivePagesAndClosesByOkSkipOrBack() {
        val (main, config) = configTab()
        val guideButton = config.findViewById<Button>(R.id.guideButton)
        guideButton.performClick()
        val guide = opened(main, GuideActivity::class.java)
        val pages = guide.supportFragmentManager.fragments.filterIsInstance<GuideFragment>().single().childFragmentManager
        val titles = listOf(R.string.SNS_Share, R.string.Add_Colors_to_Your_Shopping_List, R.string.Shopping_List,
            R.string.Push_Notifications, R.string.Data_Transfer)
        val images = listOf(R.drawable.guide_0, R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_5)
        // Pages 0 to 4. The last page hides Skip and its Next button reads OK, which finishes the
        // guide.
        for (index in 0..4) {
            val page = pages.fragments.filterIsInstance<GuideItemFragment>().single { it.index == index }.requireView()
            assertEquals(guide.getString(titles[index]), page.findViewById<TextView>(R.id.titleTextView).text.toString())
            val bitmap = (page.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
            assertTrue(bitmap.sameAs(BitmapFactory.decodeResource(guide.resources, images[index])))
            assertEquals(if (index == 4) View.INVISIBLE else View.VISIBLE, page.findViewById<Button>(R.id.skipButton).visibility)
            assertEquals(guide.getString(if (index == 4) R.string.OK else R.string.Next), page.findViewById<Button>(R.id.nextButton).text.toString())
            // Page 2 waits one second before the screenshot so its animations finish.
            if (index == 2) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                screenshot(guide.window.decorView, "guide")
            }
            assertFalse(guide.isFinishing)
            page.findViewById<Button>(R.id.nextButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(guide.isFinishing)

        // Opens the guide twice more to check that Skip and Back each finish it straight away.
        guideButton.performClick()
        val skipped = opened(main, GuideActivity::class.java)
        skipped.findViewById<Button>(R.id.skipButton).performClick()
        assertTrue(skipped.isFinishing)
        guideButton.performClick()
        val backed = opened(main, GuideActivity::class.java)
        backed.findViewById<Button>(R.id.backButton).performClick()
        assertTrue(backed.isFinishing)
    }

    @Test
    fun shopDataDownloadShowsDownloadingThenDate() {
        // The first CSV line is a header; the rows follow. The second row leaves region and
        // prefecture empty, yet it is expected under Tokyo with the first row.
        val csv = "2024/01/01\n" +
            "Kanto,Tokyo,Pen House,penhouse,100-0001,Chiyoda 1-1,,03-0000-0001,https://pen.example/,35.68,139.76,1,1,0,0\n" +
            ",,Ink Corner,inkcorner,100-0002,Chiyoda 2-2,2F,03-0000-0002,https://ink.example/,35.69,139.77,1,0,1,1\n"
        // Port 0 lets the system pick a free port; server.address.port reads back the one chosen.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/shopdata.csv") { exchange ->
            val body = csv.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // Points the download at the local server; each request gets the CSV with status 200.
            ShopManager.shopDataUrlString = "http://127.0.0.1:${server.address.port}/shopdata.csv"
            val (main, config) = configTab()
            val label = config.findViewById<TextView>(R.id.updateTextView)
            assertEquals("Shop data updated: Not updated yet.", label.text.toString())
            config.findViewById<Button>(R.id.downloadButton).performClick()
            // The label switches to "Downloading…" as soon as the button is tapped, before any
            // answer comes back.
            assertEquals("Shop data updated: Downloading…", label.text.toString())
            waitUntil { !label.text.contains("Downloading") }
            // The pattern accepts any date and time in the given layout, so the test does not
            // depend on the clock.
            assertTrue(label.text.toString(), label.text.matches(Regex("Shop data updated: \\d{4}/\\d\\d/\\d\\d, \\d\\d:\\d\\d:\\d\\d")))
            assertEquals(listOf("Pen House", "Ink Corner"), ShopManager.prefToShopsMap["Tokyo"]!!.map { it.name })
            screenshot(main.window.decorView, "config-shop-data")

            // A download that ends while the tab is detached (its view gone) leaves the tab alone.
            val crashes = mutableListOf<Throwable>()
            // A replacement handler on the main thread collects any exception thrown by the late
            // download callback, so the test can assert that there were none.
            val thread = Thread.currentThread()
            val handler = thread.uncaughtExceptionHandler
            thread.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
            try {
                config.findViewById<Button>(R.id.downloadButton).performClick()
                // Detaches the config fragment at once with commitNow, so its view is gone when
                // the download ends.
                main.supportFragmentManager.beginTransaction().detach(main.segments.last() as ConfigFragment).commitNow()
                waitUntil { !ShopManager.isDownloading }
                // The wait plus idle lets any callback posted at the end of the download run while
                // the fragment is detached.
                Thread.sleep(200)
                shadowOf(Looper.getMainLooper()).idle()
            } finally {
                // The original handler is restored even if a step above fails.
                thread.uncaughtExceptionHandler = handler
            }
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun shopListSwitchHidesAndShowsShopTab() {
        val (main, config) = configTab()
        val switch = config.findViewById<Switch>(R.id.shopListSwitch)
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        // The first click hides the shop list and the second shows it again. The starting state is
        // taken to be shown.
        for (shows in listOf(false, true)) {
            switch.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The default !shows makes the assertion fail unless the value was actually written.
            assertEquals(shows, prefs.getBoolean("ShowsShopList", !shows))
            assertEquals(shows, main.segments.any { it is ShopFragment })
            // The tab bar has 6 tabs with the shop tab and 5 without it; the config tab stays last
            // and visible.
            assertEquals(if (shows) 6 else 5, main.findViewById<TabBar>(R.id.tabBar).childCount)
            assertTrue(main.segments.last() is ConfigFragment && (main.segments.last() as ConfigFragment).isVisible)
        }
    }

    @Test
    fun exportUploadsCollectionAndShowsCode() {
        val transfer = openTransfer()
        transfer.findViewById<Button>(R.id.exportButton).performClick()
        waitUntil { transfer.text(R.id.codeTextView).isNotEmpty() }
        val code = transfer.text(R.id.codeTextView)
        // The code is exactly six digits, leading zeros included.
        assertTrue(code, code.matches(Regex("\\d{6}")))
        assertEquals("Data uploading has been done.", transfer.text(R.id.titleTextView))
        val ok = transfer.rightToolbarButton!!
        assertTrue(ok.isEnabled && ok.text.toString() == "OK")
        val record = transferRecords().single()
        assertEquals(code, record.getString("code"))
        // The uploaded JSON must be exactly the collection's export JSON, and it must be the only
        // record in the store.
        assertEquals(CollectionManager.exportJsonObject().toString(), record.getString("json"))
        screenshot(transfer.window.decorView, "transfer-export")
        ok.performClick()
        assertTrue(transfer.isFinishing)
    }

    @Test
    fun importTakesCodeThenReplacesCollectionAndDeletesRecord() {
        // The record carries one stock pen, one buy pen and a memo; import must replace the
        // collection set up below.
        saveRecord("123456", """{"stockList":["YR00:2"],"buyList":["B05:1"],"memoDict":{"YR00":"warm"}}""")
        val transfer = openTransfer()
        CollectionManager.stockCopics = mutableListOf(CopicManager.copicWithColorIdAndType("B00", CopicType.copic)!!)
        CollectionManager.memoMap = mutableMapOf("B00" to "old")
        // Five digits keep the OK button disabled; only a sixth digit enables it.
        transfer.importCode("12345")
        assertFalse(transfer.rightToolbarButton!!.isEnabled)
        transfer.findViewById<EditText>(R.id.dummyEditText).text.append("67")
        val boxes = listOf(R.id.codeTextView0, R.id.codeTextView1, R.id.codeTextView2, R.id.codeTextView3,
            R.id.codeTextView4, R.id.codeTextView5).joinToString("") { transfer.text(it) }
        // Appending "67" makes seven characters, yet the boxes show "123456", so input past six
        // digits is not shown.
        assertEquals("123456", boxes)
        assertTrue(transfer.rightToolbarButton!!.isEnabled)
        screenshot(transfer.window.decorView, "transfer-import-code")
        transfer.rightToolbarButton!!.performClick()
        waitUntil { transfer.text(R.id.descriptionTextView) == "Data transfer has been done." }
        assertEquals(listOf("YR00" to CopicType.copic), CollectionManager.stockCopics.map { it.colorId to it.type })
        // "B05:1" comes back as the ciao kind: the number after the colon sets the type.
        assertEquals(listOf("B05" to CopicType.ciao), CollectionManager.buyCopics.map { it.colorId to it.type })
        assertEquals(mapOf("YR00" to "warm"), CollectionManager.memoMap)
        // A finished import deletes the record it used.
        assertTrue(transferRecords().isEmpty())
        CollectionManager.stockCopics.clear()
        // Clearing memory and reloading from disk proves the import was saved as well as applied.
        CollectionManager.load(transfer)
        assertEquals(listOf("YR00" to CopicType.copic), CollectionManager.stockCopics.map { it.colorId to it.type })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        screenshot(transfer.window.decorView, "transfer-import-done")
        transfer.findViewById<Button>(R.id.okButton).performClick()
        assertTrue(transfer.isFinishing)
    }

    @Test
    fun exportGoesOnWhenTheScreenIsMadeAgain() {
        // The activity is built without an intent.
        val controller = Robolectric.buildActivity(TransferActivity::class.java).setup()
        controller.get().findViewById<Button>(R.id.exportButton).performClick()
        controller.get().supportFragmentManager.executePendingTransactions()
        // The first screen's upload answers after that screen is gone.
        controller.recreate()
        val transfer = controller.get()
        // This wait allows up to 10 seconds, longer than the others, because the answer has to
        // reach a newly made activity.
        waitUntil(10000) { transfer.findViewById<TextView>(R.id.codeTextView)?.text?.isNotEmpty() == true }
        assertEquals("Data uploading has been done.", transfer.text(R.id.titleTextView))
    }

    @Test
    fun importLeftMidwayIsSavedAndADoneImportStaysDoneAfterAPause() {
        // This test builds TransferActivity directly, so it registers Copic for JSON decoding and
        // reads the catalogue itself.
        JSONCoder.registerJSONCodingClass(Copic())
        CopicManager.readJson(RuntimeEnvironment.getApplication())
        val json = """{"stockList":["YR00:2"],"buyList":[],"memoDict":{}}"""
        saveRecord("111111", json)
        saveRecord("222222", json)
        val left = Robolectric.buildActivity(TransferActivity::class.java).setup()
        left.get().importCode("111111")
        left.get().rightToolbarButton!!.performClick()
        left.get().supportFragmentManager.executePendingTransactions()
        // The screen is torn down right after the import is requested. The import must still
        // finish: its record is deleted and the collection is saved.
        left.pause().stop().destroy()
        waitUntil { transferRecords().size == 1 }
        CollectionManager.stockCopics.clear()
        CollectionManager.load(left.get())
        assertEquals(listOf("YR00" to CopicType.copic), CollectionManager.stockCopics.map { it.colorId to it.type })

        val controller = Robolectric.buildActivity(TransferActivity::class.java).setup()
        val transfer = controller.get()
        transfer.importCode("222222")
        transfer.rightToolbarButton!!.performClick()
        waitUntil { transfer.text(R.id.descriptionTextView) == "Data transfer has been done." }
        // The done message must survive a pause and resume and not fall back to an earlier state.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Data transfer has been done.", transfer.text(R.id.descriptionTextView))
    }

    @Test
    fun transferBackCloses() {
        val select = openTransfer()
        screenshot(select.window.decorView, "transfer-select")
        select.leftToolbarButton!!.performClick()
        assertTrue(select.isFinishing)
        // An empty code still opens the import screen, and Back from there closes the activity.
        val import = Robolectric.buildActivity(TransferActivity::class.java).setup().get()
        import.importCode("")
        import.leftToolbarButton!!.performClick()
        assertTrue(import.isFinishing)
    }

    @Test
    fun importRemovesRecordsOlderThanAnHourFirstSoTheirCodeIsUnknown() {
        // Ages of 61 and 59 minutes sit on either side of the one-hour limit.
        saveRecord("111111", ageMinutes = 61)
        saveRecord("222222", ageMinutes = 59)
        val transfer = Robolectric.buildActivity(TransferActivity::class.java).setup().get()
        transfer.importCode("111111")
        transfer.rightToolbarButton!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The indicator going invisible marks the end of the lookup.
        waitUntil { transfer.findViewById<View>(R.id.indicator).visibility == View.INVISIBLE }
        assertEquals("Can't find data on the server.", transfer.text(R.id.descriptionTextView))
        // Only the 59-minute record is left, because the older one was removed before the code was
        // looked up.
        assertEquals(listOf("222222"), transferRecords().map { it.getString("code") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        screenshot(transfer.window.decorView, "transfer-import-unknown")
    }

    @Test
    fun exportCodeAvoidsTakenCodesAfterRemovingRecordsOlderThanAnHour() {
        saveRecord("000005", ageMinutes = 120)
        saveRecord("000007", ageMinutes = 30)
        // The loop below adds 99 records, 900001 to 900099. Together with 483648 they make the
        // newest 100, which leaves 000007 just outside them.
        saveRecord("483648")
        (1..99).forEach { saveRecord("9%05d".format(it)) }
        // Creates UUID's own SecureRandom now, before the queued provider is inserted first, so
        // later UUIDs do not take draws from the queue.
        UUID.randomUUID()
        val provider = object : Provider("QueuedRandom", "1", "test") {}
        provider["SecureRandom.Queued"] = QueuedRandomSpi::class.java.name
        // Int.MIN_VALUE must give 483648 (among the newest 100), 7 is taken by an older record,
        // 5 by a record that is over an hour old and goes first.
        QueuedRandomSpi.draws.addAll(listOf(Int.MIN_VALUE, 7, 5))
        // Position 1 puts this provider first, so a plain SecureRandom() picks the "Queued"
        // algorithm, as the next line checks.
        Security.insertProviderAt(provider, 1)
        try {
            assertEquals("Queued", SecureRandom().algorithm)
            val transfer = Robolectric.buildActivity(TransferActivity::class.java).setup().get()
            transfer.findViewById<Button>(R.id.exportButton).performClick()
            waitUntil { transfer.text(R.id.codeTextView).isNotEmpty() }
            // The third draw, 5, is accepted as 000005 because the record that held it is over an
            // hour old and is removed first.
            assertEquals("000005", transfer.text(R.id.codeTextView))
            // The empty queue shows that exactly three draws were made: two rejected and one
            // accepted.
            assertTrue(QueuedRandomSpi.draws.isEmpty())
            // 101 other records remain: 000007, 483648 and the 99 from the loop. The old 000005 is
            // gone and a new 000005 was saved.
            assertEquals(101, transferRecords().count { it.getString("code") != "000005" })
        } finally {
            Security.removeProvider("QueuedRandom")
            QueuedRandomSpi.draws.clear()
        }
    }

    @Test
    fun importDropsUnknownColoursAndKeepsTheRest() {
        CopicManager.readJson(RuntimeEnvironment.getApplication())
        // Of the four stock entries only "B00:2" is kept; from the buy list only "YR05:1"
        // survives, as ciao, and the memo for B00 is kept.
        CollectionManager.importJsonObject(JSONObject(
            """{"stockList":["B00:2","ZZ99:2","B-09:2","G00"],"buyList":["ZZ99:0","YR05:1"],"memoDict":{"B00":"sky"}}"""))
        assertEquals(listOf("B00" to CopicType.copic), CollectionManager.stockCopics.map { it.colorId to it.type })
        assertEquals(listOf("YR05" to CopicType.ciao), CollectionManager.buyCopics.map { it.colorId to it.type })
        assertEquals(mapOf("B00" to "sky"), CollectionManager.memoMap)
    }
}
