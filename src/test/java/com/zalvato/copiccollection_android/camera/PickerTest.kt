/*
 * Exercises the tag picker that AdjustActivity opens for an SNS photo, driving it with real
 * MotionEvents under Robolectric. Each test calls openPicker. It writes a solid 400×300 JPEG,
 * shares it through FileProvider, starts AdjustActivity on it and taps OK. tapAdjustOk then waits
 * until the PickerFragment shows the photo. The helpers after the class are internal, so they are
 * visible across the test module. photoRect finds where the photo sits in the view. dropColor,
 * drag and tap all send their events through touch into draggingSourceView. setUpHost has to run
 * before each test so the provider registrations and the FileProvider cache match that test's
 * directories.
 */
package com.zalvato.copiccollection_android.camera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.camera.view.DraggingView
import com.zalvato.copiccollection_android.camera.view.PickerView
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.SnsManager
import com.zalvato.copiccollection_android.screenshot
import com.zalvato.copiccollection_android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import mediastore.MediaStoreProvider
import java.io.File
import java.time.Duration

/** The tag picker's rules, on the Adjust screen as CameraFragment opens it for an SNS photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PickerTest {
    /**
     * Resets the MediaStore provider and FileProvider's cache before every test; without it the
     * URI built in openPicker could resolve against an earlier test's cache root.
     */
    @Before
    fun setUp() = setUpHost()

    /**
     * Builds the whole path to the picker and returns both the activity and the picker fragment,
     * because several tests inspect what AdjustActivity starts afterwards.
     */
    private fun openPicker(): Pair<AdjustActivity, PickerFragment> {
        val app = RuntimeEnvironment.getApplication()
        // Loads the colour catalogue and the SNS data first, because the picker and
        // SnsManager.pickers read them.
        CopicManager.readJson(app)
        SnsManager.load(app)
        val file = File(app.externalCacheDir, "copic_photo.jpg")
        writePhoto(file)
        // Passes the camera type as the enum ordinal and the photo as a content URI string. The
        // FileProvider authority is the package name itself.
        val intent = Intent(app, AdjustActivity::class.java)
            .putExtra("type", CameraType.Sns.ordinal)
            .putExtra("uri", "${FileProvider.getUriForFile(app, app.packageName, file)}")
        // setup() runs the activity through create, start and resume, so its views exist before OK
        // is tapped.
        val adjust = Robolectric.buildActivity(AdjustActivity::class.java, intent).setup().get()
        return adjust to tapAdjustOk(adjust)
    }

    /**
     * Two drops: one inside the photo at a quarter across and three quarters down, and one above
     * the photo's top edge. They check where the tags land and what is saved.
     */
    @Test
    fun tagsAreStoredAsPointsOfThePhotoClampedToIt() {
        val (adjust, picker) = openPicker()
        val r = picker.photoRect()
        picker.dropColor(r.left + r.width() * 0.25f, r.top + r.height() * 0.75f)
        // above the photo, in the dark band of the view
        picker.dropColor(r.centerX(), r.top / 2)
        // Tags are compared by their centres because a drop places the tag centred on the finger;
        // the second tag's y is expected to be clamped to r.top.
        val centres = picker.tags.map { Pair(it.left + it.width / 2f, it.top + it.height / 2f) }
        assertEquals(r.left + r.width() * 0.25f, centres[0].first, 1f)
        assertEquals(r.top + r.height() * 0.75f, centres[0].second, 1f)
        assertEquals(r.top, centres[1].second, 1f)

        // Tapping OK saves the tags and starts the next activity; the saved file's path arrives as
        // the "path" extra of that intent.
        picker.requireView().findViewById<View>(R.id.okButton).performClick()
        val path = shadowOf(adjust).nextStartedActivityForResult.intent.getStringExtra("path")
        // Each saved picker is a map whose "point" is a pair of fractions of the photo's size, not
        // view pixels.
        val points = SnsManager.pickers(File(path))!!.map { it["point"] as Pair<*, *> }
        assertEquals(0.25f, points[0].first as Float, 0.01f)
        assertEquals(0.75f, points[0].second as Float, 0.01f)
        // The drop above the photo keeps its x (the centre, 0.5) and is clamped to y = 0. The zero
        // tolerance asserts the clamp is exact.
        assertEquals(0.5f, points[1].first as Float, 0.01f)
        assertEquals(0f, points[1].second as Float, 0f)
    }

    /**
     * Covers selecting a tag, where the single remove button sits, dragging the colour chip, and
     * what is selected after a removal.
     */
    @Test
    fun colorDragFollowsTheFingerWhileATagIsSelectedAndRemovalSelectsTheNextTag() {
        val (adjust, picker) = openPicker()
        val r = picker.photoRect()
        picker.dropColor(r.left + r.width() * 0.2f, r.centerY())
        picker.dropColor(r.left + r.width() * 0.8f, r.centerY())
        // Tapping the first tag (dropped at 20% across) selects it and shows the remove button.
        picker.tap(picker.tags[0])
        val imageLayout = picker.requireView().findViewById<ViewGroup>(R.id.imageLayout)
        // single() also asserts that imageLayout holds exactly one ImageButton, so a second remove
        // button would fail here.
        val removeButton = (0 until imageLayout.childCount).map { imageLayout.getChildAt(it) }.filterIsInstance<ImageButton>().single()
        // The remove button is centred on the selected tag's right edge.
        assertEquals(picker.tags[0].right.toFloat(), removeButton.left + removeButton.width / 2f, 1f)

        val chip = picker.requireView().findViewById<DraggingView>(R.id.draggingView)
        // Records the chip's home position so the test can check that it returns after the drop.
        val home = chip.left
        picker.touch(MotionEvent.ACTION_DOWN, chip.left + chip.width / 2f, chip.top + chip.height / 2f)
        picker.touch(MotionEvent.ACTION_MOVE, r.centerX(), r.top + 10f)
        // During ACTION_MOVE the chip's centre follows the finger to within a pixel.
        assertEquals(r.centerX(), chip.left + chip.width / 2f, 1f)
        assertEquals(r.top + 10f, chip.top + chip.height / 2f, 1f)
        picker.touch(MotionEvent.ACTION_UP, r.centerX(), r.top + 10f)
        // Releasing over the photo adds a third tag, and the chip snaps back to its home left
        // edge.
        assertEquals(3, picker.tags.size)
        assertEquals(home, chip.left)

        // tags[1] is the tag dropped at 80% across; removing it leaves two tags, with tags[0]
        // selected.
        picker.tap(picker.tags[1])
        removeButton.performClick()
        waitUntil { true }
        assertEquals(2, picker.tags.size)
        assertTrue(picker.tags[0].isSelected)
        // The remove button is reused rather than recreated: it stays a child of imageLayout and
        // moves to the newly selected tag's right edge.
        assertSame(imageLayout, removeButton.parent)
        assertEquals(picker.tags[0].right.toFloat(), removeButton.left + removeButton.width / 2f, 1f)
        screenshot(adjust.window.decorView, "picker_tags")
    }

    /**
     * Switches category twice and checks that a touch which does not scroll the list picks the
     * colour under its centre line: YR00 for category 1, then B00 for category 0.
     */
    @Test
    fun theFirstColorStaysSelectedOnceTheListSettles() {
        val (_, picker) = openPicker()
        val view = picker.requireView()
        val chip = view.findViewById<DraggingView>(R.id.draggingView)
        val categories = view.findViewById<ViewGroup>(R.id.categoryTextViewLayout)
        val list = view.findViewById<View>(R.id.colorListScrollView)
        for ((index, colorId) in listOf(1 to "YR00", 0 to "B00")) {
            categories.getChildAt(index).performClick()
            // Fifty 20 ms steps advance the clock by one second. computeScroll is called each step
            // so the list's scroll animation actually moves and the list settles.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                list.computeScroll()
            }
            // a touch on the list that does not move it: the color under the centre line is taken
            val event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, list.width / 2f, 10f, 0)
            list.dispatchTouchEvent(event)
            event.action = MotionEvent.ACTION_UP
            list.dispatchTouchEvent(event)
            event.recycle()
            waitUntil { true }
            assertEquals(colorId, chip.copicColor?.colorId)
        }
    }

    /**
     * "+h160dp" overrides only the screen height, giving a window too short for the photo; the
     * picker must still be added without failing.
     */
    @Test
    @Config(qualifiers = "+h160dp")
    fun aWindowWithNoRoomForThePhotoStillOpensThePicker() {
        assertTrue(openPicker().second.isAdded)
    }

    @Test
    fun cancelClosesThePickerAndKeepsTheAdjustScreen() {
        val (adjust, picker) = openPicker()
        picker.requireView().findViewById<View>(R.id.cancelButton).performClick()
        // Cancel removes the picker asynchronously, so the test waits until its view is gone.
        waitUntil { picker.view == null }
        val adjustFragment = adjust.supportFragmentManager.fragments.single()
        // The Adjust screen's fragment is still there, with no child fragments. The activity is
        // not finishing and no new activity was started.
        assertTrue(adjustFragment.childFragmentManager.fragments.isEmpty())
        assertFalse(adjust.isFinishing)
        assertNull(shadowOf(adjust).nextStartedActivity)
    }
}

