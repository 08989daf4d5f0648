/*
 * Uploads the user's collection, exported as JSON, to a "transfer" table on NIFCLOUD mobile
 * backend under a fresh six-digit code, and then shows that code. upload() runs three background
 * steps in order: delete records older than an hour, pick a code that is not already in use, then
 * save the JSON with that code. The steps share the fields isUploading, code, jsonString and
 * isUploadedDone. A failing step clears isUploading, and the later steps check that flag and stop.
 * After each step, updateAppearance reads these flags to set the title, spinner, description, code
 * label and the toolbar's OK button.
 */
package com.zalvato.copiccollection_android.config.transfer

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.nifcloud.mbaas.core.DoneCallback
import com.nifcloud.mbaas.core.FindCallback
import com.nifcloud.mbaas.core.NCMBException
import com.nifcloud.mbaas.core.NCMBObject
import com.nifcloud.mbaas.core.NCMBQuery
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.CollectionManager
import java.security.SecureRandom
import java.util.Date
import kotlin.math.abs

class TransferUploadFragment : Fragment() {

    /**
     * True while the upload chain runs, so upload() can't start a second one; each failure path
     * sets it false, which is how the later steps learn to stop.
     */
    internal var isUploading: Boolean = false
    private var code: String? = null
    private var jsonString: String? = null
    /**
     * Becomes true only after the final save succeeds; it enables the OK button and reveals the
     * code and its instructions.
     */
    private var isUploadedDone: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.transfer_upload_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        (activity as? TransferActivity)?.leftToolbarButton?.let {
            it.text = null
            it.visibility = View.GONE
            (activity as? TransferActivity)?.rightToolbarButton?.let {
                it.setText(R.string.OK)
                it.visibility = View.VISIBLE
                it.setOnClickListener { activity?.finish() }

                // ここでデータをアップロードする

                upload()
                updateToolbar()
            }
        }
    }

    /**
     * Fetches the 100 oldest transfer records and deletes those created more than 60*60*1000 =
     * 3,600,000 ms (one hour) ago, so records beyond those 100 wait for a later run; if the query
     * fails, isUploading is cleared before completion runs.
     */
    private fun removeOldObjects(completion: () -> Unit) {
        val query = NCMBQuery<NCMBObject>("transfer")
        query.addOrderByAscending("createDate")
        query.setLimit(100)
        query.findInBackground(object : FindCallback<NCMBObject> {
            override fun done(objects: List<NCMBObject>, e: NCMBException?) {
                if (e != null) {
                    isUploading = false
                    completion()
                } else {
                    val now = Date()
                    val removingObjects = arrayListOf<NCMBObject>()
                    for (obj in objects) {
                        if (now.time > obj.createDate.time + 60 * 60 * 1000) {
                            removingObjects.add(obj)
                        }
                    }

                    if (removingObjects.size == 0) {
                        completion()
                    } else {
                        // Counts down as each delete reports back, whether it succeeded or not;
                        // with 3 deletes, completion runs once, after the third callback.
                        var removeCount = removingObjects.size
                        for (obj in removingObjects) {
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
                }

            }
        })
    }

    /**
     * Draws up to 10,000 random candidates until one is not in existedCodeSet, then asks the
     * server whether that code exists; if it does, the method calls itself again with the same set
     * and completion.
     */
    private fun createAndCheckCode(existedCodeSet: Set<String>, completion: () -> Unit) {
        var code: String? = null
        for (i in 0..9999) {
            // abs(... % 1000000) gives 0..999999, and %06d pads it to six digits, so 4213 becomes
            // "004213".
            val randomCodeCandidate = String.format("%06d", abs(SecureRandom().nextInt() % 1000000))
            if (!existedCodeSet.contains(randomCodeCandidate)) {
                code = randomCodeCandidate
                break
            }
        }
        // Code stays null only when all 10,000 candidates were already in the set.
        if (code == null) {
            // エラー
            isUploading = false
            completion()
        } else {
            val newCode = code
            val query = NCMBQuery<NCMBObject>("transfer")
            query.whereEqualTo("code", newCode)
            query.setLimit(1)
            query.findInBackground(object : FindCallback<NCMBObject> {
                override fun done(objects: List<NCMBObject>, e: NCMBException?) {
                    if (e != null) {
                        isUploading = false
                        completion()
                    } else {
                        if (objects.size > 0) {
                            createAndCheckCode(existedCodeSet, completion)
                        } else {
                            // Writes the fragment's field, not the local variable of the same
                            // name, so uploadObject can read it.
                            this@TransferUploadFragment.code = newCode
                            completion()
                        }
                    }
                }
            })
        }
    }

    /**
     * Gathers the codes of the 100 newest records, skipping null and empty ones, as the set a new
     * code must avoid; a query error clears isUploading.
     */
    internal fun decideCode(completion: () -> Unit) {
        val query = NCMBQuery<NCMBObject>("transfer")
        query.addOrderByDescending("createDate")
        query.setLimit(100)
        query.findInBackground(object : FindCallback<NCMBObject> {
            override fun done(objects: List<NCMBObject>, e: NCMBException?) {
                if (e != null) {
                    isUploading = false
                    completion()
                } else {
                    val existedCodeSet = mutableSetOf<String>()
                    for (obj in objects) {
                        obj.getString("code")?.let { if (it.isNotEmpty()) existedCodeSet.add(it) }
                    }
                    createAndCheckCode(existedCodeSet, completion)
                }
            }
        })
    }

    /**
     * Saves only when both a code and the JSON are set; isUploading is cleared on every path, and
     * isUploadedDone becomes true only when the save succeeds.
     */
    internal fun uploadObject(completion: () -> Unit) {
        if (code != null && jsonString != null) {
            val obj = NCMBObject("transfer")
            obj.put("json", jsonString)
            obj.put("code", code)

            obj.saveInBackground(object : DoneCallback {
                override fun done(e: NCMBException?) {
                    isUploading = false
                    if (e != null) {
                        completion()
                    } else {
                        isUploadedDone = true
                        completion()
                    }
                }
            })
        } else {
            isUploading = false
            completion()
        }
    }

    fun upload() {
        if (!isUploading) {
            isUploading = true
            isUploadedDone = false
            code = null
            jsonString = null
            // Captures the collection as it stands when the upload starts.
            val jsonObject = CollectionManager.exportJsonObject()
            jsonString = jsonObject.toString()

            removeOldObjects {
                updateAppearance()
                // A false flag here means the cleanup query failed, so no code is picked.
                if (!isUploading) return@removeOldObjects
                decideCode {
                    updateAppearance()
                    // Stops here if choosing a code failed, so nothing is saved.
                    if (!isUploading) return@decideCode
                    uploadObject {
                        updateAppearance()
                    }
                }
            }
            // Runs at once, before any callback, so the spinner and "uploading" title show right
            // away.
            updateAppearance()
        }
    }

    private fun updateToolbar() {
        (activity as? TransferActivity)?.rightToolbarButton?.let {
            // Opaque white once done; otherwise 0x40 alpha, 64 of 255, about 25% opacity, for a
            // dimmed, disabled look.
            it.setTextColor(if (isUploadedDone) 0xFFFFFFFF.toInt() else 0x40FFFFFF)
            it.isEnabled = isUploadedDone
        }
    }

    private fun updateTitleTextView() {
        // isUploading is checked first, so the failure text shows only when the chain has stopped
        // without success.
        when {
            isUploading -> view!!.findViewById<TextView>(R.id.titleTextView).setText(R.string.Uploading_to_the_server_)
            isUploadedDone -> view!!.findViewById<TextView>(R.id.titleTextView).setText(R.string.Data_uploading_has_been_done_)
            else -> view!!.findViewById<TextView>(R.id.titleTextView).setText(R.string.Failed_to_upload_data_to_the_server_)
        }
    }

    private fun updateIndicator() {
        val indicator = view!!.findViewById<ProgressBar>(R.id.indicator)
        indicator.visibility = if (isUploading) View.VISIBLE else View.INVISIBLE
    }

    private fun updateDescriptionTextView() {
        if (isUploadedDone) {
            view!!.findViewById<TextView>(R.id.descriptionTextView).setText(R.string.Enter_below_code_on_the_new_device_within_a_hour_)
        } else {
            view!!.findViewById<TextView>(R.id.descriptionTextView).text = null
        }
    }

    private fun updateCodeLabel() {
        if (isUploadedDone) {
            view!!.findViewById<TextView>(R.id.codeTextView).text = code
        } else {
            view!!.findViewById<TextView>(R.id.codeTextView).text = null
        }
    }

    fun updateAppearance() {
        // The upload may answer after this screen's view is gone (left or made again).
        if (view == null) return
        updateToolbar()
        updateTitleTextView()
        updateIndicator()
        updateDescriptionTextView()
        updateCodeLabel()
    }
}
