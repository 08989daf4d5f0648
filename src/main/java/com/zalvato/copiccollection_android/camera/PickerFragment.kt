/*
 * Lets the user pin Copic colors onto a photo shown at fitted size, then turns the photo and its
 * pins into a shareable image. The photo from AdjustActivity is scaled once into `bitmap`. A
 * horizontal color list widens the few cells around its centre and picks the color under it.
 * Dragging the swatch `draggingView` onto the image appends a pin to `_pickers`, whose entries
 * line up by index with the views in `_pickerViews`; pins can also be moved or removed.
 * `draggingPoint` and `_pickerDraggingPoint` use -1 to mean "no drag", and `selectedPoint` carries
 * the drop position between touch events. OK passes `bitmap` and `_pickers` to SnsManager and
 * opens ShareActivity.
 */
package com.zalvato.copiccollection_android.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AlertDialog
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.browse.view.ColorListScrollView
import com.zalvato.copiccollection_android.browse.view.ColorListScrollViewDelegate
import com.zalvato.copiccollection_android.browse.view.ColorView
import com.zalvato.copiccollection_android.camera.view.PickerView
import com.zalvato.copiccollection_android.model.CopicColor
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.SnsManager

import kotlinx.android.synthetic.main.picker_fragment.*

import java.io.File
import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.roundToInt

class PickerFragment: Fragment() {
    private var bitmap: Bitmap? = null
    /**
     * Request code for ShareActivity, matched again in onActivityResult.
     */
    val REQUEST_SHARE = 1000

