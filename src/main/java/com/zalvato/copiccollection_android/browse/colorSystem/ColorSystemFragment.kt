/*
 * Shows Copic colors grouped by category, either as one long list with a header row per category
 * or as a grid with one category per column, and lets the user narrow it to all colors, stock
 * colors or buy colors. onViewCreated wires the buttons and both recycler views, restores the
 * saved mode and display from the default shared preferences, and then runs the refresh steps
 * once. refreshCopics rebuilds shared snapshots (categories, categorizedColors,
 * categoriesAndColors and the longest column length), and both inner adapters read those
 * snapshots. Tapping a color sets the activity result with that colorId and finishes the activity.
 */
package com.zalvato.copiccollection_android.browse.colorSystem

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import com.zalvato.copiccollection_android.MainActivity
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.browse.colorSystemRequestCode
import com.zalvato.copiccollection_android.browse.colorSystem.view.ColorSystemCategoryViewHolder
import com.zalvato.copiccollection_android.browse.colorSystem.view.ColorSystemColorViewHolder
import com.zalvato.copiccollection_android.browse.colorSystem.view.ColorSystemLayoutManager
import com.zalvato.copiccollection_android.browse.colorSystem.view.ColorSystemSmallViewHolder
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.CopicCategory
import com.zalvato.copiccollection_android.model.CopicColor
import com.zalvato.copiccollection_android.model.CopicManager
import java.lang.ref.WeakReference

class ColorSystemFragment : Fragment() {
    /**
     * Row kinds for the large list; the large adapter reports each kind's ordinal as its view type
     * and maps it back in onCreateViewHolder.
     */
    enum class ViewType(rawValue: Int) {

        CATEGORY(0),
        COLOR(1);

        companion object {
            /**
             * Maps an ordinal back to its constant, so 1 gives COLOR; any value with no matching
             * ordinal, such as 5, falls back to CATEGORY instead of throwing.
             */
            fun valueOf(value: Int): ViewType {
                for (type in ViewType.values()) {
                    if (type.ordinal == value) {
                        return type
                    }
                }
                return CATEGORY
            }
        }

    }

    /**
     * Backing fields: assigning them directly skips the refresh work the public setters do, which
     * onViewCreated relies on while restoring saved values.
     */
    private var _mode = ColorSystemMode.ALL
    private var _display = ColorSystemDisplay.LARGE

    /**
     * Categories shown in the current mode, index-aligned with categorizedColors, so
     * categorizedColors[i] holds the colors of categories[i].
     */
    var categories = listOf<CopicCategory>()
    var categorizedColors = listOf<List<CopicColor>>()
    /**
     * Length of the longest category list; the small grid uses it as its row count and as the cell
     * stride per category.
     */
    var maxCategorizedColors = 0
    /**
     * Flattened rows for the large list, with each category followed by its colors; categories A
     * with two colors and B with one give [A, a1, a2, B, b1].
     */
    var categoriesAndColors = listOf<Any>()

    /**
     * The getter ignores the backing field and looks up the recycler that matches the current
     * display on each read; requireView throws if the fragment has no view.
     */
    var currentRecyclerView: RecyclerView? = null
        get() {
            return requireView().findViewById<RecyclerView>(if (display == ColorSystemDisplay.LARGE) {
                R.id.largeRecyclerView
            } else {
                R.id.smallRecyclerView
            })
        }

    /**
     * Setting the mode rebuilds the data and restyles the mode buttons; saving to preferences is
     * left to the click handlers.
     */
    var mode: ColorSystemMode
        get() {
            return _mode
        }
        set(value) {
            _mode = value
            refreshCopics()
            updateModeButtons()
        }

