/*
 * Asks two yes/no questions in turn, first whether to export and then whether to import, and
 * `phase` records which one is on screen. Yes replaces this fragment in the activity's container
 * with the upload or the download fragment, chosen by `phase`. No on the export question fades the
 * background out, switches `phase` and the description text, then fades back in. No on the import
 * question closes the activity. While this fragment is resumed, both toolbar buttons are hidden,
 * because the question is answered with the fragment's own yes and no buttons.
 */
package com.zalvato.copiccollection_android.config.transfer

import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zalvato.copiccollection_android.R

class TransferDialogFragment : Fragment()
{
	/**
	 * Starts at upload. Only the fade end action below changes it, and only from upload to
	 * download, so a fresh fragment always asks the export question first.
	 */
	var phase:TransferPhase = TransferPhase.upload
	
	override fun onCreateView(inflater:LayoutInflater,container:ViewGroup?,savedInstanceState:Bundle?):View?
	{
		return inflater.inflate(R.layout.transfer_dialog_fragment,container,false)
	}
	
	override fun onViewCreated(view:View,savedInstanceState:Bundle?)
	{
		super.onViewCreated(view,savedInstanceState)
		
		requireView().findViewById<Button>(R.id.yesButton).setOnClickListener(
			object:View.OnClickListener
			{
				override fun onClick(view:View)
				{
					when(phase)
					{
						TransferPhase.upload ->
						{
							val fragment = TransferUploadFragment()
							
							activity
								?.supportFragmentManager
								?.beginTransaction()
								?.replace(R.id.container,fragment)
								?.commit()
						}
						TransferPhase.download ->
						{
							val fragment = TransferDownloadFragment()
							
							activity
								?.supportFragmentManager
								?.beginTransaction()
								?.replace(R.id.container,fragment)
								?.commit()
						}
						else ->
						{
						}
					}
				}
			}
		)
		
		requireView().findViewById<Button>(R.id.noButton).setOnClickListener(
			object:View.OnClickListener
			{
				override fun onClick(view:View)
				{
					when(phase)
					{
						TransferPhase.upload ->
						{
							// Fade out, switch to the import question, then fade back in
							requireView().findViewById<ConstraintLayout>(R.id.backgroundView).animate()
								.alpha(0f)
							// View.animate() returns the same animator for a view every time, so
							// these separate calls build one animation: a 250 ms fade to alpha 0,
							// with the end action below and the start call at the end.
							requireView().findViewById<ConstraintLayout>(R.id.backgroundView).animate()
								.setDuration(250L)
							requireView().findViewById<ConstraintLayout>(R.id.backgroundView).animate()
								.withEndAction(
									object:Runnable
									{
										override fun run()
										{
											// The phase and text change only after the fade-out
											// ends, so the new question is swapped in while the
											// background is invisible.
											phase = TransferPhase.download
											updateDescriptionTextView()
											
											requireView().findViewById<ConstraintLayout>(R.id.backgroundView).animate()
												.alpha(1f)
											requireView().findViewById<ConstraintLayout>(R.id.backgroundView).animate()
												.setDuration(250L)
											requireView().findViewById<ConstraintLayout>(R.id.backgroundView).animate()
												.start()
										}
									}
								)
							// The start call must come after the end action is attached, or the
							// fade could finish without switching the question.
							requireView().findViewById<ConstraintLayout>(R.id.backgroundView).animate()
								.start()
						}
						TransferPhase.download ->
						{
							activity?.finish()
						}
						else ->
						{
						}
					}
				}
			}
		)
		
		// Sets the text for the starting phase, since the click handlers update it only after a
		// change.
		updateDescriptionTextView()
	}
	
	override fun onResume()
	{
		super.onResume()
		
		val toolbarActivity = activity as? TransferActivity ?: return
		// If the activity is not a TransferActivity or has no left button, neither toolbar button
		// is touched.
		val leftButton = toolbarActivity.leftToolbarButton ?: return
		
		leftButton.text = null
		leftButton.visibility = View.GONE
		
		toolbarActivity.rightToolbarButton?.let { rightButton ->
			rightButton.text = null
			rightButton.visibility = View.GONE
		}
	}
	
	/**
	 * Any phase value other than upload or download leaves the text as the layout inflated it.
	 */
	private fun updateDescriptionTextView()
	{
		when(phase)
		{
			TransferPhase.upload ->
			{
				requireView().findViewById<TextView>(R.id.descriptionTextView).setText(R.string.Would_you_export_data_to_the_other_device_)
			}
			TransferPhase.download ->
			{
				requireView().findViewById<TextView>(R.id.descriptionTextView).setText(R.string.Would_you_import_data_from_the_other_device_)
			}
			else ->
			{
			}
		}
	}
}
