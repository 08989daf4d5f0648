/*
 * Chooses which copics a section lists: all, stocked, or to buy.
 */
package com.zalvato.copiccollection_android.collection.view

enum class PenStandMode {
    ALL,
    STOCK,
    BUY
}
