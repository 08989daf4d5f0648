/*
 * Reads a transfer code that is typed into a single EditText and shows it spread across six
 * character boxes. Each edit redraws the boxes and enables Next only once six or more characters
 * are present. onResume sets the toolbar to Back, which closes the activity, and Next, which opens
 * the downloaded step with the typed text. It also focuses the field and raises the keyboard, and
 * onPause lowers the keyboard again.
 */
package com.zalvato.copiccollection_android.config.transfer

import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zalvato.copiccollection_android.R

class TransferDownloadFragment : Fragment()
{
	override fun onCreateView(inflater:LayoutInflater,container:ViewGroup?,savedInstanceState:Bundle?):View?
	{
		return inflater.inflate(R.layout.transfer_download_fragment,container,false)
	}
	
	override fun onViewCreated(view:View,savedInstanceState:Bundle?)
	{
		super.onViewCreated(view,savedInstanceState)
		
		requireView().findViewById<EditText>(R.id.dummyEditText).addTextChangedListener(
			object:TextWatcher
			{
				override fun afterTextChanged(string:Editable?)
				{
				}
				
				override fun beforeTextChanged(string:CharSequence?,start:Int,count:Int,after:Int)
				{
				}
				
				// Both refreshes run on every change, so the boxes and the Next state always match
				// the current text.
				override fun onTextChanged(string:CharSequence?,start:Int,before:Int,count:Int)
				{
					updateNavigationButton()
					updateCodeTextViews()
				}
			}
		)
	}
	
	override fun onResume()
	{
		super.onResume()
		
		val toolbarActivity = activity as? TransferActivity ?: return
		val leftButton = toolbarActivity.leftToolbarButton ?: return
		
		leftButton.setText(R.string.Back)
		leftButton.visibility = View.VISIBLE
		leftButton.setOnClickListener(
			object:View.OnClickListener
			{
				override fun onClick(view:View)
				{
					activity?.finish()
				}
			}
		)
		
		// With no right button, the method returns here, so the focus, keyboard and appearance
		// steps below are skipped as well.
		val rightButton = toolbarActivity.rightToolbarButton ?: return
		
		rightButton.setText(R.string.Next)
		rightButton.visibility = View.VISIBLE
		rightButton.setOnClickListener(
			object:View.OnClickListener
			{
				override fun onClick(view:View)
				{
					val fragment = TransferDownloadedFragment()
					
					// The whole text of the field is handed on as the code, without being cut to
					// six characters.
					fragment.code = requireView().findViewById<EditText>(R.id.dummyEditText).text.toString()
					
					activity
						?.supportFragmentManager
						?.beginTransaction()
						?.replace(R.id.container,fragment)
						?.commit()
				}
			}
		)
		
		requireView().findViewById<EditText>(R.id.dummyEditText).requestFocus()
		
		(activity as? TransferActivity)?.showKeyboard()
		
		// Runs before any typing, so an empty field shows six placeholders and a disabled Next.
		updateAppearance()
	}
	
	override fun onPause()
	{
		super.onPause()
		
		(activity as? TransferActivity)?.hideKeyboard()
	}
	
	/**
	 * Each of the six boxes shows the character at its own position, or a placeholder character
	 * when the text is shorter.
	 */
	private fun updateCodeTextViews()
	{
		val dummyEditText = requireView().findViewById<EditText>(R.id.dummyEditText)
		val text = dummyEditText.text
		
		listOf(
			requireView().findViewById<TextView>(R.id.codeTextView0),
			requireView().findViewById<TextView>(R.id.codeTextView1),
			requireView().findViewById<TextView>(R.id.codeTextView2),
			requireView().findViewById<TextView>(R.id.codeTextView3),
			requireView().findViewById<TextView>(R.id.codeTextView4),
			requireView().findViewById<TextView>(R.id.codeTextView5)
		).forEach {
			// A box's position comes from its place in a freshly built list of the same six views,
			// so codeTextView0 maps to 0 and codeTextView5 to 5.
			val index = listOf(
				requireView().findViewById<TextView>(R.id.codeTextView0),
				requireView().findViewById<TextView>(R.id.codeTextView1),
				requireView().findViewById<TextView>(R.id.codeTextView2),
				requireView().findViewById<TextView>(R.id.codeTextView3),
				requireView().findViewById<TextView>(R.id.codeTextView4),
				requireView().findViewById<TextView>(R.id.codeTextView5)
			).indexOf(it)
			
			// For example, the text "AB1" puts A, B and 1 in boxes 0 to 2 and placeholders in
			// boxes 3 to 5, while characters past the sixth are never shown.
			it.text =
				when(text.length > index)
				{
					true -> text.subSequence(index,index + 1).toString()
					
					false -> "\u30fb"
				}
		}
	}
	
	private fun updateNavigationButton()
	{
		val dummyEditText = requireView().findViewById<EditText>(R.id.dummyEditText)
		// For example, five characters keep Next disabled, and six or more enable it.
		val enabled = dummyEditText.text.length >= 6
		val rightButton = (activity as? TransferActivity)?.rightToolbarButton ?: return
		
		rightButton.isEnabled = enabled
		// Translucent white while the code is incomplete
		rightButton.setTextColor(if(enabled) Color.WHITE else 0x40FFFFFF)
	}
	
	private fun updateTitleTextView()
	{
		requireView().findViewById<TextView>(R.id.titleTextView).setText(R.string.Download_data_from_the_server_)
	}
	
	private fun updateDescriptionTextView()
	{
		requireView().findViewById<TextView>(R.id.descriptionTextView).setText(R.string.Enter_the_code_which_is_displayed_on_original_device_)
	}
	
	/**
	 * Refreshes the button state, the title, the description and the code boxes in one call, and
	 * is run each time the fragment resumes.
	 */
	fun updateAppearance()
	{
		updateNavigationButton()
		updateTitleTextView()
		updateDescriptionTextView()
		updateCodeTextViews()
	}
}