    private var selectedColor: CopicColor? = null
        /**
         * Assigning a color with the same colorId as the current one is a no-op; any other value
         * moves and recolors the swatch through updateDraggingView.
         */
        private set(value) {
            if (field?.colorId == value?.colorId) {
                return
            }
            field = value
            updateDraggingView()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.picker_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // createBitmapForPicker measures imageView, so the scaled bitmap can only be built after a
        // layout pass. The null check keeps later passes from rebuilding it.
        imageView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (bitmap != null) {
                    return
                }
                val adjustActivity = activity as? AdjustActivity ?: return

                val originalBitmap = adjustActivity.bitmap ?: return

                bitmap = createBitmapForPicker(originalBitmap)
                imageView.setImageBitmap(bitmap)
            }
        })

        okButton.setOnClickListener {
            val currentBitmap = this.bitmap ?: return@setOnClickListener
            val context = this.context ?: return@setOnClickListener

            // The button stays disabled while SnsManager builds and saves the image synchronously
            // on this thread.
            okButton.isEnabled = false

            // The pins are passed as they are: points are fractions (0..1) of the fitted bitmap,
            // and colorIds are strings.
            val file = SnsManager.addImage(currentBitmap, _pickers, context)
            SnsManager.save(context)

            okButton.isEnabled = true

            // A null file means generation failed, and the user gets an alert instead of the share
            // screen.
            if (file != null) {
                (activity as? AdjustActivity)?.needsRefresh = true

                val intent = Intent(activity?.applicationContext, ShareActivity::class.java)
                intent.putExtra("path", file.path)
                startActivityForResult(intent, REQUEST_SHARE)
            } else {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("イメージの生成に失敗しました。")
                builder.setPositiveButton("OK") {_, _ -> }
                builder.show()
            }
        }

        cancelButton.setOnClickListener {
            // Removes only this fragment from its manager; the hosting activity keeps running.
            fragmentManager?.beginTransaction()?.remove(this)?.commit()
        }

        draggingSourceView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                // A gesture is handled when it starts (DOWN) or while the swatch is being dragged.
                // Other events go on only if a pin is being dragged, and are refused otherwise.
                if (event.action == MotionEvent.ACTION_DOWN || (draggingPoint.x >= 0 && draggingPoint.y >= 0)) {
                    // go on handling the event
                }
                else if (_pickerDraggingPoint.x < 0 || _pickerDraggingPoint.y < 0) {
                    return false
                }

                val bitmap = this@PickerFragment.bitmap ?: return false

                // Touches are measured against the bitmap's aspect-fitted rect inside imageLayout,
                // not the whole layout.
                val bitmapPickerRect = _fitRect(Size(bitmap.width, bitmap.height), Rect(0, 0, imageLayout.width, imageLayout.height))
                if (bitmapPickerRect.width() <= 0 || bitmapPickerRect.height() <= 0) {
                    return false
                }

                // The finger position is clamped into the fitted rect and stored as a fraction of
                // it. For example, with rect (0,100,400,300) and a touch at (500,150), x clamps to
                // 400, giving selectedPoint (1.0, 0.25).
                var x = event.x - imageLayout.x
                var y = event.y - imageLayout.y

                // adjust
                if (x < bitmapPickerRect.left) {
                    x = bitmapPickerRect.left.toFloat()
                }
                if (y < bitmapPickerRect.top) {
                    y = bitmapPickerRect.top.toFloat()
                }
                if (x > bitmapPickerRect.right) {
                    x = bitmapPickerRect.right.toFloat()
                }
                if (y > bitmapPickerRect.bottom) {
                    y = bitmapPickerRect.bottom.toFloat()
                }
                val relX = (x - bitmapPickerRect.left) / bitmapPickerRect.width().toFloat()
                val relY = (y - bitmapPickerRect.top) / bitmapPickerRect.height().toFloat()
                selectedPoint.x = relX
                selectedPoint.y = relY

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // determine the dragging target
                        if (event.x >= draggingView.x &&
                            event.x <= draggingView.x + draggingView.width &&
                            event.y >= draggingView.y &&
                            event.y <= draggingView.y + draggingView.height) {
                            draggingPoint.x = event.x
                            draggingPoint.y = event.y
                            updateDraggingView()
                            updateDraggingPickerView()
                            updateRemoveButton()
                            return true
                        }

                        // A touch that hits neither the swatch nor a pin is refused, so the rest
                        // of that gesture is not handled here.
                        val pickerView = pickerView(PointF(event.x - imageLayout.x, event.y - imageLayout.y)) ?: return false
                        _pickerDraggingPoint.x = event.x
                        _pickerDraggingPoint.y = event.y
                        pickerView.isDragging = true
                        // Only one pin is selected at a time, and the remove button follows it.
                        for (pickerView2 in _pickerViews) {
                            pickerView2.isSelected = false
                        }
                        pickerView.isSelected = true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Only the point of the active drag kind is updated; a move with no drag
                        // under way is refused.
                        if (draggingPoint.x >= 0 && draggingPoint.y >= 0) {
                            draggingPoint.x = event.x
                            draggingPoint.y = event.y
                        } else if (_pickerDraggingPoint.x >= 0 && _pickerDraggingPoint.y >= 0) {
                            _pickerDraggingPoint.x = event.x
                            _pickerDraggingPoint.y = event.y
                        } else {
                            return false
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (draggingPoint.x >= 0 && draggingPoint.y >= 0) {
                            // add the dragged color
                            draggingPoint.x = -1.0f;
                            draggingPoint.y = -1.0f;

                            if (selectedPoint.x <= -1 && selectedPoint.y <= -1) {
                                return false
                            }

                            val colorId = selectedColor?.colorId ?: return false

                            // The new pin is appended at the last clamped position with the
                            // currently chosen color.
                            val picker = mapOf(
                                "point" to Pair(selectedPoint.x, selectedPoint.y),
                                "colorId" to colorId
                            ) as Map<String, Any>
                            _pickers.add(picker)

                            // selectedPoint is reset to -1 once used.
                            selectedPoint.x = -1.0f
                            selectedPoint.y = -1.0f

                            updatePickerViews()
                            updateRemoveButton()
                            return true

                        } else if (_pickerDraggingPoint.x >= 0 && _pickerDraggingPoint.y >= 0) {
                            // the picker has been dropped here.
                            _pickerDraggingPoint.x = -1.0f;
                            _pickerDraggingPoint.y = -1.0f;

                            // find the dragging view
                            val pickerView = _pickerViews.firstOrNull {it.isDragging}
                            if (pickerView != null) {
                                val index = _pickerViews.indexOf(pickerView)
                                if (index >= 0 && index < _pickers.size) {
                                    val colorId = pickerView.copicColor?.colorId
                                    if (colorId != null) {
                                        val picker = mapOf(
                                            "point" to Pair(selectedPoint.x, selectedPoint.y),
                                            "colorId" to colorId
                                        ) as Map<String, Any>
                                        _pickers[index] = picker
                                    }
                                }
                            }

                            selectedPoint.x = -1.0f
                            selectedPoint.y = -1.0f

                            // Ending the drag on every view makes updateDraggingPickerView do
                            // nothing until the next pin drag.
                            for (pickerView in _pickerViews) {
                                pickerView.isDragging = false
                            }
                        } else {
                            return false
                        }
                    }
                    else -> {
                    }
                }

                // After DOWN, MOVE or a pin drop, the swatch, the dragged pin and the remove
                // button are redrawn to match the new drag state.
                updateDraggingView()
                updateDraggingPickerView()
                updateRemoveButton()

                return true
            }
        })

        createColorList()
        createCategoryTextViews()

        // detect the current color
        colorListScrollView.setOnScrollChangeListener(object: View.OnScrollChangeListener {
            override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // A change of scrollX of at most one density unit counts as the scroll having
                // settled, and only then is the centred color chosen.
                val gap = abs(scrollX-oldScrollX).toFloat()
                if (gap <= resources.displayMetrics.density) {
                    detectSelectedColor()
                }

                updateColorViews()
                updateCategoryTextViews()
            }
        })

        // The scroll view holds its delegate only weakly, so this field keeps the object alive.
        colorListScrollViewDelegate = object: ColorListScrollViewDelegate {
            override fun colorListScrollViewEventUp(colorListScrollView: ColorListScrollView) {
                val _this = this@PickerFragment

                // detect the current color
                _this.detectSelectedColor()

                _this.updateColorViews()
                _this.updateCategoryTextViews()
            }
        }
        colorListScrollView.delegate = WeakReference<ColorListScrollViewDelegate>(colorListScrollViewDelegate)

        // line up views in colorListLayout
        view.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val _this = this@PickerFragment
                val _leftMarginView = _this.leftMarginView ?: return
                val _colorViewMaxWidth = _this.colorViewMaxWidth
                val _rightMarginView = _this.rightMarginView ?: return
                val _view = view

                if (_leftMarginView.width == 0 || _rightMarginView.width == 0) {

                    // guess the best margin size
                    val displayMetrics = _this.resources.displayMetrics
                    val marginWidth = _view.width / 2 - (_colorViewMaxWidth * displayMetrics.density * 0.5).toInt()

                    _leftMarginView.layoutParams.width = marginWidth
                    _rightMarginView.layoutParams.width = marginWidth
                }

                // category text view layout
                if (_this.categoryTextViews.firstOrNull()?.width == 0) {
                    _this.updateCategoryTextViews()
                }
            }
        })

        // resize the color views once the color list has been laid out
        colorListContainerLayout.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val displayMetrics = context?.resources?.displayMetrics ?: return
                val firstColorView = colorViews.firstOrNull() ?: return
                // This runs only while the list is unscrolled and its first cell is still at the
                // narrow width, meaning the cells have not been sized yet. It widens the cells and
                // scrolls to the selection.
                if (colorListScrollView.scrollX == 0 && firstColorView.left >= 0 &&
                    firstColorView.width <= colorViewMinWidth * displayMetrics.density) {
                    updateColorViews()
                    adjustColorList()
                }
            }
        })

        // removeButton
        val removeButton = ImageButton(context)
        removeButton.setPadding(0, 0, 0, 0)
        removeButton.setBackground(resources.getDrawable(R.drawable.loupe_hide, null))
        removeButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val _this = this@PickerFragment

                // find the selected picker
                val pickerView = _this._pickerViews.firstOrNull {it.isSelected}
                if (pickerView != null) {
                    val index = _this._pickerViews.indexOf(pickerView)
                    if (index >= 0 && index < _this._pickers.size) {
                        _this._pickers.removeAt(index)
                    }
                }

                _this.updatePickerViews()

                // The rebuilt views start afresh, so the first one is marked selected and the
                // button moves to it.
                _this._pickerViews.firstOrNull()?.isSelected = true
                _this.updateRemoveButton()
            }
        })
        this.removeButton = removeButton

        // Choosing the first color triggers the setter, which colors the swatch.
        selectedColor = CopicManager.copicColors.first()

        updateDraggingView()
    }


    /**
     * Spacers at both ends of the color list, created with zero width and sized by the layout
     * listener.
     */
    private var leftMarginView: View? = null
    private var rightMarginView: View? = null
    val kCOPickerColorListMinWidth = 8.0f
    /**
     * Narrow and wide cell widths of the color list, in dp.
     */
    val colorViewMinWidth = 8
    val colorViewMaxWidth = 20
    /**
     * One cell per color, in CopicManager.copicColors order.
     */
    private var colorViews = listOf<ColorView>()
    private var colorListScrollViewDelegate: ColorListScrollViewDelegate? = null

    private var categoryTextViews = listOf<TextView>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After a share that returned OK, the cached share file is deleted. The host activity then
        // finishes OK and passes needsRefresh back to its caller.
        if (requestCode == REQUEST_SHARE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val context = this.context ?: return

                    val file = File(context.externalCacheDir, "copic_share.jpg")
                    if (file.exists()) {
                        file.delete()
                    }

                    val intent = Intent()
                    val bundle = Bundle()
                    bundle.putBoolean("needsRefresh", (activity as? AdjustActivity)?.needsRefresh ?: false)
                    intent.putExtras(bundle)

                    activity?.setResult(Activity.RESULT_OK, intent)
                    activity?.finish()
                }
                else -> {}
            }
        }
    }

    /**
     * Aspect-fits `size` into `rect` and centres it, changing and returning the rect passed in.
     * For example, 1000×500 into (0,0,400,400): the scale is min(0.4, 0.8) = 0.4, giving 400×200,
     * which is shifted down by 100 to (0,100,400,300). A zero or negative size gives an empty
     * Rect.
     */
    private fun _fitRect(size: Size, rect: Rect): Rect {
        if (size.width <= 0 || size.height <= 0) {
            return Rect();
        }

        val widthRatio = rect.width().toFloat() / size.width

        // how about the height?
        val heightRatio = rect.height().toFloat() / size.height

        val scale = Math.min(widthRatio, heightRatio)
        val width = (size.width * scale).toInt()
        val height = (size.height * scale).toInt()

        // top and left are moved first, and right and bottom are then derived from them. Reading
        // rect.width() after changing top is fine because width depends only on left and right.
        rect.top += ((rect.height() - height).toFloat() * 0.5).toInt()
        rect.left += ((rect.width() - width).toFloat() * 0.5).toInt()
        rect.right = rect.left + width
        rect.bottom = rect.top + height

        return rect
    }

    /**
     * Pin data as maps holding "point" (a Pair of fractions of the fitted bitmap) and "colorId" (a
     * String).
     */
    private val _pickers = mutableListOf<Map<String, Any>>()
    private val _pickerViews = mutableListOf<PickerView>()
    private var _pickerDraggingPoint = PointF(-1.0f, -1.0f)
    /**
     * Hit test in imageLayout coordinates; when pins overlap, the first in list order wins.
     */
    private fun pickerView(point: PointF): PickerView? {
        return _pickerViews.firstOrNull { point.x >= it.x && point.x <= it.x + it.width && point.y >= it.y && point.y <= it.y + it.height }
    }
    /**
     * Rebuilds all pin views from `_pickers`, which drops any selection and drag flags. Each pin
     * is 52×32 dp, centred on its point. For example, with a fitted rect whose left is 0 and width
     * is 400, point.x = 0.5 and density 2, the 104 px pin is placed at x = 200 − 52 = 148.
     */
    private fun updatePickerViews() {
        // clean up existing pickers
        _pickerViews.forEach { imageLayout.removeView(it) }
        _pickerViews.clear()

        val bitmap = this.bitmap ?: return
        val context = this.context ?: return

        val imageSize = Size(bitmap.width, bitmap.height)
        val bitmapPickerRect = _fitRect(imageSize, Rect(0, 0, imageView.width, imageView.height))
        if (bitmapPickerRect.width() <= 0 || bitmapPickerRect.height() <= 0) {
            return
        }

        _pickers.forEach { picker ->
            val point = picker["point"] as? Pair<*, *> ?: return@forEach
            val colorId = picker["colorId"] as? String ?: return@forEach

            val density = context.resources.displayMetrics.density
            val pickerHeight = (32 * density).toInt()
            val pickerWidth = (52 * density).toInt()
            val x = bitmapPickerRect.left + (point.first as Number).toFloat() * bitmapPickerRect.width() - pickerWidth.toFloat() * 0.5f
            val y = bitmapPickerRect.top + (point.second as Number).toFloat() * bitmapPickerRect.height() - pickerHeight.toFloat() * 0.5f
            val pickerView = PickerView(context)
            pickerView.copicColor = CopicManager.colorWithColorId(colorId)
            pickerView.setLayoutParams(RelativeLayout.LayoutParams(pickerWidth, pickerHeight).also {params ->
                params.setMargins(x.toInt(), y.toInt(), 0, 0)
            })
            imageLayout.addView(pickerView)
            _pickerViews.add(pickerView)
        }
    }

    /**
     * Keeps the dragged pin centred under the finger by resetting its margins; its size is kept.
     */
    private fun updateDraggingPickerView() {
        // find the dragging view
        val pickerView = _pickerViews.firstOrNull {it.isDragging} ?: return

        val point = PointF(_pickerDraggingPoint.x - imageLayout.x, _pickerDraggingPoint.y - imageLayout.y)

        val width = pickerView.width
        val height = pickerView.height
        val x = point.x - width.toFloat() * 0.5f
        val y = point.y - height.toFloat() * 0.5f
        pickerView.setLayoutParams(RelativeLayout.LayoutParams(width, height).also {params ->
            params.setMargins(x.toInt(), y.toInt(), 0, 0)
        })
    }

    private var removeButton: ImageButton? = null
    /**
     * Called after every drag change and every pin list change.
     */
    private fun updateRemoveButton() {

        val context = this.context ?: return
        val removeButton = this.removeButton ?: return

        // While a picker or the color is dragged the remove button is hidden and left in place
        // (re-adding it lays the views out again, which puts the dragged color back); otherwise it
        // is re-added above the top-right corner of the selected picker.
        val isDragging = (_pickerDraggingPoint.x >= 0 && _pickerDraggingPoint.y >= 0) || (draggingPoint.x >= 0 && draggingPoint.y >= 0)
        removeButton.visibility = if (isDragging) View.GONE else View.VISIBLE
        if (isDragging) {
            return
        }

        imageLayout.removeView(removeButton)

        // find the selected picker view
        val pickerView = _pickerViews.firstOrNull {it.isSelected} ?: return
        val size = (28 * context.resources.displayMetrics.density).toInt()
        val layoutParams = pickerView.layoutParams as? RelativeLayout.LayoutParams ?: return
        // The button is centred on the pin's top-right corner. For example, with density 2 (size
        // 56) and a pin at left margin 100 and width 104, x = 100 + 104 − 28 = 176 and y = top −
        // 28.
        val x = layoutParams.leftMargin.toFloat() + layoutParams.width.toFloat() - (size.toFloat() * 0.5f)
        val y = layoutParams.topMargin.toFloat() - (size.toFloat() * 0.5f)

        removeButton.setLayoutParams(RelativeLayout.LayoutParams(size, size).also {params ->
            params.setMargins(x.toInt(), y.toInt(), 0, 0)
        })
        imageLayout.addView(removeButton)
    }

    private fun createColorList() {

        // The cells and spacers are created with zero width; updateColorViews gives the cells
        // their real widths, and the layout listener sizes the spacers.
        val container = colorListContainerLayout ?: return


        // create color views
        val spaceView1 = View(context)
        spaceView1.setLayoutParams(ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
        container.addView(spaceView1)

        leftMarginView = spaceView1

        val colorViews = mutableListOf<ColorView>()

        CopicManager.copicColors.forEach {
            val view = ColorView(context)
            view.copicColor = it
            view.setLayoutParams(ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
            container.addView(view)
            colorViews.add(view)
        }

        val spaceView2 = View(context)
        spaceView2.setLayoutParams(ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
        container.addView(spaceView2)

        rightMarginView = spaceView2
        this.colorViews = colorViews
    }


    /**
     * Shown (wide) cells are walked in order, and a cell holding the list's centre line becomes
     * the selection. If the third shown cell is reached first, that cell becomes the selection and
     * the list scrolls to centre it. So the result matches the layout from adjustColorList, which
     * places the selection as the third wide cell.
     */
    private fun detectSelectedColor() {
        var shownCount = 0
        colorViews.forEach { colorView ->

            // is the cell visible?
            if ( colorView.isColorIdShown == false) {
                return@forEach
            }

            shownCount += 1
            if (shownCount >= 3) {

                // the selected color should be changed?
                if (this.selectedColor?.colorId == colorView.copicColor?.colorId) {
                    return
                }
                this.selectedColor = colorView.copicColor
                adjustColorList()

                return
            }

            if (shownCount >= 3) {
                return@forEach
            }

            val cellX = colorView.x
            val cellWidth = colorView.width

            // is the cell containing the center line?
            val scrollX = colorListScrollView.getScrollX().toFloat()
            val centerLine = scrollX + colorListScrollView.width.toFloat() * 0.5f

            if (centerLine >= cellX && centerLine <= (cellX + cellWidth)) {

                this.selectedColor = colorView.copicColor
                return
            }
        }
    }

    /**
     * Scrolls so the selected cell is centred, assuming the layout from updateColorViews: narrow 8
     * dp cells before it, then two wide 20 dp cells, then the selected cell. Half of the selected
     * cell gives 2.5 × 20.
     */
    private fun adjustColorList() {
        val displayMetrics = resources.displayMetrics

        val selectedColor = this.selectedColor ?: return

        val selectedIndex = colorViews.indexOfFirst { it.copicColor?.colorId == selectedColor.colorId }
        if (selectedIndex == -1) {
            return
        }

        val leftMarginWidth = leftMarginView?.width ?: return

        // The first two colors have no two cells before them: the list scrolls from its start by
        // whole wide cells.
        if (selectedIndex < 2) {
            colorListScrollView.smoothScrollTo((selectedIndex * colorViewMaxWidth * displayMetrics.density).toInt(), 0)
            return
        }

        // For example, index 5 at density 2 with a 180 px margin and a 400 px list: 180 + (3·8 +
        // 50)·2 = 328, so the list scrolls to 328 − 200 = 128.
        val selectedX = leftMarginWidth + (((selectedIndex - 2) * colorViewMinWidth + colorViewMaxWidth * 2.5) * displayMetrics.density).toInt()
        colorListScrollView.smoothScrollTo(selectedX - colorListScrollView.width / 2, 0)

    }

    private fun createCategoryTextViews() {

        // Each category must have at least one colorId, since first() in the tap handler throws on
        // an empty list.
        val categoryTextViews = mutableListOf<TextView>()

        // create text view for each category
        CopicManager.categories.forEach { category ->
            val textView = TextView(context)
            textView.setText(category.identifier)
            textView.setTextColor(0xff000000.toInt())
            textView.setTextSize(12.0f)
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)

            textView.setLayoutParams(ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT))
            categoryTextViewLayout.addView(textView)
            categoryTextViews.add(textView)
            textView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // select the first color of the category
                    val colorId = category.colorIds.first()
                    selectedColor = CopicManager.colorWithColorId(colorId)
                    adjustColorList()
                    updateCategoryTextViews()
                }
            })
        }

        this.categoryTextViews = categoryTextViews
    }


    /**
     * Walks the cells left to right, tracking each one's left edge in offsetX, and widens only
     * cells within 52 dp of the centre line. Wide cells end at five, or sooner once a cell passes
     * the right edge of that window when the first wide cell has index 0 or 1. For example, with
     * density 2, a 400 px list, scrollX 0 and a 180 px margin, the window is 96..304 and only
     * cells 0–2 are widened.
     */
    private fun updateColorViews() {
        val displayMetrics = resources.displayMetrics

        val scrollView = view?.findViewById<HorizontalScrollView>(R.id.colorListScrollView) ?: return
        val scrollX = scrollView.scrollX.toDouble()

        // range around the center line where color ids are shown
        val showingLeft = scrollView.width * 0.5 + scrollX - displayMetrics.density * 52.0
        val showingRight = scrollX + scrollView.width * 0.5 + displayMetrics.density * 52.0

        var offsetX = leftMarginView?.width ?: return
        var firstColorViewIndex = -1
        var numberOfShownColorId = 0

        colorViews.forEachIndexed {index, colorView ->

            val layoutParams = colorView.layoutParams
            var isShown = false

            if (firstColorViewIndex == -1) {
                isShown = offsetX > showingLeft

            } else if (firstColorViewIndex < 2) {
                if (offsetX > showingLeft) {
                    val w = (0.5 * colorViewMaxWidth.toDouble() * displayMetrics.density).toInt()
                    isShown = (offsetX + w) < showingRight
                }

            } else {
                isShown = numberOfShownColorId < 5
            }

            if (isShown) {
                numberOfShownColorId += 1
            }
            if (isShown && firstColorViewIndex == -1) {
                firstColorViewIndex = index
            }

            // Layout params are set only when the width changes, which avoids repeated relayouts
            // during scrolling.
            val colorViewWidth = ((if (isShown) colorViewMaxWidth else colorViewMinWidth) * displayMetrics.density).toInt()
            if (layoutParams.width != colorViewWidth) {
                layoutParams.width = colorViewWidth
                colorView.setLayoutParams(layoutParams)
            }
            colorView.isColorIdShown = isShown

            offsetX += colorViewWidth
        }
    }

    /**
     * The label row is split evenly, using rounded running positions so the widths add up to the
     * full row. For example, 100 px across 3 labels gives widths 33, 34 and 33. The label whose
     * category holds the centred color gets the highlight background.
     */
    private fun updateCategoryTextViews() {
        val resources = this.resources ?: return

        // determine the current color id
        val centerX = colorListScrollView.scrollX + colorListScrollView.width / 2
        // The cell under the scroll view's centre is found from its current layout bounds, which
        // may differ from `selectedColor` mid-scroll.
        val selectedColorView = colorViews.firstOrNull { it.left <= centerX && it.right > centerX} ?: return
        val colorId = selectedColorView.copicColor?.colorId ?: return

        if (categoryTextViews.size == 0) {
            return
        }

        val gap = categoryTextViewLayout.width.toFloat() / categoryTextViews.size.toFloat()

        var pos = 0.0f
        var lastX = 0
        categoryTextViews.zip(CopicManager.categories).forEach { (view, category) ->
            pos += gap

            var x = pos.roundToInt()
            val width = x - lastX;

            if (view.layoutParams.width != width) {
                view.layoutParams.width = width
            }

            if (category.colorIds.contains(colorId)) {
                view.setBackground(resources.getDrawable(R.drawable.browse_category_background, null))
            } else {
                view.setBackground(null)
            }

            lastX = x;
        }

    }

    /**
     * Finger position of a swatch drag in draggingSourceView coordinates, or -1 when no drag is
     * under way. selectedPoint holds the last clamped fraction of the image.
     */
    private var draggingPoint = PointF(-1.0f, -1.0f)
    private var selectedPoint = PointF()
    /**
     * Places the 54 dp swatch centred on the finger, or on the centre of controlView when idle, by
     * calling layout() directly rather than changing layout params.
     */
    private fun updateDraggingView() {
        context ?: return

        val pos = PointF(draggingPoint.x, draggingPoint.y)
        if (pos.x <= -1 || pos.y <= -1) {
            pos.x = controlView.x + controlView.width.toFloat() * 0.5f
            pos.y = controlView.y + controlView.height.toFloat() * 0.5f
        }

        val size = (54.0f * resources.displayMetrics.density).toInt()

        val x = pos.x - size.toFloat() * 0.5f
        val y = pos.y - size.toFloat() * 0.5f

        draggingView.layout(x.toInt(), y.toInt(), (x + size.toFloat()).toInt(), (y + size.toFloat()).toInt())

        draggingView.copicColor = selectedColor
    }


    /**
     * Shrinks the photo to the size of its fitted rect in imageView, so one bitmap pixel maps to
     * one on-screen pixel of the image. The scale is derived again from the truncated rect size,
     * so it never exceeds the fit scale.
     */
    fun createBitmapForPicker(bitmap: Bitmap): Bitmap {
        // determine the bitmap rect of the picker
        val imageSize = Size(bitmap.width, bitmap.height)
        val bitmapPickerRect = _fitRect(imageSize, Rect(0, 0, imageView.width, imageView.height))

        val widthRatio = bitmapPickerRect.width().toFloat() / bitmap.width
        val heightRatio = bitmapPickerRect.height().toFloat() / bitmap.height
        val viewFragmentScale = Math.min(widthRatio, heightRatio)
        if (viewFragmentScale <= 0) {
            return bitmap
        }

        // Created after the scale check, so a zero-size fit never reaches createBitmap, which
        // rejects zero dimensions.
        val pickerImage = Bitmap.createBitmap(bitmapPickerRect.width(), bitmapPickerRect.height(), bitmap.config)
        val canvas = Canvas(pickerImage)

        val matrix = android.graphics.Matrix()
        matrix.reset()
        matrix.preScale(viewFragmentScale, viewFragmentScale)
        canvas.drawBitmap(bitmap, matrix, null)

        return pickerImage
    }

 }
