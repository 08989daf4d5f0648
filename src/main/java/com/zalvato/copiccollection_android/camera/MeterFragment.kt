/*
 * Lets the user pick a point on a photo and lists the Copic colors nearest to the pixel under it,
 * while also managing a buy list of colors. The host AdjustActivity supplies the source bitmap and
 * a live, mutable list of color maps. A downscaled copy of the bitmap is shown in a zoomable view,
 * and a magnifier square tracks selectedPoint. Loupe drags and the ZoomScrollView callbacks redraw
 * the magnifier, and the end of a gesture re-samples the pixel and rebuilds the candidate row.
 * Nothing is drawn or sampled until the first layout pass has produced the scaled bitmap, because
 * both update methods return early while it is null.
 */
package com.zalvato.copiccollection_android.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.util.Size
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.browse.view.ColorView
import com.zalvato.copiccollection_android.camera.view.BuyColorViewHolder
import com.zalvato.copiccollection_android.camera.view.ZoomScrollView
import com.zalvato.copiccollection_android.camera.view.ZoomScrollViewDelegate
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.CopicColor
import com.zalvato.copiccollection_android.model.CopicManager
import java.lang.ref.WeakReference
import kotlin.math.floor

/**
 * Receives pan and zoom callbacks from the ZoomScrollView, so the loupe and candidates follow the
 * visible part of the image.
 */
class MeterFragment : Fragment(), ZoomScrollViewDelegate {

    private var colorViews = listOf<ColorView>()
    /**
     * Point in the image view's own coordinates, normalised to 0..1 on each axis. It starts at the
     * centre, and drags replace it with a new clamped PointF rather than mutating it.
     */
    private var selectedPoint = PointF()
    /**
     * Downscaled copy of the activity's bitmap, made once after layout. While it is null, the
     * loupe, the candidates and fitRect() stay inactive.
     */
    private var bitmap: Bitmap? = null

    private lateinit var loupeGestureDetector: GestureDetector
    /**
     * Extra magnification the loupe applies on top of the current zoom scale; it also shrinks the
     * source square in updateLoupeView by the same factor.
     */
    private val loupeScale = 1.25f

    /**
     * Read live on every call, so the adapter always reflects the activity's current list; it is 0
     * when not hosted by AdjustActivity or when the list is null.
     */
    private val numberOfColors : Int
        get() {
            val activity = this.activity as? AdjustActivity ?: return 0
            return activity.colorMaps?.count() ?: 0
        }

