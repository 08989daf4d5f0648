/*
 * Shows one PenSectionView per CopicManager category, stacked vertically with a trailing
 * separator, and sizes and places them by hand in onMeasure and onLayout. Tapping a section's
 * background toggles its expanded flag and creates or destroys its views. The next global layout
 * then animates translationY offsets for every section. Pen button callbacks toggle stock or buy
 * state in CollectionManager, save it, and refresh the labels. A long press places a
 * PenCalloutView above the pen, and a selection in it is passed to the delegate. sectionViews and
 * sectionFlags share indices and are built once in the constructor.
 */
package com.zalvato.copiccollection_android.collection.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.Copic
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType

import java.lang.ref.WeakReference

class PenStandView : ConstraintLayout
{
    // Held weakly, so penCalloutDidSelect does nothing once the delegate is unset or collected.
    var delegate: WeakReference<PenStandViewDelegate>? = null

    /** コピック一覧モード */
    var mode: PenStandMode = PenStandMode.ALL
        set(value) {
            // Any mode change collapses every section, clears offsets, reloads copics and hides
            // the callout without animation.
            field = value
            refreshSectionViews()
            updateStockLabel()
            setCalloutShown(false, false)
        }

    /** このペンスタンドが持つコピックのリスト */
    var copicTypes: List<CopicType> = emptyList()
        set(value) {
            // Same reset as for mode: sections collapse and reload their copics against the new
            // list.
            field = value
            refreshSectionViews()
            updateStockLabel()
            setCalloutShown(false, false)
        }

    // 【以下、ペンスタンド描画をインクリメンタルに行うための内部処理用Get/Set】
    //
    // リレイアウトするための領域のリスト
    private var sectionViews: List<PenSectionView> = emptyList()
    // どの領域が展開されているか
    private var sectionFlags: MutableList<Boolean> = ArrayList()
    // リレイアウト用
    private var sectionFrames: List<Rect> = emptyList()
    // ラストセパレータフレーム
    private var lastSeparatorFrame: Rect = Rect()


