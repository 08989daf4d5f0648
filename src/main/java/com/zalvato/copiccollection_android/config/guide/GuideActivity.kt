/*
 * Hosts the feature guide: it sets its layout, makes the back button finish the activity and
 * places a new GuideFragment into the container.
 */
package com.zalvato.copiccollection_android.config.guide

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.widget.Button

import com.zalvato.copiccollection_android.R

class GuideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.guide_activity)

        findViewById<Button>(R.id.backButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        val fragment = GuideFragment()

        // replace runs on every onCreate, so each creation puts a fresh GuideFragment in the
        // container.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }
}
