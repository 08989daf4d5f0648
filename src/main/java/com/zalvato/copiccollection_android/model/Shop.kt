package com.zalvato.copiccollection_android.model

/**
 * Mutable record of one shop: ids, location text, contact fields, coordinates and four flags. Text
 * fields default to null, numbers to zero and flags to false.
 */
class Shop {
    var shopId: Int = 0
    var region: String? = null
    var prefecture: String? = null
    var name: String? = null
    var ruby: String? = null
    var postalCode: String? = null
    var address: String? = null
    var adressSupplemental: String? = null
    var tel: String? = null
    var url: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var hasCopic: Boolean = false
    var hasSketch: Boolean = false
    var hasCiao: Boolean = false
    var hasVariousInk: Boolean = false
}
