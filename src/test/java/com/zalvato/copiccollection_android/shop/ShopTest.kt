/*
 * Drives the shop feature under Robolectric. ShopManager downloads a CSV of shops from a local
 * HttpServer and fills three structures: the regions, the prefectures per region, and the shops
 * per prefecture. The tests then check the list and map styles in ShopFragment, AddressActivity's
 * rows and buttons, the one-shot location request, and the rules for parsing CSV rows. The served
 * text sits in csv, which starts as stubs/shopdata.csv and is overwritten by some tests before
 * they download. Because ShopManager's maps are shared, each test empties them and points the
 * download URL at its own server. Native graphics mode makes views draw as they would on a device,
 * which the screenshots and background comparisons rely on.
 */
package com.zalvato.copiccollection_android.shop

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.SupportMapFragment
import com.sun.net.httpserver.HttpServer
import com.zalvato.copiccollection_android.MainActivity
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.ShopManager
import com.zalvato.copiccollection_android.screenshot
import com.zalvato.copiccollection_android.shop.view.ShopClusterItem
import com.zalvato.copiccollection_android.startMainActivity
import com.zalvato.copiccollection_android.view.TabBar
import com.zalvato.copiccollection_android.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopTest {
    private lateinit var server: HttpServer
    /**
     * Tests that need other rows assign new text here before calling download.
     */
    private var csv = File("stubs/shopdata.csv").readText()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Serves [csv] as the shop data from this machine; the lists start empty as in a fresh app. */
    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port. The URL below reads that port back from the
        // server's address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/shopdata.csv") { exchange ->
            val body = csv.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            // use closes the response body, which ends the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        ShopManager.shopDataUrlString = "http://127.0.0.1:${server.address.port}/shopdata.csv"
        // Empty maps mean each test sees only what its own download produced.
        ShopManager.regions = listOf()
        ShopManager.regionToPrefsMap = mapOf()
        ShopManager.prefToShopsMap = mapOf()
    }

    @After
    fun stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0)
    }

    private fun download() {
        var done = false
        // The completion callback sets done, and waitUntil holds the test until then, so the maps
        // are filled before any assertion.
        ShopManager.downloadShopData(RuntimeEnvironment.getApplication()) { done = true }
        waitUntil { done }
    }

    /**
     * Runs the main looper's pending tasks so clicks and fragment transactions take effect before
     * the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openTab(activity: MainActivity, index: Int) {
        // Tabs are the TabBar's children in order. Index 4 shows the shop screen, and index 5
        // holds the download button.
        activity.findViewById<TabBar>(R.id.tabBar).getChildAt(index).performClick()
        idle()
    }

    private fun openShopTab(activity: MainActivity): ShopFragment {
        openTab(activity, 4)
        // Once the shop tab is shown, the shop screen is the fragment in the activity's container.
        return activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ShopFragment
    }

    private fun tapPenButton(shopFragment: ShopFragment): Button {
        val penButton = shopFragment.view!!.findViewById<Button>(R.id.penButton)
        penButton.performClick()
        idle()
        return penButton
    }

    /** Shows the list style and returns its rows, laid out at a phone's size. */
    private fun listRows(activity: MainActivity): List<TextView> {
        // From the map style, which the shop tab opens with, the pen button switches to the list.
        tapPenButton(openShopTab(activity))
        val list = activity.findViewById<RecyclerView>(R.id.largeRecyclerView)
        screenshot(activity.window.decorView, "shop_list")
        // Each laid-out child is a TextView, whether it is a region header or a "prefecture
        // (count)" row.
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The four ink flags as 1 (selected background) or 0. */
    private fun inks(row: View): List<Int> {
        // Backgrounds are compared by constant state, because getDrawable returns a new Drawable
        // on each call.
        val selected = row.resources.getDrawable(R.drawable.address_pen_selected_background, null).constantState
        return listOf(R.id.hasCopicTextView, R.id.hasSketchTextView, R.id.hasCiaoTextView, R.id.hasVariousInkTextView)
            .map { if (row.findViewById<View>(it).background.constantState == selected) 1 else 0 }
    }

    // --- the jobs, from MainActivity ---

    @Test
    fun downloadButtonFillsListsAndSetsDate() {
        val activity = startMainActivity().get()
        openTab(activity, 5)
        activity.findViewById<View>(R.id.downloadButton).performClick()
        // The download date is saved to default preferences only when a download succeeds. Waiting
        // for it together with isDownloading going false means the job has finished.
        waitUntil { !ShopManager.isDownloading && prefs.getString("LastShopDownloadDate", "")!!.isNotEmpty() }
        assertTrue(text(activity.window.decorView, R.id.updateTextView).endsWith(prefs.getString("LastShopDownloadDate", "")!!))
        // The stub file holds two regions and six shops.
        assertEquals(listOf("Kanto", "Kansai"), ShopManager.regions)
        assertEquals(6, ShopManager.prefToShopsMap.values.sumOf { it.size })
        // The six rows are two region headers and four prefectures. That this equals the six shops
        // is a coincidence.
        assertEquals(6, listRows(activity).size)
    }

    @Test
    fun listShowsRegionsAndPrefCountsAndTapOpensAddress() {
        download()
        // A region with no prefectures is a lone header; the rows after it still show theirs.
        ShopManager.regions = listOf("Kanto", "Okinawa", "Kansai")
        val activity = startMainActivity().get()
        val rows = listRows(activity)
        // Each prefecture row shows its shop count in brackets. An empty region still gets its
        // header.
        assertEquals(listOf("Kanto", "Tokyo (3)", "Kanagawa (1)", "Okinawa", "Kansai", "Osaka (1)", "Kyoto (1)"), rows.map { it.text.toString() })
        // Row 6 is Kyoto. Tapping it starts AddressActivity with the prefecture name under "pref".
        rows[6].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AddressActivity::class.java.name, intent.component!!.className)
        assertEquals("Kyoto", intent.getStringExtra("pref"))
    }

    @Test
    fun addressShowsShopsAndButtonsStartBrowserMapAndDialer() {
        download()
        val activity = startMainActivity().get()
        listRows(activity)[1].performClick()
        // The captured intent is used to build AddressActivity, as the system would.
        val address = Robolectric.buildActivity(AddressActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        screenshot(address.window.decorView, "address")
        val list = address.findViewById<RecyclerView>(R.id.recyclerView)
        // There are four items for Tokyo. Ginza is at position 1 and the shop without url or ink
        // is at position 3.
        assertEquals(4, list.adapter!!.itemCount)
        val ginza = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Pen Corner Ginza", text(ginza, R.id.nameTextView))
        // The postal code and the street address are joined by a line break.
        assertEquals("100-0001\n1-2-3 Sample-cho Chuo-ku", text(ginza, R.id.addressTextView))
        assertEquals("03-0000-0001", text(ginza, R.id.telTextView))
        // Ginza has Copic, Sketch and Various Ink, but no Ciao.
        assertEquals(listOf(1, 1, 0, 1), inks(ginza))

        ginza.findViewById<View>(R.id.webButton).performClick()
        assertEquals("https://pencorner.example/", shadowOf(address).nextStartedActivity.dataString)
        ginza.findViewById<View>(R.id.mapButton).performClick()
        // The map button builds a geo URI that queries the coordinates, with the shop name in
        // brackets.
        assertEquals("geo:?q=35.6717,139.765(Pen Corner Ginza)", shadowOf(address).nextStartedActivity.dataString)
        ginza.findViewById<View>(R.id.telButton).performClick()
        val dial = shadowOf(address).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        assertEquals("tel:03-0000-0001", dial.dataString)

        // The shop without url or ink fires no intent and hides its ink row, which a reuse shows again.
        val ueno = list.findViewHolderForAdapterPosition(3)!!
        ueno.itemView.findViewById<View>(R.id.webButton).performClick()
        assertNull(shadowOf(address).nextStartedActivity)
        assertEquals(View.GONE, ueno.itemView.findViewById<View>(R.id.typeConstraint).visibility)
        // Rebinding the reused holder to a shop that has ink must make the ink row and its
        // separator visible again.
        list.adapter!!.onBindViewHolder(ueno, 2)
        assertEquals(View.VISIBLE, ueno.itemView.findViewById<View>(R.id.typeConstraint).visibility)
        assertEquals(View.VISIBLE, ueno.itemView.findViewById<View>(R.id.belowTelSeparator).visibility)
        assertEquals(listOf(1, 0, 1, 0), inks(ueno.itemView))
    }

    @Test
    fun penButtonSwitchesStylesAndMapSelectionOpensAddress() {
        download()
        val activity = startMainActivity().get()
        val shopFragment = openShopTab(activity)
        val map = shopFragment.childFragmentManager.findFragmentById(R.id.container) as ShopMapFragment
        // The map style nests a SupportMapFragment inside ShopMapFragment's own child fragments.
        assertTrue(map.childFragmentManager.findFragmentById(R.id.mapFragment) is SupportMapFragment)
        screenshot(activity.window.decorView, "shop_map")
        // The button names the style it switches to: "List" while the map shows, "Map" while the
        // list shows.
        assertEquals("List", shopFragment.view!!.findViewById<Button>(R.id.penButton).text)
        assertEquals("Map", tapPenButton(shopFragment).text)
        // Switching reuses the same fragment instances rather than creating new ones.
        assertSame(shopFragment.listFragment, shopFragment.childFragmentManager.findFragmentById(R.id.container))
        assertEquals("List", tapPenButton(shopFragment).text)
        assertSame(map, shopFragment.childFragmentManager.findFragmentById(R.id.container))

        // What the cluster manager's callbacks do once a marker or a cluster is tapped.
        val items = ShopManager.prefToShopsMap["Tokyo"]!!.map { ShopClusterItem().apply { shop = it } }
        // The info window adapter reads selectedItems. With one item, it shows that shop's
        // details.
        map.selectedItems = items.take(1)
        // A null marker is passed, so the window is built from selectedItems alone.
        val one = map._InfoWindowAdapter().getInfoWindow(null)!!
        assertEquals("Pen Corner Ginza", text(one, R.id.nameTextView))
        assertEquals("100-0001\n1-2-3 Sample-cho Chuo-ku", text(one, R.id.addressTextView))
        assertEquals(listOf(1, 1, 0, 1), inks(one))
        map.selectedItems = items
        // With several items, the name line shows a summary text instead of a shop's name.
        assertEquals("3\u5e97\u8217\u306e\u60c5\u5831\u304c\u3042\u308a\u307e\u3059", text(map._InfoWindowAdapter().getInfoWindow(null)!!, R.id.nameTextView))
        // showAddress is private, so it is reached by reflection. It starts AddressActivity with
        // the selected shops' ids joined by commas.
        ShopMapFragment::class.java.getDeclaredMethod("showAddress").apply { isAccessible = true }.invoke(map)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("1,2,3", intent.getStringExtra("shopIdsString"))
        val address = Robolectric.buildActivity(AddressActivity::class.java, intent).setup().get()
        val list = address.findViewById<RecyclerView>(R.id.recyclerView)
        // Those ids give the same four items as opening the Tokyo prefecture.
        assertEquals(4, list.adapter!!.itemCount)
    }

    @Test
    fun locationFixReachesShopFragmentThenUpdatesStop() {
        // The fine location permission is granted first, so a tap on the button can register for
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = startMainActivity().get()
        val shopFragment = openShopTab(activity)
        // MainActivity passes location fixes on to its registered listeners, and the shop fragment
        // adds its own once it is shown.
        assertTrue(activity.locationListeners.contains(shopFragment.locationListener))
        val locationButton = shopFragment.view!!.findViewById<View>(R.id.locationButton)
        locationButton.performClick()
        val manager = shadowOf(activity.getSystemService(LocationManager::class.java))
        // One tap registers exactly one GPS listener.
        assertEquals(1, manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.68; longitude = 139.76 })
        idle()
        // The first fix removes the listener, so updates stop after a single location.
        assertTrue(manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        // The request is over, so the button asks again.
        locationButton.performClick()
        assertEquals(1, manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
    }

    // --- the CSV rules ---

    @Test
    fun csvRowsOf11And15CellsAndBlankCellsJoinTheLastRegionAndPref() {
        // The first row has 11 cells, so all its ink flags are false. The second leaves region and
        // prefecture blank, so it joins Hokkaido and Sapporo. The Tohoku row has 13 cells and is
        // dropped. The Aomori row leaves only the region blank, so it falls under Hokkaido.
        csv = "Hokkaido,Sapporo,North Pens,north pens,060-0001,1 Kita,,011-000-0001,https://north.example/,43.06,141.35\n" +
            ",,Snow Markers,snow markers,060-0002,2 Kita,1F,011-000-0002,,43.07,141.36,1,0,1,0\n" +
            "Tohoku,Sendai,Odd Row,odd row,980-0001,3 Aoba,,022-000-0001,,38.26,140.87,1,1\n" +
            ",Aomori,Apple Inks,apple inks,030-0001,4 Shin,,017-000-0001,,40.82,140.74,0,1,0,1\n"
        download()
        assertEquals(listOf("Hokkaido"), ShopManager.regions)
        assertEquals(listOf("Sapporo", "Aomori"), ShopManager.regionToPrefsMap["Hokkaido"])
        val (north, snow) = ShopManager.prefToShopsMap["Sapporo"]!!
        // Shop ids count lines from zero.
        assertEquals(listOf(0, "Hokkaido", "North Pens", "https://north.example/", 43.06, 141.35, false, false, false, false),
            listOf(north.shopId, north.region, north.name, north.url, north.latitude, north.longitude, north.hasCopic, north.hasSketch, north.hasCiao, north.hasVariousInk))
        // The supplemental address keeps its cell, and an empty url cell is stored as an empty
        // string.
        assertEquals(listOf(1, "Hokkaido", "Sapporo", "1F", "", true, false, true, false),
            listOf(snow.shopId, snow.region, snow.prefecture, snow.adressSupplemental, snow.url, snow.hasCopic, snow.hasSketch, snow.hasCiao, snow.hasVariousInk))
        // The 13-cell row is dropped but keeps its line number.
        val apple = ShopManager.prefToShopsMap["Aomori"]!!.single()
        assertEquals(listOf(3, "Hokkaido", false, true, false, true),
            listOf(apple.shopId, apple.region, apple.hasCopic, apple.hasSketch, apple.hasCiao, apple.hasVariousInk))
    }

    @Test
    fun dateFirstLineIsSkippedAndBadNumberKeepsOldLists() {
        // The date line is not read as a shop but still counts as a line, so the first shop gets
        // id 1.
        csv = "2026/03/01\nKyushu,Fukuoka,Hakata Pens,hakata pens,812-0001,5 Hakata,,092-000-0001,,33.59,130.42\n"
        download()
        assertEquals(1, ShopManager.prefToShopsMap["Fukuoka"]!!.single().shopId)
        assertTrue(prefs.getString("LastShopDownloadDate", "")!!.isNotEmpty())
        // The saved date is removed to show whether the failing download sets it again.
        prefs.edit().remove("LastShopDownloadDate").commit()
        val prefToShops = ShopManager.prefToShopsMap
        // The latitude cell "north" is not a number, so the whole download fails.
        csv = "Kyushu,Saga,Bad Row,bad row,840-0001,6 Saga,,0952-00-0001,,north,130.30\n"
        download()
        // The map object is the same instance as before, and no date is saved.
        assertSame(prefToShops, ShopManager.prefToShopsMap)
        assertEquals(listOf("Kyushu"), ShopManager.regions)
        assertEquals("", prefs.getString("LastShopDownloadDate", ""))
    }
}
