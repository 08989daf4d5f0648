/*
 * Shows every shop known to ShopManager as clustered markers on a Google Map and opens the address
 * screen for the shops the user picked. Once the map is ready, the camera is restored from the
 * last visible region saved in default shared preferences. It is kept up to date on every camera
 * move. The cluster and item click listeners store the tapped shops in selectedItems. The
 * info-window adapter then reads that field to build either a count view or a single-shop view. An
 * info-window click hands the same selection to AddressActivity as comma-joined shop IDs.
 */
package com.zalvato.copiccollection_android.shop

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.ShopManager
import com.zalvato.copiccollection_android.shop.view.ShopClusterItem

class ShopMapFragment : Fragment() {

    /**
     * Holds the shops from the most recent marker or cluster tap. The click listeners write it,
     * and the adapter and showAddress read it; it stays null until the first tap.
     */
    var selectedItems: List<ShopClusterItem>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.shop_map_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //mapFragmentを取得
        (childFragmentManager.findFragmentById(R.id.mapFragment) as?  SupportMapFragment)?.getMapAsync {map ->

            //mapコントロール表示
            val controls = map.uiSettings
            controls.isZoomControlsEnabled = true

            // Each camera move saves the southwest and northeast corners as floats, so the next
            // onViewCreated reopens on the same area.
            map.setOnCameraMoveListener {
                val bounds = map.projection.getVisibleRegion()

                val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                editor.putFloat("ShopMapLastSouth", bounds.latLngBounds.southwest.latitude.toFloat())
                editor.putFloat("ShopMapLastWest", bounds.latLngBounds.southwest.longitude.toFloat())
                editor.putFloat("ShopMapLastNorth", bounds.latLngBounds.northeast.latitude.toFloat())
                editor.putFloat("ShopMapLastEast", bounds.latLngBounds.northeast.longitude.toFloat())
                editor.apply()
            }

            // Reads the saved corners back, with each one defaulting to 0.0 when nothing has been
            // stored yet.
            var latSouth = PreferenceManager.getDefaultSharedPreferences(context).getFloat("ShopMapLastSouth", 0.0f).toDouble()
            var lngWest = PreferenceManager.getDefaultSharedPreferences(context).getFloat("ShopMapLastWest", 0.0f).toDouble()
            var latNorth = PreferenceManager.getDefaultSharedPreferences(context).getFloat("ShopMapLastNorth", 0.0f).toDouble()
            var lngEast = PreferenceManager.getDefaultSharedPreferences(context).getFloat("ShopMapLastEast", 0.0f).toDouble()
            // If any corner reads exactly 0.0, all four are replaced together by fixed fallback
            // bounds, so saved and default values are never mixed.
            if(latSouth == 0.0 || lngWest == 0.0 || latNorth == 0.0 || lngEast == 0.0) {
                latSouth = 23.106760170781868
                lngWest = 125.58639284223318
                latNorth = 45.841513376083235
                lngEast = 146.13329742103815
            }

            // The builder grows to contain both corners. For example, south 23.1, west 125.6,
            // north 45.8 and east 146.1 give that rectangle.
            val bounds = LatLngBounds.Builder()
                .include(LatLng(latSouth, lngWest))
                .include(LatLng(latNorth, lngEast))
                .build()

            // Padding 0 fits the bounds right to the map edges.
            map.moveCamera( CameraUpdateFactory.newLatLngBounds(bounds, 0))

            //クラスタマネージャを作成
            clusterManager = ClusterManager(context, map)

            // Map events go to the cluster manager, which re-clusters when the camera stops and
            // passes marker and info-window clicks to the listeners set below.
            map.setOnCameraIdleListener(clusterManager)
            map.setOnMarkerClickListener(clusterManager)
            map.setOnInfoWindowClickListener(clusterManager)
            map.setInfoWindowAdapter(clusterManager.getMarkerManager())

            //クラスターマネージャに住所を読み込む
            for (region in ShopManager.regions) {
                // Walks regions, then that region's entries in regionToPrefsMap, then each entry's
                // shops in prefToShopsMap; missing keys are skipped by ?.let.
                ShopManager.regionToPrefsMap[region]?.let {
                    for (pref in it) {
                        ShopManager.prefToShopsMap[pref]?.let { shops ->
                            for (shop in shops) {
                                // One item is added per shop occurrence, so a shop listed under
                                // several keys gets one marker per listing.
                                val clusterItem = ShopClusterItem()
                                clusterItem.shop = shop
                                clusterManager.addItem(clusterItem)
                            }
                        }
                    }
                }
            }

            clusterManager.setOnClusterItemClickListener(object :
                ClusterManager.OnClusterItemClickListener<ShopClusterItem> {
                override fun onClusterItemClick(item: ShopClusterItem): Boolean {
                    // Returning false leaves the click unconsumed, so the default handling,
                    // including the info window, still runs after the selection is stored.
                    selectedItems = listOf(item)
                    return false
                }
            })

            clusterManager.setOnClusterClickListener(object :
                ClusterManager.OnClusterClickListener<ShopClusterItem> {
                override fun onClusterClick(cluster: Cluster<ShopClusterItem>): Boolean {
                    // Keeps every item of the cluster, so the adapter can show the count and
                    // showAddress can pass every ID.
                    selectedItems = cluster.items.toList()
                    return false
                }
            })

            // Tapping either kind of info window opens the address screen for whatever
            // selectedItems currently holds.
            clusterManager.setOnClusterInfoWindowClickListener(object :
                ClusterManager.OnClusterInfoWindowClickListener<ShopClusterItem> {
                override fun onClusterInfoWindowClick(cluster: Cluster<ShopClusterItem>) {
                    showAddress()
                }
            })

            clusterManager.setOnClusterItemInfoWindowClickListener(object :
                ClusterManager.OnClusterItemInfoWindowClickListener<ShopClusterItem> {
                override fun onClusterItemInfoWindowClick(item: ShopClusterItem) {
                    showAddress()
                }
            })

            // One adapter serves both marker collections. It chooses single or cluster layout from
            // selectedItems, not from the marker it is given.
            val infoWindowAdapter = _InfoWindowAdapter()
            clusterManager.markerCollection.setOnInfoWindowAdapter(infoWindowAdapter)
            clusterManager.clusterMarkerCollection.setOnInfoWindowAdapter(infoWindowAdapter)
        }

    }

    /**
     * Joins shop IDs with commas, so IDs 3 and 7 give "3,7". Items without a shop are skipped, and
     * a null selection returns without starting anything.
     */
    private fun showAddress() {
        var shopIdsString = ""
        for (item in selectedItems ?: return) {
            val shop = item.shop ?: continue
            if(shopIdsString.isEmpty()) shopIdsString += shop.shopId
            else shopIdsString += ",${shop.shopId}"
        }

        // An empty string is still sent when no selected item had a shop.
        val intent = Intent(activity?.applicationContext, AddressActivity::class.java)
        intent.putExtra("shopIdsString", shopIdsString)
        startActivity(intent)
    }

    /**
     * Assigned inside the getMapAsync callback, so reading it before the map is ready throws
     * UninitializedPropertyAccessException.
     */
    lateinit var clusterManager: ClusterManager<ShopClusterItem>

    /*
        注意：ここはClusterManagerの仕様により少し意味不明な処理をしている
        クラスターがタップされたか否か、１つのマーカーかクラスタをタップされたかだけを教えてくれて、どの店舗の情報がユーザーによってクリック
        されたかは教えてくれないのでオリジナルで店のクラスタが複数ある場合とない場合の処理に指定。
     */
    inner class _InfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        // Returning null here makes the map fall back to getInfoContents.
        override fun getInfoWindow(marker: Marker?): View? {
            selectedItems?:return null

            // More than one item means a cluster was tapped, and the view shows only the count in
            // a fixed message.
            if(selectedItems!!.count() > 1) {
                val view = LayoutInflater.from(context).inflate(R.layout.shop_map_cluster_info, null, false)

                val nameTextView = view.findViewById<TextView>(R.id.nameTextView)
                nameTextView.text = "${selectedItems!!.count()}\u5e97\u8217\u306e\u60c5\u5831\u304c\u3042\u308a\u307e\u3059"

                return view
            } else {

                // With one item, the view is filled from its shop.
                val shop = selectedItems!!.first().shop
                if(shop != null) {
                    val view =
                            LayoutInflater.from(context)
                                    .inflate(R.layout.shop_map_marker_info, null, false)

                    val nameTextView = view.findViewById<TextView>(R.id.nameTextView)
                    nameTextView.text = shop.name

                    val postalCode = shop.postalCode ?: ""
                    val address = shop.address ?: ""
                    // Puts the postal code on its own line when present. For example, "123-4567"
                    // and "Main St" become two lines, while an empty postal code leaves just "Main
                    // St".
                    val addressText = (if (postalCode.isNotEmpty()) postalCode + "\n" else "") + address
                    val addressTextView = view.findViewById<TextView>(R.id.addressTextView)
                    addressTextView.text = addressText

                    val telTextView = view.findViewById<TextView>(R.id.telTextView)
                    telTextView.text = shop.tel

                    val hasCopic = view.findViewById<TextView>(R.id.hasCopicTextView)
                    // Each of the four flags picks either the selected or the plain background for
                    // its label.
                    hasCopic.setBackgroundResource(if(shop.hasCopic) R.drawable.address_pen_selected_background else R.drawable.address_pen_background )

                    val hasSketch = view.findViewById<TextView>(R.id.hasSketchTextView)
                    hasSketch.setBackgroundResource(if(shop.hasSketch) R.drawable.address_pen_selected_background else R.drawable.address_pen_background )

                    val hasCiao = view.findViewById<TextView>(R.id.hasCiaoTextView)
                    hasCiao.setBackgroundResource(if(shop.hasCiao) R.drawable.address_pen_selected_background else R.drawable.address_pen_background )

                    val hasVariousInk = view.findViewById<TextView>(R.id.hasVariousInkTextView)
                    hasVariousInk.setBackgroundResource(if(shop.hasVariousInk) R.drawable.address_pen_selected_background else R.drawable.address_pen_background )

                    // With all four flags false, the separator and type row are hidden. INVISIBLE
                    // still reserves space, so the row's height is also shrunk.
                    if(!shop.hasCopic && !shop.hasSketch && !shop.hasCiao && !shop.hasVariousInk) {
                        val belowTelSeparator = view.findViewById<ImageView>(R.id.belowTelSeparator)
                        belowTelSeparator.visibility = View.INVISIBLE

                        val typeConstraint = view.findViewById<ConstraintLayout>(R.id.typeConstraint)
                        typeConstraint.visibility = View.INVISIBLE

                        context?.resources?.displayMetrics?.let {displayMetrics ->
                            //ひとつも画材が無い時は高さを小さくする

                            val layoutParams = view.findViewById<ConstraintLayout>(R.id.typeConstraint).layoutParams
                            // Converts 16 dp to pixels, so a density of 3.0 gives 48 px.
                            layoutParams.height =  (16 * displayMetrics.density).toInt()
                            view.findViewById<ConstraintLayout>(R.id.typeConstraint).layoutParams = layoutParams
                        }
                    }

                    return view
                }

                // A single item without a shop gets null, so the map's default window is used.
                return null
            }
        }

        // Only consulted when getInfoWindow returns null. Returning null here as well leaves the
        // default window.
        override fun getInfoContents(marker: Marker?): View? {
            return null
        }
    }

    /**
     * Reaches the map through getMapAsync, then jumps to the given point at zoom 14 without
     * animation.
     */
    fun setCurrentLocation(latLng: LatLng) {
        //指定位置へカメラを移動
        (childFragmentManager.findFragmentById(R.id.mapFragment) as?  SupportMapFragment)?.getMapAsync {map ->

            map.moveCamera( CameraUpdateFactory.newLatLngZoom(latLng, 14F))
        }

    }
}
