/*
 * Runs the browse tab. A horizontal strip holds one narrow cell per colour, and up to five cells
 * around the centre are widened, with the middle one becoming selectedColor; a row of category
 * labels and a pager of three child pages sit alongside it. Scrolling and touch-up events call
 * detectSelectedColor, updateColorViews and updateCategoryTextViews. Setting selectedColor updates
 * the info panel and memo and notifies each ChildBrowseFragment, which reads the colour back
 * through the weak reference set in init. adjustColorList scrolls the strip so a colour chosen
 * another way lands in the centre. Complementary mode and memo mode exclude each other and share
 * the animated slit opened by setSlitShown.
 */
package com.zalvato.copiccollection_android.browse

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.tabs.TabLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalvato.copiccollection_android.CopicFragmentInterface
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.browse.colorSystem.ColorSystemActivity
import com.zalvato.copiccollection_android.browse.view.ColorListScrollView
import com.zalvato.copiccollection_android.browse.view.ColorListScrollViewDelegate
import com.zalvato.copiccollection_android.browse.view.ColorView
import com.zalvato.copiccollection_android.browse.view.ComplementaryColorView
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.CopicColor
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.view.TabBarItem

import java.lang.ref.WeakReference

import kotlin.math.roundToInt

class BrowseFragment : Fragment(), CopicFragmentInterface {

    override lateinit var tabBarItem: TabBarItem
    private var isInitialized: Boolean = false
    /**
     * Cell widths in dp, multiplied by display density before use: narrow cells are 8 and the
     * widened ones near the centre are 20.
     */
    val colorViewMinWidth: Int = 8
    val colorViewMaxWidth: Int = 20

    interface ChildBrowseFragment {
        fun browseFragmentSelectedColorChanged(browseFragment: BrowseFragment)
    }

    /**
     * The order here is the pager order, set in init as colour, pens, origin.
     */
    var fragments = listOf<ChildBrowseFragment>()
    private var colorViews = listOf<ColorView>()
    private var compColorViews = listOf<ComplementaryColorView>()
    private var categoryTextViews = listOf<TextView>()
    private var leftMarginView: View? = null
    private var rightMarginView: View? = null
    private var colorListScrollViewDelegate: ColorListScrollViewDelegate? = null
    /**
     * Rotations in degrees for the complementary swatches: fanned out at -8 and folded down at 90,
     * turning around their bottom edge.
     */
    private val compColorShownRotation = -8.0f
    private val compColorHiddenRotation = 90.0f
    /**
     * Created with this fragment and given a weak back reference in init, so the children hold
     * this fragment only weakly.
     */
    var copicFragment = BrowseCopicFragment()
    var colorFragment = BrowseColorFragment()
    var originFragment = BrowseOriginFragment()
    private var _isComplementaryMode = false
    var isComplementaryMode: Boolean
        get() {
            return _isComplementaryMode
        }
        set(value) {
            // Setting the current value is ignored, so repeated assignments do not replay the
            // animations.
            if (_isComplementaryMode == value) {
                return
            }
            _isComplementaryMode = value

            if (value) {
                // Opens the complementary panel. It swaps in the swatch row, fills it, folds the
                // swatches instantly, opens the slit and fans the swatches out once the slit has
                // finished.
                val func = { ->

                    requireView().findViewById<LinearLayout>(R.id.complementaryView).setVisibility(
                        View.VISIBLE
                    )
                    requireView().findViewById<EditText>(R.id.memoEditText).setVisibility(View.INVISIBLE)
                    prepareComplementaryColorViews()
                    setShownComplementaryColorViews(false, false, null)
                    setSlitShown(true, true) {
                        setShownComplementaryColorViews(true, true, null)
                    }
                }
                // Memo mode is cleared through the backing field, so the memo setter's own closing
                // steps do not run. Instead the slit closes first, and the complementary panel
                // opens only after it has closed, while the keyboard is dismissed.
                if (_isMemoMode) {
                    _isMemoMode = false
                    setSlitShown(false, true) {
                        func()
                    }
                    hideMemoKeyboard()
                } else {
                    func()
                }
            } else {
                // Turning the mode off only closes the slit; the swatches keep their last
                // rotation.
                setSlitShown(false, true)
            }
        }
    private var _isMemoMode = false
    var isMemoMode: Boolean
        get() {
            return _isMemoMode
        }
        set(value) {
            if (_isMemoMode == value) {
                return
            }
            _isMemoMode = value

            if (value) {
                val func = { ->
                    requireView().findViewById<EditText>(R.id.memoEditText).setVisibility(
                        View.VISIBLE
                    )
                    requireView().findViewById<LinearLayout>(R.id.complementaryView).setVisibility(
                        View.INVISIBLE
                    )
                    setSlitShown(true, true)
                    showMemoKeyboard()
                }
                // When leaving complementary mode, the swatches fold away first, and the panels
                // swap only after that animation ends. The slit is not closed in between, so
                // setSlitShown(true) starts from the open margin.
                if (_isComplementaryMode) {
                    _isComplementaryMode = false
                    setShownComplementaryColorViews(false ,true) {
                        requireView().findViewById<EditText>(R.id.memoEditText).setVisibility(
                            View.VISIBLE
                        )
                        requireView().findViewById<LinearLayout>(R.id.complementaryView).setVisibility(
                            View.INVISIBLE
                        )
                        func()
                    }
                } else {
                    func()
                }
            } else {
                // Closing the memo closes the slit and dismisses the keyboard; the text watcher
                // has already saved the memo text.
                setSlitShown(false, true)
                hideMemoKeyboard()
            }
        }

