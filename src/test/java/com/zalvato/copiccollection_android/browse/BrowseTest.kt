/*
 * Robolectric tests of the Browse tab on a 360×640 dp xhdpi screen, with helpers shared with
 * ColorSystemTest: opening the Browse tab, running frames, dragging, comparing drawables, a local
 * photo server and clearing the collection. Each test gets an empty collection and a fresh
 * SampleServer, which points ResourceManager at itself; tearDown waits for downloads to end before
 * stopping it. The tests cover the colour strip and its snapping, category labels, the three pages
 * and their pen toggles, photo download and breakage, the complementary fan, and memos that last
 * through a restart.
 */
package com.zalvato.copiccollection_android.browse

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.sun.net.httpserver.HttpServer
import com.zalvato.copiccollection_android.MainActivity
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.browse.view.ColorListScrollView
import com.zalvato.copiccollection_android.browse.view.ColorView
import com.zalvato.copiccollection_android.browse.view.ComplementaryColorView
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.Copic
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType
import com.zalvato.copiccollection_android.model.ResourceManager
import com.zalvato.copiccollection_android.model.ResourceManagerListener
import com.zalvato.copiccollection_android.screenshot
import com.zalvato.copiccollection_android.startMainActivity
import com.zalvato.copiccollection_android.waitUntil
import org.junit.After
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

// Helpers shared with ColorSystemTest.

private var penImages: File? = null

/** Starts the app and opens the Browse tab; the pen images made by the first start are reused. */
fun startBrowse(): ActivityController<MainActivity> {
    // The pen folder in the app cache; on later calls it is filled with the saved images before
    // the start.
    val penDir = File(RuntimeEnvironment.getApplication().cacheDir, "pen")
    // Null on the first call, so nothing is copied; on later calls overwrite = true replaces
    // whatever files the folder already has.
    penImages?.copyRecursively(penDir, true)
    val controller = startMainActivity()
    // Only the first call keeps a copy: the old target/pen-images is deleted and the new images
    // are copied out for later calls.
    if (penImages == null) {
        penImages = File("target/pen-images").also { it.deleteRecursively(); penDir.copyRecursively(it) }
    }
    // Index 1 is the browse tab in MainActivity's tab order.
    controller.get().selectFragmentAt(1)
    settle()
    return controller
}

/** Runs the main looper frame by frame, drawing the window as the screen does (smooth scrolls move on draw). */
fun frames(view: View, count: Int) {
    // Draws from the root so the whole window is drawn, not just the given view; the root must
    // already be laid out, because createBitmap rejects a width or height of zero.
    val root = view.rootView
    val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
    repeat(count) {
        // Moves the main looper's clock on by 16 ms, one frame at about 60 per second, and runs
        // whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        root.draw(canvas)
    }
}

/** Lets animations, scrolls and flings run to their end. */
fun settle(view: View? = null) {
    // Without a view, two seconds of looper time pass with no drawing; with one, 150 frames of 16
    // ms (2.4 seconds) run with a draw each, which scrolls that move on draw need.
    if (view == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) else frames(view, 150)
}

/** Swipes a finger across the view a frame a step and lifts it at speed, so the view flings on. */
fun drag(view: View, dx: Float, dy: Float = 0f) {
    // The finger starts at the view's centre, in the view's own coordinates.
    val x = view.width / 2f
    val y = view.height / 2f
    // All events share this down time, so the view reads them as one gesture.
    val down = SystemClock.uptimeMillis()
    fun send(action: Int, part: Float) {
        // part runs 0, 0.1, ... 1, so dx = -100 moves the finger 10 px left per frame and lifts it
        // 100 px left of the start.
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * part, y + dy * part, 0)
        view.dispatchTouchEvent(event)
        // The event goes back to the pool after dispatch and must not be used again.
        event.recycle()
        // One frame between events puts each event 16 ms after the one before.
        frames(view, 1)
    }
    send(MotionEvent.ACTION_DOWN, 0f)
    for (i in 1..10) send(MotionEvent.ACTION_MOVE, i / 10f)
    send(MotionEvent.ACTION_UP, 1f)
}

/**
 * True when the view's drawable shares its constant state with a fresh load of resId, which holds
 * for unmutated drawables loaded from the same resource.
 */
fun ImageView.shows(resId: Int) = drawable.constantState == context.getDrawable(resId)!!.constantState

