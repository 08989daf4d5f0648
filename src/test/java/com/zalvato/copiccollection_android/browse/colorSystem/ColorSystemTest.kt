/*
 * Drives the colour-system chart under Robolectric, either opened from the Browse tab's System
 * button or started on its own with a saved mode and display. Each test starts from an emptied
 * collection and a fresh SampleServer, stocks sketch pens by id, then reads rows of the large list
 * or cells of the small grid. The chart is built from the intent that the Browse click recorded,
 * so any result it sets on finishing is handed back to the Browse screen by hand with
 * receiveResult. Mode and display are checked as enum ordinals stored under two preference keys.
 */
package com.zalvato.copiccollection_android.browse.colorSystem

import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvato.copiccollection_android.MainActivity
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.browse.SampleServer
import com.zalvato.copiccollection_android.browse.clearCollection
import com.zalvato.copiccollection_android.browse.colorSystemRequestCode
import com.zalvato.copiccollection_android.browse.drag
import com.zalvato.copiccollection_android.browse.settle
import com.zalvato.copiccollection_android.browse.startBrowse
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.Copic
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType
import com.zalvato.copiccollection_android.screenshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ColorSystemTest {
    /**
     * Created anew in setUp and stopped in tearDown, so no instance carries over from one test to
     * the next.
     */
    private lateinit var server: SampleServer

    @Before
    fun setUp() {
        // The collection outlives a single test, so it is emptied first; the stock and buy lists
        // asserted below then hold only what each test adds.
        clearCollection()
        server = SampleServer()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Builds a sketch pen with only colorId and type set; stock adds one such pen per id, in the
     * order given.
     */
    private fun sketch(id: String) = Copic().also { it.colorId = id; it.type = CopicType.sketch }
    private fun stock(vararg ids: String) = ids.forEach { CollectionManager.addToStock(sketch(it)) }

    /** Taps the System button of the Browse tab and starts the chart with the intent it sent. */
    private fun openChart(activity: MainActivity): Pair<ActivityController<ColorSystemActivity>, ShadowActivity.IntentForResult> {
        // The click only records the intent. The chart is then built from that same intent so its
        // extras reach it, and the intent is returned so the chart's result can later be routed
        // back with receiveResult.
        activity.browseFragment.requireView().findViewById<Button>(R.id.colorSystemButton).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // Fails early if the button started any other activity; the intent must name an explicit
        // component for the !! to hold.
        assertEquals(ColorSystemActivity::class.java.name, started.intent.component!!.className)
        val chart = Robolectric.buildActivity(ColorSystemActivity::class.java, started.intent).setup()
        settle()
        return chart to started
    }

    /** Starts the chart alone, with the catalogue loaded and the mode and display saved before. */
    private fun startChart(mode: ColorSystemMode, display: ColorSystemDisplay): ColorSystemActivity {
        val app = RuntimeEnvironment.getApplication()
        // No MainActivity runs in this path, so the catalogue is loaded directly before the chart
        // is built.
        CopicManager.readJson(app)
        // commit writes synchronously, so both values are stored before the activity is set up;
        // each is saved as its enum ordinal.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("ColorSystemMode", mode.ordinal).putInt("ColorSystemDisplay", display.ordinal).commit()
        val chart = Robolectric.buildActivity(ColorSystemActivity::class.java).setup().get()
        settle()
        return chart
    }

    /**
     * Matches on the tag rather than the child position, because a scrolled grid's first child
     * need not be index 0; first throws if the cell with that index is not laid out.
     */
    private fun cell(grid: RecyclerView, index: Int) = (0 until grid.childCount).map { grid.getChildAt(it) }.first { it.tag == index }
    /**
     * A RecyclerView binds only the rows near the viewport, so each position is scrolled into view
     * before its holder is looked up. Rows without an idTextView fall back to nameTextView, which
     * is how single-letter entries such as "G" and "N" are read.
     */
    private fun ids(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        list.scrollToPosition(it)
        settle()
        list.findViewHolderForAdapterPosition(it)!!.itemView.let { row ->
            (row.findViewById<TextView>(R.id.idTextView) ?: row.findViewById(R.id.nameTextView)).text.toString()
        }
    }

    @Test
    fun tapOnColourReturnsItAndBrowseSelectsIt() {
        val activity = startBrowse().get()
        val (chart, started) = openChart(activity)
        screenshot(chart.get().window.decorView, "chart_large")
        val list = chart.get().findViewById<RecyclerView>(R.id.largeRecyclerView)
        // With the catalogue used here, position 13 of the full large list holds G05. Scrolling
        // first makes sure its holder exists.
        list.scrollToPosition(13)
        settle()
        val row = list.findViewHolderForAdapterPosition(13)!!.itemView
        assertEquals("G05", row.findViewById<TextView>(R.id.idTextView).text.toString())
        row.performClick()
        assertTrue(chart.get().isFinishing)
        val result = shadowOf(chart.get())
        // The chart's result is not delivered to the caller on its own, so its code and intent are
        // passed to the Browse activity by hand, under the original request intent.
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        settle(activity.window.decorView)
        assertEquals("G05", activity.browseFragment.requireView().findViewById<TextView>(R.id.colorIdTextView).text.toString())
        assertEquals("G05", activity.browseFragment.selectedColor!!.colorId)
    }

    @Test
    fun modesAndDisplayAreKeptInPreferences() {
        // G-02 is both stocked and on the buy list, while N05 is only stocked, so Buy mode shows a
        // subset of Stock mode.
        stock("G-02", "N05")
        CollectionManager.addToBuy(sketch("G-02"))
        val activity = startBrowse().get()
        var chart = openChart(activity).first.get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(chart)
        fun large() = chart.findViewById<RecyclerView>(R.id.largeRecyclerView)
        fun small() = chart.findViewById<RecyclerView>(R.id.smallRecyclerView)
        // In the default mode and display, the large list shows all 25 entries.
        assertEquals(25, large().adapter!!.itemCount)

        chart.findViewById<Button>(R.id.listStockButton).performClick()
        settle()
        // Stock mode puts a single-letter entry before each group of stocked pens, which gives
        // four rows for two pens.
        assertEquals(listOf("G", "G-02", "N", "N05"), ids(large()))
        chart.findViewById<ImageButton>(R.id.listBuyButton).performClick()
        settle()
        assertEquals(listOf("G", "G-02"), ids(large()))
        assertEquals(ColorSystemMode.BUY.ordinal, prefs.getInt("ColorSystemMode", -1))

        // Display and mode are both switched before a single settle; in All mode the small grid
        // holds 20 cells.
        chart.findViewById<ImageButton>(R.id.displaySmallButton).performClick()
        chart.findViewById<Button>(R.id.listAllButton).performClick()
        settle()
        assertEquals(View.GONE, large().visibility)
        assertEquals(View.VISIBLE, small().visibility)
        assertEquals(20, small().adapter!!.itemCount)
        screenshot(chart.window.decorView, "chart_small")
        // Stock is the last mode chosen before leaving, so the reopened chart must come back in
        // Small display and Stock mode, read from the preferences.
        chart.findViewById<Button>(R.id.listStockButton).performClick()
        chart.findViewById<Button>(R.id.backButton).performClick()
        assertTrue(chart.isFinishing)

        chart = openChart(activity).first.get()
        assertEquals(View.VISIBLE, small().visibility)
        // Small cells are plain TextViews. Only the two stocked ids appear, with no single-letter
        // entries.
        assertEquals(listOf("G-02", "N05"), (0 until small().childCount).map { (small().getChildAt(it) as TextView).text.toString() })
        chart.findViewById<ImageButton>(R.id.displayLargeButton).performClick()
        settle()
        assertEquals(View.VISIBLE, large().visibility)
        assertEquals(ColorSystemDisplay.LARGE.ordinal, prefs.getInt("ColorSystemDisplay", -1))
    }

    @Test
    @Config(qualifiers = "w240dp-h400dp-xhdpi")
    fun smallGridScrollsWithinItsContent() {
        stock("B00", "YR00", "G00", "RV00", "N00", "N-2")
        val grid = startChart(ColorSystemMode.STOCK, ColorSystemDisplay.SMALL).findViewById<RecyclerView>(R.id.smallRecyclerView)
        // On this smaller screen the grid is narrower than five cells but taller than two, so only
        // the columns have room to scroll.
        assertTrue(grid.width < 5 * cell(grid, 0).width && grid.height > 2 * cell(grid, 0).height)
        // A 1000 px drag in each direction overshoots the content, so the positions asserted below
        // test the clamping, not the drag distance.
        drag(grid, -1000f, -1000f)
        settle()
        // Columns scroll until the last one meets the right edge; the two rows fit, so they stay.
        assertEquals(grid.width, cell(grid, 8).right)
        assertEquals(0, cell(grid, 8).top)
        // Dragging back by the same amount must return cell 0 exactly to the top-left corner.
        drag(grid, 1000f, 1000f)
        settle()
        assertEquals(0, cell(grid, 0).left)
        assertEquals(0, cell(grid, 0).top)
    }

    @Test
    fun smallGridTapReturnsTheColourAndNothingOnABlankCell() {
        // Three stocked pens fill three cells, and the fourth cell, index 3, is blank.
        stock("B00", "B-02", "G00")
        val chart = startChart(ColorSystemMode.ALL, ColorSystemDisplay.SMALL)
        val grid = chart.findViewById<RecyclerView>(R.id.smallRecyclerView)
        // The chart opens in All mode and is switched to Stock with its button.
        chart.findViewById<Button>(R.id.listStockButton).performClick()
        settle()
        assertEquals(listOf("B00", "B-02", "G00", ""), (0..3).map { (cell(grid, it) as TextView).text.toString() })
        // A tap on the blank cell must neither finish the chart nor set a result.
        cell(grid, 3).performClick()
        assertFalse(chart.isFinishing)
        assertNull(shadowOf(chart).resultIntent)
        cell(grid, 2).performClick()
        assertTrue(chart.isFinishing)
        // On success the chart reports colorSystemRequestCode as its result code and puts the
        // chosen id in the colorId extra.
        assertEquals(colorSystemRequestCode, shadowOf(chart).resultCode)
        assertEquals("G00", shadowOf(chart).resultIntent.getStringExtra("colorId"))
    }
}
