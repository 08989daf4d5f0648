/*
 * Drives the SNS tab end to end under Robolectric, where no activity returns a result to another
 * by itself. Each test builds activities by hand, answers the intents they start (camera capture,
 * Adjust, Share, chooser) and hands each result back to the activity that started it. openCamera
 * takes MainActivity's intent for CameraActivity, and takePhoto writes a JPEG to the capture uri
 * and reaches the picker on Adjust. PhotoRun keeps the activities and start intents needed to pass
 * results back in reverse order. Other tests work on SnsManager and AssetManager directly: sns.dat
 * round trips, gallery deletion and a row that is bound twice.
 */
package com.zalvato.copiccollection_android.sns

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalvato.copiccollection_android.MainActivity
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.camera.AdjustActivity
import com.zalvato.copiccollection_android.camera.CameraActivity
import com.zalvato.copiccollection_android.camera.CameraType
import com.zalvato.copiccollection_android.camera.PHOTO_COLOR
import com.zalvato.copiccollection_android.camera.PickerFragment
import com.zalvato.copiccollection_android.camera.ShareActivity
import com.zalvato.copiccollection_android.camera.drag
import com.zalvato.copiccollection_android.camera.dropColor
import com.zalvato.copiccollection_android.camera.photo
import com.zalvato.copiccollection_android.camera.photoRect
import com.zalvato.copiccollection_android.camera.setUpHost
import com.zalvato.copiccollection_android.camera.tags
import com.zalvato.copiccollection_android.camera.tap
import com.zalvato.copiccollection_android.camera.tapAdjustOk
import com.zalvato.copiccollection_android.model.Asset
import com.zalvato.copiccollection_android.model.AssetManager
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.SnsManager
import com.zalvato.copiccollection_android.screenshot
import com.zalvato.copiccollection_android.sns.view.SnsViewHolder
import com.zalvato.copiccollection_android.startMainActivity
import com.zalvato.copiccollection_android.view.TabBar
import com.zalvato.copiccollection_android.waitUntil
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.math.abs

