/*
 * Callback a TabBar invokes after a button tap changes its selectedItem.
 */
package com.zalvato.copiccollection_android.view

interface TabBarDelegate {
    fun tabBarDidSelect(tabBar: TabBar, item: TabBarItem)
}
