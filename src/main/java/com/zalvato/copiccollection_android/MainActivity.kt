package com.zalvato.copiccollection_android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.location.LocationResult
import com.zalvato.copiccollection_android.app.PenGenerationDelegate
import com.zalvato.copiccollection_android.app.PenGenerationFragment
import com.zalvato.copiccollection_android.browse.BrowseFragment
import com.zalvato.copiccollection_android.buy.BuyFragment
import com.zalvato.copiccollection_android.collection.CollectionFragment
import com.zalvato.copiccollection_android.config.ConfigFragment
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.Copic
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.SnsManager
import com.zalvato.copiccollection_android.shop.ShopFragment
import com.zalvato.copiccollection_android.sns.SnsFragment
import com.zalvato.copiccollection_android.view.TabBar
import com.zalvato.copiccollection_android.view.TabBarDelegate
import com.zalvato.copiccollection_android.view.TabBarItem

import jp.sydatix.json.JSONCoder
import java.lang.ref.WeakReference

/**
 * Builds its tabs only after PenGenerationFragment reports that the pen images are made, and
 * passes location fixes on to locationListeners.
 */
class MainActivity : AppCompatActivity(), TabBarDelegate, PenGenerationDelegate {

    // -----------------------------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------------------------

    /**
     * The tab fragments are created once, so every tab keeps its instance (and what was set on
     * it) while other tabs are shown and when the shop tab is turned off and on.
     */
    private val collectionFragment = CollectionFragment()
    val browseFragment = BrowseFragment()
    private val buyFragment = BuyFragment()
    private val snsFragment = SnsFragment()
    private val shopFragment = ShopFragment()
    private val configFragment = ConfigFragment()

    /**
     * The tabs in tab bar order, the browse tab at index 1. Empty until the pen images are ready.
     */
    var segments: List<CopicFragmentInterface> = listOf()
        private set

    /**
     * Each fix goes to every entry in turn, so a listener added twice is called twice for each
     * fix.
     */
    val locationListeners = ArrayList<LocationListener>()

    private lateinit var tabBar: TabBar
    private var locationManager: LocationManager? = null

    /**
     * Request code sent with the location permission request; nothing here reads it back.
     */
    val REQUEST_PERMISSION_LOCATION = 1000

    /**
     * Hands every fix to all listeners. The other callbacks are abstract before API 30, so they
     * are given empty bodies.
     */
    private val locationManagerListener = object : android.location.LocationListener {
        override fun onLocationChanged(location: Location) {
            // The single fix is wrapped so that listeners always get a LocationResult holding just
            // this one location.
            val locationResult = LocationResult.create(listOf(location))
            locationListeners.forEach {
                it.onLocationResult(locationResult)
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    // -----------------------------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The data is loaded before any tab creates its view.
        JSONCoder.registerJSONCodingClass(Copic())
        // Loading comes after Copic is registered; the restart test checks that loaded stock
        // entries come back as Copic objects.
        CopicManager.readJson(this)
        CollectionManager.load(this)
        SnsManager.load(this)

        setContentView(R.layout.main_activity)

        tabBar = findViewById(R.id.tabBar)
        // The bar holds the activity only weakly, so the bar alone does not keep a destroyed
        // activity alive.
        tabBar.delegate = WeakReference(this)

        // The delegate is set before the fragment attaches, because it starts generating there.
        // Replacing rather than adding keeps a single fragment in each container after a second
        // onCreate.
        val penGenerationFragment = PenGenerationFragment()
        penGenerationFragment.delegate = WeakReference(this)
        supportFragmentManager.beginTransaction()
            .replace(R.id.penGenerationContainer, penGenerationFragment)
            .commit()
    }

    // -----------------------------------------------------------------------------------------
    // Tabs
    // -----------------------------------------------------------------------------------------

    /**
     * Rebuilds the tabs with or without the shop tab. The tab on show stays selected; at the
     * start, or when that tab was dropped, the first tab is shown.
     */
    fun refreshChildFragments() {
        // Defaults to true, so the shop tab shows until the setting is turned off.
        val showsShopList = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowsShopList", true)
        segments = if (showsShopList) {
            listOf(collectionFragment, browseFragment, buyFragment, snsFragment, shopFragment, configFragment)
        } else {
            listOf(collectionFragment, browseFragment, buyFragment, snsFragment, configFragment)
        }
        tabBar.items = segments.map { it.tabBarItem }

        // No tab matches on the first call, or when the shop tab was on show and is gone;
        // indexOfFirst then gives -1 and max turns it into 0.
        val selectedIndex = segments.indexOfFirst { it.tabBarItem == tabBar.selectedItem }
        selectFragmentAt(Math.max(selectedIndex, 0))
    }

    /**
     * An index outside the tabs is ignored. The shown tab's view is replaced, so a tab builds its
     * view anew each time it is shown.
     */
    fun selectFragmentAt(index: Int) {
        if (index < 0 || index >= segments.size) {
            return
        }
        val segment = segments[index]
        // The bar is marked at once, while the fragment swap itself is committed asynchronously.
        tabBar.selectedItem = segment.tabBarItem
        // The tabs are rebuilt on every create, so a transaction lost with the saved state loses
        // nothing.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, segment as Fragment)
            .commitAllowingStateLoss()
    }

    // -----------------------------------------------------------------------------------------
    // Location
    // -----------------------------------------------------------------------------------------

    fun initLocationManager() {
        // Fetched once and then kept. It stays null when the service is not a LocationManager, and
        // then startLocation requests nothing.
        if (locationManager == null) {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        }
    }

    /**
     * Without the permission it is only asked for; no onRequestPermissionsResult is overridden,
     * so after granting, the user must tap the button again.
     */
    fun startLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_PERMISSION_LOCATION
            )
            return
        }
        // Until initLocationManager has run, this returns without requesting updates.
        val manager = locationManager ?: return
        // Every enabled provider but the passive one, which would repeat the others' fixes.
        manager.getProviders(true)
            .filter { it != LocationManager.PASSIVE_PROVIDER }
            .forEach {
                // A zero interval and a zero distance ask for every update. All providers share
                // one listener, so one removeUpdates call stops them all.
                manager.requestLocationUpdates(it, 0L, 0f, locationManagerListener)
            }
    }

    fun stopLocation() {
        // Does nothing when no manager was fetched.
        locationManager?.removeUpdates(locationManagerListener)
    }

    // -----------------------------------------------------------------------------------------
    // TabBarDelegate
    // -----------------------------------------------------------------------------------------

    override fun tabBarDidSelect(tabBar: TabBar, item: TabBarItem) {
        // An item that is not among the tabs gives -1, which selectFragmentAt ignores.
        selectFragmentAt(segments.indexOfFirst { it.tabBarItem == item })
    }

    // -----------------------------------------------------------------------------------------
    // PenGenerationDelegate
    // -----------------------------------------------------------------------------------------

    override fun penGenerationDidFinishCreatePenImage(fragment: PenGenerationFragment) {
        // The report may come while the activity is stopped or already destroyed; a lost or
        // dropped transaction is then harmless.
        supportFragmentManager.beginTransaction()
            .remove(fragment)
            .commitAllowingStateLoss()

        // Only here are the tabs built, so segments stays empty until the pen images exist.
        refreshChildFragments()
    }
}
