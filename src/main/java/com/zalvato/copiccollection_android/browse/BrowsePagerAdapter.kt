/*
 * Pager adapter with three pages; each getItem call builds a new fragment for colour, pens, then
 * origin.
 */
package com.zalvato.copiccollection_android.browse

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class BrowsePagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager) {
    override fun getCount(): Int = 3

    override fun getItem(position: Int): Fragment {
        // Positions outside 0 to 2 return a new BrowseFragment.
        return when(position) {
            0 -> { BrowseColorFragment() }
            1 -> { BrowseCopicFragment() }
            2 -> { BrowseOriginFragment() }
            else -> { BrowseFragment() }
        }
    }
}
