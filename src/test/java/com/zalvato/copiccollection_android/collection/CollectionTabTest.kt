/*
 * Drives the collection tab of MainActivity through its pen stand, sections, pen buttons, pen-kind
 * editor and camera button, checking both the screen and what is persisted. setUp writes a small
 * collection to disk and then empties the in-memory lists, so every test sees the app load it on
 * start. The shared helpers pen, settle, childViews and savedCopics are public, top-level and
 * visible to the other tests in the package. settle advances the main looper's clock so gestures
 * and animations complete. savedCopics reads collection.json back to check what
 * CollectionManager.save wrote.
 */
package com.zalvato.copiccollection_android.collection

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.zalvato.copiccollection_android.MainActivity
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.buy.BuyFragment
import com.zalvato.copiccollection_android.camera.CameraActivity
import com.zalvato.copiccollection_android.collection.view.PenButton
import com.zalvato.copiccollection_android.collection.view.PenCalloutView
import com.zalvato.copiccollection_android.collection.view.PenSectionView
import com.zalvato.copiccollection_android.collection.view.PenStandMode
import com.zalvato.copiccollection_android.collection.view.PenStandView
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.Copic
import com.zalvato.copiccollection_android.model.CopicType
import com.zalvato.copiccollection_android.screenshot
import com.zalvato.copiccollection_android.startMainActivity
import com.zalvato.copiccollection_android.view.SegmentedControl
import com.zalvato.copiccollection_android.waitUntil
import jp.sydatix.json.JSONUnarchiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Builds a Copic with only colorId and type set. That is enough for the identifiers ("B00+Copic")
 * and counts checked here.
 */
fun pen(colorId: String, type: CopicType) = Copic().also { it.colorId = colorId; it.type = type }

