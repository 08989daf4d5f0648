/*
 * Mutable data holder with zero or null defaults for every field.
 */
package com.zalvato.copiccollection_android.model

import java.util.Date

class Asset {
    var identifier: Long = 0
    var path: String? = null
    var orientation: Int = 0
    var date: Date? = null
}