/**
 * Registers the MediaStore stand-in; FileProvider keeps its roots in a static cache, and each test
 * has new directories.
 */
internal fun setUpHost() {
    // Registers MediaStoreProvider under both authorities, separated by ';' in one string.
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media;com.android.providers.media.documents")
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/**
 * One solid colour fills the whole photo, so any pixel read back from it can be compared with
 * PHOTO_COLOR.
 */
internal val PHOTO_COLOR = Color.rgb(40, 120, 200)

internal fun photo(): Bitmap {
    // 400×300 is the photo's intrinsic size; photoRect and the saved fractional points both depend
    // on these dimensions.
    val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).drawColor(PHOTO_COLOR)
    return bitmap
}

internal fun writePhoto(file: File) {
    // Creates the cache directory first, because file.outputStream() fails if the parent does not
    // exist.
    file.parentFile.mkdirs()
    // JPEG is lossy, so decoded pixels can differ slightly from PHOTO_COLOR.
    file.outputStream().use { photo().compress(Bitmap.CompressFormat.JPEG, 95, it) }
}

/** Taps OK on the Adjust screen and waits until the picker shows the photo. */
internal fun tapAdjustOk(adjust: AdjustActivity): PickerFragment {
    adjust.findViewById<View>(R.id.okButton).performClick()
    var picker: PickerFragment? = null
    waitUntil {
        // The picker is found as the first child fragment of the activity's first fragment. Until
        // it is added the cast yields null and the wait keeps polling.
        picker = adjust.supportFragmentManager.fragments.first().childFragmentManager.fragments.firstOrNull() as? PickerFragment
        // Waiting for a drawable, not just the fragment, ensures the photo is decoded and laid out
        // before tests measure it.
        picker?.view?.findViewById<ImageView>(R.id.imageView)?.drawable != null
    }
    // The wait only ends when picker is non-null with a drawable, so the !! cannot fail after it
    // returns.
    return picker!!
}

