/*
 * Opens the transfer flow. Its export and import buttons replace the fragment in the activity's
 * container with the upload or the download screen. On resume, in a TransferActivity, the left
 * toolbar button becomes a Back button that finishes the activity, and the right button is hidden.
 */
package com.zalvato.copiccollection_android.config.transfer

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalvato.copiccollection_android.R
import kotlinx.android.synthetic.main.transfer_select_fragment.*

class TransferSelectFragment : Fragment() {
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.transfer_select_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        exportButton.setOnClickListener {
            // The transaction adds no back stack entry, so this screen is not kept behind the new
            // one.
            activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.container, TransferUploadFragment())?.commit()
        }

        importButton.setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.container, TransferDownloadFragment())?.commit()
        }
    }

    override fun onResume() {
        super.onResume()

        (activity as? TransferActivity)?.leftToolbarButton?.apply {
            setText(R.string.Back)
            visibility = View.VISIBLE
            setOnClickListener {
                activity?.finish()
            }
        } ?: return

        (activity as? TransferActivity)?.rightToolbarButton?.apply {
            text = null
            visibility = View.GONE
        }
    }
}
