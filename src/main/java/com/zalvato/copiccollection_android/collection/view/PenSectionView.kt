/*
 * Shows one category's copics as rows of pen buttons under a header of counts, with a separator
 * image between rows. refreshCopics picks the copics from the parent stand's mode and type filter.
 * createViews turns them into PenButton and separator children. onMeasure computes a frame for
 * each child, and onLayout places each child by hand from the frame at the same list index.
 */
package com.zalvato.copiccollection_android.collection.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.Copic
import com.zalvato.copiccollection_android.model.CopicCategory
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType
import java.lang.ref.WeakReference

class PenSectionView : RelativeLayout {

    // category

    var category : CopicCategory? = null
        set(value) {
            field = value
            // Text only shows if penStandView is already set, since updateTextViews does nothing
            // without a live stand. Set the stand first, or call refreshViews afterwards.
            updateTextViews()
        }

    // copics

    var copics : List<Copic> = listOf()

    // stand view

    var penStandView: WeakReference<PenStandView>? = null

    // child views

    private var penButtons : List<PenButton> = listOf() // active pen buttons

    /**
     * Frames for penButtons, in the same order. They are filled during onMeasure and read in
     * onLayout.
     */
    private var buttonFrames : List<Rect> = listOf()
    private var separatorImageViews: List<ImageView> = listOf()
    /**
     * When the last row ends exactly full, this holds one more frame than there are separator
     * views. onLayout only reads the indices it has views for.
     */
    private var separatorFrames : List<Rect> = listOf()
    var numberOfButtonRows = 0                  // number of rows of pen buttons

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.pen_section_view, this, true)
    }

    /**
     * Does nothing without a category or while buttons exist, so call destroyViews before
     * rebuilding from refreshed copics. A row holds maxPensWidthX slots, and a wide copic takes
     * two.
     */
    fun createViews() {
        val displayMetrics = context.resources.displayMetrics

        category ?: return
            if (penButtons.count() > 0) return

            val penButtonMarginX = (5 * displayMetrics.density).toInt()
            val penButtonWidth = (62 * displayMetrics.density).toInt()
            // Example at density 3 and width 1080: margin 15, button 186, and (1080 - 30) / 186
            // gives 5 slots.
            val maxPensWidthX = (width - penButtonMarginX * 2) / penButtonWidth

            var currentWidth = 0
            val newTmpButtons = mutableListOf<PenButton>()
            val newTmpSeparatorImageViews = mutableListOf<ImageView>()

            for (copic in copics) {
                // A separator goes in before this copic when the row is full, or when a wide copic
                // would land on the last single slot. These are the same wrap rules used for the
                // frames, so views and frames match by index.
                if (currentWidth == maxPensWidthX ||
                    copic.type == CopicType.wide && currentWidth == maxPensWidthX - 1) {
                    // needs separator
                    val separatorImageView = ImageView(context)
                    separatorImageView.setImageResource(R.drawable.collection_separator)
                    separatorImageView.scaleType = ImageView.ScaleType.FIT_XY
                    addView(separatorImageView)
                    newTmpSeparatorImageViews.add(separatorImageView)
                    currentWidth = 0
                }

                val button = PenButton(context)
                button.penSectionView = WeakReference(this)
                button.copic = copic
                // Pushed and to-buy state are read from CollectionManager once, when the button is
                // created.
                button.setPushed(CollectionManager.isStocked(copic))
                button.willBeBought = CollectionManager.willBeBought(copic)

                val newButtonWidth = if (copic.type == CopicType.wide) 2 * penButtonWidth else penButtonWidth
                button.layoutParams = ViewGroup.LayoutParams(newButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(button)
                newTmpButtons.add(button)

                currentWidth += if (copic.type == CopicType.wide) 2 else 1
            }

            penButtons = newTmpButtons
            separatorImageViews = newTmpSeparatorImageViews
    }

    /**
     * Removes only the children this class added, leaving the inflated header views, and lets
     * createViews run again.
     */
    fun destroyViews() {
        for (button in penButtons) {
            removeView(button)
        }
        penButtons = listOf()

        for (button in separatorImageViews) {
            removeView(button)
        }
        separatorImageViews = listOf()
    }

    fun updatePenImages() {
        for (button in penButtons) {
            button.updateAppearance(true)
        }
    }

    /**
     * Replaces copics only when both category and a live stand exist; otherwise the old list
     * stays. Child views and text are left untouched.
     */
    fun refreshCopics() {

        var newCopics: List<Copic> = listOf()

        category?.let { category->
            penStandView?.let { v ->
                v.get()?.let { penStandView ->

                    when (penStandView.mode) {
                        PenStandMode.ALL -> newCopics = CopicManager.copicsWithCategory(category)
                        PenStandMode.STOCK -> newCopics = CollectionManager.stockCopics
                            .filter { copic ->  category.colorIds.contains(copic.colorId) }
                        PenStandMode.BUY -> newCopics = CollectionManager.buyCopics
                            .filter { copic ->  category.colorIds.contains(copic.colorId) }
                    }

                    newCopics = newCopics.filter {
                            copic -> penStandView.copicTypes.contains(copic.type)
                    }

                    newCopics = newCopics.sortedBy {
                            // The key is category index * 100 + type rawValue, so index 3 with
                            // rawValue 2 gives 302. Copics follow the category's color order, and
                            // each color's types stay grouped while rawValue is under 100.
                            c -> category.colorIds.indexOf(c.colorId) * 100 + c.type.rawValue
                    }

                    copics = newCopics
                }
            }
        }
    }

    fun refreshViews() {
        updateTextViews()
    }

    fun updateStockTextView() {
        // The identifiers of this section's copics, matched against stocked copics.
        val identifiers = copics.map { copic -> copic.identifier }
        val c = CollectionManager.stockCopics.filter { copic ->
            copic.identifier in identifiers
        }.count()
        findViewById<TextView>(R.id.stockTextView).text = "$c"
    }


    fun updateBuyTextView() {
        val identifiers = copics.map { copic -> copic.identifier }
        val c = CollectionManager.buyCopics.filter { copic ->
            copic.identifier in identifiers
        }.count()
        findViewById<TextView>(R.id.buyTextView).text = "$c"
    }

    fun updateTextViews () {
        category?.let { category->
            penStandView?.let { v ->
                v.get()?.let { penStandView ->
                    if (penStandView.copicTypes == null) return

                    findViewById<TextView>(R.id.idTextView).text = category.identifier
                    findViewById<TextView>(R.id.nameTextView).text = "(${category.name})"
                    findViewById<TextView>(R.id.totalTextView).text = copics.count().toString()

                    // Full white when the section has copics, translucent white when it is empty.
                    val textColor = if (copics.count() > 0) 0xFFFFFFFF.toInt() else 0x40FFFFFF

                    findViewById<TextView>(R.id.idTextView).setTextColor(textColor)
                    findViewById<TextView>(R.id.nameTextView).setTextColor(textColor)
                    findViewById<TextView>(R.id.totalTextView).setTextColor(textColor)
                    findViewById<TextView>(R.id.stockTextView).setTextColor(textColor)
                    findViewById<TextView>(R.id.buyTextView).setTextColor(textColor)

                    updateStockTextView()
                    updateBuyTextView()
                }
            }
        }
    }

    /**
     * Walks penButtons in order and wraps rows. The first row sits at 48dp and each later row is
     * 69dp lower. Each separator starts 12dp above its row and is 113dp tall. This reads the
     * buttons' measured sizes.
     */
    private fun refreshButtonAndSeparatorFrames() {
        val displayMetrics = context.resources.displayMetrics
        val penButtonHeight = (48 * displayMetrics.density).toInt()
        val penButtonMarginX = (5 * displayMetrics.density).toInt()
        val penButtonWidth = (62 * displayMetrics.density).toInt()
        val maxPensWidthX = (width - penButtonMarginX * 2) / penButtonWidth
        // Spare width is spread over the gaps between slots. With measuredWidth 1080, margin 15,
        // button 186 and 5 slots, (1080 - 30 - 930) / 4 = 30.
        val penButtonAroundWidthX = (measuredWidth - penButtonMarginX * 2 - penButtonWidth * maxPensWidthX).toFloat() / (maxPensWidthX - 1)
        var buttonX = penButtonMarginX // default, will be recalculated
        var buttonY = penButtonHeight // default, will be recalculated
        var currentWidth = 0 // default, will be recalculated
        var newButtonFrames = mutableListOf<Rect>()
        var newSeparatorFrames = mutableListOf<Rect>()
        var numberOfRows = 0

        for (button in penButtons) {
            val isWide = button.copic?.type == CopicType.wide

            // With 5 slots, four single pens fill slots 0 to 3, so a wide pen wraps to the next
            // row at the margin and takes slots 0 and 1.
            if (isWide && currentWidth == maxPensWidthX - 1) {
                // wide pen doesn't fit into the row, move it to the next one
                buttonY += (69 * displayMetrics.density).toInt()
                numberOfRows += 1

                // separator
                val separatorY = buttonY - (12 * displayMetrics.density).toInt()

                newSeparatorFrames.add(
                    Rect(0, separatorY,
                        0 + measuredWidth,
                        separatorY + (113 * displayMetrics.density).toInt())
                )

                // place
                buttonX = penButtonMarginX
                currentWidth = 0
            }

            newButtonFrames.add(
                Rect(buttonX, buttonY,
                    buttonX + button.measuredWidth,
                    buttonY + button.measuredHeight)
            )

            // move
            currentWidth += if (isWide) 2 else 1

            // A full row always adds a separator frame, even after the last button.
            if (currentWidth >= maxPensWidthX) {
                buttonY += (69 * displayMetrics.density).toInt()
                numberOfRows += 1

                // separator
                val separatorY = buttonY - (12 * displayMetrics.density).toInt()

                newSeparatorFrames.add(
                    Rect(0, separatorY,
                        0 + measuredWidth,
                        separatorY + (113 * displayMetrics.density).toInt())
                )

                buttonX = penButtonMarginX
                currentWidth = 0
            } else {
                // In the example, slot 2 starts at 186 * 2 + 15 + 2 * 30 = 447.
                buttonX = (penButtonWidth * currentWidth + penButtonMarginX + currentWidth * penButtonAroundWidthX).toInt()
            }
        }

        // A partly filled last row still counts as a row. A row closed above has already been
        // counted.
        if (currentWidth > 0) {
            numberOfRows += 1
        }

        buttonFrames = newButtonFrames
        separatorFrames = newSeparatorFrames
        numberOfButtonRows = numberOfRows
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val displayMetrics = context.resources.displayMetrics

        // The frames need the children measured by super.onMeasure, so this call must stay after
        // it.
        refreshButtonAndSeparatorFrames()

        val defaultHeight = (161 * displayMetrics.density).toInt()
        // At density 2 with 3 rows, this gives 96 + 2 * 138 + 226 = 598 px, against 322 px for a
        // single row.
        val multiRowHeight = (48 * displayMetrics.density).toInt() + (numberOfButtonRows - 1) * (69 * displayMetrics.density).toInt() + (113 * displayMetrics.density).toInt()
        val newHeight: Int

        if (numberOfButtonRows > 1) {
            newHeight = multiRowHeight
        } else {
            newHeight = defaultHeight
        }

        // With no buttons, the size from super.onMeasure is kept.
        if (buttonFrames.size > 0) {
            setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec),
                newHeight
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // Replaces the RelativeLayout placement with the frames computed in onMeasure. Child i of
        // each list takes frame i of its frame list.
        for (button in penButtons) {
            val buttonIndex = penButtons.indexOf(button)
            val buttonFrame = buttonFrames[buttonIndex]
            button.layout(buttonFrame.left,
                buttonFrame.top,
                buttonFrame.right,
                buttonFrame.bottom)
        }

        for (separatorImageView in separatorImageViews) {
            val separatorIndex = separatorImageViews.indexOf(separatorImageView)

            val separatorFrame = separatorFrames[separatorIndex]
            separatorImageView.layout(separatorFrame.left,
                separatorFrame.top,
                separatorFrame.right,
                separatorFrame.bottom)
        }
    }
}