/** Serves a JPEG for every sample photo, as the resource server does; records the paths asked. */
class SampleServer {
    /**
     * Appended on the server's handler thread, so each add is made under a lock on the list.
     */
    val paths = mutableListOf<String>()
    /**
     * A count of 0 lets every reply through at once; a test sets a count of 1 to hold replies
     * until it counts down.
     */
    var gate = CountDownLatch(0)
    /** Breaks the reply off halfway, as a dropped connection does. */
    var cut = false
    /**
     * Port 0 takes any free port; the real port is read back when the base URL is set.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        // One 64×48 JPEG is made up front and sent for every path, so tests can check for a shown
        // width of 64.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(200, 120, 40))
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // The root context matches every path, so every requested file gets the same image; each
        // path is recorded before anything else.
        server.createContext("/") { exchange ->
            synchronized(paths) { paths.add(exchange.requestURI.path) }
            gate.await()
            if (cut) {
                // A length of 0 means a chunked reply of unknown length, so half the bytes can go
                // out and the reply be left unfinished; the thrown exception ends the exchange
                // there.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.apply { write(jpeg, 0, jpeg.size / 2); flush() }
                throw IOException("cut")
            }
            // A normal reply states its full length; use closes the body, which completes the
            // exchange.
            exchange.sendResponseHeaders(200, jpeg.size.toLong())
            exchange.responseBody.use { it.write(jpeg) }
        }
        server.start()
        // Points ResourceManager at this server; every later download in the process comes here
        // until another server replaces it.
        ResourceManager.baseUrlString = "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() {
        // Waits for downloads to end first, so no request meets a stopped server; stop(0) then
        // stops without delay.
        waitUntil { !ResourceManager.isDownloading }
        server.stop(0)
    }
}

/** A new process starts with an empty collection. */
fun clearCollection() {
    // Empties the existing collections in place rather than replacing them.
    CollectionManager.stockCopics.clear()
    CollectionManager.buyCopics.clear()
    CollectionManager.memoMap.clear()
}

/**
 * 360×640 dp at xhdpi, 2 px per dp, gives 720×1280 px, the size that screenshot lays the window
 * out at.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BrowseTest {
    /**
     * A new server per test, so paths, gate and cut start fresh.
     */
    private lateinit var server: SampleServer