    /**
     * Returns null for an out-of-range position or when the map's "color" entry is not a
     * CopicColor.
     */
    private fun colorAt(position: Int): CopicColor? {
        val activity = this.activity as? AdjustActivity ?: return null
        val colorMap = activity.colorMaps?.getOrNull(position) ?: return null
        return colorMap["color"] as? CopicColor
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.meter_fragment, container, false)
    }

    /**
     * Wires up every listener and then runs a first refresh. The loupe and candidate updates do
     * nothing here until the layout listener has set bitmap.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loupeGestureDetector = instantiateLoupeGestureDetector()

        context?.let {
            // Runs on every layout pass. The bitmap can only be fitted once the image view has a
            // size, so the first pass that also finds an activity bitmap builds it, and later
            // passes return at the null check.
            requireView().findViewById<ImageView>(R.id.imageView).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (this@MeterFragment.bitmap != null) {
                        return
                    }

                    val activity = this@MeterFragment.activity as? AdjustActivity ?: return
                    val bitmapOriginal = activity.bitmap ?: return

                    this@MeterFragment.bitmap = this@MeterFragment.createBitmapForMeter(bitmapOriginal)

                    requireView().findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)

                    updateLoupeView()
                    updateCandidate()
                }
            })

            // The zoom view moves and scales imageView, and its translation and scale are what the
            // loupe and pixel mapping read back. The delegate is held weakly, so the view does not
            // keep the fragment reachable.
            requireView().findViewById<ZoomScrollView>(R.id.meterView).zoomView = requireView().findViewById<ImageView>(R.id.imageView)
            requireView().findViewById<ZoomScrollView>(R.id.meterView).delegate = WeakReference(this)

            // The loupe itself is the drag handle. Every event goes to the gesture detector, which
            // moves the point. The costlier candidate search runs only once, on finger lift.
            // Returning true keeps the rest of the touch sequence coming to this view.
            requireView().findViewById<ImageView>(R.id.loupeView).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    if (event != null) {
                        if (event.action == MotionEvent.ACTION_UP){
                            updateCandidate()
                        }
                    }

                    loupeGestureDetector.onTouchEvent(event)

                    return true
                }
            })

            // Each type in a map's "types" list that is flagged buy and has a copicType resolving
            // to a Copic is added to the collection's buy list. Maps lacking a color, colorId or
            // types list are skipped. The activity then closes with RESULT_OK and the
            // needsShowBuyList extra set to true.
            requireView().findViewById<Button>(R.id.addToBuyButton).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val activity = this@MeterFragment.activity as? AdjustActivity

                    activity?.colorMaps?.forEach colorMaps@{ colorMap ->
                        val color = colorMap["color"] as? CopicColor ?: return@colorMaps
                        val colorId = color.colorId ?: return@colorMaps
                        val types = colorMap["types"] as? List<Type> ?: return@colorMaps

                        types.forEach types@{ type ->
                            if (!type.buy) {
                                return@types
                            }

                            val type = type.copicType ?: return@types
                            val copic = CopicManager.copicWithColorIdAndType(colorId, type) ?: return@types

                            CollectionManager.addToBuy(copic)
                        }
                    }

                    val intent = Intent()

                    val bundle = Bundle()
                    bundle.putBoolean("needsShowBuyList", true)

                    intent.putExtras(bundle)

                    this@MeterFragment.activity?.setResult(Activity.RESULT_OK, intent)
                    this@MeterFragment.activity?.finish()
                }
            })

            // Only this fragment is removed; the activity stays open.
            requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val fragmentManager = this@MeterFragment.fragmentManager
                    fragmentManager?.beginTransaction()?.remove(this@MeterFragment)?.commit()
                }
            })

            selectedPoint.x = 0.5f
            selectedPoint.y = 0.5f

            // A grid with one span in the horizontal direction gives a single scrolling row of
            // buy-list colors.
            val layoutManager = GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = _RecyclerAdapter()

            reloadData()
            updateAddToBuyButton()
            updateLoupeView()
            updateCandidate()
        }
    }

    /**
     * The adapter holds no copy of the color maps, so any change to the activity's list needs this
     * full refresh to show.
     */
    fun reloadData() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
    }

    private fun updateAddToBuyButton() {
        val button = requireView().findViewById<Button>(R.id.addToBuyButton)
        val activity = this@MeterFragment.activity as? AdjustActivity
        // Elvis binds tighter than the comparison, so this reads (count ?: 0) > 0: the button is
        // enabled only when at least one color map exists.
        button.isEnabled = activity?.colorMaps?.count() ?: 0 > 0
    }


    /**
     * Samples the bitmap pixel under selectedPoint and shows up to eight nearest Copic colors. It
     * needs a context, a bitmap, a point inside 0..1 and a non-empty fitted area, and returns
     * without change otherwise. The old candidate views are cleared before any catalog check.
     */
    private fun updateCandidate() {
        val context = this.context ?: return
        val bitmap = bitmap ?: return

        if (selectedPoint.x < 0f || selectedPoint.x > 1f || selectedPoint.y > 1f || selectedPoint.y < 0f  ) {
            return
        }

        requireView().findViewById<LinearLayout>(R.id.colorListContainerLayout).removeAllViews()

        val bounds = fitRect(Size(bitmap.width, bitmap.height), Rect(0, 0, requireView().findViewById<ImageView>(R.id.imageView)!!.width, requireView().findViewById<ImageView>(R.id.imageView)!!.height))

        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return
        }

        // Map the selected point to a pixel of the displayed bitmap, taking zoom and pan into account
        val fx = 0f + (-bounds.width().toFloat() * 0.5f) +
            ((-requireView().findViewById<ImageView>(R.id.imageView)!!.width.toFloat() / requireView().findViewById<ImageView>(R.id.imageView)!!.scaleX) *
                (selectedPoint.x - 0.5f)) + requireView().findViewById<ImageView>(R.id.imageView)!!.translationX.toFloat() / requireView().findViewById<ImageView>(R.id.imageView)!!.scaleX

        // Solving the formula gives x = bw/2 + (W/scaleX)(sx - 0.5) - translationX/scaleX. With
        // scale 1, no pan and sx 0.5, this is the bitmap centre. With W = bw = 1080 and sx 1, x =
        // 1080, which the next clamp turns into 1079, so getPixel stays in range.
        var x = floor((-1f * fx)).toInt()

        if (x < 0) {
            x = 0
        }

        if (x >= bitmap.width) {
            x = bitmap.width - 1
        }

        val fy = 0f + (-bounds.height().toFloat() * 0.5f) +
            ((-requireView().findViewById<ImageView>(R.id.imageView)!!.height.toFloat() / requireView().findViewById<ImageView>(R.id.imageView)!!.scaleY) *
                (selectedPoint.y - 0.5f)) + requireView().findViewById<ImageView>(R.id.imageView)!!.translationY.toFloat() / requireView().findViewById<ImageView>(R.id.imageView)!!.scaleY

        // The same mapping on the vertical axis, using height, scaleY and translationY, clamped to
        // 0..height-1.
        var y = floor((-1f * fy)).toInt()

        if (y < 0) {
            y = 0
        }

        if (y >= bitmap.height) {
            y = bitmap.height - 1
        }

        val color = bitmap.getPixel(x, y)

        val colorList = ArrayList<Map<String, Any>>()

        // The distance from white to black is used as the largest possible distance,
        // so each normalised value lies in 0..1 and 1 means as far as black is from white.
        val max = CopicManager.distance(Color.WHITE, Color.BLACK)

        // Every catalog color is scored, so the cost grows with the catalog size and runs once per
        // call.
        CopicManager.copicColors.forEach {
            val d = CopicManager.distance(color, it.color)
            colorList.add(mapOf("distance" to d / max, "color" to it))
        }

        // With an empty catalog, the row stays empty.
        if (colorList.count() == 0) {
            return
        }

        // Sorted ascending so the nearest color comes first; an entry without a Double distance
        // sorts as 0.
        if (colorList.count() > 1) {
            colorList.sortBy {
                val distance = it["distance"] as? Double ?: 0.0

                distance
            }
        }

        val newColorList = ArrayList<CopicColor>()

        // Because the list is sorted, the first distance of 1 or more ends the scan. Collection
        // also stops at eight colors.
        for (entry in colorList) {
            val distance = entry["distance"] as? Double ?: continue

            if (distance >= 1f) {
                break
            }

            val color = entry["color"] as? CopicColor ?: continue
            newColorList.add(color)

            if (newColorList.count() >= 8) {
                break
            }
        }

        // When no color is closer than black is to white, the single nearest color is still shown,
        // so the row is never empty for a non-empty catalog.
        if (newColorList.count() <= 0) {
            colorList.getOrNull(0)?.get("color")?.let {
                newColorList.add(it as CopicColor)
            }
        }

        val px = context.resources.displayMetrics.density

        val colorViews = ArrayList<ColorView>()

        newColorList.forEach {
            val colorView = ColorView(context)
            colorView.copicColor = it
            colorView.hasShadow = true
            colorView.isColorIdShown = true

            // Each candidate tile is 48 dp wide; at density 3 that is 144 px, filling the
            // container's height.
            val layoutParams = ViewGroup.LayoutParams((48 * px).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)

            colorView.layoutParams = layoutParams

            requireView().findViewById<LinearLayout>(R.id.colorListContainerLayout).addView(colorView)

            colorViews.add(colorView)

            // A tap adds a new MeterDetailFragment for that color into meterDetailLayout through
            // the child fragment manager, with a weak reference back to this fragment.
            colorView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val colorView = view as? ColorView ?: return

                    val meterDetailFragment = MeterDetailFragment()
                    meterDetailFragment.copicColor = colorView.copicColor
                    meterDetailFragment.meterFragment = WeakReference(this@MeterFragment)

                    val transaction = this@MeterFragment.childFragmentManager.beginTransaction()
                    transaction.add(R.id.meterDetailLayout, meterDetailFragment).commit()
                }
            })
        }

        this.colorViews = colorViews
    }

    /**
     * Positions the 88 dp loupe over selectedPoint and renders its magnified content. The point is
     * clamped to the on-screen area that the image actually covers. It returns early until bitmap
     * is set and the image view has a size.
     */
    private fun updateLoupeView() {
        val context = this.context ?: return
        val bitmap = bitmap ?: return

        if (requireView().findViewById<ImageView>(R.id.imageView)!!.width <= 0 || requireView().findViewById<ImageView>(R.id.imageView)!!.height <= 0)  {
            return
        }

        val viewRect = RectF(0f, 0f, requireView().findViewById<ImageView>(R.id.imageView)!!.width.toFloat(), requireView().findViewById<ImageView>(R.id.imageView)!!.height.toFloat())

        // Three steps give the image view's on-screen rectangle after zooming: shift its centre to
        // the origin, apply scale and translation, then shift back.
        val matrix = Matrix()
        matrix.reset()
        matrix.postTranslate(-requireView().findViewById<ImageView>(R.id.imageView)!!.width * 0.5f, -requireView().findViewById<ImageView>(R.id.imageView)!!.height * 0.5f)
        matrix.mapRect(viewRect)

        matrix.reset()
        matrix.postScale(requireView().findViewById<ImageView>(R.id.imageView)!!.scaleX, requireView().findViewById<ImageView>(R.id.imageView)!!.scaleY)
        matrix.postTranslate(requireView().findViewById<ImageView>(R.id.imageView)!!.translationX, requireView().findViewById<ImageView>(R.id.imageView)!!.translationY)
        matrix.mapRect(viewRect)

        matrix.reset()
        matrix.postTranslate(requireView().findViewById<ImageView>(R.id.imageView)!!.width * 0.5f, requireView().findViewById<ImageView>(R.id.imageView)!!.height * 0.5f)
        matrix.mapRect(viewRect)

        // Fitting the bitmap into that zoomed rectangle gives the displayed image size, which can
        // be smaller than the view on one axis.
        val bounds = fitRect(Size(bitmap.width, bitmap.height), Rect(0, 0, viewRect.width().toInt(), viewRect.height().toInt()))

        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return
        }

        // The axis with the smaller mismatch is the one the image fills, so the other axis is
        // inset to centre it. For example, a 1080x1920 view showing a 1080x810 image gets top 555
        // and bottom 1365.
        if (Math.abs(bounds.width() - viewRect.width()) < Math.abs(bounds.height() - viewRect.height())) {
            viewRect.top += (viewRect.height() - bounds.height()) * 0.5f
            viewRect.bottom = viewRect.top + bounds.height()
        } else {
            viewRect.left += (viewRect.width() - bounds.width()) * 0.5f
            viewRect.right = viewRect.left + bounds.width()
        }

        val d = 88.0f * context.resources.displayMetrics.density

        var centerX = selectedPoint.x * requireView().findViewById<ImageView>(R.id.imageView)!!.width
        if (centerX < viewRect.left) {
            centerX = viewRect.left
        }
        if (centerX > viewRect.right) {
            centerX = viewRect.right
        }

        var centerY = selectedPoint.y * requireView().findViewById<ImageView>(R.id.imageView)!!.height
        if (centerY < viewRect.top) {
            centerY = viewRect.top
        }
        if (centerY > viewRect.bottom) {
            centerY = viewRect.bottom
        }

        // Offsetting by half of d centres the d x d loupe on the clamped point.
        requireView().findViewById<ImageView>(R.id.loupeView)!!.translationX = centerX - 0.5f * d
        requireView().findViewById<ImageView>(R.id.loupeView)!!.translationY = centerY - 0.5f * d

        // Side of the source square in bitmap pixels. At density 3, d is 264. With a
        // 1080-pixel-wide bitmap shown 2160 wide at zoom 2, this gives 1080 * 264 / 1.25 / 2160 =
        // 105.6.
        val dRatio = bitmap.width * (d / loupeScale / bounds.width())
        var dX = selectedPoint.x * bitmap.width - 0.5f * dRatio
        var dY = selectedPoint.y * bitmap.height - 0.5f * dRatio

        // createBitmapForLoupe reads only this rectangle's width and height, not its position.
        var rect = RectF(dX, dY, dX + dRatio, dY + dRatio)

        if (rect.width() < 1f || rect.height() < 1f) {
            return
        }

        createBitmapForLoupe(bitmap, rect, viewRect)?.let {
            requireView().findViewById<ImageView>(R.id.loupeView)!!.setImageBitmap(it)
        }
    }

    /**
     * Renders the magnifier as a d x d bitmap. The fitted image is centred, shifted by the clamped
     * point offset and the pan, scaled about the centre of a srcRect-sized square, and then scaled
     * up to d. A frame and a centre mark are drawn over it.
     */
    private fun createBitmapForLoupe(srcBitmap: Bitmap, srcRect: RectF, mapRect: RectF): Bitmap {
        val context = this.context ?: return Bitmap.createBitmap(0, 0, srcBitmap.config)

        val d = 88.0f * context.resources.displayMetrics.density

        val newBitmap = Bitmap.createBitmap(d.toInt(), d.toInt(), srcBitmap.config)

        val canvas = Canvas(newBitmap)
        canvas.save()

        val bounds = fitRect(Size(srcBitmap.width, srcBitmap.height), Rect(0, 0, requireView().findViewById<ImageView>(R.id.imageView)!!.width, requireView().findViewById<ImageView>(R.id.imageView)!!.height))
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return newBitmap
        }

        val viewRect = RectF(0f, 0f, d, d)

        val px = resources.displayMetrics.density

        // Clip the loupe to a rounded square
        val path = Path()
        path.reset()
        val r = d * 0.15f
        path.addRoundRect(viewRect, r, r, Path.Direction.CW)
        // Every draw below, including the frame strokes, is limited to the rounded square, so
        // strokes centred on its edge show only their inner half.
        canvas.clipPath(path)

        // Offset of the point from the view centre, in unzoomed units and with the sign reversed.
        // For example, sx 0 in a 1080-wide view at scale 1 gives +540.
        var fx = -requireView().findViewById<ImageView>(R.id.imageView)!!.width.toFloat() / requireView().findViewById<ImageView>(R.id.imageView)!!.scaleX *
            (selectedPoint.x - 0.5f)
        var fy = -requireView().findViewById<ImageView>(R.id.imageView)!!.height.toFloat() / requireView().findViewById<ImageView>(R.id.imageView)!!.scaleY *
            (selectedPoint.y - 0.5f)

        val fminx = (mapRect.left / requireView().findViewById<ImageView>(R.id.imageView)!!.scaleX)
        val fmaxx = (mapRect.right / requireView().findViewById<ImageView>(R.id.imageView)!!.scaleX)
        val fminy = (mapRect.top / requireView().findViewById<ImageView>(R.id.imageView)!!.scaleY)
        val fmaxy = (mapRect.bottom / requireView().findViewById<ImageView>(R.id.imageView)!!.scaleY)

        // The bounds come from the displayed image rectangle. With scale 1, a 1920-high view and
        // an image spanning 555..1365, fy is limited to -405..405. A point at the very top (fy
        // 960) therefore stops at the image's top edge, as in updateLoupeView.
        var fmaxx1 = (requireView().findViewById<ImageView>(R.id.imageView)!!.width * 0.5f /
            requireView().findViewById<ImageView>(R.id.imageView)!!.scaleX - fminx)
        var fmaxx2 = (requireView().findViewById<ImageView>(R.id.imageView)!!.width * 0.5f /
            requireView().findViewById<ImageView>(R.id.imageView)!!.scaleX - fmaxx)

        var fmaxy1 = (requireView().findViewById<ImageView>(R.id.imageView)!!.height * 0.5f /
            requireView().findViewById<ImageView>(R.id.imageView)!!.scaleY - fminy)
        var fmaxy2 = (requireView().findViewById<ImageView>(R.id.imageView)!!.height * 0.5f /
            requireView().findViewById<ImageView>(R.id.imageView)!!.scaleY - fmaxy)

        // Keep the loupe offset within the visible image
        if (fx > fmaxx1) {
            fx = fmaxx1
        }
        if (fx < fmaxx2) {
            fx = fmaxx2
        }

        if (fy > fmaxy1) {
            fy = fmaxy1
        }
        if (fy < fmaxy2) {
            fy = fmaxy2
        }

        var matrix = Matrix()
        matrix.reset()
        // Centres the image on the origin, then applies the clamped offset and the pan converted
        // to unzoomed units.
        matrix.postTranslate(-0.5f * bounds.width(), -0.5f * bounds.height())
        matrix.postTranslate(fx, fy)

        matrix.postTranslate(requireView().findViewById<ImageView>(R.id.imageView)!!.translationX /
            requireView().findViewById<ImageView>(R.id.imageView)!!.scaleX,
            requireView().findViewById<ImageView>(R.id.imageView)!!.translationY /
                requireView().findViewById<ImageView>(R.id.imageView)!!.scaleY)

        // Moving to the square's centre c and then subtracting (s - 1) * c after scaling by s
        // keeps c fixed, so the zoom is about the loupe centre.
        matrix.postTranslate(0.5f * srcRect.width(), 0.5f * srcRect.height())
        matrix.postScale(loupeScale * requireView().findViewById<ImageView>(R.id.imageView)!!.scaleX,
            loupeScale * requireView().findViewById<ImageView>(R.id.imageView)!!.scaleY)

        matrix.postTranslate(-0.5f * (loupeScale * requireView().findViewById<ImageView>(R.id.imageView)!!.scaleX - 1f) * srcRect.width(),
            -0.5f * (loupeScale * requireView().findViewById<ImageView>(R.id.imageView)!!.scaleY - 1f) * srcRect.height())

        // Maps the srcRect-sized square onto the d x d output.
        matrix.postScale(d / srcRect.width(), d / srcRect.height())

        canvas.drawBitmap(srcBitmap, matrix, null)

        val paint = Paint()

        // Dark ring is 10% of d wide, with a 1 dp white outline drawn on top.
        val vd = d * 0.1f
        paint.color = Color.DKGRAY
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = vd

        canvas.drawRoundRect(viewRect, r, r, paint)

        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.0f * px
        canvas.drawRoundRect(viewRect, r, r, paint)

        // A centred square 10% of d wide marks the middle of the loupe. It is drawn black and then
        // thinner white, so it shows on both light and dark pixels.
        var rect = RectF()
        rect.left = 0f + (viewRect.width() - vd) * 0.5f
        rect.top = 0f + (viewRect.height() - vd) * 0.5f
        rect.right = rect.left + vd
        rect.bottom = rect.top + vd

        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.0f * px
        canvas.drawRoundRect(rect, 0f, 0f, paint)

        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 0.5f * px
        canvas.drawRoundRect(rect, 0f, 0f, paint)

        canvas.restore()

        return newBitmap
    }

    /**
     * Scales the source to the size it will occupy in the image view, keeping its aspect ratio. A
     * 4032x3024 photo in a 1080x1920 view becomes 1080x810 at ratio about 0.268. A source smaller
     * than the view is scaled up.
     */
    private fun createBitmapForMeter(bitmap: Bitmap): Bitmap {
        val bounds = fitRect(Size(bitmap.width, bitmap.height), Rect(0, 0, requireView().findViewById<ImageView>(R.id.imageView)!!.width, requireView().findViewById<ImageView>(R.id.imageView)!!.height))

        val ratio = Math.min(bounds.width().toFloat() / bitmap.width, bounds.height().toFloat() / bitmap.height)

        // A zero ratio means the view has no size yet; the original is returned unchanged, before
        // an empty-sized copy, which createBitmap rejects, is made.
        if (ratio <= 0) {
            return bitmap
        }

        val newBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), bitmap.config)

        val canvas = Canvas(newBitmap)

        val matrix = Matrix()
        matrix.reset()
        matrix.preScale(ratio, ratio)

        canvas.drawBitmap(bitmap, matrix, null)

        return newBitmap
    }

    /**
     * Fits the current bitmap into the image view, or returns an empty Rect while no bitmap
     * exists.
     */
    private fun fitRect(): Rect {
        val bitmap = this.bitmap ?: return Rect()

        return fitRect(Size(bitmap.width, bitmap.height), Rect(0, 0, requireView().findViewById<ImageView>(R.id.imageView)!!.width, requireView().findViewById<ImageView>(R.id.imageView)!!.height))
    }

    /**
     * Aspect-fits the source inside the destination and centres it, truncating to whole pixels.
     * The destination Rect is modified and returned, so callers pass a fresh one. Right and bottom
     * must be set after left and top are shifted, since they are built from them. A non-positive
     * source yields an empty Rect.
     */
    private fun fitRect(source: Size, destination: Rect): Rect {
        if (source.width <= 0 || source.height <= 0) {
            return Rect()
        }

        val ratio = Math.min(destination.width().toFloat() / source.width, destination.height().toFloat() / source.height)

        val w = (ratio * source.width).toInt()
        val h = (ratio * source.height).toInt()

        destination.top += (((destination.height() - h).toFloat()) * 0.5).toInt()
        destination.left += (((destination.width() - w).toFloat()) * 0.5).toInt()

        destination.right = destination.left + w
        destination.bottom = destination.top + h

        return destination
    }

    private fun fitRectRatio(source: Size, destination: Rect): RectF {
        if (source.width <= 0 || source.height <= 0) {
            return RectF()
        }

        val ratioX = source.width.toFloat() / destination.width()
        val ratioY = source.height.toFloat() / destination.height()

        val rect = RectF()
        rect.top = (1.0f - ratioY) * 0.5f
        rect.left = (1.0f - ratioX) * 0.5f
        rect.right = rect.left + ratioX
        rect.bottom = rect.top + ratioY

        return rect
    }

    /**
     * Refreshes the pieces that depend on the activity's color maps after that list changes.
     */
    fun updateAppearance() {
        reloadData()
        updateAddToBuyButton()
    }

    /**
     * Turns drags on the loupe into new selectedPoint values, measured from where the gesture
     * began rather than step by step.
     */
    private fun instantiateLoupeGestureDetector(): GestureDetector {

        val gestureDetector = GestureDetector(context, object: GestureDetector.SimpleOnGestureListener() {

            private val downPoint: PointF = PointF()
            // Snapshot of selectedPoint at touch-down, so each scroll adds the total finger travel
            // to one fixed start.
            private var downSelectedPoint: PointF = PointF()

            override fun onDown(ev: MotionEvent?): Boolean {
                ev?.let {
                    downPoint.x = ev.x
                    downPoint.y = ev.y
                    downSelectedPoint.set(selectedPoint)
                }

                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                val bounds = fitRect()
                if (bounds.width() <= 0 || bounds.height() <= 0) {
                    return true
                }

                if (e1 == null || e2 == null) {
                    return true
                }

                // Raw screen coordinates are used because event x and y are relative to the loupe
                // view, which is itself moved by translation during the drag.
                val dx = e2.rawX - e1.rawX
                val dy = e2.rawY - e1.rawY

                val point = PointF()
                // Travel is normalised by the unzoomed view size. Starting at 0.5 in a 1080-wide
                // view, a 270 px drag gives 0.75, and values are clamped to 0..1.
                point.x = 0 + (downSelectedPoint.x + dx / requireView().findViewById<ImageView>(R.id.imageView)!!.width)
                if (point.x < 0f) point.x = 0f
                if (point.x > 1f) point.x = 1f

                point.y = 0 + (downSelectedPoint.y + dy / requireView().findViewById<ImageView>(R.id.imageView)!!.height)
                if (point.y < 0f) point.y = 0f
                if (point.y > 1f) point.y = 1f

                selectedPoint = point

                updateLoupeView()

                return true
            }
        })

        return gestureDetector
    }

    /**
     * During pan and zoom only the loupe is redrawn; the candidate search, which scans the whole
     * catalog and rebuilds views, waits for the gesture to end.
     */
    override fun zoomScrollViewDidChangeContentOffset(zoomScrollView: ZoomScrollView) {
        updateLoupeView()
    }

    override fun zoomScrollViewDidChangeZoomScale(zoomScrollView: ZoomScrollView) {
        updateLoupeView()
    }

    override fun zoomScrollViewDidEndDragging(zoomScrollView: ZoomScrollView, decelerate: Boolean) {
        updateLoupeView()
        updateCandidate()
    }

    override fun zoomScrollViewDidEndDecelerating(zoomScrollView: ZoomScrollView) {
        updateLoupeView()
        updateCandidate()
    }

    override fun zoomScrollViewDidEndZooming(zoomScrollView: ZoomScrollView) {
        updateLoupeView()
        updateCandidate()
    }

    override fun zoomScrollViewDidSingleTap(zoomScrollView: ZoomScrollView) {

    }

    override fun zoomScrollViewWillBeginDecelerating(zoomScrollView: ZoomScrollView) {

    }

    override fun zoomScrollViewWillBeginDragging(zoomScrollView: ZoomScrollView) {

    }

    override fun zoomScrollViewWillBeginZooming(zoomScrollView: ZoomScrollView) {

    }

    /**
     * Shows the activity's color maps as a single row. Counts and items are read live from the
     * activity, so reloadData must follow any change to that list.
     */
    inner class _RecyclerAdapter: RecyclerView.Adapter<BuyColorViewHolder>() {

        override fun getItemCount(): Int {
            return numberOfColors
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuyColorViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.buy_color_view_holder, parent, false)

            return BuyColorViewHolder(view)
        }

        override fun onBindViewHolder(holder: BuyColorViewHolder, position: Int) {
            holder.buyColorView?.copicColor = colorAt(position)

            // Long press removes from the activity's list the first map whose color has the same
            // colorId, then refreshes. It returns false, leaving the press unconsumed, when the
            // holder has no color.
            holder.itemView?.setOnLongClickListener(object: View.OnLongClickListener {

                override fun onLongClick(view: View): Boolean {
                    val copicColor = holder.buyColorView?.copicColor ?: return false

                    this@MeterFragment.activity?.let {
                        var colorMap: Map<String, Any>? = null

                        (it as? AdjustActivity)?.let { adjustActivity ->
                            adjustActivity.colorMaps?.forEach colorMaps@{ m ->
                                val color = m["color"] as? CopicColor ?: return@colorMaps

                                // return@colorMaps only skips to the next element, so the null
                                // check is what keeps the first match.
                                if (colorMap == null && color.colorId == copicColor.colorId) {
                                    colorMap = m
                                    return@colorMaps
                                }
                            }
                        }

                        if (colorMap != null) {
                            (it as? AdjustActivity)?.let { adjustActivity ->
                                adjustActivity.colorMaps?.remove(colorMap)
                            }
                        }
                    }

                    // The refresh runs even when no matching map was found.
                    updateAppearance()

                    return true
                }
            })
        }
    }
}
