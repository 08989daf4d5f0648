/*
 * Shows a shop-locator tab that swaps between a map child fragment and a list child fragment, and
 * asks for the device location once for the map. Setting `style` drives both the child swap in
 * `refreshFragment` and the toggle button text in `updateStyleButton`. Both use the view, so
 * `style` must only be set once the view exists. The location button sets `isWaitingForLocation`
 * and starts location in `MainActivity`. `locationListener` sits in
 * `MainActivity.locationListeners` only between `onResume` and `onPause`. It passes the next
 * location to the map and then stops location updates.
 */
package com.zalvato.copiccollection_android.shop

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import com.zalvato.copiccollection_android.CopicFragmentInterface
import com.zalvato.copiccollection_android.LocationListener
import com.zalvato.copiccollection_android.MainActivity
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.view.TabBarItem

class ShopFragment: Fragment(), CopicFragmentInterface {
    override lateinit var tabBarItem: TabBarItem
    /**
     * Lazy, so the same instance is reused on every toggle; `refreshFragment` relies on this when
     * it compares the shown child with the target.
     */
    val mapFragment by lazy { ShopMapFragment() }
    val listFragment by lazy { ShopListFragment() }

    /**
     * The setter runs both refresh steps on every assignment, even when the value is unchanged.
     */
    var style: ShopStyle = ShopStyle.MAP
        set(value) {
            field = value
            refreshFragment()
            updateStyleButton()
        }

    /**
     * Blocks repeated button presses and marks whether a location result was actually requested.
     */
    private var isWaitingForLocation = false

    val locationListener = object : LocationListener {
        override fun onLocationResult(locationResult: LocationResult?) {
            if (isWaitingForLocation) {
                // A result with no location returns here, before the flag reset and
                // `stopLocation`, so the request stays pending and updates keep running.
                val last = locationResult?.lastLocation ?: return
                val latLng = LatLng(last.latitude, last.longitude)
                when (style) {
                    ShopStyle.MAP -> mapFragment.setCurrentLocation(latLng)
                }
            }
            // Reset and stop run for any result with a location, whether or not one was requested,
            // so only a single fix is ever used.
            isWaitingForLocation = false
            (activity as? MainActivity)?.stopLocation()
        }
    }

    init {
        tabBarItem = TabBarItem()
        tabBarItem.imageRes = R.drawable.tabbar_icon_shoplocator
        tabBarItem.selectedImageRes = R.drawable.tabbar_icon_shoplocator_sl
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.shop_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button toggles the style: MAP becomes LIST and LIST becomes MAP.
        this.view!!.findViewById<Button>(R.id.penButton)
                .setOnClickListener {
                    when (style) {
                        ShopStyle.MAP -> style = ShopStyle.LIST
                        ShopStyle.LIST -> style = ShopStyle.MAP
                    }
                }
        this.view!!.findViewById<ImageButton>(R.id.locationButton)
                .setOnClickListener {
                    // Only the first press starts location until a result arrives or the fragment
                    // resumes again.
                    if (isWaitingForLocation) {
                        return@setOnClickListener
                    }
                    isWaitingForLocation = true
                    (activity as? MainActivity)?.apply {
                        initLocationManager()
                        startLocation()
                    }
                }
        // The child fragment and button text are first set here, because the setter does not run
        // for the initial `style` value.
        refreshFragment()
        updateStyleButton()
    }

    override fun onResume() {
        super.onResume()
        // Clears a request that was left pending across a pause, because the listener was removed
        // and could not have cleared it.
        isWaitingForLocation = false
        (activity as? MainActivity)?.locationListeners?.add(locationListener)
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainActivity)?.locationListeners?.remove(locationListener)
    }

    private fun refreshFragment() {
        // Treats the first child fragment as the one shown in `R.id.container`.
        val nowFragment: Fragment? = childFragmentManager.fragments.firstOrNull()
        val nextFragment: Fragment = when (style) {
            ShopStyle.MAP -> mapFragment
            ShopStyle.LIST -> listFragment
        }
        // Skips the replace when the target is already shown, so its view is not rebuilt.
        if (nowFragment == nextFragment) {
            return
        }
        childFragmentManager.beginTransaction().replace(R.id.container, nextFragment).commit()
    }

    private fun updateStyleButton() {
        view!!.findViewById<Button>(R.id.penButton)
                .text = this.resources.getText(
                if (style == ShopStyle.MAP) {
                    R.string.List
                } else {
                    R.string.Map
                }
        )
    }
}
