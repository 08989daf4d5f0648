package com.zalvato.copiccollection_android.camera

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

import com.zalvato.copiccollection_android.R

class CameraActivity : AppCompatActivity() {
    var type: CameraType = CameraType.Meter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera_activity)

        // replace rather than add means a second onCreate never stacks another CameraFragment in
        // the container; a recreated activity keeps its restored one, which gets the camera app's
        // result.
        if (savedInstanceState == null) {
            val cameraFragment = CameraFragment()
            supportFragmentManager.beginTransaction().replace(R.id.container, cameraFragment).commit()
        }

        // Any "type" extra other than 0 selects Sns, and a missing extra defaults to 0, which
        // selects Meter.
        type = if (intent.getIntExtra("type", 0) == 0) CameraType.Meter else CameraType.Sns
    }
}