    @Before
    fun setUp() {
        clearCollection()
        server = SampleServer()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Throws if the browse fragment has no view, so it is called only after startBrowse.
     */
    private fun browse(controller: ActivityController<MainActivity>) = controller.get().browseFragment.requireView()
    private fun strip(view: View) = view.findViewById<ColorListScrollView>(R.id.colorListScrollView)
    /**
     * The container's children that are ColorViews, in order; other children are skipped.
     */
    private fun colorViews(view: View) =
        (0 until view.findViewById<LinearLayout>(R.id.colorListContainerLayout).childCount)
            .mapNotNull { view.findViewById<LinearLayout>(R.id.colorListContainerLayout).getChildAt(it) as? ColorView }
    /**
     * The first label whose text equals the category identifier; throws when no label matches.
     */
    private fun label(view: View, identifier: String): TextView {
        val labels = view.findViewById<LinearLayout>(R.id.categoryTextViewLayout)
        return (0 until labels.childCount).map { labels.getChildAt(it) as TextView }.first { it.text == identifier }
    }
    private fun shownId(view: View) = view.findViewById<TextView>(R.id.colorIdTextView).text.toString()

    /** The selected colour is shown, centred on the strip, and its category label is marked. */
    private fun assertSelected(view: View, colorId: String) {
        // Throws if the colour id is unknown.
        val color = CopicManager.colorWithColorId(colorId)!!
        assertEquals(colorId, shownId(view))
        assertEquals(color.name, view.findViewById<TextView>(R.id.colorNameTextView).text.toString())
        val colorView = colorViews(view).first { it.copicColor?.colorId == colorId }
        val strip = strip(view)
        // 3 px of slack: with a 720 px strip, the colour view's centre minus scrollX must lie
        // between 357 and 363, so left 1000 and right 1080 need a scrollX of 677 to 683.
        assertEquals(strip.width / 2f, (colorView.left + colorView.right) / 2f - strip.scrollX, 3f)
        for (category in CopicManager.categories) {
            // Each label whose category lists the colour must have a background, and every other
            // label none.
            assertEquals(category.colorIds.contains(colorId), label(view, category.identifier).background != null)
        }
    }

    @Test
    fun stripSelectsTheCentreColourAndSnapsAfterEveryTouch() {
        val view = browse(startBrowse())
        assertSelected(view, "B00")
        // Each leftward drag must reach a colour with a higher colorIndex than the last; the check
        // starts from 0.
        var previous = 0
        repeat(2) {
            // Moves the finger 100 px left; settle with the view then runs frames so the fling and
            // snap can finish.
            drag(strip(view), -100f)
            settle(view)
            val index = CopicManager.colorWithColorId(shownId(view))!!.colorIndex
            assertTrue(index > previous)
            // After snapping, the shown colour must be centred and its labels marked.
            assertSelected(view, shownId(view))
            previous = index
        }
    }

    @Test
    fun tapOnCategoryLabelJumpsToItsFirstColour() {
        val view = browse(startBrowse())
        // A label tap selects the category's first colour, here G00 and then N00.
        label(view, "G").performClick()
        settle(view)
        assertSelected(view, "G00")
        label(view, "N").performClick()
        settle(view)
        assertSelected(view, "N00")
        // The first colour of a category, reached from the category before it through the fan.
        label(view, "G").performClick()
        settle(view)
        // Opens the complementary fan; a settle without a view only runs the looper.
        view.findViewById<Button>(R.id.complementaryButton).performClick()
        settle()
        // Taps the fan's first entry, which must select RV00 when G00 is selected.
        fan(view)[0].performClick()
        settle(view)
        assertSelected(view, "RV00")
    }

    @Test
    fun pagesShowTheColourItsPensAndItsOrigin() {
        // Put on the buy list before the start, so B00 is already on it when the colour page is
        // built.
        CollectionManager.addToBuy(Copic().also { it.colorId = "B00"; it.type = CopicType.copic })
        val controller = startBrowse()
        val view = browse(controller)
        val color = CopicManager.colorWithColorId("B00")!!
        val pager = view.findViewById<ViewPager>(R.id.viewPager)
        // The TabLayout's first child holds one view per tab; clicking one switches the pager
        // page.
        val tabs = (view.findViewById<TabLayout>(R.id.indicator).getChildAt(0) as ViewGroup)
        // Three pages: colour, pens and origin.
        assertEquals(3, tabs.childCount)

        // Colour page: swatch and the stock and buy icons of the colour.
        assertEquals(color.color, (view.findViewById<View>(R.id.colorSampleView).background as ColorDrawable).color)
        assertTrue(view.findViewById<ImageView>(R.id.stockImageView).shows(R.drawable.browse_icon_have))
        assertTrue(view.findViewById<ImageView>(R.id.buyImageView).shows(R.drawable.browse_icon_buy_sl))
        screenshot(controller.get().window.decorView, "browse")

        // Pens page: a row per pen kind; the toggles save at once.
        tabs.getChildAt(1).performClick()
        settle(view)
        assertEquals(1, pager.currentItem)
        val rows = view.findViewById<RecyclerView>(R.id.largeRecyclerView)
        // Expected row order of pen kinds, compared by their localised names.
        val kinds = listOf(CopicType.sketch, CopicType.ciao, CopicType.copic, CopicType.variousInk)
        assertEquals(kinds.map { it.toLocalizedString(view.resources) },
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.nameTextView).text })
        val sketch = CopicManager.copicWithColorIdAndType("B00", CopicType.sketch)!!
        // Row 0, Sketch, goes into stock; row 2, Copic, has its buy toggle tapped while the Copic
        // B00 pen is already on the buy list, so it comes off the list.
        rows.getChildAt(0).findViewById<ImageButton>(R.id.stockButton).performClick()
        rows.getChildAt(2).findViewById<ImageButton>(R.id.buyButton).performClick()
        assertTrue(rows.getChildAt(0).findViewById<ImageButton>(R.id.stockButton).shows(R.drawable.browse_penicon_have_sl))
        assertTrue(rows.getChildAt(2).findViewById<ImageButton>(R.id.buyButton).shows(R.drawable.browse_penicon_buy))
        // Emptying memory and loading again reads what the toggles wrote to storage: only the
        // Sketch pen in stock and nothing to buy.
        clearCollection()
        CollectionManager.load(controller.get())
        assertEquals(listOf(sketch.colorId to sketch.type), CollectionManager.stockCopics.map { it.colorId to it.type })
        assertTrue(CollectionManager.buyCopics.isEmpty())

