/*
 * Checks the Buy tab of the main screen. The saved collection is seeded with three pens to buy,
 * the activity starts, the third tab button is tapped, and each row is read as its id plus its
 * type. Each row's overflow menu opens in its own popup window, so choose walks the window
 * manager's root views to find the menu's list and clicks an item by its title. After each action,
 * both the visible rows and the saved stock and buy lists are compared.
 */
package com.zalvato.copiccollection_android.buy

import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.collection.childViews
import com.zalvato.copiccollection_android.collection.pen
import com.zalvato.copiccollection_android.collection.savedCopics
import com.zalvato.copiccollection_android.collection.settle
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.CopicType
import com.zalvato.copiccollection_android.startMainActivity
import com.zalvato.copiccollection_android.view.TabBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuyTabTest {
    /**
     * Depth-first search that returns the first ListView at or under view, or null if there is
     * none.
     */
    private fun listIn(view: View): ListView? =
        view as? ListView ?: (view as? ViewGroup)?.childViews()?.firstNotNullOfOrNull { listIn(it) }

    /** Opens the row's menu and taps the item with that title in the popup window it shows. */
    private fun choose(row: View, title: String) {
        row.findViewById<ImageButton>(R.id.moreButton).performClick()
        settle()
        val windows = WindowManagerGlobal.getInstance()
        // The popup is the newest window, so the last root that holds a ListView is taken; last()
        // throws, failing the test, if no window has one.
        val list = windows.viewRootNames.mapNotNull { listIn(windows.getRootView(it)) }.last()
        // Items are matched by title, so the order of the menu does not matter here.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        settle()
    }

    @Test
    fun buyTabListsThePensToBuyAndTheirMenuMarksBoughtOrDeletes() {
        // Stock, buy and memo state are replaced and saved before startup, so the activity loads
        // exactly these three pens.
        CollectionManager.stockCopics = mutableListOf()
        CollectionManager.buyCopics = mutableListOf(pen("B00", CopicType.copic), pen("G05", CopicType.sketch), pen("N-2", CopicType.wide))
        CollectionManager.memoMap = mutableMapOf()
        CollectionManager.save(RuntimeEnvironment.getApplication())
        val activity = startMainActivity().get()

        // Child 2 of the tab bar is the Buy tab.
        activity.findViewById<TabBar>(R.id.tabBar).getChildAt(2).performClick()
        settle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        fun rows() = list.childViews().map { it.findViewById<TextView>(R.id.colorIdTextView).text.toString() + " " + it.findViewById<TextView>(R.id.typeTextView).text }
        assertEquals(listOf("B00 Copic", "G05 Sketch", "N-2 Wide"), rows())

        // Bought moves the pen from the buy list to stock. Saved entries take the form id+Type.
        choose(list.getChildAt(0), "Bought")
        assertEquals(listOf("G05 Sketch", "N-2 Wide"), rows())
        assertEquals(listOf("B00+Copic"), savedCopics("stockList"))
        assertEquals(listOf("G05+Sketch", "N-2+Wide"), savedCopics("buyList"))

        // After the first removal, child 1 is the N-2 row; Delete drops it from the buy list
        // without adding it to stock.
        choose(list.getChildAt(1), "Delete")
        assertEquals(listOf("G05 Sketch"), rows())
        assertEquals(listOf("B00+Copic"), savedCopics("stockList"))
        assertEquals(listOf("G05+Sketch"), savedCopics("buyList"))
    }
}
