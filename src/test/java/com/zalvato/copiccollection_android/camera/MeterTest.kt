/*
 * Runs the photo-to-pen flow under Robolectric. The camera screen hands a captured or picked image
 * to the adjust screen, whose OK button opens the meter; the meter ranks the catalogue colours
 * nearest to the sampled point, and its detail panel chooses which pens to buy. setUp loads the
 * catalogue, grants camera and storage permissions, registers handlers for the capture and picker
 * intents, and points ResourceManager at a local HTTP server. Images are built in memory, written
 * as JPEG, and passed in by media uri, document uri or file path. Results are carried by hand from
 * each finished screen to the one that started it, and colours are compared channel by channel
 * with a tolerance.
 */
package com.zalvato.copiccollection_android.camera

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.browse.view.ColorView
import com.zalvato.copiccollection_android.buy.BuyFragment
import com.zalvato.copiccollection_android.camera.view.BuyStatusViewHolder
import com.zalvato.copiccollection_android.camera.view.ZoomScrollView
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType
import com.zalvato.copiccollection_android.model.ResourceManager
import com.zalvato.copiccollection_android.screenshot
import com.zalvato.copiccollection_android.startMainActivity
import com.zalvato.copiccollection_android.waitUntil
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MeterTest {
    /**
     * Bound to port 0 so the system picks a free port; created in setUp and stopped in stopServer
     * after every test.
     */
    private lateinit var server: HttpServer
    /**
     * A getter, so every use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // fill, candidates and the colour ranking all need the catalogue loaded first.
        CopicManager.readJson(app)
        // The host's media store, camera app and document picker, and the sample-image server.
        setUpHost()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val packageManager = shadowOf(app.packageManager)
        // Reports a camera as present, alongside the CAMERA permission granted above.
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Each intent gets a resolve entry for an activity named host.Picker, so a lookup for
        // something that handles image capture, or that opens a JPEG document, finds one.
        for (intent in listOf(Intent(MediaStore.ACTION_IMAGE_CAPTURE).addCategory(Intent.CATEGORY_DEFAULT),
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/jpeg"))) {
            packageManager.addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "host"; name = "host.Picker" }
            })
        }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path returns the same 160×120 light grey JPEG, with its exact byte count sent as
        // the content length.
        server.createContext("/") { exchange ->
            val body = jpeg(solid(Color.LTGRAY))
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The port is read after start because the system chose it.
        ResourceManager.baseUrlString = "http://127.0.0.1:${server.address.port}/"
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    /**
     * Returns the catalogue colour as an ARGB int; the !! fails the test on an unknown id.
     */
    private fun fill(id: String) = CopicManager.colorWithColorId(id)!!.color

    private fun solid(color: Int) = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** The left quarter in one colour, the rest in another. */
    private fun photo(left: Int, right: Int) = solid(right).apply { Canvas(this).apply { clipRect(0, 0, 40, 120) }.drawColor(left) }

    /**
     * Quality 100 keeps colours close to the source, but JPEG is still lossy, which is why pixel
     * checks go through near.
     */
    private fun jpeg(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()

    /** Saves the image as a gallery app would: a file registered with the media store. */
    private fun galleryImage(bitmap: Bitmap): Uri {
        // nanoTime gives each file a distinct name, so several images in one test do not overwrite
        // each other.
        val file = File(app.getExternalFilesDir(null), "photo${System.nanoTime()}.jpg")
        file.writeBytes(jpeg(bitmap))
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DATA, file.absolutePath)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // The returned content uri ends in the new row's id, which the picker test reuses to build
        // a document uri.
        return app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
    }

    /**
     * Runs every task queued on the main looper, so posted UI work has finished before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes the next intent that from started, checks its target class, and builds that activity
     * from the same intent. The intent is returned too, so a result can later be delivered against
     * it.
     */
    private fun <T : Activity> opened(from: Activity, type: Class<T>): Pair<Intent, T> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return intent to Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * All events share one down time. The first point is ACTION_DOWN, the last is ACTION_UP, and
     * any in between are ACTION_MOVE, each 10 ms after the one before. Two points make a tap; a
     * single point would send only ACTION_DOWN, because index 0 is matched first.
     */
    private fun touch(view: View, vararg points: PointF) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10L, action, p.x, p.y, 0))
        }
        idle()
    }

    private fun slide(seekBar: SeekBar, fraction: Float) {
        // Maps the fraction onto the track between the paddings. With width 440 and both paddings
        // 20, fraction 0.5 gives x = 20 + 0.5 × 400 = 220.
        val x = seekBar.paddingLeft + fraction * (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight)
        // Down and up at the same point, which is a tap at that spot on the bar rather than a
        // drag.
        touch(seekBar, PointF(x, seekBar.height / 2f), PointF(x, seekBar.height / 2f))
    }

    /**
     * Reads the bitmap behind the image view, so x and y are bitmap pixels, not view pixels.
     */
    private fun shownPixel(adjust: AdjustActivity, x: Int, y: Int) =
        (adjust.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap.getPixel(x, y)

    /**
     * Compares red, green and blue (shifts 16, 8 and 0), each within the tolerance, and ignores
     * alpha. For example, 0x808080 and 0x858080 differ by 5 in red and pass at the default of 6.
     */
    private fun near(expected: Int, actual: Int, tolerance: Int = 6) =
        listOf(16, 8, 0).all { abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) <= tolerance }

    private fun meterOf(adjust: AdjustActivity): MeterFragment {
        adjust.findViewById<View>(R.id.okButton).performClick()
        idle()
        // The meter is the first child fragment of the adjust screen's first fragment; the cast
        // fails the test if that nesting differs.
        return adjust.supportFragmentManager.fragments[0].childFragmentManager.fragments[0] as MeterFragment
    }

    /** Opens the adjust screen on an image from the gallery, as the camera screen does. */
    private fun adjust(bitmap: Bitmap): AdjustActivity {
        // The media-store uri is passed as a string extra named uri.
        val intent = Intent(app, AdjustActivity::class.java).putExtra("uri", "${galleryImage(bitmap)}")
        return Robolectric.buildActivity(AdjustActivity::class.java, intent).setup().get()
    }

    private fun meter(bitmap: Bitmap) = adjust(bitmap).let { it to meterOf(it) }

    private fun candidates(meter: MeterFragment): List<String> {
        val layout = meter.requireView().findViewById<LinearLayout>(R.id.colorListContainerLayout)
        // Child order is the ranking, nearest first. Every child must be a ColorView with a colour
        // set.
        return (0 until layout.childCount).map { (layout.getChildAt(it) as ColorView).copicColor!!.colorId!! }
    }

    private fun openDetail(meter: MeterFragment): MeterDetailFragment {
        // Tapping the top candidate opens its detail in meterDetailLayout.
        meter.requireView().findViewById<LinearLayout>(R.id.colorListContainerLayout).getChildAt(0).performClick()
        idle()
        return meter.childFragmentManager.findFragmentById(R.id.meterDetailLayout) as MeterDetailFragment
    }

    private fun rows(detail: MeterDetailFragment): List<BuyStatusViewHolder> {
        val recyclerView = detail.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Casts the holder at every position, so every row must be laid out at the same time.
        return (0 until recyclerView.adapter!!.itemCount).map { recyclerView.findViewHolderForAdapterPosition(it) as BuyStatusViewHolder }
    }

    /**
     * Uses the same id as the detail's list but is looked up from the meter's root view, which
     * gives the meter's own buy list.
     */
    private fun buyList(meter: MeterFragment) = meter.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun photoIsAdjustedMeasuredAndItsPensGoOnTheBuyList() {
        val main = startMainActivity().get()
        // The sketch B-09 is stocked; the detail later shows it as the only stocked row.
        CollectionManager.addToStock(CopicManager.copicWithColorIdAndType("B-09", CopicType.sketch)!!)
        main.findViewById<View>(R.id.cameraButton).performClick()
        val (cameraIntent, camera) = opened(main, CameraActivity::class.java)

        // The camera app writes its photo to the uri it is given.
        camera.findViewById<View>(R.id.cameraImageButton).performClick()
        // No camera app runs, so the photo is written to the EXTRA_OUTPUT uri here and the capture
        // result is delivered by hand.
        val capture = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The left quarter is G-09 and the rest is B-09.
        camera.contentResolver.openOutputStream(output)!!.use { it.write(jpeg(photo(fill("G-09"), fill("B-09")))) }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, Intent())
        // A successful capture makes the camera screen start the adjust screen.
        val (adjustIntent, adjust) = opened(camera, AdjustActivity::class.java)

        // Each slider changes the image and its middle gives it back.
        val original = shownPixel(adjust, 100, 60)
        // Pixel (100, 60) lies in the blue part, to the right of the 40-pixel green quarter.
        assertTrue(near(fill("B-09"), original))
        // Each slider at 0.9 must move the pixel by more than 2 in some channel, and back at 0.5
        // it must be within 1 of the original, so the midpoint leaves the image unchanged.
        for (id in listOf(R.id.brightnessSeekBar, R.id.contrastSeekBar, R.id.saturationSeekBar, R.id.tintSeekBar)) {
            slide(adjust.findViewById(id), 0.9f)
            assertFalse(near(original, shownPixel(adjust, 100, 60), 2))
            slide(adjust.findViewById(id), 0.5f)
            assertTrue(near(original, shownPixel(adjust, 100, 60), 1))
        }
        screenshot(adjust.window.decorView, "adjust")

        // The loupe starts on the blue; dragged left it samples the green.
        val meter = meterOf(adjust)
        // B-09 ranks first at the starting sample point.
        assertEquals("B-09", candidates(meter)[0])
        val loupe = meter.requireView().findViewById<View>(R.id.loupeView)
        val width = meter.requireView().findViewById<View>(R.id.imageView).width
        // A short step comes before a move of 0.4 of the image width. From the middle of the
        // image, that reaches about 10% across, inside the green quarter that ends at 25%.
        touch(loupe, PointF(50f, 50f), PointF(30f, 50f), PointF(50f - 0.4f * width, 50f), PointF(50f - 0.4f * width, 50f))
        assertEquals("G-09", candidates(meter)[0])
        // The mirrored drag carries the loupe back onto the blue.
        touch(loupe, PointF(50f, 50f), PointF(70f, 50f), PointF(50f + 0.4f * width, 50f), PointF(50f + 0.4f * width, 50f))
        assertEquals("B-09", candidates(meter)[0])
        // Add to Buy stays disabled until a pen has been chosen.
        assertFalse(meter.requireView().findViewById<View>(R.id.addToBuyButton).isEnabled)
        screenshot(adjust.window.decorView, "meter")

        // The detail shows the colour's pens with their stock state; OK keeps the buy toggle.
        var detail = openDetail(meter)
        screenshot(adjust.window.decorView, "meter_detail")
        // The first detail row is the sketch pen, the only stocked one. The last row's buy toggle
        // is then set and kept by OK, which closes the detail and puts one pen on the meter's buy
        // list.
        val types = rows(detail).map { it.copic!!.type }
        assertEquals(CopicType.sketch, types[0])
        assertEquals(listOf(true) + List(types.size - 1) { false }, rows(detail).map { it.stocked })
        rows(detail).last().itemView.findViewById<ImageButton>(R.id.buyButton).performClick()
        detail.requireView().findViewById<View>(R.id.okButton).performClick()
        idle()
        assertNull(meter.childFragmentManager.findFragmentById(R.id.meterDetailLayout))
        assertEquals(1, buyList(meter).adapter!!.itemCount)
        assertTrue(meter.requireView().findViewById<View>(R.id.addToBuyButton).isEnabled)

        // Cancel undoes a toggle.
        detail = openDetail(meter)
        // Reopening the detail shows the kept toggle; flipping it and pressing Cancel must leave
        // it set.
        assertTrue(rows(detail).last().bought)
        rows(detail).last().itemView.findViewById<ImageButton>(R.id.buyButton).performClick()
        assertFalse(rows(detail).last().bought)
        detail.requireView().findViewById<View>(R.id.cancelButton).performClick()
        idle()
        assertTrue(rows(openDetail(meter)).last().bought)

        // "Add to Buy" puts the chosen pen on the buy list and the Buy tab opens.
        meter.requireView().findViewById<View>(R.id.addToBuyButton).performClick()
        // Add to Buy finishes the adjust screen. Its result goes to the camera screen, which also
        // finishes and passes its own result on to the main screen.
        assertTrue(adjust.isFinishing)
        shadowOf(camera).receiveResult(adjustIntent, shadowOf(adjust).resultCode, shadowOf(adjust).resultIntent)
        assertTrue(camera.isFinishing)
        shadowOf(main).receiveResult(cameraIntent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        idle()
        // The pen of the last row's type is now to be bought, and the main screen shows the Buy
        // fragment.
        assertTrue(CollectionManager.willBeBought(CopicManager.copicWithColorIdAndType("B-09", types.last())!!))
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is BuyFragment)
        screenshot(main.window.decorView, "meter_buy")
    }

    @Test
    fun pickedImageIsLookedUpInTheMediaStoreAndAdjusted() {
        val main = startMainActivity().get()
        main.findViewById<View>(R.id.cameraButton).performClick()
        val camera = opened(main, CameraActivity::class.java).second
        camera.findViewById<View>(R.id.photoLibraryImageButton).performClick()
        val pick = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // The media row id becomes a media-documents id of the form image:<id>, so the adjust
        // screen has to map it back to the media-store row.
        val id = galleryImage(photo(fill("YR-09"), fill("RV-09"))).lastPathSegment
        val document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:$id")
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, Intent().setData(document))
        val adjust = opened(camera, AdjustActivity::class.java).second
        // x 10 falls in the left quarter and x 100 in the rest.
        assertTrue(near(fill("YR-09"), shownPixel(adjust, 10, 60)))
        assertTrue(near(fill("RV-09"), shownPixel(adjust, 100, 60)))

        // A download is no media row; the editor opens on the document itself.
        camera.findViewById<View>(R.id.photoLibraryImageButton).performClick()
        // A downloads-provider document with a raw path has no media row; its bytes come from the
        // stream supplier registered for that uri.
        val download = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/storage/emulated/0/Download/photo.jpg")
        shadowOf(app.contentResolver).registerInputStreamSupplier(download) { jpeg(solid(fill("B-09"))).inputStream() }
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(download))
        assertTrue(near(fill("B-09"), shownPixel(opened(camera, AdjustActivity::class.java).second, 10, 60)))
    }

    @Test
    fun anImageGivenOnlyByItsPathIsAdjustedToo() {
        val file = File(app.getExternalFilesDir(null), "path.jpg").apply { writeBytes(jpeg(solid(fill("B-09")))) }
        // Only a file path extra is given, with no uri; x 80 is an arbitrary pixel of the solid
        // image.
        val intent = Intent(app, AdjustActivity::class.java).putExtra("path", file.path)
        assertTrue(near(fill("B-09"), shownPixel(Robolectric.buildActivity(AdjustActivity::class.java, intent).setup().get(), 80, 60)))
    }

    @Test
    fun aPhotoTakenWhileTheCameraScreenIsRecreatedStillReachesTheAdjustScreen() {
        // The activity is driven through a controller so it can be recreated while the capture is
        // still pending.
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.cameraImageButton).performClick()
        val capture = shadowOf(controller.get()).nextStartedActivityForResult.intent
        // turned while the camera app is open
        val camera = controller.recreate().get()
        // The result reaches the recreated instance, which never saw the capture intent, so a
        // matching uri shows that the output location was carried across recreation.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, Intent())
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        assertEquals("$output", shadowOf(camera).nextStartedActivityForResult.intent.getStringExtra("uri"))
    }

    /**
     * The +h160dp qualifier keeps the class-level qualifiers and only shortens the window to
     * 160dp, which leaves little room for the photo.
     */
    @Test
    @Config(qualifiers = "+h160dp")
    fun aWindowWithNoRoomForThePhotoStillOpensTheMeter() {
        assertTrue(meter(solid(fill("B-09"))).second.isAdded)
    }

    @Test
    fun candidatesAreTheNearestCatalogueColoursFirstAtMostEightAndCloserThanWhiteToBlack() {
        // Pure green yields only three candidates, in distance order, because only those pass the
        // cut-off.
        assertEquals(listOf("G-09", "G05", "G-02"), candidates(meter(solid(Color.GREEN)).second))
        val grey = Color.rgb(128, 128, 128)
        // Mid grey has at least eight colours within range, so the list must equal the first eight
        // when sorted by CopicManager.distance.
        val nearest = CopicManager.copicColors.sortedBy { CopicManager.distance(grey, it.color) }.map { it.colorId }
        assertEquals(nearest.take(8), candidates(meter(solid(grey)).second))
    }

    @Test
    fun removingTheLastChosenColourDisablesAddToBuyAndCancelLeavesTheMeter() {
        // Uses a solid N05 image; the first detail row's toggle is set and then kept with OK.
        val (adjust, meter) = meter(solid(fill("N05")))
        val detail = openDetail(meter)
        rows(detail)[0].itemView.findViewById<ImageButton>(R.id.buyButton).performClick()
        detail.requireView().findViewById<View>(R.id.okButton).performClick()
        idle()
        assertTrue(meter.requireView().findViewById<View>(R.id.addToBuyButton).isEnabled)
        // A long click on a buy-list row removes it; with no rows left, Add to Buy is disabled
        // again.
        buyList(meter).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        idle()
        assertEquals(0, buyList(meter).adapter!!.itemCount)
        assertFalse(meter.requireView().findViewById<View>(R.id.addToBuyButton).isEnabled)
        // Cancel removes the meter from the adjust screen's first fragment.
        meter.requireView().findViewById<View>(R.id.cancelButton).performClick()
        idle()
        assertTrue(adjust.supportFragmentManager.fragments[0].childFragmentManager.fragments.isEmpty())
    }

    @Test
    fun aStraightFlingPansTheZoomedPhotoAndTheCandidatesFollowWhenItEnds() {
        val meter = meter(photo(fill("G-09"), fill("B-09"))).second
        val meterView = meter.requireView().findViewById<ZoomScrollView>(R.id.meterView)
        // At zoom 4 with the offset at the origin, a tap at (600, 500) samples the green.
        meterView.zoomScale = 4f
        meterView.contentOffset = PointF(0f, 0f)
        touch(meterView, PointF(600f, 500f), PointF(600f, 500f))
        assertEquals("G-09", candidates(meter)[0])
        // Six points, 60 px and 10 ms apart, make a 300 px leftward fling. The ranking stays the
        // same until the fling ends, and waitUntil then allows up to 5000 ms for it to switch to
        // the blue.
        touch(meterView, *Array(6) { PointF(600f - 60f * it, 500f) })
        assertEquals("G-09", candidates(meter)[0])
        waitUntil(5000) { candidates(meter)[0] == "B-09" }
        // The pan is horizontal only: x has moved past -200 while y stays at 0.
        assertTrue(meterView.contentOffset.x < -200f)
        assertEquals(0f, meterView.contentOffset.y)
        // No thread named fling may still be running once the fling has ended.
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "fling" })
    }

    @Test
    fun tintTurnsTheHueAroundAllThreeAxes() {
        val adjust = adjust(solid(Color.RED))
        // The slider at its far end gives the strongest tint.
        slide(adjust.findViewById(R.id.tintSeekBar), 1f)
        // 5.4 degrees around green gives red some blue; around blue it loses a little red.
        val pixel = shownPixel(adjust, 80, 60)
        // Any pixel of the solid image works here; blue must land between 18 and 30, while red
        // stays between 245 and 252.
        assertTrue(Color.blue(pixel) in 18..30)
        assertTrue(Color.red(pixel) in 245..252)
    }

    @Test
    fun colourStripShadowRampsFromTheColourToBlackAtTheRightEdge() {
        // A 400×100 ColorView with its shadow and colour id shown, drawn into a bitmap of the same
        // size.
        val view = ColorView(app)
        view.copicColor = CopicManager.colorWithColorId("YR00")
        view.hasShadow = true
        view.isColorIdShown = true
        view.layout(0, 0, 400, 100)
        val bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // At x 370 the colour holds within 12, at the last column, x 399, the strip is near black,
        // and at x 385 red falls between 100 and 160. The ramp therefore spans only the last few
        // dozen pixels at the right edge.
        assertTrue(near(fill("YR00"), bitmap.getPixel(370, 90), 12))
        assertTrue(near(Color.BLACK, bitmap.getPixel(399, 90), 12))
        assertTrue(Color.red(bitmap.getPixel(385, 90)) in 100..160)
    }
}
