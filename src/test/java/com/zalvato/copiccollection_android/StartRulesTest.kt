/*
 * Robolectric tests of what MainActivity does at start. Tapping a tab must switch the shown
 * fragment and mark one icon. A saved collection must be read back after a restart. Pen images
 * must be made only once and then reused. A recreate during that work must end without uncaught
 * exceptions. Each test begins from an empty in-memory collection.
 */
package com.zalvato.copiccollection_android

import android.view.View
import com.zalvato.copiccollection_android.collection.settle
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.Copic
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType
import com.zalvato.copiccollection_android.model.PenImageManager
import com.zalvato.copiccollection_android.view.TabBar
import jp.sydatix.json.JSONCoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRulesTest {
    /**
     * Runs before each test and replaces the three collection stores with new empty ones, so data
     * from an earlier test in the same process cannot show up.
     */
    @Before
    fun clearCollection() {
        CollectionManager.stockCopics = mutableListOf()
        CollectionManager.buyCopics = mutableListOf()
        CollectionManager.memoMap = mutableMapOf()
    }

    @Test
    fun aTapOnATabIconShowsThatTabAndMarksTheIcon() {
        val activity = startMainActivity().get()
        val tabBar = activity.findViewById<TabBar>(R.id.tabBar)
        // Taps icons 2, 1 and 0 in that order, so each tap moves away from a tab already shown.
        for (index in listOf(2, 1, 0)) {
            tabBar.getChildAt(index).performClick()
            settle()
            assertSame(activity.segments[index], activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer))
            assertSame(activity.segments[index].tabBarItem, tabBar.selectedItem)
            // Exactly one icon may have a background, the tapped one: for index 2 the filter must
            // give [2].
            assertEquals(listOf(index), (0 until tabBar.childCount).filter { tabBar.getChildAt(it).background != null })
        }
    }

    @Test
    fun theCollectionSavedBeforeARestartComesBackWithTheNextStart() {
        val controller = startMainActivity()
        // Saves one Copic-kind pen in stock, one Sketch pen to buy, and two memos keyed by colour
        // id, for B05 and B00.
        CollectionManager.addToStock(CopicManager.copicWithColorIdAndType("B00", CopicType.copic)!!)
        CollectionManager.addToBuy(CopicManager.copicWithColorIdAndType("G05", CopicType.sketch)!!)
        CollectionManager.setMemo("42", CopicManager.colorWithColorId("B05")!!)
        CollectionManager.setMemo("Sky at noon", CopicManager.colorWithColorId("B00")!!)
        // Written to storage before the activity is torn down; the next start can only read back
        // what is stored here.
        CollectionManager.save(controller.get())
        controller.pause().stop().destroy()

        // A new process holds no collection and knows no JSON classes until the start registers Copic.
        clearCollection()
        (JSONCoder::class.java.getDeclaredField("stringClassMap").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        startMainActivity()
        // The cast to Any makes the type check run at runtime rather than be assumed from the
        // list's element type.
        assertTrue(CollectionManager.stockCopics.all { (it as Any) is Copic })
        // Identifiers join colour id and kind, so B00 with the Copic kind reads B00+Copic.
        assertEquals(listOf("B00+Copic"), CollectionManager.stockCopics.map { it.identifier })
        assertEquals(listOf("G05+Sketch"), CollectionManager.buyCopics.map { it.identifier })
        // memoMap maps colour id to text, the reverse of setMemo's argument order.
        assertEquals(mapOf("B05" to "42", "B00" to "Sky at noon"), CollectionManager.memoMap)
    }

    /** Starts MainActivity and tells whether the pen generation showed its progress on the way. */
    private fun start(): Pair<ActivityController<MainActivity>, Boolean> {
        // Unlike startMainActivity, this checks the progress view on every looper turn until the
        // tabs exist, and remembers whether it was ever VISIBLE.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var generating = false
        waitUntil {
            // The safe call turns a missing indicator view into a false check instead of a crash.
            if (controller.get().findViewById<View>(R.id.indicator)?.visibility == View.VISIBLE) generating = true
            controller.get().segments.isNotEmpty()
        }
        return controller to generating
    }

    @Test
    fun aSecondStartSkipsThePenGeneration() {
        // The first start in a test has no pen images, so progress must show.
        val (first, generated) = start()
        assertTrue(generated)
        // Two files per pen: with N pens the pen folder must hold 2N entries.
        assertEquals(2 * CopicManager.copics.size, PenImageManager.penDir(first.get()).list()!!.size)
        first.pause().stop().destroy()

        // The second start finds the first start's images and must never show the progress view.
        val (_, generatedAgain) = start()
        assertFalse(generatedAgain)
    }

    @Test
    fun aRestartWhileThePenImagesAreMadeGoesOnWithoutACrash() {
        // Uncaught main-thread exceptions are collected rather than ending the run, so a crash
        // from the old activity shows up in the assertion.
        val crashes = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        main.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            // The recreate waits until generation is under way, so the first activity is destroyed
            // mid-generation.
            waitUntil { controller.get().findViewById<View>(R.id.indicator)?.visibility == View.VISIBLE }
            controller.recreate()
            waitUntil { controller.get().segments.isNotEmpty() }
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            // The old handler is put back even on failure, so later tests are unaffected.
            main.uncaughtExceptionHandler = handler
        }
    }
}