/**
 * Native graphics gives bitmaps real pixels for the colour checks. The xhdpi qualifier fixes
 * density at 2, so the 18 dp tag offset checked in the share test is 36 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SnsTest {
    /**
     * Keeps what later steps need to walk results back: adjustStart lets Adjust's result be
     * matched to the camera's request, and picker is the fragment returned by tapAdjustOk, where
     * tags are placed.
     */
    private class PhotoRun(val camera: CameraActivity, val adjustStart: Intent, val adjust: AdjustActivity, val picker: PickerFragment)

    @Before
    fun setUp() = setUpHost()

    private fun openSnsTab(main: MainActivity) {
        /**
         * The Sns tab is the TabBar child tagged 3; first throws if no child carries that tag.
         */
        val tabBar = main.findViewById<TabBar>(R.id.tabBar)
        (0 until tabBar.childCount).map { tabBar.getChildAt(it) }.first { it.tag == 3 }.performClick()
        /**
         * Waits until the container holds an SnsFragment whose view exists, so callers can then
         * find its camera button and grid.
         */
        waitUntil { (main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? SnsFragment)?.view != null }
    }

    /** The camera app is there and allowed; it is the test that answers its intent. */
    private fun allowCamera() {
        val app = RuntimeEnvironment.getApplication()
        // Granted on the application shadow, so the permissions hold for every activity built
        // later in the same test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Registers an activity for ACTION_IMAGE_CAPTURE in the default category so the capture
        // intent resolves; nothing runs it, and the test writes the photo and answers the result
        // itself.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE).addCategory(Intent.CATEGORY_DEFAULT),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } })
    }

    /** Sns tab, camera button: the intent MainActivity started for CameraActivity. */
    private fun openCamera(main: MainActivity): Intent {
        openSnsTab(main)
        main.findViewById<View>(R.id.cameraButton).performClick()
        // nextStartedActivityForResult takes the intent off the shadow's queue, so a second call
        // would return the next started activity, not this one.
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    /** Takes a photo on the camera screen, the camera app writing a JPEG, and taps OK on Adjust. */
    private fun takePhoto(cameraStart: Intent): PhotoRun {
        allowCamera()
        val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraStart).setup().get()
        camera.findViewById<View>(R.id.cameraImageButton).performClick()
        val capture = shadowOf(camera).nextStartedActivityForResult.intent
        // The JPEG goes to the EXTRA_OUTPUT uri before the result is delivered, so whatever
        // CameraActivity reads from that uri on RESULT_OK is already complete; the data intent
        // stays null, as the photo travels only through the uri.
        camera.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            photo().compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null)
        // Handling RESULT_OK makes the camera screen start Adjust for a result; that intent is
        // kept so Adjust's result can later be handed back to the camera.
        val adjustStart = shadowOf(camera).nextStartedActivityForResult.intent
        val adjust = Robolectric.buildActivity(AdjustActivity::class.java, adjustStart).setup().get()
        return PhotoRun(camera, adjustStart, adjust, tapAdjustOk(adjust))
    }

    /**
     * Null while the row is not laid out or its image view holds no BitmapDrawable yet, so
     * waitUntil can poll it until the asynchronous load sets the picture.
     */
    private fun thumbnail(grid: RecyclerView, position: Int) =
        (grid.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ImageView>(R.id.snsImageView)?.drawable as? BitmapDrawable)?.bitmap

    /**
     * Collects every TextView's text depth-first; buttons are TextViews too, so a dialog's message
     * and button labels both appear.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull((view as? TextView)?.text?.toString())

    /**
     * Each RGB channel may differ by at most 11, absorbing JPEG loss, and the actual pixel must be
     * fully opaque. For example, expected 0x0000FF against actual 0x0508F4 differs by 5, 8 and 11
     * and passes, while a blue of 0xF3 differs by 12 and fails.
     */
    private fun assertColor(expected: Int, actual: Int) =
        assertTrue("${Integer.toHexString(expected)} ~ ${Integer.toHexString(actual)}",
            abs(Color.red(expected) - Color.red(actual)) < 12 && abs(Color.green(expected) - Color.green(actual)) < 12 &&
                abs(Color.blue(expected) - Color.blue(actual)) < 12 && Color.alpha(actual) == 255)

    @Test
    fun tagsArePlacedMovedAndRemovedOnThePhotoThenSavedWithIt() {
        val main = startMainActivity().get()
        val cameraStart = openCamera(main)
        // -1 is the fallback when the extra is absent, so this also checks that the type was sent
        // at all.
        assertEquals(CameraType.Sns.ordinal, cameraStart.getIntExtra("type", -1))
        val run = takePhoto(cameraStart)
        val picker = run.picker
        val r = picker.photoRect()

        picker.dropColor(r.left + r.width() * 0.25f, r.centerY())
        assertEquals(listOf("B00"), picker.tags.map { it.copicColor?.colorId })
        val tag = picker.tags[0]
        // Drags from the tag's centre to three quarters across and a quarter down the photo; the
        // next two checks allow 1 pixel of error on the new centre.
        picker.drag(tag.left + tag.width / 2f, tag.top + tag.height / 2f, r.left + r.width() * 0.75f, r.top + r.height() * 0.25f)
        assertEquals(r.left + r.width() * 0.75f, tag.left + tag.width / 2f, 1f)
        assertEquals(r.top + r.height() * 0.25f, tag.top + tag.height / 2f, 1f)

        picker.dropColor(r.centerX(), r.bottom - 10f)
        assertEquals(2, picker.tags.size)
        // After tapping the second tag, imageLayout must hold exactly one ImageButton (single
        // throws otherwise), and clicking it leaves only the first tag.
        picker.tap(picker.tags[1])
        val imageLayout = picker.requireView().findViewById<ViewGroup>(R.id.imageLayout)
        (0 until imageLayout.childCount).map { imageLayout.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        waitUntil { true }
        assertEquals(1, picker.tags.size)
        screenshot(run.adjust.window.decorView, "sns_tags")

        picker.requireView().findViewById<View>(R.id.okButton).performClick()
        val shareStart = shadowOf(run.adjust).nextStartedActivityForResult.intent
        assertEquals(ShareActivity::class.java.name, shareStart.component?.className)
        val file = File(shareStart.getStringExtra("path")!!)
        assertEquals(SnsManager.itemDir(main), file.parentFile)
        assertTrue(file.length() > 0)
        val saved = SnsManager.pickers(file)!!.single()
        assertEquals("B00", saved["colorId"])
        // The point is stored as fractions of the photo, not pixels: the drag to 75% across and
        // 25% down reads back as (0.75, 0.25) within 0.01.
        assertEquals(0.75f, (saved["point"] as Pair<*, *>).first as Float, 0.01f)
        assertEquals(0.25f, (saved["point"] as Pair<*, *>).second as Float, 0.01f)
        // The item file names the new image, so it is recorded as well as written into the item
        // directory.
        assertTrue(SnsManager.itemFile(main).readText().contains(file.name))
    }

    @Test
    fun shareComposesTheSquareImageSharesItAndOkShowsItInTheGrid() {
        val main = startMainActivity().get()
        val cameraStart = openCamera(main)
        val run = takePhoto(cameraStart)
        val r = run.picker.photoRect()
        run.picker.dropColor(r.centerX(), r.centerY())
        run.picker.requireView().findViewById<View>(R.id.okButton).performClick()
        val shareStart = shadowOf(run.adjust).nextStartedActivityForResult.intent
        val share = Robolectric.buildActivity(ShareActivity::class.java, shareStart).setup().get()

        // the photo centred in a square, the tag on its point, the logo at the top right
        val image = (share.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        val saved = BitmapFactory.decodeFile(shareStart.getStringExtra("path"))
        // The composed image is a square with the saved photo's longer side. For a 960x720 photo,
        // side is 960 and top is (960 - 720) / 2 = 120, the first row of the photo.
        val side = maxOf(saved.width, saved.height)
        assertEquals(side, image.width)
        assertEquals(side, image.height)
        val top = (side - saved.height) / 2
        // Pixel (2,2) lies in the padding outside the photo, which must stay transparent; five
        // rows below the photo's top edge, the photo's own colour shows.
        assertEquals(0, Color.alpha(image.getPixel(2, 2)))
        assertColor(PHOTO_COLOR, image.getPixel(side / 2, top + 5))
        val density = share.resources.displayMetrics.density
        // The tag dropped at the centre shows B00's colour 18 dp left of the centre, which is 36
        // pixels at this density.
        assertColor(CopicManager.colorWithColorId("B00")!!.color, image.getPixel((side / 2 - 18 * density).toInt(), side / 2))
        // A point an eighth of the side in from the right and a twenty-fourth down from the top
        // must be opaque: the logo's corner.
        assertEquals(255, Color.alpha(image.getPixel(side - side / 8, side / 24)))

        share.findViewById<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream's authority is the app's package name, and reading it back through the
        // resolver gives the same square.
        assertEquals(share.packageName, uri.authority)
        val shared = share.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(side, shared.width)
        assertEquals(side, shared.height)
        screenshot(share.window.decorView, "share")

        share.findViewById<View>(R.id.okButton).performClick()
        assertTrue(share.isFinishing)
        // OK goes back through the picker, Adjust and the camera screen to the grid
        val grid = main.findViewById<RecyclerView>(R.id.largeRecyclerView)
        // The grid stays empty until results are handed back by hand, one hop at a time, in
        // reverse order of starting.
        assertEquals(0, grid.adapter!!.itemCount)
        shadowOf(run.adjust).receiveResult(shareStart, shadowOf(share).resultCode, shadowOf(share).resultIntent)
        // Once Share's result reaches Adjust, the temporary shared copy in the external cache is
        // gone.
        assertFalse(File(main.externalCacheDir, "copic_share.jpg").exists())
        assertTrue(run.adjust.isFinishing)
        shadowOf(run.camera).receiveResult(run.adjustStart, shadowOf(run.adjust).resultCode, shadowOf(run.adjust).resultIntent)
        assertTrue(run.camera.isFinishing)
        // The last hop, the camera's result to MainActivity, is what makes the grid show the new
        // image and its thumbnail.
        shadowOf(main).receiveResult(cameraStart, shadowOf(run.camera).resultCode, shadowOf(run.camera).resultIntent)
        waitUntil { grid.adapter!!.itemCount == 1 && thumbnail(grid, 0) != null }
    }

    @Test
    fun galleryListsTheSavedImagesOpensOneAndDeletesTheSelected() {
        val app = RuntimeEnvironment.getApplication()
        SnsManager.load(app)
        val tags = listOf(mapOf<String, Any>("point" to Pair(0.5f, 0.5f), "colorId" to "G05"))
        val first = SnsManager.addImage(photo(), tags, app)!!
        // file names have a resolution of one second
        Thread.sleep(1100)
        val second = SnsManager.addImage(photo(), tags, app)!!
        SnsManager.save(app)

        val main = startMainActivity().get()
        openSnsTab(main)
        val grid = main.findViewById<RecyclerView>(R.id.largeRecyclerView)
        waitUntil { grid.adapter!!.itemCount == 2 && thumbnail(grid, 0) != null && thumbnail(grid, 1) != null }
        assertColor(PHOTO_COLOR, thumbnail(grid, 1)!!.getPixel(10, 10))
        screenshot(main.window.decorView, "sns_gallery")
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, opened.component?.className)
        // Position 0 is the image saved first, so the grid lists older images first; tapping a row
        // outside edit mode opens it in ShareActivity by path.
        assertEquals(first.path, opened.getStringExtra("path"))

        val edit = main.findViewById<Button>(R.id.editButton)
        val delete = main.findViewById<Button>(R.id.deleteButton)
        edit.performClick()
        waitUntil { grid.findViewHolderForAdapterPosition(1) != null }
        // Edit mode renames the button to Done and keeps Delete disabled until a row is selected.
        assertEquals("Done", edit.text.toString())
        assertFalse(delete.isEnabled)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(delete.isEnabled)
        delete.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Selecting the second image enables Delete; the dialog's message carries the count of
        // selected items.
        assertTrue(texts(dialog.window!!.decorView).contains("Are you sure to delete these 1 items?"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { grid.adapter!!.itemCount == 1 }
        // Only the selected image goes: its file is deleted, pickers returns null for it and the
        // item file no longer names it, while the first image remains in all three.
        assertTrue(first.exists())
        assertFalse(second.exists())
        assertNull(SnsManager.pickers(second))
        val dat = SnsManager.itemFile(main).readText()
        assertTrue(dat.contains(first.name))
        assertFalse(dat.contains(second.name))
    }

    @Test
    fun snsEntriesRoundTripThroughSnsDatWithACopyOfTheirTags() {
        val app = RuntimeEnvironment.getApplication()
        SnsManager.load(app)
        // Mutable, so the list can be changed after addImage has taken it.
        val tags = mutableListOf<Map<String, Any>>(mapOf("point" to Pair(0.25f, 0.5f), "colorId" to "B00"))
        val file = SnsManager.addImage(photo(), tags, app)!!
        // the picker goes on editing its list after Share's Cancel
        tags[0] = mapOf("point" to Pair(0.9f, 0.9f), "colorId" to "N00")
        tags.add(tags[0])
        SnsManager.save(app)
        SnsManager.load(app)
        // The entry reads back with its original single tag, so the later edits to the caller's
        // list never reached the store.
        assertEquals(listOf(mapOf("point" to Pair(0.25f, 0.5f), "colorId" to "B00")), SnsManager.pickers(file))
        // AssetManager lists exactly this one file, by path, in the item directory.
        assertEquals(listOf(file.path), AssetManager.assets(SnsManager.itemDir(app).path, app)!!.map { it.path })
        // An image added without tags is kept in sns.dat too (file names have a resolution of one second).
        Thread.sleep(1100)
        val bare = SnsManager.addImage(photo(), null, app)!!
        SnsManager.save(app)
        SnsManager.load(app)
        // An image added with null tags comes back with an empty list; null is what pickers gives
        // for an image with no entry, as after the gallery test's deletion.
        assertEquals(emptyList<Any>(), SnsManager.pickers(bare))
    }

    @Test
    fun aRowBoundAgainBeforeItsPictureLoadsShowsTheNewAssetsPicture() {
        val app = RuntimeEnvironment.getApplication()
        // The cache outlives each test's media store, whose ids start again at 1: loads left from
        // earlier tests end first, and this test leaves it empty.
        val cache = AssetManager::class.java.getDeclaredField("bitmapCache").apply { isAccessible = true }.get(null) as LruCache<*, *>
        var loaded = 0
        AssetManager.bitmap(0, 0, app) { loaded++ }
        waitUntil { loaded == 1 }
        // Reached by reflection because the cache is a private static field; it is emptied here
        // and again at the end.
        cache.evictAll()
        val (red, blue) = listOf(Color.RED, Color.BLUE).map { color ->
            val file = File(app.getExternalFilesDir(null), "row$color.jpg")
            file.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            val values = ContentValues().apply { put(MediaStore.Images.Media.DATA, file.path); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") }
            // Each colour becomes a solid 40x40 JPEG registered in the media store by file path,
            // and the inserted uri's id becomes the Asset identifier.
            Asset().apply { identifier = ContentUris.parseId(app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!) }
        }
        // Blue is loaded once before the row binds and red never is, so when the row moves from
        // red to blue, red's load is the one still pending.
        AssetManager.bitmap(blue.identifier, 0, app) { loaded++ }
        waitUntil { loaded == 2 }
        val holder = SnsViewHolder(LayoutInflater.from(app).inflate(R.layout.sns_view_holder, null))
        holder.asset = red
        // Rebinding before red's picture arrives is the case under test: red's late result must
        // not replace blue.
        holder.asset = blue
        // queued behind the row's load of red, so it ends after it
        AssetManager.bitmap(red.identifier, 0, app) { loaded++ }
        waitUntil { loaded == 3 }
        cache.evictAll()
        // After red's load has ended, the row still shows blue.
        assertColor(Color.BLUE, (holder.itemView.findViewById<ImageView>(R.id.snsImageView).drawable as BitmapDrawable).bitmap.getPixel(5, 5))
    }

    @Test
    fun aLaterCancelledRoundKeepsTheRefreshForAnImageSavedBefore() {
        allowCamera()
        val intent = Intent(RuntimeEnvironment.getApplication(), CameraActivity::class.java).putExtra("type", CameraType.Sns.ordinal)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        // Two capture rounds are both cancelled in Adjust, the first reporting a saved image and
        // the second not; no photo is written, because Adjust's cancel is answered directly.
        for (saved in listOf(true, false)) {
            camera.findViewById<View>(R.id.cameraImageButton).performClick()
            val capture = shadowOf(camera).nextStartedActivityForResult.intent
            shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null)
            val adjustStart = shadowOf(camera).nextStartedActivityForResult.intent
            // Adjust's Cancel tells whether an image was saved meanwhile
            shadowOf(camera).receiveResult(adjustStart, Activity.RESULT_CANCELED, Intent().putExtra("needsRefresh", saved))
        }
        camera.findViewById<View>(R.id.cancelButton).performClick()
        assertTrue(camera.isFinishing)
        // The camera's result still asks for a refresh, so the second round's false did not clear
        // the first round's true.
        assertTrue(shadowOf(camera).resultIntent.getBooleanExtra("needsRefresh", false))
    }
}