    var selectedColor: CopicColor? = null
        set(value) {
            // Colours are compared by colorId, so assigning another object with the same id, or
            // null over null, changes nothing and notifies nobody.
            if (field?.colorId == value?.colorId) {
                return
            }
            field = value

            // Without a view the value is only stored; onViewCreated later applies it to the panel
            // and the children.
            if (view == null) {
                return
            }

            updateColorInfo()
            updateMemoEditText()

            for (item in fragments) {
                item.browseFragmentSelectedColorChanged(this)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.browse_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an activity, none of the view wiring below is done.
        val context = activity
        if (context != null) {
            // do nothing
        } else {
            return
        }

        createColorList()
        createCategoryTextViews()

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Every edit writes the memo for the current colour and saves the collection. setText
            // in updateMemoEditText also triggers this, writing back the memo just loaded for the
            // new colour, because selectedColor is assigned before that call.
            override fun afterTextChanged(s: Editable?) {
                if (selectedColor != null) {
                    CollectionManager.setMemo(s.toString(), selectedColor!!)
                    CollectionManager.save(context)
                }
            }
        }
        requireView().findViewById<EditText>(R.id.memoEditText).addTextChangedListener(textWatcher)

        requireView().findViewById<ColorListScrollView>(R.id.colorListScrollView)
            .setOnScrollChangeListener { _, scrollX, _, oldScrollX, _ ->
                if (Math.abs((scrollX - oldScrollX).toFloat()) <= resources.displayMetrics.density) {
                    detectSelectedColor()
                }
                updateColorViews()
                updateCategoryTextViews()
            }
        // Kept in a field because the scroll view gets only a WeakReference to it. Without this
        // strong reference the delegate could be collected, and touch-up events would stop
        // arriving.
        colorListScrollViewDelegate = object : ColorListScrollViewDelegate {
            override fun colorListScrollViewEventUp(colorListScrollView: ColorListScrollView) {
                detectSelectedColor()
                updateColorViews()
                updateCategoryTextViews()
            }
        }
        requireView().findViewById<ColorListScrollView>(R.id.colorListScrollView)
            .delegate = WeakReference(colorListScrollViewDelegate!!)
        requireView().findViewById<Button>(R.id.colorSystemButton).setOnClickListener {
            val intent = Intent(context.applicationContext, ColorSystemActivity::class.java)
            // The chosen colour comes back in onActivityResult as the colorId extra under this
            // request code.
            startActivityForResult(intent, colorSystemRequestCode)
        }

        compColorViews = listOf(
            requireView().findViewById(R.id.compColoView0),
            requireView().findViewById(R.id.compColoView1),
            requireView().findViewById(R.id.compColoView2),
            requireView().findViewById(R.id.compColoView3),
            requireView().findViewById(R.id.compColoView4)
        )
        for (item in compColorViews) {
            item.setOnClickListener {
                // Tapping a swatch folds the fan, then selects that colour, centres it in the
                // strip, refills the swatches for the new colour and fans them out again.
                setShownComplementaryColorViews(false, true) {
                    this.selectedColor = (it as? ComplementaryColorView)?.copicColor
                    adjustColorList()
                    prepareComplementaryColorViews()
                    setShownComplementaryColorViews(true, true, null)
                }
            }
        }

        requireView().findViewById<TabLayout>(R.id.indicator)
            .setupWithViewPager(requireView().findViewById<ViewPager>((R.id.viewPager)))

        // Pages come from fragments; the cast holds because each child assigned in init is a
        // Fragment subclass.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter =
            object : FragmentPagerAdapter(childFragmentManager) {

                override fun getCount(): Int {
                    return fragments.size
                }

                override fun getItem(position: Int): Fragment {
                    return fragments[position] as Fragment
                }
            }

        view.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                // Runs on every layout pass; the margin views start at width 0 from
                // createColorList.
                val leftMarginView = leftMarginView ?: return
                val rightMarginView = rightMarginView ?: return
                // Each margin is half the view width minus half a wide cell, so the first colour
                // can sit in the centre. Example: a width of 1080 px at density 3 gives 540 - 30 =
                // 510 px on each side.
                if (leftMarginView.width == 0 || rightMarginView.width == 0) {
                    val scale = resources.displayMetrics
                    val width = view.width / 2 - (colorViewMaxWidth * scale.density * 0.5).toInt()
                    leftMarginView.layoutParams.width = width
                    rightMarginView.layoutParams.width = width
                }
                // Labels start at width 0 from createCategoryTextViews, so they are sized once the
                // category row has a width.
                if (categoryTextViews.firstOrNull()?.width == 0) {
                    updateCategoryTextViews()
                }
            }
        })

        val colorListContainer = requireView().findViewById<LinearLayout>(R.id.colorListContainerLayout)
        colorListContainer.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {

                val context: Context = this@BrowseFragment.context ?: return
                val displayMetrics = context.resources?.displayMetrics ?: return
                val firstColorView = colorViews.firstOrNull() ?: return
                val colorListScrollView = requireView().findViewById<ColorListScrollView>(R.id.colorListScrollView)

                // Matches the first layout of the strip: scrolled to its start, with the first
                // cell still no wider than a narrow cell in px. Only then are the cell widths
                // applied and the strip scrolled to the selected colour.
                if (colorListScrollView.scrollX == 0 && firstColorView.left >= 0 && firstColorView.width <= colorViewMinWidth * displayMetrics.density) {
                    updateColorViews()
                    adjustColorList()
                }
                // The marked label is worked out again from the views' final positions.
                updateCategoryTextViews()
            }
        })

        // The first view creation selects the first colour through the setter. When a colour was
        // already set, for example while the view did not exist, the setter's updates are replayed
        // here, because the unchanged value would make the setter return early.
        if (selectedColor == null) {
            this.selectedColor = CopicManager.copicColors.first()
        } else {
            updateColorInfo()
            updateMemoEditText()

            for (item in fragments) {
                item.browseFragmentSelectedColorChanged(this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a result whose colorId extra CopicManager knows changes the selection, and the
        // strip then scrolls to it. resultCode is not checked.
        if (requestCode == colorSystemRequestCode) {
            if (data != null) {
                val colorId = data.getStringExtra("colorId")
                if (colorId != null) {
                    val color = CopicManager.colorWithColorId(colorId)
                    if (color != null) {
                        selectedColor = color
                        adjustColorList()
                    }
                }
            }
        }
    }

    internal fun prepareComplementaryColorViews() {
        val color = selectedColor ?: return
        val complementaryColors = CopicManager.complementaryColorsWithColor(color)
        // Takes up to five complementary colours, then orders them by colorIndex. Example: with
        // three colours, the last two swatches are made invisible and keep their previous colour.
        val colors =
            complementaryColors.subList(0, Math.min(complementaryColors.size, 5)).sortedBy { copicColor -> copicColor.colorIndex }
        for ((index, item) in compColorViews.withIndex()) {
            if (index < colors.size) {
                item.copicColor = colors[index]
                item.visibility = View.VISIBLE
            } else {
                item.visibility = View.INVISIBLE
            }
        }
    }

    fun setShownComplementaryColorViews(
        isShown: Boolean,
        animated: Boolean,
        completion: (() -> Unit)?
    ) {
        for (item in compColorViews) {
            // Pivoting on the bottom edge makes the rotation fold the swatches down and fan them
            // up from below.
            item.pivotY = item.height.toFloat()
        }

        val rotation = if (isShown) compColorShownRotation else compColorHiddenRotation
        for (item in compColorViews) {
            if (animated) {
                item.animate().rotation(rotation)
            }
            item.rotation = rotation
        }
        // The completion is attached to the last swatch's animation with withEndAction, so it runs
        // when that animation ends; with animated false, nothing invokes it.
        if (animated) {
            compColorViews.last().animate().withEndAction({ completion?.invoke() })
            for (item in compColorViews) {
                item.animate()
                    .setDuration(350)
                item.animate()
                    .start()
            }
        }
    }

    /**
     * Builds the strip as a left margin, then one ColorView per entry of CopicManager.copicColors
     * in that order, then a right margin, all with width 0. Widths are assigned later by the
     * layout listeners and updateColorViews. Indices in colorViews therefore match those of
     * copicColors.
     */
    private fun createColorList() {
        val fragmentView = view ?: return
        val colorListContainerLayout =
            fragmentView.findViewById<LinearLayout>(R.id.colorListContainerLayout)
        if (colorListContainerLayout != null) {
            // do nothing
        } else {
            return
        }

        val leftMarginView = View(context)
        val layoutParams = ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        leftMarginView.layoutParams = layoutParams
        colorListContainerLayout.addView(leftMarginView)
        this.leftMarginView = leftMarginView

        val colorViews = mutableListOf<ColorView>()
        for (item in CopicManager.copicColors) {
            val colorView = ColorView(context)
            colorView.copicColor = item
            val layoutParams = ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
            colorView.layoutParams = layoutParams
            colorListContainerLayout.addView(colorView)
            colorViews.add(colorView)
        }

        val rightMarginView = View(context)
        val marginLayoutParams = ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        rightMarginView.layoutParams = marginLayoutParams
        colorListContainerLayout.addView(rightMarginView)
        this.rightMarginView = rightMarginView

        this.colorViews = colorViews
    }

    private fun detectSelectedColor() {
        // Reads the isColorIdShown flags set by updateColorViews, taking the shown cells as
        // consecutive from the first one found.
        var isFirstColorVisiableIndex = -1
        var numberOfVisibles = 0

        for (colorView in colorViews) {
            if (!colorView.isColorIdShown) {
                continue
            }

            if (isFirstColorVisiableIndex == -1) {
                isFirstColorVisiableIndex = colorViews.indexOf(colorView)
            }

            numberOfVisibles++
        }
        // With fewer than three shown cells there is no middle to pick, so nothing changes.
        if (numberOfVisibles < 3) {
            return
        }

        // Normally the middle of five shown cells is chosen. Example: shown indices 10 to 14
        // select index 12. At the start of the strip only three or four cells are shown, starting
        // at 0, so index 0 or 1 is chosen instead.
        var detectedColor = colorViews[isFirstColorVisiableIndex + 2].copicColor
        if (isFirstColorVisiableIndex == 0) {
            if (numberOfVisibles == 3) {
                detectedColor = colorViews[0].copicColor
            } else if (numberOfVisibles == 4) {
                detectedColor = colorViews[1].copicColor
            }
        }
        // Stops when the centred colour is already selected, so a settled scroll does not start
        // another smooth scroll.
        if (selectedColor?.colorId == detectedColor?.colorId) {
            return
        }

        // In complementary mode the fan folds before the change and is then refilled and reopened
        // for the new colour.
        if (isComplementaryMode) {
            setShownComplementaryColorViews(false, true) {

                selectedColor = detectedColor
                adjustColorList()
                prepareComplementaryColorViews()
                setShownComplementaryColorViews(true, true, null)
            }
        } else {

            selectedColor = detectedColor
            adjustColorList()
        }
    }

    internal fun adjustColorList() {
        // Skipped while isScrolling is true, leaving the strip where the user holds it.
        if (requireView().findViewById<ColorListScrollView>(R.id.colorListScrollView).isScrolling) {
            return
        }

        val scale = resources.displayMetrics
        val color = selectedColor ?: return

        var selectedColorIndex = -1
        for ((index, colorView) in colorViews.withIndex()) {
            if (colorView.copicColor?.colorId == color.colorId) {
                selectedColorIndex = index
                break
            }
        }
        if (selectedColorIndex == -1) return

        val targetLeftMarginView = leftMarginView ?: return
        var x: Int
        if (selectedColorIndex < 2) {
            // The first two colours have no two cells before them: the list scrolls from its start
            // by whole wide cells, scaled by density like the other branch.
            x = (selectedColorIndex * colorViewMaxWidth * scale.density).toInt()
        } else {
            // Once centred, the selected cell has index-2 narrow cells and two wide cells before
            // it, plus half its own wide width, which makes 2.5 wide cells. Example: index 10 at
            // density 2 gives (8 x 8 + 50) x 2 = 228 px. With a 510 px margin and a 1080 px wide
            // scroll view, x = 510 + 228 - 540 = 198.
            val offsetX = ((selectedColorIndex-2) * colorViewMinWidth + colorViewMaxWidth * 2.5) * scale.density
            x = targetLeftMarginView.width + offsetX.toInt() -
                    requireView().findViewById<ColorListScrollView>(R.id.colorListScrollView).width / 2
        }
        requireView().findViewById<ColorListScrollView>(R.id.colorListScrollView).smoothScrollTo(x, 0)
    }

    private fun createCategoryTextViews() {
        val categoryTextViews = mutableListOf<TextView>()

        // One label per category, in CopicManager.categories order, which updateCategoryTextViews
        // relies on when it zips labels with categories. Widths start at 0.
        for (item in CopicManager.categories) {
            val categoryTextView = TextView(context)
            categoryTextView.text = item.identifier
            categoryTextView.setTextColor(Color.BLACK)
            categoryTextView.textSize = 12.0f
            categoryTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
            categoryTextView.layoutParams =
                ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
            requireView().findViewById<LinearLayout>(R.id.categoryTextViewLayout)
                .addView(categoryTextView)
            categoryTextViews.add(categoryTextView)

            categoryTextView.setOnClickListener {
                // A tap selects the first colour id of the category and centres it.
                val colorId = item.colorIds.first()
                selectedColor = CopicManager.colorWithColorId(colorId)
                adjustColorList()
                updateCategoryTextViews()
            }
        }

        this.categoryTextViews = categoryTextViews
    }

    fun setSlitShown(isShown: Boolean, animated: Boolean, completion: (() -> Unit)? = null) {
        val displayMetrics = resources.displayMetrics
        val conlayout = requireView().findViewById<ConstraintLayout>(R.id.infoView)
        val layoutParams = conlayout.layoutParams as ConstraintLayout.LayoutParams
        // The target top margin of the info panel is 114 dp when open and 34 dp when closed,
        // converted to px. Example: at density 3 the margin animates from its current value
        // towards 342 or 102 px.
        val newValue = ((if (isShown) 114 else 34) * displayMetrics.density).toInt()

        var isCompletionCalled = false
        val animator = ValueAnimator.ofInt(layoutParams.topMargin, newValue)
        animator.addUpdateListener { value ->
            layoutParams.topMargin = value.animatedValue as Int
            requireView().findViewById<ConstraintLayout>(R.id.infoView).layoutParams = layoutParams
            // The flag makes the completion run once, on the first update that reaches the end
            // fraction.
            if (value.animatedFraction == 1.0f && !isCompletionCalled) {
                completion?.invoke()
                isCompletionCalled = true
            }
        }
        animator.duration = 250
        animator.interpolator = DecelerateInterpolator(2.0f)
        animator.start()
    }

    private fun updateColorInfo() {
        val color = selectedColor ?: return

        requireView().findViewById<TextView>(R.id.colorIdTextView).text = color.colorId
        requireView().findViewById<TextView>(R.id.colorNameTextView).text = color.name
    }

    private fun updateMemoEditText() {
        // Loads the saved memo for the colour; for a colour with no entry the lookup gives null,
        // which leaves the field empty.
        val id = selectedColor?.colorId ?: return

        requireView().findViewById<EditText>(R.id.memoEditText).setText(
            CollectionManager.memoMap[id],
            TextView.BufferType.NORMAL
        )
    }

    private fun updateColorViews() {

        val displayMetrics = resources.displayMetrics

        val horizontalScrollView = view?.findViewById<HorizontalScrollView>(R.id.colorListScrollView)
        if (horizontalScrollView == null) {
            return
        }
        // Color views whose left edge falls within this band around the centre are widened
        val min = horizontalScrollView.scrollX + (horizontalScrollView.width * 0.5) - displayMetrics.density * 52
            val max = horizontalScrollView.scrollX + (horizontalScrollView.width * 0.5) + displayMetrics.density * 52

        val leftMarginView = leftMarginView ?: return
        // x is the left edge of the current cell in content coordinates. It starts after the left
        // margin and advances by each cell's new width, so widening earlier cells shifts the later
        // ones.
        var x: Int = leftMarginView.width

        var isFirstVisiableViewIndex = -1
        var numberOfVisibles = 0

        for (item in colorViews) {

            val layoutParams = item.layoutParams
            // Until the first shown cell is found, a cell is shown once its left edge passes min.
            // If that first cell is index 0 or 1, each later cell must also keep its left edge
            // past min and its left edge plus half a wide cell before max. Otherwise the following
            // cells are shown until five are shown in all. Example: if index 7 is the first,
            // indices 7 to 11 are widened.
            val isVisible = if (isFirstVisiableViewIndex == -1) {x > min} else {if (isFirstVisiableViewIndex < 2) {x > min && x + (colorViewMaxWidth * 0.5 * displayMetrics.density).toInt() < max} else {numberOfVisibles < 5}}
            if (isVisible) {
                if (isFirstVisiableViewIndex == -1) {
                    isFirstVisiableViewIndex = colorViews.indexOf(item)
                }
                numberOfVisibles++
            }
            val width =
                ((if (isVisible) colorViewMaxWidth else colorViewMinWidth) * displayMetrics.density).toInt()
            if (layoutParams.width != width) {
                layoutParams.width = width
                item.layoutParams = layoutParams
            }
            // This flag is what detectSelectedColor reads to find the shown cells.
            item.isColorIdShown = isVisible
            x += layoutParams.width
        }
    }

    private fun updateCategoryTextViews() {
        val displayMetrics = resources.displayMetrics
        val scrollView = requireView().findViewById<ColorListScrollView>(R.id.colorListScrollView)
        // The centre of the viewport in content coordinates, comparable with the cells' left and
        // right inside the container.
        val contentOffset = scrollView.scrollX + scrollView.width / 2
        val colorView = colorViews.firstOrNull { it.left <= contentOffset && it.right > contentOffset} ?: return
                    val colorId = colorView.copicColor?.colorId ?: return

        if (categoryTextViews.size == 0) return
                    requireView().findViewById<LinearLayout>(R.id.categoryTextViewLayout)
                        .apply {
                            // The row is split evenly by rounding running totals, so the widths
                            // add up to the row width. Example: 1000 px over three labels gives
                            // totals 333, 667 and 1000, so the widths are 333, 334 and 333.
                            val labelWidth: Float =
                                this.width.toFloat() / categoryTextViews.size
                            var accumulateValue: Float = 0.0f
                            var previousWidth: Int = 0
                            for ((view, category) in categoryTextViews.zip(CopicManager.categories)) {
                                accumulateValue += labelWidth
                                val expectWidth: Int = accumulateValue.roundToInt()
                                val currentWidth = expectWidth - previousWidth
                                if (view.layoutParams.width != currentWidth) {
                                    view.layoutParams.width = currentWidth
                                }
                                // Only the category containing the centred cell's colour id gets
                                // the background; every other label's background is cleared.
                                val backgroundId = if (category.colorIds.contains(colorId)) {
                                    R.drawable.browse_category_background
                                } else {
                                    null
                                }

                                view.background = if (backgroundId != null) {
                                    this@BrowseFragment.resources.getDrawable(backgroundId, null)
                                } else {
                                    null
                                }
                                previousWidth = expectWidth
                            }
                        }
    }

    private fun showMemoKeyboard() {
        // Focus is requested first because showSoftInput acts on the focused view.
        requireView().findViewById<EditText>(R.id.memoEditText).requestFocus()

        val context = activity
        if (context != null) {
            val imm =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

            if (imm != null) {// do nothing
            } else {
                return
            }

            imm.showSoftInput(
                requireView().findViewById<EditText>(R.id.memoEditText),
                InputMethodManager.SHOW_IMPLICIT
            )
        }
    }

    private fun hideMemoKeyboard() {
        val context = activity
        if (context != null) { // do nothing
        } else {
            return
        }

        // The keyboard is hidden through the window token of whichever view has focus; with
        // nothing focused, nothing is hidden.
        val focusView = context.currentFocus
        if (focusView != null) {// do nothing
        } else {
            return
        }

        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (imm != null) {// do nothing
        } else {
            return
        }

        val token = focusView.windowToken
        imm.hideSoftInputFromWindow(token, 0)
    }

    /**
     * Runs at construction, before any view exists, so the children can read selectedColor through
     * their weak references from their first layout on.
     */
    init {
        copicFragment.browseFragment = WeakReference<BrowseFragment>(this)
        colorFragment.browseFragment = WeakReference<BrowseFragment>(this)
        originFragment.browseFragment = WeakReference<BrowseFragment>(this)
        fragments = listOf(colorFragment, copicFragment, originFragment)
        tabBarItem = TabBarItem()
        tabBarItem.imageRes = R.drawable.tabbar_icon_browse
        tabBarItem.selectedImageRes = R.drawable.tabbar_icon_browse_sl
    }

}

/**
 * Request code for the colour system screen, matched in onActivityResult.
 */
val colorSystemRequestCode = 1000
