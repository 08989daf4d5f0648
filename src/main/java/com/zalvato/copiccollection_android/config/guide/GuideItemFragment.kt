/*
 * Shows one guide page, choosing its title, image and button label from index, which the pager
 * sets before the view is created. The next button advances the pager through the weak
 * guideFragment reference. On the last page (index 4) the button reads OK and finishes the
 * activity, and the skip button is hidden. On every other page, skip finishes the activity.
 */
package com.zalvato.copiccollection_android.config.guide

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.zalvato.copiccollection_android.R

import java.lang.ref.WeakReference

class GuideItemFragment : Fragment() {

    /**
     * If null or already cleared, the next button only acts on the last page, where it finishes
     * the activity.
     */
    var guideFragment: WeakReference<GuideFragment>? = null
    /**
     * Page position from 0 to 4, assigned by the adapter right after construction; it stays 0 if
     * never set.
     */
    var index: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.guide_item_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.guideTextView).text = resources.getText(R.string.New_Features_Guide)
        requireView().findViewById<TextView>(R.id.titleTextView).text = resources.getText(
            when (index) {
                0 -> R.string.SNS_Share
                1 -> R.string.Add_Colors_to_Your_Shopping_List
                2 -> R.string.Shopping_List
                3 -> R.string.Push_Notifications
                4 -> R.string.Data_Transfer
                else -> 0
            }
        )
        requireView().findViewById<ImageView>(R.id.imageView).setImageResource(
            when (index) {
                0 -> R.drawable.guide_0
                1 -> R.drawable.guide_1
                2 -> R.drawable.guide_2
                3 -> R.drawable.guide_3
                4 -> R.drawable.guide_5
                else -> 0
            }
        )
        requireView().findViewById<Button>(R.id.nextButton).text = resources.getText(if (index == 4) R.string.OK else R.string.Next)
        requireView().findViewById<Button>(R.id.nextButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // goNext is still called afterwards, but on page 4 it changes nothing because the
                // pager is already at its last page.
                if (index == 4) {
                    activity?.finish()
                }

                guideFragment?.get()?.goNext()
            }
        })

        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on the
        // last page.
        requireView().findViewById<Button>(R.id.skipButton).visibility = if (index == 4) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<Button>(R.id.skipButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.finish()
            }
        })
    }

}
