/*
 * Hosts the data-transfer screens: a fresh start puts a select fragment into the container, and a
 * recreated screen keeps the fragment the system restores. Fragments then call back into this
 * activity to reach the two shared toolbar buttons and to show or hide the soft keyboard.
 */
package com.zalvato.copiccollection_android.config.transfer

import android.content.Context
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.appcompat.app.AppCompatActivity
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import com.zalvato.copiccollection_android.R

class TransferActivity : AppCompatActivity()
{
	override fun onCreate(savedInstanceState:Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.transfer_activity)
		
		// A screen made again (e.g. after a configuration change) keeps the fragment it restores.
		if (savedInstanceState != null) return
		
		val fragment = TransferSelectFragment()
		
		supportFragmentManager
			.beginTransaction()
			.replace(R.id.container,fragment)
			.commit()
	}
	
	/**
	 * The getter ignores the backing field and looks the view up on every read, so it is null
	 * whenever the layout holds no view with that id.
	 */
	var leftToolbarButton:Button? = null
		get() = findViewById<Button?>(R.id.leftButton)
	
	var rightToolbarButton:Button? = null
		get() = findViewById<Button?>(R.id.rightButton)
	
	fun showKeyboard()
	{
		(getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.toggleSoftInput(InputMethodManager.SHOW_FORCED,0)
	}
	
	/**
	 * Does nothing unless some view has focus; the call hides the keyboard by that view's window
	 * token.
	 */
	fun hideKeyboard()
	{
		currentFocus?.let {
			(getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.let { manager ->
				manager.hideSoftInputFromWindow(it.windowToken,0)
				// Focus then moves to the root layout, so the field that was typed into no longer
				// holds it.
				findViewById<ConstraintLayout>(R.id.root).requestFocus()
			}
		}
	}
}
