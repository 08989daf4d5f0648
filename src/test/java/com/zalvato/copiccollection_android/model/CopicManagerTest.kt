/*
 * Checks the catalogue that CopicManager reads from the app's assets before each test: colours,
 * pens by colour and kind, and categories. It also checks the colour maths (Lab and RGB
 * conversion, Lab distance, luminance), the complementary colour search and the CopicType enum.
 * The expected counts (20 colours, 70 pens, five categories) and the colour ids come from the test
 * assets, so changing those files means changing these numbers.
 */
package com.zalvato.copiccollection_android.model

import android.content.Context
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CopicManagerTest {
    @Before
    fun readCatalogue() = CopicManager.readJson(RuntimeEnvironment.getApplication())

    /**
     * Returns the identifiers of every pen of one colour, in the order copicsWithColorId gives
     * them.
     */
    private fun ids(colorId: String) = CopicManager.copicsWithColorId(colorId).map { it.identifier }

    @Test
    fun catalogueBuildsColoursPensAndCategoriesFromTheAssets() {
        // The colour indices run from 0 to 19 with no gap or repeat, whatever order copicColors
        // keeps them in.
        assertEquals((0 until 20).toList(), CopicManager.copicColors.map { it.colorIndex }.sorted())
        assertEquals(70, CopicManager.copics.size)
        assertEquals(listOf("B00+Copic", "B00+Sketch", "B00+Ciao", "B00+Various Ink"), ids("B00"))
        assertEquals(listOf("B-09+Sketch", "B-09+Various Ink"), ids("B-09"))
        // Asking for a kind that a colour lacks gives null, not a pen.
        assertNull(CopicManager.copicWithColorIdAndType("B-09", CopicType.copic))

        val harbour = CopicManager.colorWithColorId("B-02")!!
        assertEquals("Harbour", harbour.name)
        // The flags follow which kinds exist for the colour. Harbour has every kind except Ciao.
        assertEquals(listOf(true, true, false, true, true),
            listOf(harbour.hasCopic, harbour.hasSketch, harbour.hasCiao, harbour.hasWide, harbour.hasVairousInk))
        // Fills are keyed without the first hyphen: B-02 is painted with B02's Lab.
        assertEquals(colorWithLab(81.55, -4.44, -15.43), harbour.color)
        // This is the same fill written as a packed ARGB integer with full alpha.
        assertEquals(0xFFB1CEE7.toInt(), harbour.color)

        assertEquals(listOf("B Blue", "YR Yellow Red", "G Green", "RV Red Violet", "N Neutral Gray"),
            CopicManager.categories.map { "${it.identifier} ${it.name}" })
        // A category keeps its colour ids in the order its list in the assets gives them.
        assertEquals(listOf("N00", "N-2", "N05", "N-9"), CopicManager.categories.last().colorIds)
        assertEquals("N", CopicManager.categoryWithColorId("N-2")?.identifier)
        val blues = CopicManager.copicsWithCategory(CopicManager.categories.first()).map { it.identifier }
        // A category's pens come colour by colour in the category's order. Within each colour they
        // follow the same order as copicsWithColorId.
        assertEquals(ids("B00") + ids("B-02") + ids("B05") + ids("B-09"), blues)

        // A list under a category that is not declared is passed over; the others are still filled.
        CopicManager::class.java.getDeclaredMethod("createCategories", Context::class.java, JSONArray::class.java, JSONObject::class.java)
            .apply { isAccessible = true }
            .invoke(CopicManager, RuntimeEnvironment.getApplication(), JSONArray("""[{"id":"B","name":"Blue"}]"""), JSONObject("""{"X":["X1"],"B":["B00"]}"""))
        // createCategories replaces the whole category list, so only Blue with B00 is left. The
        // @Before reload restores the full list for the next test.
        assertEquals(listOf(listOf("B00")), CopicManager.categories.map { it.colorIds })
    }

    @Test
    fun coloursConvertBetweenLabAndRgbAndDistanceIsMeasuredInLab() {
        // Channels are truncated, so white's blue comes out one short.
        assertEquals(0xFFFFFFFE.toInt(), colorWithLab(100.0, 0.0, 0.0))
        assertEquals(Color.BLACK, colorWithLab(0.0, 0.0, 0.0))
        // rgbWithColor gives each channel as a fraction of 255. Here that is 1, 128/255 and 0.
        assertEquals(Triple(1.0, 128 / 255.0, 0.0), CopicManager.rgbWithColor(0xFFFF8000.toInt()))
        // A Lab colour turned into ARGB and back lands within about a unit, because the channels
        // are cut to 8 bits on the way.
        val lab = CopicManager.labWithColor(colorWithLab(60.0, 20.0, -30.0))
        assertEquals(60.0, lab.first, 0.5)
        assertEquals(20.0, lab.second, 1.0)
        assertEquals(-30.0, lab.third, 1.0)
        // Black and white are 100 apart, the whole span of L.
        assertEquals(100.0, CopicManager.distance(Color.BLACK, Color.WHITE), 0.01)
        assertEquals(1.0, luminance(Color.WHITE), 0.001)
        assertEquals(0.0, luminance(Color.BLACK), 0.0)
    }

    @Test
    fun complementaryColoursLieAcrossTheHueCircleNearestFirst() {
        fun complements(colorId: String) =
            CopicManager.complementaryColorsWithColor(CopicManager.colorWithColorId(colorId)!!).map { it.colorId }
        // For G05 only RV colours are returned, nearest first.
        assertEquals(listOf("RV05", "RV-02", "RV-09", "RV00"), complements("G05"))
        // A grey has hue 0, so its opposite is cyan-blue; only the pale blues are close enough.
        assertEquals(listOf("B00", "B-02"), complements("N05"))
        // A pale cyan turns to just below hue 1, next to the greys' hue 0 across the wrap.
        val cyan = CopicColor().apply { colorId = "C"; color = Color.rgb(180, 220, 215) }
        assertEquals(listOf("N-2", "N05", "N00", "N-9"), CopicManager.complementaryColorsWithColor(cyan).map { it.colorId })
    }

    @Test
    fun penKindsKeepTheirNamesAndValues() {
        // The raw values follow this order. CollectionManager's export writes these numbers after
        // each colour id.
        assertEquals(listOf(0, 1, 2, 3, 4), listOf(CopicType.sketch, CopicType.ciao, CopicType.copic, CopicType.wide, CopicType.variousInk).map { it.rawValue })
        for (type in CopicType.values()) {
            assertEquals(type, CopicType.valueOf(type.rawValue))
            assertEquals(type, CopicType.valueWithName(type.toString()))
            // Under the test's resources, the localized name matches toString.
            assertEquals(type.toString(), type.toLocalizedString(RuntimeEnvironment.getApplication().resources))
        }
        // An unknown raw value falls back to sketch. So does a name that differs only in case from
        // the display name "Various Ink".
        assertEquals(CopicType.sketch, CopicType.valueOf(9))
        assertEquals(CopicType.sketch, CopicType.valueWithName("various ink"))
    }
}
