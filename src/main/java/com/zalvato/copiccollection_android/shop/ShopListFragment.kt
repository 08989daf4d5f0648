/*
 * Shows shop regions and their prefectures as one flat scrolling list, reading
 * `ShopManager.regions` and `regionToPrefsMap` on every call. Each region appears as a header row,
 * followed by one row per prefecture in that region. `viewTypeAt`, `regionAt` and `prefAt` each
 * walk the regions in order to turn an adapter position into a row kind or value. The adapter uses
 * them for view types and binding. Tapping a prefecture row opens `AddressActivity` with that
 * prefecture. For example, with regions [A, B], where A has 2 prefectures and B has 1, there are 5
 * rows: 0 is A, 1–2 are A's prefectures, 3 is B, and 4 is B's prefecture.
 */
package com.zalvato.copiccollection_android.shop

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.ShopManager
import com.zalvato.copiccollection_android.shop.view.ShopListPrefViewHolder
import com.zalvato.copiccollection_android.shop.view.ShopListRegionViewHolder

class ShopListFragment: Fragment() {
    enum class ViewType(rawValue: Int) {
        REGION(0),
        PREF(1);

        companion object {
            /**
             * Overloads the generated `valueOf(String)` and matches on ordinal, which is the value
             * `getItemViewType` returns; any unknown int falls back to REGION.
             */
            fun valueOf(value: Int) = values().find { it.ordinal == value } ?: REGION
        }
    }

    inner class _RecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // Recomputed on each call, with one header per region plus its prefecture count; in
            // the example, 1+2+1+1 = 5.
            var sum = 0
            ShopManager.regions.forEach { region ->
                sum += 1
                // A region with no map entry counts as a header only.
                ShopManager.regionToPrefsMap[region]?.apply { sum += this.size }
            }
            return sum
        }

        override fun getItemViewType(position: Int): Int {
            return viewTypeAt(position).ordinal
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (ViewType.valueOf(viewType)) {
                ViewType.REGION -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.shop_list_region_item, parent, false)
                    ShopListRegionViewHolder(view)
                }
                ViewType.PREF -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.shop_list_pref_item, parent, false)
                    ShopListPrefViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ShopListRegionViewHolder -> holder.region = regionAt(position)
                is ShopListPrefViewHolder -> {
                    // In the example, position 2 gives index 2, then 1 after A's header, and 1 <
                    // 2, so this returns A's second prefecture.
                    val pref = prefAt(position)
                    holder.pref = pref
                    // Null when the prefecture has no entry in `prefToShopsMap`.
                    holder.shops = ShopManager.prefToShopsMap[pref]
                    // A new listener is set on each bind, so a recycled row always opens the
                    // prefecture it currently shows.
                    holder.itemView.setOnClickListener {
                        // The prefecture name goes into the "pref" extra; it may be null if the
                        // position maps to no prefecture.
                        val intent = Intent(activity?.applicationContext, AddressActivity::class.java)
                        intent.putExtra("pref", pref)
                        startActivity(intent)
                    }
                }
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.shop_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager and the adapter are set on the same `R.id.largeRecyclerView`.
        this.view!!.findViewById<RecyclerView>(R.id.largeRecyclerView)
                .layoutManager = LinearLayoutManager(context)
        this.view!!.findViewById<RecyclerView>(R.id.largeRecyclerView)
                .adapter = _RecyclerAdapter()
    }

    // The list is flattened: each region header is followed by its prefectures.
    private fun viewTypeAt(position: Int): ViewType {
        // Subtracts one for each header and then that region's prefecture count, until the
        // position lands inside a region.
        var index = position
        ShopManager.regions.forEach { region ->
            if (index == 0) {
                return ViewType.REGION
            }
            index -= 1
            ShopManager.regionToPrefsMap[region]?.apply {
                if (index < this.size) {
                    return ViewType.PREF
                }
                index -= this.size
            }
        }
        // Positions past the last row are reported as REGION.
        return ViewType.REGION
    }

    private fun regionAt(position: Int): String? {
        var index = position
        ShopManager.regions.forEach { region ->
            if (index == 0) {
                return region
            }
            index -= 1
            ShopManager.regionToPrefsMap[region]?.apply {
                if (index < this.size) {
                    // The position is a prefecture row, so it has no region.
                    return null
                }
                index -= this.size
            }
        }
        return null
    }

    private fun prefAt(position: Int): String? {
        var index = position
        ShopManager.regions.forEach { region ->
            if (index == 0) {
                // The position is a region header, so it has no prefecture.
                return null
            }
            index -= 1
            ShopManager.regionToPrefsMap[region]?.apply {
                if (index < this.size) {
                    // `index` is now the zero-based offset within this region's prefecture list.
                    return this[index]
                }
                index -= this.size
            }
        }
        return null
    }
}
