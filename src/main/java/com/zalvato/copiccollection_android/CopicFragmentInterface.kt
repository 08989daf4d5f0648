package com.zalvato.copiccollection_android

import com.zalvato.copiccollection_android.view.TabBarItem

/**
 * A tab of MainActivity; the tab bar shows each tab's item.
 */
interface CopicFragmentInterface {
    /**
     * MainActivity finds the tapped or selected tab by comparing this item for equality, so each
     * tab needs its own item.
     */
    var tabBarItem: TabBarItem
}
