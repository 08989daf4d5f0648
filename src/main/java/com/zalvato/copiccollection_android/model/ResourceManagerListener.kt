/*
 * Receives the relative cache file name after each stored download.
 */
package com.zalvato.copiccollection_android.model

interface ResourceManagerListener {
    fun onResourceDownloadDidFinish(fileName: String)
}
