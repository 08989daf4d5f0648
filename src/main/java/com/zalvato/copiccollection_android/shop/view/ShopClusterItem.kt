/*
 * Wraps a shop as a map cluster item whose position is the shop's latitude and longitude.
 */
package com.zalvato.copiccollection_android.shop.view

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.zalvato.copiccollection_android.model.Shop

class ShopClusterItem: ClusterItem {

    var shop: Shop? = null

    override fun getPosition(): LatLng {
        shop?.let {
            return LatLng(it.latitude, it.longitude)
        } ?: run {
            // Without a shop, the item reports 0,0 so that a LatLng is still returned.
            return LatLng(0.0, 0.0)
        }
    }
}
