/*
 * Settings tab screen: it shows the app version and wires buttons that open web pages or start the
 * guide and transfer activities. A download button starts a shop data download, and a switch is
 * bound to the "ShowsShopList" preference. updateUpdateTextView builds the shop data status line
 * from ShopManager.isDownloading and the "LastShopDownloadDate" preference. It runs once at view
 * setup, right after a download is started, and again from the download callback. Toggling the
 * switch saves the preference first and then asks MainActivity to refresh its child fragments, so
 * they read the new value.
 */
package com.zalvato.copiccollection_android.config

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import com.zalvato.copiccollection_android.CopicFragmentInterface
import com.zalvato.copiccollection_android.MainActivity
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.config.guide.GuideActivity
import com.zalvato.copiccollection_android.config.transfer.TransferActivity
import com.zalvato.copiccollection_android.model.ShopManager
import com.zalvato.copiccollection_android.view.TabBarItem

class ConfigFragment : Fragment(), CopicFragmentInterface {

    override lateinit var tabBarItem: TabBarItem

    /**
     * Set at construction rather than in onViewCreated, so tabBarItem carries its normal and
     * selected icons before any view of this fragment exists.
     */
    init {
        tabBarItem = TabBarItem()
        tabBarItem.imageRes = R.drawable.tabbar_icon_setting
        tabBarItem.selectedImageRes = R.drawable.tabbar_icon_setting_sl
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a context nothing below runs, so no button or switch gets wired.
        val context = this.context ?: return
        // Flag 0 asks for no extra package details; only versionName is used, so a version of 1.2
        // shows "ver. 1.2".
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        requireView().findViewById<TextView>(R.id.versionTextView).text = "ver. ${packageInfo.versionName}"

        view.findViewById<Button>(R.id.officialSiteButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val uri = Uri.parse("https://markers.example/")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        })

        view.findViewById<Button>(R.id.guideButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity?.applicationContext, GuideActivity::class.java)
                startActivity(intent)
            }
        })

        view.findViewById<Button>(R.id.helpButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val uri = Uri.parse("https://markers.example/app/doc/jp/")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        })

        view.findViewById<Button>(R.id.dataTransferButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity?.applicationContext, TransferActivity::class.java)
                startActivity(intent)
            }
        })

        view.findViewById<Button>(R.id.downloadButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The callback needs a live view because updateUpdateTextView uses requireView,
                // which throws once the view is gone.
                ShopManager.downloadShopData(context) {
                    // The fragment may have been detached, or its view destroyed, while downloading
                    if (getView() == null) return@downloadShopData
                    updateUpdateTextView()
                }
                // Refreshes the label straight after starting, so it shows the downloading text
                // while ShopManager.isDownloading is true.
                updateUpdateTextView()
            }
        })

        // Defaults to true when the preference was never saved, so the shop list shows by default.
        requireView().findViewById<Switch>(R.id.shopListSwitch).isChecked =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ShowsShopList", true)
        requireView().findViewById<Switch>(R.id.shopListSwitch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                editor.putBoolean(
                    "ShowsShopList",
                    requireView().findViewById<Switch>(R.id.shopListSwitch).isChecked
                )
                // apply updates the in-memory preferences at once, so the refresh below already
                // reads the new value.
                editor.apply()

                // The safe cast skips the refresh when the host is not a MainActivity.
                val mainActivity = activity as? MainActivity
                mainActivity?.refreshChildFragments()
            }
        })

        updateUpdateTextView()
    }

    /**
     * Precedence is downloading first, then a saved date, then the not-updated text. It uses
     * requireContext and requireView, so it must only run while the view exists.
     */
    fun updateUpdateTextView() {
        val title = "${resources.getText(R.string.Shop_Data_Updated_Date_)} "
        val dateString: String = if (ShopManager.isDownloading) {
            title + resources.getText(R.string.Downloading_).toString()
        } else if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("LastShopDownloadDate", "")?.isNotEmpty() == true) {
            val lastShopDownloadDate: String = PreferenceManager.getDefaultSharedPreferences(
                requireContext()
            ).getString("LastShopDownloadDate", "")!!
            title + lastShopDownloadDate
        } else {
            title + resources.getText(R.string.Not_Updated_Yet_).toString()
        }
        requireView().findViewById<TextView>(R.id.updateTextView).text = dateString
    }

}