    /**
     * refreshCopics runs before the visibility swap, so the recycler about to be shown already has
     * fresh counts and has been notified.
     */
    var display: ColorSystemDisplay
        get() {
            return _display
        }
        set(value) {
            _display = value
            refreshCopics()
            refreshRecylserVisibility()
            updateDisplayButtons()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.color_system_fragment, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each lambda stores the current ordinal under its own key; apply writes in the background
        // without blocking the click.
        val saveMode = {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putInt("ColorSystemMode", mode.ordinal)
            editor.apply()
        }
        val saveDisplay = {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putInt("ColorSystemDisplay", display.ordinal)
            editor.apply()
        }

        // Turning off all-caps keeps the button text in the case the layout gives it.
        requireView().findViewById<Button>(R.id.listAllButton).isAllCaps = false
        requireView().findViewById<Button>(R.id.listAllButton).setOnClickListener {
            mode = ColorSystemMode.ALL
            saveMode()
        }
        requireView().findViewById<Button>(R.id.listStockButton).isAllCaps = false
        requireView().findViewById<Button>(R.id.listStockButton).setOnClickListener {
            mode = ColorSystemMode.STOCK
            saveMode()
        }
        requireView().findViewById<ImageButton>(R.id.listBuyButton).setOnClickListener {
            mode = ColorSystemMode.BUY
            saveMode()
        }

        requireView().findViewById<ImageButton>(R.id.displayLargeButton).setOnClickListener {
            display = ColorSystemDisplay.LARGE
            saveDisplay()
        }
        requireView().findViewById<ImageButton>(R.id.displaySmallButton).setOnClickListener {
            display = ColorSystemDisplay.SMALL
            saveDisplay()
        }

        // The large list is a plain vertical list of headers and color rows.
        requireView().findViewById<RecyclerView>(R.id.largeRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.largeRecyclerView).adapter = _LargeRecyclerAdapter()

        // The grid layout manager gets a weak reference to its recycler view; refreshCopics fills
        // in its column and row counts later.
        val smallRecyclerLayoutManager = ColorSystemLayoutManager()
        smallRecyclerLayoutManager.recyclerView = WeakReference(requireView().findViewById<RecyclerView>(R.id.smallRecyclerView))
        requireView().findViewById<RecyclerView>(R.id.smallRecyclerView).layoutManager = smallRecyclerLayoutManager
        requireView().findViewById<RecyclerView>(R.id.smallRecyclerView).adapter = _SmallRecyclerAdapter()

        // Get saved mode / display
        @Suppress("DEPRECATION")
        val savedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Reads both values with a default of 0 and assigns the backing fields, so the refresh and
        // button updates below run once rather than once for each setter.
        _mode = ColorSystemMode.valueOf(savedPreferences.getInt("ColorSystemMode", 0))
        _display = ColorSystemDisplay.valueOf(savedPreferences.getInt("ColorSystemDisplay", 0))

        refreshCopics()
        refreshRecylserVisibility()
        updateModeButtons()
        updateDisplayButtons()
    }

