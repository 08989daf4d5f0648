package com.zalvato.copiccollection_android.camera

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

import com.zalvato.copiccollection_android.R

/**
 * Shows the image named by the "path" extra; without that extra, imagePath is null.
 */
class ShareActivity : AppCompatActivity() {

    // -----------------------------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.share_activity)

        val fragment = ShareFragment()
        // Replacing rather than adding avoids stacking fragments in the root container.
        supportFragmentManager.beginTransaction()
            .replace(R.id.root, fragment).commit()

        // The commit is asynchronous, so the path is set before the fragment's view exists; the
        // fragment draws the image when its view is created. The fragment sets the result itself.
        fragment.imagePath = intent.getStringExtra("path")
    }

}
