/*
 * Shows the import side of a data transfer. On resume it hides the TransferActivity toolbar
 * buttons and, unless an import has already succeeded, starts a download. The download first
 * deletes "transfer" records older than one hour, then finds the record whose "code" field
 * matches, imports its "json" string into CollectionManager, saves it and deletes the record. The
 * server callbacks set four fields (isDownloading, isDownloadedDone, exception, result), and
 * updateAppearance reads them to set the title, indicator, description and a fade-in. code must be
 * set before download() runs.
 */
package com.zalvato.copiccollection_android.config.transfer

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.nifcloud.mbaas.core.DoneCallback
import com.nifcloud.mbaas.core.FindCallback
import com.nifcloud.mbaas.core.NCMBException
import com.nifcloud.mbaas.core.NCMBObject
import com.nifcloud.mbaas.core.NCMBQuery
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CollectionManager
import kotlinx.android.synthetic.main.transfer_downloaded_fragment.*
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date

class TransferDownloadedFragment : Fragment() {
    /**
     * Matched against the "code" field of a "transfer" record; when null, downloadObjects ends at
     * once and the description reads that no data was found.
     */
    var code: String? = null

    /**
     * True from download() until the old-record query fails or the code lookup answers; while
     * true, further download() calls return at once.
     */
    private var isDownloading = false
    /**
     * Set only in the deletion callback after a successful import, so the "done" text waits for
     * the delete request to answer.
     */
    private var isDownloadedDone = false
    /**
     * Cleared at each download start; shows the failure text only while isDownloadedDone is false.
     */
    private var exception: NCMBException? = null
    /**
     * Never reset once true, so onResume starts no further downloads.
     */
    private var result = false
    // Taken when the download starts, so an import that ends after the screen is gone is saved.
    private var applicationContext: Context? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.transfer_downloaded_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        okButton.setOnClickListener {
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()

        (activity as? TransferActivity)?.leftToolbarButton?.apply {
            text = null
            visibility = View.GONE
        } ?: return
        (activity as? TransferActivity)?.rightToolbarButton?.apply {
            text = null
            visibility = View.GONE
        } ?: return

        // Reset on every resume, so refreshBackgroundView can fade the background in again once
        // nothing is downloading.
        backgroundView.alpha = 0.0f

        // An import already made is not looked up again: its record has been deleted.
        if (!result) download()
        updateAppearance()
    }

    private fun removeOldObjects(completion: () -> Unit) {
        val query = NCMBQuery<NCMBObject>("transfer")
        query.addOrderByAscending("createDate")
        // Only the 100 oldest records are checked in one run; any further stale records stay until
        // a later download.
        query.limit = 100

        query.findInBackground(object : FindCallback<NCMBObject> {
            override fun done(objects: MutableList<NCMBObject>, e: NCMBException?) {
                // A query failure ends the whole download: with isDownloading false, download()
                // skips the code lookup and the failure text is shown.
                if (e != null) {
                    exception = e
                    isDownloading = false
                    completion()
                    return
                }

                // objects older than one hour are removed
                val curDate = Date()
                val oldObjects = ArrayList<NCMBObject>()
                objects.forEach { obj ->
                    if (curDate.time > obj.createDate.time + 60 * 60 * 1000) {
                        oldObjects.add(obj)
                    }
                }

                if (oldObjects.size == 0) {
                    completion()
                    return
                }

                // Counts pending deletions, so completion runs once, when the last callback
                // answers, whether or not that deletion reported an error.
                var removeCount = oldObjects.size
                oldObjects.forEach { obj ->
                    obj.deleteObjectInBackground(object : DoneCallback {
                        override fun done(e: NCMBException?) {
                            removeCount -= 1
                            if (removeCount == 0) {
                                completion()
                            }
                        }
                    })
                }
            }
        })
    }

    fun downloadObjects(completion: () -> Unit) {
        if (code == null) {
            isDownloading = false
            completion()
            return
        }

        val query = NCMBQuery<NCMBObject>("transfer")
        query.whereEqualTo("code", code)
        query.limit = 1

        query.findInBackground(object : FindCallback<NCMBObject> {
            override fun done(objects: MutableList<NCMBObject>, e: NCMBException?) {
                // Cleared as soon as the lookup answers, whatever the outcome, so the indicator
                // stops.
                isDownloading = false

                if (e != null) {
                    exception = e
                    completion()
                    return
                }

                val targetObject = objects.firstOrNull()
                // With no matching record or no "json" string, no flag is set, so the description
                // reads that no data was found.
                if (targetObject == null) {
                    completion()
                    return
                }

                val data = targetObject.getString("json")
                if (data == null) {
                    completion()
                    return
                }

                val jsonObject = JSONObject(data)

                CollectionManager.importJsonObject(jsonObject)
                // Uses the application context taken in download(), so saving still works if the
                // fragment has been detached meanwhile.
                applicationContext?.let { CollectionManager.save(it) }

                // result is set before the delete request; isDownloadedDone follows only when it
                // answers, even if the deletion fails.
                result = true
                targetObject.deleteObjectInBackground(object : DoneCallback {
                    override fun done(e: NCMBException?) {
                        isDownloadedDone = true
                        completion()
                    }
                })
            }
        })
    }

    fun download() {
        if (isDownloading) {
            return
        }
        isDownloading = true
        isDownloadedDone = false
        exception = null
        applicationContext = context?.applicationContext

        removeOldObjects {
            updateAppearance()

            // False here only when the old-record query failed, in which case the code lookup is
            // skipped.
            if (!isDownloading) {
                return@removeOldObjects
            }

            downloadObjects {
                updateAppearance()
            }
        }

        // Runs at once, before any callback, so the title and indicator show that the download is
        // running.
        updateAppearance()
    }


    private fun updateTitleTextView() {
        // Blank once done, the downloading text while running, blank after a failure or a miss.
        if (isDownloadedDone) {
            titleTextView.text = null
        } else if (isDownloading) {
            titleTextView.setText(R.string.Downloading_from_the_server_)
        } else {
            titleTextView.text = null
        }
    }

    private fun updateIndicator() {
        indicator.visibility = if (isDownloading) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Before any answer arrives, the not-found text is also shown while the download runs.
     */
    private fun updateDescriptionTextView() {
        if (isDownloadedDone) {
            if (result) {
                descriptionTextView.setText(R.string.Data_transfer_has_been_done_)
            } else {
                descriptionTextView.setText(R.string.Cant_find_data_on_the_server_)
            }
        } else if (exception != null) {
            descriptionTextView.setText(R.string.Failed_to_download_data_from_the_server_)
        } else {
            descriptionTextView.setText(R.string.Cant_find_data_on_the_server_)
        }
    }

    private fun refreshBackgroundView() {
        // Once alpha has left zero the fade is not restarted; onResume puts it back to zero.
        if (backgroundView.alpha != 0.0f) {
            return
        }

        // fade in
        if (!isDownloading) {
            // animate() returns the view's one ViewPropertyAnimator, so these three calls set up
            // and start a single animation.
            backgroundView.animate().alpha(1.0f)
            backgroundView.animate().duration = 250
            backgroundView.animate().start()
        }
    }

    fun updateAppearance() {
        // The download may answer after this screen's view is gone (left or closed).
        if (view == null) return
        updateTitleTextView()
        updateIndicator()
        updateDescriptionTextView()
        refreshBackgroundView()
    }
}
