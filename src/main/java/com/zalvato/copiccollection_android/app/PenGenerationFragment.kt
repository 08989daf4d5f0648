/*
 * Displays a progress screen while pen bitmaps are produced and reports completion to a delegate.
 * Work starts from onAttach: a background coroutine asks PenImageManager whether all bitmaps
 * exist, and if so notifies the delegate on the main thread at once. Otherwise it switches to the
 * main thread to reveal the description and indicator, then returns to a background coroutine to
 * create the bitmaps. Each progress value is posted back to the main thread to update the
 * indicator, and the delegate is notified once creation returns.
 */
package com.zalvato.copiccollection_android.app

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.model.PenImageManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PenGenerationFragment : Fragment() {

    /**
     * Held weakly so the fragment does not keep its owner alive; if it is unset or collected, the
     * finish callback is dropped.
     */
    var delegate: WeakReference<PenGenerationDelegate>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pen_generation_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both views start hidden and are shown only when bitmaps actually have to be generated.
        super.onViewCreated(view, savedInstanceState)
        // Initialize view
        getView()!!.findViewById<TextView>(R.id.descriptionTextView).visibility =
            View.INVISIBLE
        getView()!!.findViewById<ProgressBar>(R.id.indicator).visibility =
            View.INVISIBLE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // onAttach runs before onCreateView, so generation can begin before any view exists, which
        // is why the later view lookups use safe calls.
        startCreatePenBitmaps()
    }

    fun startCreatePenBitmaps() {
        GlobalScope.launch {
            // If the fragment is already detached, the coroutine ends without notifying the
            // delegate.
            val context = getContext() ?: return@launch

            // 既にペンイメージが作成済みであれば、プログレスバーは表示しない
            if (PenImageManager.hasAllPenBitmaps(context)) {
                GlobalScope.launch(Dispatchers.Main) {
                    delegate?.get()?.penGenerationDidFinishCreatePenImage(this@PenGenerationFragment)
                }
                return@launch
            }

            // Views are touched only on the main thread, so visibility changes are posted there;
            // a fragment whose view is gone (rotated or left) shows nothing.
            GlobalScope.launch(Dispatchers.Main) {
                view?.findViewById<TextView>(R.id.descriptionTextView)?.visibility =
                    View.VISIBLE
                view?.findViewById<ProgressBar>(R.id.indicator)?.visibility =
                    View.VISIBLE

                // createPenBitmaps runs in a background coroutine, and the completion notice below
                // is launched only after it returns.
                GlobalScope.launch {
                    PenImageManager.createPenBitmaps(context) { progress ->
                        GlobalScope.launch(Dispatchers.Main) {
                            // プログレスバー更新処理を登録
                            view?.findViewById<ProgressBar>(R.id.indicator)?.progress =
                                progress
                        }
                    }
                    // As on the early path, the delegate is called on the main thread with this
                    // fragment.
                    GlobalScope.launch(Dispatchers.Main) {
                        delegate?.get()?.penGenerationDidFinishCreatePenImage(this@PenGenerationFragment)
                    }
                }
            }
        }
    }
}
