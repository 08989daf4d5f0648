/*
 * Round-trips values through the jp.sydatix.json archiver: Copic objects registered with
 * JSONCoder, nested lists, maps of strings, and numbers, read from a file or from a string. In the
 * text, a "#class" key names which registered class to build. describe turns each pen into a
 * "Copic colorId type" string and recurses into lists, so results compare as plain data.
 */
package com.zalvato.copiccollection_android.model

import com.zalvato.copiccollection_android.collection.pen
import jp.sydatix.json.JSONArchiver
import jp.sydatix.json.JSONCoder
import jp.sydatix.json.JSONUnarchiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JSONCoderTest {
    private fun describe(value: Any?): Any? = when (value) {
        is Copic -> "Copic ${value.colorId} ${value.type}"
        is List<*> -> value.map { describe(it) }
        else -> value
    }

    @Before
    fun register() = JSONCoder.registerJSONCodingClass(Copic())

    @Test
    fun anArchivedCollectionUnarchivesWithItsPensListsAndTexts() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "root.json")
        // A pen with no colour id still archives, and its id comes back as null.
        val noId = Copic().also { it.type = CopicType.wide }
        JSONArchiver.archiveRootObject(hashMapOf<String, Any>(
            "pens" to arrayListOf(pen("B00", CopicType.copic), noId),
            "nested" to arrayListOf(arrayListOf("a", pen("G05", CopicType.ciao))),
            "memos" to hashMapOf("B00" to "42", "B05" to "3.5", "G00" to "Sky"),
            "count" to 7), file)

        val root = JSONUnarchiver.unarchivedObjectWithFile(file) as Map<*, *>
        assertEquals(listOf("Copic B00 Copic", "Copic null Wide"), describe(root["pens"]))
        assertEquals(listOf(listOf("a", "Copic G05 Ciao")), describe(root["nested"]))
        // Memo texts stay texts, digits or not.
        assertEquals(mapOf("B00" to "42", "B05" to "3.5", "G00" to "Sky"), root["memos"])
        // A small whole number comes back as an Int.
        assertEquals(7, root["count"])
        // Every read closes its file.
        val open = File("/proc/self/fd").list()!!.size
        repeat(20) { JSONUnarchiver.unarchivedObjectWithFile(file) }
        assertTrue(File("/proc/self/fd").list()!!.size < open + 10)
    }

    @Test
    fun unarchivingDropsUnknownClassesAndGivesNullForBrokenText() {
        // The unknown "Pencil" entry is left out of the list entirely, not kept as null. The
        // out-of-range type 9 reads back as Sketch, as CopicType.valueOf(9) does.
        val list = JSONUnarchiver.unarchivedObjectWithString("""[{"#class":"Pencil"},{"#class":"Copic","colorId":"G05","type":9},3]""")
        assertEquals(listOf("Copic G05 Sketch", 3), describe(list))
        assertEquals("Copic N-2 Wide", describe(JSONUnarchiver.unarchivedObjectWithString("""{"#class":"Copic","colorId":"N-2","type":3}""")))
        // Malformed text gives null instead of throwing.
        assertNull(JSONUnarchiver.unarchivedObjectWithString("{broken"))
        // Fractions and numbers past Int's range come back whole, as Doubles.
        assertEquals(mapOf("n" to 7, "ratio" to 2.5, "big" to 5.0E9), JSONUnarchiver.unarchivedObjectWithString("""{"n":7,"ratio":2.5,"big":5000000000}"""))
    }
}