/** Runs the main looper with the clock moving, so frames, animations and gesture timeouts pass. */
fun settle(millis: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Returns the children in index order.
 */
fun ViewGroup.childViews(): List<View> = (0 until childCount).map { getChildAt(it) }

/** The lists CollectionManager.save last wrote, as "colorId+Kind". */
fun savedCopics(key: String): List<String> {
    // Reads the file that CollectionManager.save writes in the app's files directory. Each listed
    // Copic is turned into its identifier, such as "B05+Copic".
    val file = File(RuntimeEnvironment.getApplication().filesDir, "collection.json")
    return ((JSONUnarchiver.unarchivedObjectWithFile(file) as Map<*, *>)[key] as List<*>).map { (it as Copic).identifier }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CollectionTabTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The getters re-read state on every use, so they stay correct after the activity is recreated
     * through controller.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The tab on screen is whatever fragment sits in fragmentContainer; the cast fails if another
     * tab is showing.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as CollectionFragment
    private val stand get() = fragment.requireView().findViewById<PenStandView>(R.id.penStandView)

    /**
     * Finds a section by its category identifier, such as "B" or "G"; first throws if the stand
     * has no such section.
     */
    private fun section(id: String) = stand.childViews().filterIsInstance<PenSectionView>().first { it.category?.identifier == id }
    private fun buttons(section: PenSectionView) = section.childViews().filterIsInstance<PenButton>()
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * Reads the section's three counters in a fixed order: total, in stock, to buy.
     */
    private fun counts(section: PenSectionView) = listOf(R.id.totalTextView, R.id.stockTextView, R.id.buyTextView).map { text(section, it) }

    /**
     * Opening is asynchronous. The test settles, then waits until every pen button's background
     * image has been drawn, then settles again so the layout finishes.
     */
    private fun open(section: PenSectionView) {
        section.findViewById<ImageButton>(R.id.backgroundImageButton).performClick()
        settle()
        waitUntil { buttons(section).all { it.findViewById<ImageView>(R.id.backgroundImageView).drawable != null } }
        settle()
    }

    /**
     * Both events share one down time, and the clock advances by holdMillis between them. That is
     * how a long press is told apart from a tap.
     */
    private fun press(view: View, holdMillis: Long = 0) {
        val down = SystemClock.uptimeMillis()
        // (20, 20) is in the view's own coordinates, near its top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        settle(holdMillis)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20f, 20f, 0))
    }

    private fun showAll() {
        // Segment index 1 is the "all pens" mode; index 0 is stock only.
        fragment.requireView().findViewById<SegmentedControl>(R.id.segmentedControl).buttons[1].performClick()
        settle()
    }

    @Before
    fun setUp() {
        // The collection the app starts with: two pens in stock, one on the buy list.
        CollectionManager.stockCopics = mutableListOf(pen("B00", CopicType.copic), pen("B-02", CopicType.wide))
        CollectionManager.buyCopics = mutableListOf(pen("G05", CopicType.sketch))
        CollectionManager.memoMap = mutableMapOf()
        // The collection is saved to disk and the in-memory lists are then emptied, so the numbers
        // the tests see come from the app loading the file at start.
        CollectionManager.save(app)
        CollectionManager.stockCopics = mutableListOf()
        CollectionManager.buyCopics = mutableListOf()
        // startMainActivity returns the controller, which is kept so tests can tear the activity
        // down and start it again.
        controller = startMainActivity()
        settle()
    }

    @Test
    fun stockAllSegmentSwitchesThePenStandAndIsKept() {
        assertEquals(PenStandMode.STOCK, stand.mode)
        // In stock mode the B section counts only pens in stock: B00 and B-02.
        assertEquals("2", text(section("B"), R.id.totalTextView))
        showAll()
        // The chosen segment is persisted under "CollectionSegmentIndexKey", and a restart below
        // restores it.
        assertEquals(1, prefs.getInt("CollectionSegmentIndexKey", 0))
        assertEquals(PenStandMode.ALL, stand.mode)
        // In all mode the B section counts every catalogue entry shown, 14, rather than only the
        // two in stock.
        assertEquals("14", text(section("B"), R.id.totalTextView))

        // Destroys the activity and starts a new one, so what comes back has to come from the
        // saved preference.
        controller.pause().stop().destroy()
        controller = startMainActivity()
        settle()
        assertEquals(1, fragment.requireView().findViewById<SegmentedControl>(R.id.segmentedControl).selectedIndex)
        assertEquals(PenStandMode.ALL, stand.mode)
    }

    @Test
    fun sectionsOpenAndCloseAndCountTheCollection() {
        showAll()
        // The stand-wide counter shows the pens in stock (B00 and B-02), whatever the mode.
        assertEquals("2", text(stand, R.id.numberOfPensTextView))
        assertEquals(listOf("14", "2", "0"), counts(section("B")))
        // G has no stock; its one to-buy pen is G05 from setUp.
        assertEquals(listOf("14", "0", "1"), counts(section("G")))

        val b = section("B")
        open(b)
        assertEquals(14, buttons(b).size)
        // Tapping an open section's background again closes it and removes all its pen buttons.
        b.findViewById<ImageButton>(R.id.backgroundImageButton).performClick()
        settle()
        assertEquals(0, buttons(b).size)

        open(b)
        open(section("YR"))
        screenshot(activity.window.decorView, "collection_all")
    }

    @Test
    fun tapStocksDoubleTapMarksToBuyLongPressShowsTheColourInBrowse() {
        showAll()
        val b = section("B")
        open(b)
        // Picks the button for the Copic kind of B05, which starts neither in stock nor on the buy
        // list.
        val button = buttons(b).first { it.copic!!.identifier == "B05+Copic" }

        // A single tap adds the pen to stock. The stand counter rises from 2 to 3, and the saved
        // stock list gets B05 appended at the end.
        press(button)
        settle()
        assertTrue(button.isPushed)
        assertEquals("3", text(stand, R.id.numberOfPensTextView))
        assertEquals(listOf("14", "3", "0"), counts(b))
        assertEquals(listOf("B00+Copic", "B-02+Wide", "B05+Copic"), savedCopics("stockList"))

        // Two presses 100 ms apart form a double tap. The pen goes onto the buy list (after G05)
        // and shows a star, and stock stays at 3.
        press(button)
        settle(100)
        press(button)
        settle()
        assertEquals(View.VISIBLE, button.findViewById<ImageView>(R.id.starImageView).visibility)
        assertEquals(listOf("14", "3", "1"), counts(b))
        assertEquals(listOf("G05+Sketch", "B05+Copic"), savedCopics("buyList"))

        // Holding for 1000 ms is a long press; it shows exactly one callout on the stand.
        press(button, 1000)
        val callout = stand.childViews().filterIsInstance<PenCalloutView>().single()
        // Tapping the callout's image switches the tab to browse with B05 selected.
        callout.findViewById<ImageView>(R.id.backgroundImageView).performClick()
        settle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) === activity.browseFragment)
        assertEquals("B05", activity.browseFragment.selectedColor?.colorId)
    }

    @Test
    fun penButtonShowsThePenItWasGivenLast() {
        // Returns null while the render has not set a BitmapDrawable yet.
        fun image(button: PenButton) = (button.findViewById<ImageView>(R.id.backgroundImageView).drawable as? BitmapDrawable)?.bitmap
        // Each render has time to end in the background before the button is given the next pen.
        fun give(button: PenButton, colorId: String?) {
            // A null colorId clears the button's pen.
            button.copic = colorId?.let { pen(it, CopicType.copic) }
            button.updateAppearance(false)
            Thread.sleep(300)
        }
        val first = PenButton(activity)
        give(first, null)
        give(first, "B05")
        // The render is in the background, so the test waits up to 5 seconds for a bitmap to
        // appear.
        waitUntil(5000) { image(first) != null }
        val second = PenButton(activity)
        give(second, "G05")
        give(second, "B05")
        waitUntil(5000) { image(second) != null }
        // The second button got G05 and then B05; its final image must match the first button's
        // B05 image. That shows the later pen's render is the one kept.
        assertTrue(image(second)!!.sameAs(image(first)))
    }

    @Test
    fun penKindEditorSavesTheChosenKindsAndCancelChangesNothing() {
        showAll()
        fun openEditor(): View {
            fragment.requireView().findViewById<Button>(R.id.penButton).performClick()
            settle()
            // The editor is the collection fragment's only child fragment; single() fails if
            // another child is present.
            return (fragment.childFragmentManager.fragments.single() as CollectionPenFragment).requireView()
        }
        // Clicks are made in the order given, which matters for the selection states being
        // toggled.
        fun click(editor: View, vararg ids: Int) = ids.forEach { editor.findViewById<View>(it).performClick() }

        var editor = openEditor()
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.showAllCheckImageView).visibility)
        // Switches to selecting kinds, chooses Copic and Wide, then Done. The B total falls from
        // 14 to 4.
        click(editor, R.id.selectTypeLayout, R.id.copicLayout, R.id.wideLayout, R.id.doneButton)
        settle()
        assertTrue(fragment.childFragmentManager.fragments.isEmpty())
        assertEquals(setOf("Copic", "Wide"), prefs.getStringSet("SelectedPenKindsKey", null))
        assertEquals(setOf(CopicType.copic, CopicType.wide), stand.copicTypes.toSet())
        assertEquals("4", text(section("B"), R.id.totalTextView))

        editor = openEditor()
        // Toggles "show all" and then cancels; the stored kinds and the counts must not change.
        click(editor, R.id.showAllLayout, R.id.cancelButton)
        settle()
        assertTrue(fragment.childFragmentManager.fragments.isEmpty())
        assertEquals(setOf("Copic", "Wide"), prefs.getStringSet("SelectedPenKindsKey", null))
        assertEquals("4", text(section("B"), R.id.totalTextView))

        editor = openEditor()
        click(editor, R.id.showAllLayout, R.id.doneButton)
        settle()
        // "Show all" plus Done stores an empty set, and an empty set brings the B total back to
        // 14, every kind.
        assertEquals(emptySet<String>(), prefs.getStringSet("SelectedPenKindsKey", null))
        assertEquals("14", text(section("B"), R.id.totalTextView))
    }

    @Test
    fun cameraButtonOpensTheCameraAndABuyResultShowsTheBuyTab() {
        fragment.requireView().findViewById<ImageButton>(R.id.cameraButton).performClick()
        // The camera is started for a result; the test then feeds back a result asking to show the
        // buy list.
        val started = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(CameraActivity::class.java.name, started.intent.component?.className)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("needsShowBuyList", true))
        settle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is BuyFragment)
    }
}
