/*
 * Shows a dialog where the user picks either every pen kind or a chosen subset, and keeps that
 * choice in the default shared preferences under "SelectedPenKindsKey". onViewCreated loads the
 * saved set into selectedCopicTypeSet and derives isShowingAll from it. The click handlers change
 * the set or the flag, and the three update methods redraw the dialog height and check icons from
 * those two fields. Done saves the set (empty when showing all) and notifies the delegate, while
 * Cancel only notifies it and saves nothing.
 */
package com.zalvato.copiccollection_android.collection

import android.animation.ValueAnimator
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CopicType
import com.zalvato.copiccollection_android.view.StoreButton
import java.lang.ref.WeakReference

class CollectionPenFragment : Fragment() {
    /**
     * Held weakly. If it is unset or its referent is gone, Done still saves but no callback fires.
     */
    var delegate: WeakReference<CollectionPenFragmentDelegate>? = null

    private var isShowingAll: Boolean = false
    /**
     * Holds the toString values of CopicType entries in insertion order. It is kept in show-all
     * mode, so switching back to the subset restores the earlier picks.
     */
    private var selectedCopicTypeSet: MutableSet<String> = linkedSetOf()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.collection_pen_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The stored values are copied into the fragment's own set rather than kept, so later
        // toggles change only this set until Done saves them.
        PreferenceManager.getDefaultSharedPreferences(context).getStringSet("SelectedPenKindsKey", linkedSetOf()).let {
            selectedCopicTypeSet.clear()
            selectedCopicTypeSet.addAll(it)
        }

        // An empty saved set means show all. With no saved value, such as on first use, the count
        // is 0 and show-all starts on.
        isShowingAll = selectedCopicTypeSet.count() == 0

        view.findViewById<StoreButton>(R.id.doneButton).setOnClickListener {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            // An empty set stands for "show all pen kinds"
            val array = if (isShowingAll) linkedSetOf<String>() else selectedCopicTypeSet
            // If subset mode is chosen with nothing ticked, an empty set is saved too, and it
            // reads back as show all next time.
            editor.putStringSet("SelectedPenKindsKey", array)
            editor.apply()
            // The delegate is called after apply(), so the new selection is already in the
            // in-memory preferences when it reacts.
            delegate?.get()?.collectionPenFragmentDidFinish(this)
        }

        view.findViewById<StoreButton>(R.id.cancelButton).setOnClickListener {
            delegate?.get()?.collectionPenFragmentDidCancel(this)
        }

        view.findViewById<ConstraintLayout>(R.id.showAllLayout).setOnClickListener {
            isShowingAll = true
            updateDialogLayout(true)
            updateHeaderCheckImageViews()
        }

        view.findViewById<ConstraintLayout>(R.id.selectTypeLayout).setOnClickListener {
            isShowingAll = false
            updateDialogLayout(true)
            updateHeaderCheckImageViews()
        }

        view.findViewById<ConstraintLayout>(R.id.copicLayout).setOnClickListener {
            togglePenKind(CopicType.copic)
        }

        view.findViewById<ConstraintLayout>(R.id.sketchLayout).setOnClickListener {
            togglePenKind(CopicType.sketch)
        }

        view.findViewById<ConstraintLayout>(R.id.ciaoLayout).setOnClickListener {
            togglePenKind(CopicType.ciao)
        }

        view.findViewById<ConstraintLayout>(R.id.wideLayout).setOnClickListener {
            togglePenKind(CopicType.wide)
        }

        view.findViewById<ConstraintLayout>(R.id.variousInkLayout).setOnClickListener {
            togglePenKind(CopicType.variousInk)
        }

        // The first sizing is not animated, so the dialog opens at the height that matches the
        // loaded mode.
        updateDialogLayout(false)
        updateHeaderCheckImageViews()
        updatePenKindCheckImageViews()
    }

    private fun updateDialogLayout(animated: Boolean) {
        val metrics = resources.displayMetrics
        val dialogLayout = view.findViewById<FrameLayout>(R.id.dialog)
        val layoutParams = dialogLayout.layoutParams
        // The height is in dp scaled to pixels. At density 2.0 this is 336 px for show-all and 804
        // px for the subset.
        val height = ((if (isShowingAll) 168 else 402) * metrics.density).toInt()

        if (animated) {
            val animator = ValueAnimator.ofInt(layoutParams.height, height)
            animator.addUpdateListener { animation ->
                layoutParams.height = animation.animatedValue as Int
                dialogLayout.layoutParams = layoutParams
            }
            animator.duration = 250
            animator.interpolator = DecelerateInterpolator(2f)
            animator.start()
        }
        else {
            layoutParams.height = height
            view.findViewById<FrameLayout>(R.id.dialog).layoutParams = layoutParams
        }
    }

    /**
     * The two header checks always mirror isShowingAll, so exactly one of them is visible.
     */
    private fun updateHeaderCheckImageViews() {
        val showAllCheckImageView = view.findViewById<ImageView>(R.id.showAllCheckImageView)
        showAllCheckImageView.visibility = if (isShowingAll) View.VISIBLE else View.INVISIBLE
        val selectTypeCheckImageView = view.findViewById<ImageView>(R.id.selectTypeCheckImageView)
        selectTypeCheckImageView.visibility = if (isShowingAll) View.INVISIBLE else View.VISIBLE
    }

    private fun updatePenKindCheckImageViews() {
        // A kind in the set gets the check icon, and any other kind gets the other drawable.
        fun getDrawable(copicType: CopicType): Int {
            return if (selectedCopicTypeSet.contains(copicType.toString())) R.drawable.collection_pens_checkicon else R.drawable.browse_penicon_have
        }

        view.findViewById<ImageView>(R.id.copicCheckImageView).setImageResource(getDrawable(CopicType.copic))
        view.findViewById<ImageView>(R.id.sketchCheckImageView).setImageResource(getDrawable(CopicType.sketch))
        view.findViewById<ImageView>(R.id.ciaoCheckImageView).setImageResource(getDrawable(CopicType.ciao))
        view.findViewById<ImageView>(R.id.wideCheckImageView).setImageResource(getDrawable(CopicType.wide))
        view.findViewById<ImageView>(R.id.variousInkCheckImageView).setImageResource(getDrawable(CopicType.variousInk))
    }

    /**
     * Toggling leaves isShowingAll unchanged, and nothing is saved until Done.
     */
    private fun togglePenKind(copicType: CopicType) {
        val stringValue = copicType.toString()
        if (selectedCopicTypeSet.contains(stringValue)) {
            selectedCopicTypeSet.remove(stringValue)
        }
        else {
            selectedCopicTypeSet.add(stringValue)
        }
        updatePenKindCheckImageViews()
    }
}
