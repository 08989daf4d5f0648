/*
 * Shows a list with a header row followed by one row per shop. Each shop row has buttons that open
 * the shop's web page, a map search or the dialer. The adapter reads shops on every call and is
 * never told of changes, so the list must be set before the view is created.
 */
package com.zalvato.copiccollection_android.shop

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.Shop
import com.zalvato.copiccollection_android.model.ShopManager
import com.zalvato.copiccollection_android.shop.view.AddressHeaderViewHolder
import com.zalvato.copiccollection_android.shop.view.AddressViewHolder
import com.zalvato.copiccollection_android.view.StoreButton

class AddressFragment : Fragment() {

    /**
     * Setting a prefecture with no entry in prefToShopsMap, or null, leaves shops as they were.
     */
    var pref: String? = null
        set(value) {
            field = value
            if (value != null) {
                val array = ShopManager.prefToShopsMap[value]
                if (array != null) {
                    this.shops = array
                }
            }
        }

    var shops: List<Shop> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.address_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view returned from onCreateView is available here as this.view.
        val recyclerView: RecyclerView = this.view!!.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this.context)
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = _RecyclerAdapter()
    }

    /**
     * The ordinals serve as the RecyclerView view type ids.
     */
    enum class ViewType {
        header, shop
    }

    inner class _RecyclerAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // Adds one for the header at position 0, so an empty shop list still shows the header.
            return this@AddressFragment.shops.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return ViewType.header.ordinal
            } else {
                return ViewType.shop.ordinal
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            if (viewType == ViewType.header.ordinal) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.address_header_view, parent, false)
                return AddressHeaderViewHolder(view)
            } else {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.address_item_view, parent, false)
                return AddressViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is AddressViewHolder) {
                // Takes one off the position to skip the header, so position 1 shows shops[0].
                val shop = this@AddressFragment.shops[position - 1]
                holder.shop = shop

                // The listeners are reset on every bind, so a recycled row acts on its current
                // shop.
                holder.itemView.findViewById<StoreButton>(R.id.webButton).setOnClickListener {  _ ->
                    if (!shop.url.isNullOrEmpty()) {
                        val uri = Uri.parse(shop.url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        this@AddressFragment.startActivity(intent)
                    }
                }

                holder.itemView.findViewById<ImageButton>(R.id.mapButton).setOnClickListener {  _ ->
                    val query = shop.name ?: ""
                    // Builds a geo URI of the form geo:?q=lat,lng(label). A null name gives an
                    // empty label.
                    val uri = Uri.parse("geo:?q=${shop.latitude},${shop.longitude}(${query})")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    this@AddressFragment.startActivity(intent)
                }

                holder.itemView.findViewById<ImageButton>(R.id.telButton).setOnClickListener {  _ ->
                    if (shop.tel != null) {
                        val uri = Uri.parse("tel:${shop.tel}")
                        // ACTION_DIAL only opens the dialer with the number filled in. It does not
                        // place the call.
                        val intent = Intent(Intent.ACTION_DIAL, uri)
                        this@AddressFragment.startActivity(intent)
                    }
                }
            }
        }
    }
}
