/*
 * Pages through five guide screens in a ViewPager, each a GuideItemFragment built by the adapter
 * when the pager asks for it. Each page gets its position as index and a weak reference back to
 * this fragment. Through that reference the page's next button calls goNext to move one page
 * forward.
 */
package com.zalvato.copiccollection_android.config.guide

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalvato.copiccollection_android.R

import java.lang.ref.WeakReference

class GuideFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.guide_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                val fragment = GuideItemFragment()
                // A WeakReference lets the page reach its host without keeping the host reachable
                // itself.
                fragment.guideFragment = WeakReference(this@GuideFragment)
                fragment.index = position
                return fragment
            }

            override fun getCount(): Int {
                // Five pages means indices 0 to 4, matching the cases in GuideItemFragment and the
                // limit of 4 in goNext.
                return 5
            }
        }
    }

    fun goNext() {
        // Stops at the last page: from page 3 it moves to 4, and at 4 nothing changes.
        if (requireView().findViewById<ViewPager>(R.id.viewPager).currentItem < 4) {
            requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = requireView().findViewById<ViewPager>(R.id.viewPager).currentItem + 1
        }
    }
}
