/*
 * Hosts an AddressFragment and gives it shops from the intent. A "pref" extra chooses that
 * prefecture's shop list. A comma-separated "shopIdsString" extra is matched against every shop in
 * ShopManager and, when present, replaces that list.
 */
package com.zalvato.copiccollection_android.shop

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.widget.Button

import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.Shop
import com.zalvato.copiccollection_android.model.ShopManager

class AddressActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.address_activity)

        val backButton = findViewById<Button>(R.id.backButton)
        backButton.setOnClickListener { _ ->
            this.finish()
        }

        // commit is asynchronous, so the fields set below are already in place when the fragment
        // builds its list.
        val fragment = AddressFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .commit()

        val pref = intent.getStringExtra("pref")
        if (pref != null) {
            fragment.pref = pref
        }

        val shopIdsStr = intent.getStringExtra("shopIdsString")
        if (shopIdsStr != null) {
            val shops = ArrayList<Shop>()
            // The ids are not trimmed, so "3, 5" finds only shop 3. Matches keep the region,
            // prefecture and shop order, not the order of the ids.
            val shopIds = shopIdsStr.split(",")
            for (region in ShopManager.regions) {
                val prefs = ShopManager.regionToPrefsMap[region] ?: continue
                for (p in prefs) {
                    val array = ShopManager.prefToShopsMap[p] ?: continue
                    for (shop in array) {
                        val str = shop.shopId.toString()
                        if (shopIds.contains(str)) {
                            shops.add(shop)
                        }
                    }
                }
            }

            fragment.shops = shops
        }
    }

}
