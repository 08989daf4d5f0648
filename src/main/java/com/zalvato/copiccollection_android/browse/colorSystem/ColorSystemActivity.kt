/*
 * Shows the color system screen. On first creation it inflates color_system_activity, makes the
 * back button finish the activity and puts a new ColorSystemFragment into the container view.
 */
package com.zalvato.copiccollection_android.browse.colorSystem

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.widget.Button

import com.zalvato.copiccollection_android.R

class ColorSystemActivity : AppCompatActivity() {

    // Override Methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.color_system_activity)

        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }

        // A screen made again (e.g. after rotation) keeps the fragment it restores.
        if (savedInstanceState != null) return

        // replace swaps out anything already in the container instead of stacking a second
        // fragment on top.
        val colorSystemFragment = ColorSystemFragment()
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, colorSystemFragment)
            .commit()
    }
}