    // Set by a section tap and consumed by the global layout listener, which animates once and
    // then clears this flag and animatedSectionIndex.
    private var needsToAnimate: Boolean = false
    // -1 means no section; only the section at this index gets updatePenImages during the
    // animation.
    private var animatedSectionIndex: Int = -1
    private lateinit var lastSeparatorImageView: ImageView
    private lateinit var calloutView: PenCalloutView
    // Pen frame in this view's coordinates, written by penButtonDidLongPress and read by
    // layoutCalloutView.
    private val penButtonFrameForMenu = Rect()

    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) { }
    @SuppressLint("ClickableViewAccessibility")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.pen_stand_view, this, true)

        // ペンの分類順を元に、各カテゴリのペンやコピック番号に関するセクションを追加していきます。
        // リレイアウト用
        sectionViews = CopicManager.categories.map { category ->
            sectionFlags.add(false)
            PenSectionView(context).apply {
                penStandView = WeakReference(this@PenStandView)
                this.category = category
                findViewById<ImageButton>(R.id.backgroundImageButton).setOnClickListener {
                    // A section with no copics cannot be expanded.
                    if (copics.size == 0) {
                        return@setOnClickListener
                    }
                    val index: Int = sectionViews.indexOf(this).takeIf { it != -1 } ?: return@setOnClickListener
                    val expanded = sectionFlags[index]
                    // 展開状態を更新
                    if (expanded) {
                        destroyViews()
                    } else {
                        createViews()
                    }
                    sectionFlags[index] = !expanded
                    // The animation is deferred to the global layout pass, so measuredHeight
                    // already reflects the created or destroyed views.
                    needsToAnimate = true
                    animatedSectionIndex = index
                    setCalloutShown(false, false)
                }
                this@PenStandView.addView(this)
            }
        }
        // セパレーターImageViewも追加
        lastSeparatorImageView = ImageView(context).apply {
            setImageResource(R.drawable.collection_separator)
            scaleType = ImageView.ScaleType.FIT_XY
        }
        addView(lastSeparatorImageView)

        // CalloutViewを作成しておく
        calloutView = PenCalloutView(context)

        // Fires after every layout pass and acts only when a tap has requested an animation.
        viewTreeObserver.addOnGlobalLayoutListener {
            if (needsToAnimate) {
                animateSectionViewTranslationY()
                needsToAnimate = false
                animatedSectionIndex = -1
            }
        }
        // The callout is positioned where the pen was, so any scroll hides it at once.
        viewTreeObserver.addOnScrollChangedListener {
            setCalloutShown(false, false)
        }

        updateStockLabel()
    }

    // Collapses every section before reloading, so no section keeps stale expanded views or
    // offsets.
    fun refreshSectionViews() {
        val sectionSize = sectionFlags.size
        for (i in 0 until sectionSize) {
            val sectionView = sectionViews[i]
            // Only expanded sections have created views to destroy.
            if (sectionFlags[i] == true) {
                sectionView.destroyViews()
            }
            sectionFlags[i] = false
            sectionView.translationY = 0f
        }
        lastSeparatorImageView.translationY = 0f
        sectionViews.forEach {
            it.refreshCopics()
            it.refreshViews()
        }
    }

    private fun updateStockLabel() {
        // ストックしているコピックの個数を数える
        val numberOfPens: Int = CollectionManager.stockCopics.size

        // コピックの個数を表示
        findViewById<TextView>(R.id.numberOfPensTextView).text = numberOfPens.toString()

        // ストックしているコピックの個数に応じてストックボタンの色を変える
        @DrawableRes val numberOfPensTextViewDrawableResID = when {
            (numberOfPens <=  100) -> R.drawable.pen_number_background0
            (numberOfPens <= 250) -> R.drawable.pen_number_background1
            (numberOfPens <= 500) -> R.drawable.pen_number_background2
            else -> R.drawable.pen_number_background3
        }
        findViewById<TextView>(R.id.numberOfPensTextView).background = resources.getDrawable(numberOfPensTextViewDrawableResID, null)
    }

    // Showing adds the callout only if it is not already attached. An animated show fades it in
    // from alpha 0 over 125 ms. An animated hide fades it out and detaches it at the end; a plain
    // hide detaches it at once.
    fun setCalloutShown(isShown: Boolean, animated: Boolean) {
        if (isShown) {
            if (calloutView.parent == null) {
                addView(calloutView)
            }
            if (animated) {
                calloutView.alpha = 0f
                calloutView.animate().apply {
                    alpha(1f)
                }
                calloutView.animate().apply {
                    duration = 125
                }
                calloutView.animate().start()
            }
        } else {
            if (animated) {
                calloutView.animate().apply {
                    alpha(0f)
                }
                calloutView.animate().apply {
                    duration = 125
                }
                // The parent is checked again because a plain hide may already have detached the
                // callout before the fade ends.
                calloutView.animate().withEndAction {
                    if (calloutView.parent != null) {
                        removeView(calloutView)
                    }
                }
                calloutView.animate().start()
            } else {
                if (calloutView.parent != null) {
                    removeView(calloutView)
                }
            }
        }
    }

    // Each section moves to the sum, over the expanded sections above it, of their measured height
    // minus 102dp; a section's own height only shifts the ones after it. Example at density 2: an
    // expanded 500px section pushes all later sections and the separator down by 500 - 204 =
    // 296px.
    private fun animateSectionViewTranslationY() {
        // 各セクションの移動
        val displayMetrics = context.resources.displayMetrics
        var startY = 0f
        sectionViews.forEach {
            val sectionIndex = sectionViews.indexOf(it)
            val expanded = sectionFlags[sectionIndex]
            it.animate().translationY(startY)
            // 展開状態を切り替えたセクションはペン画像を更新する
            if (sectionIndex == animatedSectionIndex) {
                it.updatePenImages()
            }
            it.animate().setDuration(350)
            it.animate().start()

            if (expanded) {
                startY += it.measuredHeight - (102 * displayMetrics.density).toInt()
            }
        }
        lastSeparatorImageView.animate().translationY(startY)
        lastSeparatorImageView.animate().setDuration(350)
        lastSeparatorImageView.animate().start()
    }

    // Frames start 28dp down. Each shown section gets its full measured height, but the next one
    // starts only 43dp lower, so collapsed sections overlap and translationY supplies the extra
    // room. In STOCK mode an empty section gets a zero-height frame and does not advance startY.
    // Example at density 2: tops at 56, 142, 228.
    private fun refreshSectionFrames() {
        val displayMetrics = context.resources.displayMetrics
        var startY = (28 * displayMetrics.density).toInt() // 28 left-top padding
        val entireWidth = measuredWidth
        sectionFrames = sectionViews.map {
            val sectionIndex = sectionViews.indexOf(it)
            val expanded = sectionFlags[sectionIndex]
            if (it.copics.size == 0 && mode == PenStandMode.STOCK) {
                return@map Rect(0, startY, 0 + entireWidth, startY)
            }

            val measuredHeight = it.measuredHeight
            return@map Rect(0, startY, 0 + entireWidth, startY + measuredHeight).apply {
                startY += (43 * displayMetrics.density).toInt()
            }
        }
        val measuredHeight = lastSeparatorImageView.measuredHeight
        lastSeparatorFrame = Rect(0, startY, 0 + entireWidth, startY + measuredHeight)
    }

    // Height is 28dp plus, per section: expanded is measuredHeight minus 59dp (44dp if last);
    // collapsed and visible is 43dp (64dp if last); an empty STOCK section adds 21dp if last, else
    // nothing. The width spec is passed through unchanged.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 各セクションの高さを計算し、frame更新
        val displayMetrics = context.resources.displayMetrics
        // Must follow super.onMeasure, because frames read the children's measured heights.
        refreshSectionFrames()

        var heightSum = (28 * displayMetrics.density).toInt() // 28 left-top padding
        sectionViews.forEach {
            val last = (it == sectionViews.lastOrNull())
            val sectionIndex: Int = sectionViews.indexOf(it)
            val expanded = sectionFlags[sectionIndex]
            if (expanded) {
                heightSum += it.measuredHeight - ((if (last) 44 else 59) * displayMetrics.density).toInt()
            } else {
                if (mode == PenStandMode.ALL || it.copics.size > 0) {
                    heightSum += ((if (last) 64 else 43) * displayMetrics.density).toInt()
                } else if (last) {
                    heightSum += (21f * displayMetrics.density).toInt()
                }
            }
        }
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSum, MeasureSpec.EXACTLY))
    }

    // Places sections at their measured frames; translationY offsets from the animation are
    // applied on top.
    private fun layoutSectionViews() {
        sectionViews.forEach {
            val sectionIndex = sectionViews.indexOf(it)
            val frame = sectionFrames[sectionIndex]
            it.layout(frame.left, frame.top, frame.right, frame.bottom)
        }
        lastSeparatorImageView.layout(lastSeparatorFrame.left, lastSeparatorFrame.top, lastSeparatorFrame.right, lastSeparatorFrame.bottom)
    }

    // Centres the callout over the pen, with its bottom 4dp below the pen's top. Example: pen left
    // 100, width 60, callout width 200 gives left = 100 + (60 - 200) / 2 = 30.
    private fun layoutCalloutView() {
        val displayMetrics = context.resources.displayMetrics
        if (calloutView.parent == null) {
            return
        }

        val width = calloutView.width
        val height = calloutView.height
        val left = penButtonFrameForMenu.left + (penButtonFrameForMenu.width() - width) / 2
        val top = penButtonFrameForMenu.top - height + (4 * displayMetrics.density).toInt()
        calloutView.layout(left, top, left + width, top + height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super places the inflated layout first, then the sections and callout are repositioned
        // by hand.
        super.onLayout(changed, left, top, right, bottom)
        layoutSectionViews()
        layoutCalloutView()
    }
    // Toggles stock membership, saves, then updates the pen with animation and the global and
    // section counters.
    fun penButtonDidTap(penButton: PenButton, sectionView: PenSectionView) {
        val copic = penButton.copic ?: return
        if (CollectionManager.isStocked(copic)) {
            CollectionManager.removeFromStock(copic)
        } else {
            CollectionManager.addToStock(copic)
        }
        CollectionManager.save(context)

        // ストックしているかどうかをペンに反映させる
        penButton.setPushed(CollectionManager.isStocked(copic), true)

        updateStockLabel()
        sectionView.updateStockTextView()
        setCalloutShown(false, false)
    }

    // Same flow as a tap, but for the buy list, and the stock label is left unchanged.
    fun penButtonDidDoubleTap(penButton: PenButton, sectionView: PenSectionView) {
        val copic: Copic = penButton.copic ?: return
        if (CollectionManager.willBeBought(copic)) {
            CollectionManager.removeFromBuy(copic)
        } else {
            CollectionManager.addToBuy(copic)
        }
        CollectionManager.save(context)
        // 購入予定かどうかをペンに反映させる
        penButton.willBeBought = CollectionManager.willBeBought(copic)
        sectionView.updateBuyTextView()
        setCalloutShown(false, false)
    }

    // Global visible rects are converted into this view's coordinates. Only top gets the
    // ScrollView's scrollY, which is enough because layoutCalloutView reads top, left and width.
    fun penButtonDidLongPress(penButton: PenButton, sectionView: PenSectionView) {
        val parentRect: Rect = Rect()
        getGlobalVisibleRect(parentRect)
        val childRect: Rect = Rect()
        penButton.getGlobalVisibleRect(childRect)
        penButtonFrameForMenu.left = childRect.left - parentRect.left
        penButtonFrameForMenu.top = childRect.top - parentRect.top
        penButtonFrameForMenu.right = childRect.right - parentRect.left
        penButtonFrameForMenu.bottom = childRect.bottom - parentRect.top
        // 親がScrollViewの場合はスクロール量を加える
        val parent = this.parent
        if (parent is ScrollView) {
            penButtonFrameForMenu.top += parent.scrollY
        }
        calloutView.penButton = WeakReference(penButton)
        setCalloutShown(true, true)
    }

    // The callout fades out first; the delegate is called only when copic, colorId and the color
    // lookup all resolve.
    fun penCalloutDidSelect(penCalloutView: PenCalloutView, penButton: PenButton, sectionView: PenSectionView) {
        setCalloutShown(false, true)

        val copic = penButton.copic ?: return
        val colorId = copic.colorId ?: return
        val copicColor = CopicManager.colorWithColorId(colorId) ?: return
        delegate?.get()?.penStandViewShowColorInfo(copicColor)
    }
}
