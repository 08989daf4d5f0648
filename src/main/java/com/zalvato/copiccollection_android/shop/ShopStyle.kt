/*
 * The two ways shops can be shown: on a map or as a list.
 */
package com.zalvato.copiccollection_android.shop

enum class ShopStyle {
    MAP, LIST
}
