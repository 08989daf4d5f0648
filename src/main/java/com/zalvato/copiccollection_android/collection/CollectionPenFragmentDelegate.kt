/*
 * Notified by CollectionPenFragment on cancel, or on finish after it saves.
 */
package com.zalvato.copiccollection_android.collection

interface CollectionPenFragmentDelegate {
    fun collectionPenFragmentDidCancel(fragment: CollectionPenFragment)
    fun collectionPenFragmentDidFinish(fragment: CollectionPenFragment)
}
