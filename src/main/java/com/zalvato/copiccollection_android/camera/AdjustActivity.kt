/*
 * Hosts an AdjustFragment and passes it the image path, an optional URI and a camera type, all
 * read from the launching intent's extras.
 */
package com.zalvato.copiccollection_android.camera

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

import com.zalvato.copiccollection_android.R

class AdjustActivity : AppCompatActivity() {

    // -----------------------------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------------------------

    var bitmap: Bitmap? = null
    var colorMaps: MutableList<Map<String, Any>> = ArrayList()
    var type: CameraType = CameraType.Meter
    var needsRefresh = false

    // -----------------------------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.adjust_activity)

        val fragment = AdjustFragment()
        // commit() is asynchronous, so the image fields set on the fragment below are in place
        // before it is created and shown.
        supportFragmentManager.beginTransaction()
            .replace(R.id.root, fragment).commit()

        fragment.imagePath = intent.getStringExtra("path")
        // The uri extra is optional. When it is absent, imageUri keeps the fragment's own default.
        intent.getStringExtra("uri")?.let {
            fragment.imageUri = Uri.parse(it)
        }
        // A missing type extra falls back to 0 and gives Meter. Any other value, such as 1, gives
        // Sns.
        this.type = if (intent.getIntExtra("type", 0) == 0) CameraType.Meter else CameraType.Sns
    }

}