    /**
     * Builds into local lists and swaps them in at the end. In ALL mode every category is kept,
     * even one whose colors all fail to resolve. In STOCK and BUY modes a category is kept only if
     * it has at least one matching color. In every mode, color ids that colorWithColorId cannot
     * resolve are skipped.
     */
    private fun refreshCopics() {
        val categories0 = ArrayList<CopicCategory>()
        val categorizedColors0 = ArrayList<List<CopicColor>>()
        var maxCategorizedColors0 = 0

        val categoriesAndColors0 = ArrayList<Any>()

        when (mode) {
            ColorSystemMode.ALL -> {
                for (category in CopicManager.categories) {
                    categories0.add(category)

                    categoriesAndColors0.add(category)

                    val colors = ArrayList<CopicColor>()
                    for (colorId in category.colorIds) {
                        val color = CopicManager.colorWithColorId(colorId)
                        if (color != null) {
                            colors.add(color)

                            categoriesAndColors0.add(color)
                        }
                    }
                    categorizedColors0.add(colors)
                    maxCategorizedColors0 = Math.max(maxCategorizedColors0, colors.size)
                }
            }

            ColorSystemMode.STOCK, ColorSystemMode.BUY -> {
                // Only the color ids of the chosen collection matter; contains on this list is a
                // linear scan for each category color.
                val copics = if (mode == ColorSystemMode.STOCK) CollectionManager.stockCopics else CollectionManager.buyCopics
                val colorIds = copics.map { it.colorId }

                for (category in CopicManager.categories) {
                    val colors = ArrayList<CopicColor>()
                    for (colorId in category.colorIds) {
                        if (colorIds.contains(colorId)) {
                            val color = CopicManager.colorWithColorId(colorId)
                            if (color != null) {
                                colors.add(color)
                            }
                        }
                    }
                    // Empty categories are dropped here, so the grid gets no blank columns in the
                    // filtered modes.
                    if (colors.isNotEmpty()) {
                        categories0.add(category)

                        categoriesAndColors0.add(category)

                        categorizedColors0.add(colors)

                        categoriesAndColors0.addAll(colors)

                        maxCategorizedColors0 = Math.max(maxCategorizedColors0, colors.size)
                    }
                }
            }
        }

        // All snapshots are replaced before any adapter is notified, so a bind never mixes old and
        // new lists.
        categories = categories0
        categorizedColors = categorizedColors0
        maxCategorizedColors = maxCategorizedColors0

        categoriesAndColors = categoriesAndColors0

        // Only the recycler for the current display is updated; the hidden one is brought up to
        // date when the display setter runs refreshCopics again. For example, 3 categories with a
        // longest list of 12 give the grid 3 columns, 12 rows and 36 cells.
        val recyclerView = currentRecyclerView
        if (recyclerView != null) {
            val layoutManager = recyclerView.layoutManager
            if (layoutManager != null) {
                if (layoutManager is ColorSystemLayoutManager) {
                    layoutManager.numberOfColumns = categories.size
                    layoutManager.numberOfRows = maxCategorizedColors
                }

                currentRecyclerView?.adapter?.apply {
                    // Only the grid adapter keeps its own copies of the counts, because its item
                    // count is their product.
                    if (this is _SmallRecyclerAdapter) {
                        numberOfCategories = categories.size
                        maxNumberOfColors = maxCategorizedColors
                    }
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Exactly one of the two recycler views is visible at any time.
     */
    private fun refreshRecylserVisibility() {
        requireView().findViewById<RecyclerView>(R.id.largeRecyclerView).visibility = if (display == ColorSystemDisplay.LARGE) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.smallRecyclerView).visibility = if (display == ColorSystemDisplay.SMALL) View.VISIBLE else View.GONE
    }

    /**
     * Each segment gets its selected (_sl) drawable only when it matches the mode, so one segment
     * appears highlighted.
     */
    private fun updateModeButtons() {
        val leftButtonDrawable = if (mode == ColorSystemMode.ALL) R.drawable.segmented_control_left_sl else R.drawable.segmented_control_left
        val midButtonDrawable = if (mode == ColorSystemMode.STOCK) R.drawable.segmented_control_mid_sl else R.drawable.segmented_control_mid
        val rightButtonDrawable = if (mode == ColorSystemMode.BUY) R.drawable.segmented_control_right_sl else R.drawable.segmented_control_right

        requireView().findViewById<Button>(R.id.listAllButton).background = resources.getDrawable(leftButtonDrawable, null)
        requireView().findViewById<Button>(R.id.listStockButton).background = resources.getDrawable(midButtonDrawable, null)
        requireView().findViewById<ImageButton>(R.id.listBuyButton).background = resources.getDrawable(rightButtonDrawable, null)
    }

    /**
     * The large and small segments swap both icon and background between normal and selected
     * variants.
     */
    private fun updateDisplayButtons() {
        val largeIconDrawable = if (display == ColorSystemDisplay.LARGE) R.drawable.system_seg_icon_large_sl else R.drawable.system_seg_icon_large
        val largeButtonDrawable = if (display == ColorSystemDisplay.LARGE) R.drawable.segmented_control_left_sl else R.drawable.segmented_control_left

        val smallIconDrawable = if (display == ColorSystemDisplay.SMALL) R.drawable.system_seg_icon_small_sl else R.drawable.system_seg_icon_small
        val smallButtonDrawable = if (display == ColorSystemDisplay.SMALL) R.drawable.segmented_control_right_sl else R.drawable.segmented_control_right

        requireView().findViewById<ImageButton>(R.id.displayLargeButton).setImageResource(largeIconDrawable)
        requireView().findViewById<ImageButton>(R.id.displayLargeButton).background = resources.getDrawable(largeButtonDrawable, null)

        requireView().findViewById<ImageButton>(R.id.displaySmallButton).setImageResource(smallIconDrawable)
        requireView().findViewById<ImageButton>(R.id.displaySmallButton).background = resources.getDrawable(smallButtonDrawable, null)
    }

    /**
     * Serves categoriesAndColors directly, one row per entry.
     */
    inner class _LargeRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = categoriesAndColors.count()

        /**
         * The kind of row is decided by the entry's runtime type: CopicCategory entries are
         * headers and everything else is a color row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (categoriesAndColors[position] is CopicCategory) {
                ViewType.CATEGORY.ordinal
            } else {
                ViewType.COLOR.ordinal
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (ViewType.valueOf(viewType)) {
                ViewType.CATEGORY -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.color_system_category_item_view, parent, false)
                    ColorSystemCategoryViewHolder(view)
                }

                ViewType.COLOR -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.color_system_color_item_view, parent, false)
                    ColorSystemColorViewHolder(view)
                }
            }
        }

        /**
         * A new click listener is set on each bind, which replaces the one a recycled holder had
         * before.
         */
        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val data = categoriesAndColors[position]

            if (viewHolder is ColorSystemCategoryViewHolder) {
                // The safe cast yields null if a mismatched entry reaches a category holder.
                viewHolder.category = data as? CopicCategory
            }
            else if (viewHolder is ColorSystemColorViewHolder) {
                val color = data as? CopicColor
                if (color != null) {
                    viewHolder.copicColor = color

                    viewHolder.itemView.setOnClickListener {
                        val activity = this@ColorSystemFragment.activity
                        if (activity != null) {
                            val intent = Intent(activity, MainActivity::class.java)
                            intent.putExtra("colorId", color.colorId)
                            // The result code passed here is colorSystemRequestCode, and the
                            // chosen colorId travels as an intent extra.
                            activity.setResult(colorSystemRequestCode, intent)
                            activity.finish()
                        }
                    }
                }
            }
        }

    }

    /**
     * Lays the categories out as fixed-length runs of cells, so every column has maxNumberOfColors
     * cells whatever its own color count.
     */
    inner class _SmallRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var numberOfCategories = 0

        var maxNumberOfColors = 0

        /**
         * This is zero when there are no categories or the longest list is empty, so
         * onBindViewHolder is never called and the divisions below never see zero.
         */
        override fun getItemCount() = numberOfCategories * maxNumberOfColors

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.color_system_small_item_view, parent, false)
            return ColorSystemSmallViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (viewHolder is ColorSystemSmallViewHolder) {
                // Each category takes maxNumberOfColors consecutive cells; shorter categories leave empty cells
                val categoryIndex = position / maxNumberOfColors
                val category = categories[categoryIndex]
                val colors = categorizedColors[categoryIndex]
                // Example with maxNumberOfColors 12: position 27 gives category index 2 and color
                // index 3.
                val colorIndex = position % maxNumberOfColors

                // A color index past the category's own list yields null, which gives a blank cell
                // for a shorter column.
                val color = if (colorIndex < colors.size) colors[colorIndex] else null
                viewHolder.copicColor = color

                // A blank cell drops the listener a recycled holder was last given.
                if (color == null) {
                    viewHolder.itemView.setOnClickListener(null)
                } else {
                    // Same result path as the large list: set the result with the colorId extra,
                    // then finish the activity.
                    viewHolder.itemView.setOnClickListener {
                        val activity = this@ColorSystemFragment.activity
                        if (activity != null) {
                            val intent = Intent(activity, MainActivity::class.java)
                            intent.putExtra("colorId", color.colorId)
                            activity.setResult(colorSystemRequestCode, intent)
                            activity.finish()
                        }
                    }
                }
            }
        }

    }
}
