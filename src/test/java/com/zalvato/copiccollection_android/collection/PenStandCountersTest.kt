/*
 * Checks the stand counter's background against four drawables, at counts on and just past each
 * threshold. Each step fills stock with that many copies of one pen, empties the buy list and
 * builds a fresh PenStandView. The counter text and background are then read from that new view.
 * The checked points give background 0 up to 100, 1 for 101 to 250, 2 for 251 to 500 and 3 from
 * 501.
 */
package com.zalvato.copiccollection_android.collection

import android.graphics.drawable.BitmapDrawable
import android.widget.TextView
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.collection.view.PenStandView
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PenStandCountersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun readCatalogue() {
        // The catalogue is read before any PenStandView is built from it, and buyCopics is emptied
        // so the previous test's buy list is not carried over.
        CopicManager.readJson(app)
        CollectionManager.buyCopics = mutableListOf()
    }

    @Test
    fun theStockCounterChangesColourAtItsThresholds() {
        val backgrounds = listOf(R.drawable.pen_number_background0, R.drawable.pen_number_background1,
            R.drawable.pen_number_background2, R.drawable.pen_number_background3)
        // Pairs are (pen count, index into backgrounds). For example, 251 pens must show
        // background 2 and 250 pens background 1.
        for ((count, background) in listOf(100 to 0, 101 to 1, 250 to 1, 251 to 2, 500 to 2, 501 to 3)) {
            CollectionManager.stockCopics = MutableList(count) { pen("B00", CopicType.copic) }
            // A new view is built each round, so the count must be read when the view is created.
            val label = PenStandView(app).findViewById<TextView>(R.id.numberOfPensTextView)
            assertEquals("$count", label.text)
            val expected = app.resources.getDrawable(backgrounds[background], null) as BitmapDrawable
            // Drawables are compared by bitmap pixels, since the label's background is a different
            // object from the one loaded here.
            assertTrue((label.background as BitmapDrawable).bitmap.sameAs(expected.bitmap))
        }
    }
}