        // Origin page: the colour's story.
        tabs.getChildAt(2).performClick()
        settle(view)
        assertEquals(2, pager.currentItem)
        // The origin page shows the colour's originStory text.
        assertEquals(color.originStory, view.findViewById<TextView>(R.id.originTextView).text.toString())
    }

    @Test
    fun samplePhotoIsDownloadedFromTheServerAndShown() {
        val told = mutableListOf<String>()
        // Records each file name that ResourceManager reports as finished.
        val listener = object : ResourceManagerListener {
            override fun onResourceDownloadDidFinish(fileName: String) { told.add(fileName) }
        }
        ResourceManager.addListener(listener)
        try {
            val view = browse(startBrowse())
            waitUntil { told.isNotEmpty() }
            // Opening the tab causes exactly one download: B00's sample photo under sample@2x.
            assertEquals(listOf("sample@2x/Sample_B00@2x.jpg"), told)
            // The server saw the same file as a URL path with a leading slash.
            assertEquals(listOf("/sample@2x/Sample_B00@2x.jpg"), server.paths)
            val image = view.findViewById<ImageView>(R.id.colorSampleImageView).drawable as BitmapDrawable
            // The photo shown is the server's 64 px wide image.
            assertEquals(64, image.bitmap.width)

            // A download that breaks off keeps the photo already there.
            val file = File(view.context.cacheDir, "resource/sample@2x/Sample_B00@2x.jpg")
            val photo = file.readBytes()
            // From here on, the server sends half the JPEG and breaks off.
            server.cut = true
            ResourceManager.downloadSampleImage(view.context, CopicManager.colorWithColorId("B00")!!)
            waitUntil { !ResourceManager.isDownloading }
            // The second request did reach the server, so the file kept below is not due to a
            // download that never ran.
            assertEquals(2, server.paths.size)
            // The broken download must leave the cached bytes unchanged.
            assertTrue(photo.contentEquals(file.readBytes()))
        } finally {
            // Removed even on failure, so later tests cause no calls on this listener.
            ResourceManager.removeListener(listener)
        }
    }

    @Test
    fun photoArrivingAfterTheColourPageIsGoneIsIgnored() {
        val told = mutableListOf<String>()
        val listener = object : ResourceManagerListener {
            override fun onResourceDownloadDidFinish(fileName: String) { told.add(fileName) }
        }
        val crashes = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Uncaught main-thread exceptions are collected, so one raised when the photo arrives
        // shows in the assertion instead of ending the run.
        main.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        ResourceManager.addListener(listener)
        // Holds the photo reply until the colour page's view is gone.
        server.gate = CountDownLatch(1)
        try {
            val view = browse(startBrowse())
            // The pager keeps one page on either side: on the origin page the colour page has no view.
            (view.findViewById<TabLayout>(R.id.indicator).getChildAt(0) as ViewGroup).getChildAt(2).performClick()
            settle(view)
            // Lets the photo through only now, after the switch to the origin page.
            server.gate.countDown()
            waitUntil { told.isNotEmpty() }
            // Lets the main thread handle the finished download before crashes is checked.
            settle()
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            // Releases the gate on every path, so a failed test leaves no server thread waiting; a
            // second countDown at zero does nothing.
            server.gate.countDown()
            ResourceManager.removeListener(listener)
            main.uncaughtExceptionHandler = handler
        }
    }

    /**
     * The five fan views in order; which of them are visible depends on the selected colour.
     */
    private fun fan(view: View) = listOf(R.id.compColoView0, R.id.compColoView1, R.id.compColoView2, R.id.compColoView3, R.id.compColoView4)
        .map { view.findViewById<ComplementaryColorView>(it) }
    /**
     * Colour ids of the visible fan views; each visible view must have a colour set.
     */
    private fun shownFan(view: View) = fan(view).filter { it.visibility == View.VISIBLE }.map { it.copicColor!!.colorId }

    @Test
    fun complementaryFanSelectsTheTappedColour() {
        val controller = startBrowse()
        val view = browse(controller)
        // With B00 selected, the fan opens with five colours.
        view.findViewById<Button>(R.id.complementaryButton).performClick()
        settle()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.complementaryView).visibility)
        assertEquals(listOf("YR00", "YR-02", "N00", "N-2", "N05"), shownFan(view))
        // The first fan view is turned 8 degrees anticlockwise.
        assertEquals(-8f, fan(view)[0].rotation, 0f)
        // Tapping YR-02 selects it and rebuilds the fan for it: four colours, with the fifth view
        // hidden.
        fan(view)[1].performClick()
        settle(view)
        assertSelected(view, "YR-02")
        assertEquals(listOf("B00", "B-02", "B05", "B-09"), shownFan(view))
        // Saved as target/screenshots/browse_complementary.png.
        screenshot(controller.get().window.decorView, "browse_complementary")
    }

    @Test
    fun memoIsKeptPerColourAndAfterRestart() {
        var controller = startBrowse()
        var view = browse(controller)
        // Looked up on each call, since view is replaced after the restart.
        fun memo() = view.findViewById<EditText>(R.id.memoEditText)
        // Selecting a category selects its first colour, so G means G00 and N means N00.
        fun select(category: String) { label(view, category).performClick(); settle(view) }
        select("G")
        // The memo button must make the memo field visible.
        view.findViewById<Button>(R.id.memoButton).performClick()
        settle()
        assertEquals(View.VISIBLE, memo().visibility)
        memo().setText("Blend with RV00")
        // Moving to N00 must not carry over G00's text; N00's memo starts empty.
        select("N")
        assertEquals("", memo().text.toString())
        memo().setText("0123")
        select("G")
        assertEquals("Blend with RV00", memo().text.toString())

        // Ends the activity and empties memory, so the memos must come from storage on the next
        // start.
        controller.pause().stop().destroy()
        clearCollection()
        controller = startBrowse()
        view = browse(controller)
        select("N")
        assertEquals("0123", memo().text.toString())
        select("G")
        assertEquals("Blend with RV00", memo().text.toString())
    }
}
