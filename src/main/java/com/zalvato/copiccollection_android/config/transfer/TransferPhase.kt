/*
 * Lists the two transfer directions, upload and download.
 */
package com.zalvato.copiccollection_android.config.transfer

enum class TransferPhase {
    upload, download
}