/** Where the photo shows in the picker's image area (fitted and centred). */
internal fun PickerFragment.photoRect(): RectF {
    val imageView = requireView().findViewById<ImageView>(R.id.imageView)
    // The photo is assumed to show at its intrinsic size, unscaled, centred in the ImageView.
    val w = imageView.drawable.intrinsicWidth.toFloat()
    val h = imageView.drawable.intrinsicHeight.toFloat()
    // Offsets are truncated to whole pixels. For example, a 401-pixel-wide view with a 400-pixel
    // drawable gives (401 − 400) / 2 = 0.5, which becomes 0.
    val left = ((imageView.width - w) / 2).toInt().toFloat()
    val top = ((imageView.height - h) / 2).toInt().toFloat()
    return RectF(left, top, left + w, top + h)
}

internal val PickerFragment.tags: List<PickerView>
    get() {
        val imageLayout = requireView().findViewById<ViewGroup>(R.id.imageLayout)
        // Returns the PickerView children in their child order, which is the order the tags were
        // added. Other children, such as the remove button, are filtered out.
        return (0 until imageLayout.childCount).map { imageLayout.getChildAt(it) }.filterIsInstance<PickerView>()
    }

internal fun PickerFragment.touch(action: Int, x: Float, y: Float) {
    // The down time is 0 and the event time is now. The event goes to draggingSourceView, not to
    // the chip, so that view handles the whole gesture.
    val event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)
    requireView().findViewById<View>(R.id.draggingSourceView).dispatchTouchEvent(event)
    // The event is recycled right after dispatch. A waitUntil { true } call follows so the next
    // step starts after this one.
    event.recycle()
    waitUntil { true }
}

internal fun PickerFragment.drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
    touch(MotionEvent.ACTION_DOWN, fromX, fromY)
    // Sends one MOVE at the midpoint and one at the target. For example, dragging from (100, 500)
    // to (300, 100) moves through (200, 300).
    touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2)
    touch(MotionEvent.ACTION_MOVE, toX, toY)
    touch(MotionEvent.ACTION_UP, toX, toY)
}

/** Drags the color chip below the photo to (x, y). */
internal fun PickerFragment.dropColor(x: Float, y: Float) {
    val chip = requireView().findViewById<View>(R.id.draggingView)
    // Starts the drag at the chip's centre, so the gesture first grabs the chip.
    drag(chip.left + chip.width / 2f, chip.top + chip.height / 2f, x, y)
}

internal fun PickerFragment.tap(tag: View) {
    // Down and up at the tag's centre with no move between them reads as a tap, not a drag.
    val x = tag.left + tag.width / 2f
    val y = tag.top + tag.height / 2f
    touch(MotionEvent.ACTION_DOWN, x, y)
    touch(MotionEvent.ACTION_UP, x, y)
}
