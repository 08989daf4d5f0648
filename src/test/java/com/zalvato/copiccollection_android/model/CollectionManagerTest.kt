/*
 * Tests the collection state kept on the shared CollectionManager: the stock and buy lists of
 * pens, the memo map keyed by colour id, and the JSON export and import between them. Before each
 * test, the catalogue is reloaded from the app's assets through CopicManager, and all three
 * collections are replaced with empty ones, because this state otherwise carries over from one
 * test to the next. The two getters read the lists back as "colorId+type" identifiers, so
 * expectations compare plain strings. Imports look ids up in the catalogue, so their results
 * depend on which pens it holds.
 */
package com.zalvato.copiccollection_android.model

import com.zalvato.copiccollection_android.collection.pen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CollectionManagerTest {
    /**
     * These are getters, so each read shows the list as it is now, not as it was when the test
     * object was built.
     */
    private val stock get() = CollectionManager.stockCopics.map { it.identifier }
    private val buy get() = CollectionManager.buyCopics.map { it.identifier }

    @Before
    fun setUp() {
        // The catalogue has to be loaded first, because colour lookups and imports resolve ids
        // against it.
        CopicManager.readJson(RuntimeEnvironment.getApplication())
        // New lists replace whatever an earlier test left, so the tests do not depend on their
        // order.
        CollectionManager.stockCopics = mutableListOf()
        CollectionManager.buyCopics = mutableListOf()
        CollectionManager.memoMap = mutableMapOf()
    }

    @Test
    fun stockAndBuyListsHoldOnePenPerColourAndKind() {
        CollectionManager.addToStock(pen("B00", CopicType.copic))
        // Adding the same colour and kind a second time adds nothing. The same colour with a
        // different kind is a separate entry, appended after the first.
        CollectionManager.addToStock(pen("B00", CopicType.copic))
        CollectionManager.addToStock(pen("B00", CopicType.sketch))
        assertEquals(listOf("B00+Copic", "B00+Sketch"), stock)
        assertTrue(CollectionManager.isStocked(pen("B00", CopicType.copic)))
        // A duplicate that came in with a load goes with the same removal.
        CollectionManager.stockCopics.add(pen("B00", CopicType.copic))
        // Removal takes out every matching entry, not only the first, so only the Sketch pen is
        // left.
        CollectionManager.removeFromStock(pen("B00", CopicType.copic))
        assertEquals(listOf("B00+Sketch"), stock)

        // The buy list keeps the same rule of one entry per colour and kind.
        CollectionManager.addToBuy(pen("G05", CopicType.wide))
        CollectionManager.addToBuy(pen("G05", CopicType.wide))
        assertEquals(listOf("G05+Wide"), buy)
        assertTrue(CollectionManager.willBeBought(pen("G05", CopicType.wide)))
        CollectionManager.removeFromBuy(pen("G05", CopicType.wide))
        assertEquals(emptyList<String>(), buy)
    }

    @Test
    fun aMemoBelongsToAColourIdAndTheLastOneStays() {
        val sky = CopicManager.colorWithColorId("B00")!!
        CollectionManager.setMemo("first", sky)
        CollectionManager.setMemo("second", sky)
        // The second memo for B00 overwrites the first. A memo set on a default-constructed colour
        // adds no entry at all.
        CollectionManager.setMemo("lost", CopicColor())
        assertEquals(mapOf("B00" to "second"), CollectionManager.memoMap)
    }

    @Test
    fun exportedCollectionImportsBack() {
        CollectionManager.stockCopics = mutableListOf(pen("B00", CopicType.copic), pen("B-02", CopicType.wide))
        CollectionManager.buyCopics = mutableListOf(pen("G05", CopicType.sketch))
        CollectionManager.memoMap = mutableMapOf("B05" to "warm")
        val exported = CollectionManager.exportJsonObject()
        // Each pen is written as "colorId:rawValue", using the kind numbers checked in
        // CopicManagerTest: copic 2, wide 3, sketch 0.
        assertEquals("""["B00:2","B-02:3"]""", exported.getJSONArray("stockList").toString())
        assertEquals("""["G05:0"]""", exported.getJSONArray("buyList").toString())

        // Calling setUp again clears everything, so the import is shown to rebuild the lists. The
        // export is also reparsed from its text, so the data goes through real JSON.
        setUp()
        CollectionManager.importJsonObject(JSONObject(exported.toString()))
        assertEquals(listOf("B00+Copic", "B-02+Wide"), stock)
        assertEquals(listOf("G05+Sketch"), buy)
        assertEquals(mapOf("B05" to "warm"), CollectionManager.memoMap)
    }

    @Test
    fun importSkipsWhatTheCatalogueLacksAndStopsAtABadKind() {
        // Four stock entries are skipped: B-09 has no Copic pen, X1 is not in the catalogue,
        // "B:0:1" is dropped, and so is the bare number. "N-2:3" becomes a Wide pen. The memo
        // whose value is a number is dropped.
        CollectionManager.importJsonObject(JSONObject(
            """{"stockList":["B00:2","B-09:2","X1:0","B:0:1",5],"buyList":["N-2:3"],"memoDict":{"B00":"x","G00":3}}"""))
        assertEquals(listOf("B00+Copic"), stock)
        assertEquals(listOf("N-2+Wide"), buy)
        assertEquals(mapOf("B00" to "x"), CollectionManager.memoMap)

        // The stock list is replaced before the bad kind in the buy list ends the import.
        assertThrows(NumberFormatException::class.java) {
            // The kind "x" cannot be read as a number, so the import throws NumberFormatException.
            CollectionManager.importJsonObject(JSONObject("""{"stockList":["G05:0"],"buyList":["B00:x"],"memoDict":{}}"""))
        }
        // By the time it throws, the stock list already holds G05 Sketch. The buy list and the
        // memos still hold the previous import's values.
        assertEquals(listOf("G05+Sketch"), stock)
        assertEquals(listOf("N-2+Wide"), buy)
        assertEquals(mapOf("B00" to "x"), CollectionManager.memoMap)
    }
}
