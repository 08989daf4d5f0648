/*
 * Shows the user's pens in a PenStandView and wires up the controls around it. onViewCreated sets
 * handlers for the camera button, for the pen add/edit button that adds a CollectionPenFragment to
 * the child container, and for a two-segment control. That control's index is stored in default
 * shared preferences and decides between STOCK and ALL mode. refreshCopicTypes reads the chosen
 * pen kinds from preferences and gives them to the stand view; it runs when the view is created
 * and after the pen fragment finishes. A camera result flagged for the buy list switches
 * MainActivity to its first BuyFragment tab.
 */
package com.zalvato.copiccollection_android.collection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ScrollView

import com.zalvato.copiccollection_android.CopicFragmentInterface
import com.zalvato.copiccollection_android.MainActivity
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.buy.BuyFragment
import com.zalvato.copiccollection_android.camera.CameraActivity
import com.zalvato.copiccollection_android.collection.view.PenStandMode
import com.zalvato.copiccollection_android.collection.view.PenStandView
import com.zalvato.copiccollection_android.collection.view.PenStandViewDelegate
import com.zalvato.copiccollection_android.model.CopicColor
import com.zalvato.copiccollection_android.model.CopicType
import com.zalvato.copiccollection_android.view.SegmentedControl
import com.zalvato.copiccollection_android.view.TabBarItem
import com.zalvato.copiccollection_android.view.ValueChangedListener

import java.lang.ref.WeakReference

class CollectionFragment : Fragment(), CopicFragmentInterface {
    override lateinit var tabBarItem: TabBarItem
    var collectionPenFragmentDelegate: CollectionPenFragmentDelegate? = null
    /**
     * Holds the stand delegate strongly, because the view receives it only through a
     * WeakReference; without this field the local object created in onViewCreated would have no
     * strong reference left.
     */
    var penStandViewDelegate: PenStandViewDelegate? = null
    /**
     * Request code for the camera activity, matched again in onActivityResult so that only results
     * from that launch are handled.
     */
    val REQUEST_IMAGE = 1000

    /**
     * Runs at construction, so the tab icons are already set before any view exists.
     */
    init {
        tabBarItem = TabBarItem()
        tabBarItem.imageRes = R.drawable.tabbar_icon_collection
        tabBarItem.selectedImageRes = R.drawable.tabbar_icon_collection_sl
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.collection_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // カメラボタン
        this.view!!.findViewById<ImageButton>(R.id.cameraButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@CollectionFragment.activity?.applicationContext, CameraActivity::class.java)
                startActivityForResult(intent, REQUEST_IMAGE)
            }
        })

        // ペン登録・編集画面のデレゲート
        val penFragmentDelegate = object : CollectionPenFragmentDelegate {
            // Removes the child fragment, then re-reads the pen kinds from preferences so the
            // stand shows what is now stored, and returns the scroll view to the top.
            override fun collectionPenFragmentDidFinish(fragment: CollectionPenFragment) {
                // リフレッシュ
                removeFragment(fragment)
                refreshCopicTypes()
                this@CollectionFragment.view!!.findViewById<ScrollView>(R.id.scrollView).scrollTo(0, 0)
            }

            override fun collectionPenFragmentDidCancel(fragment: CollectionPenFragment) {
                removeFragment(fragment)
            }

            private fun removeFragment(fragment: CollectionPenFragment) {
                val fragmentManager = this@CollectionFragment.childFragmentManager
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction().remove(fragment).commit()
                }
            }
        }

        // ペン登録・編集ボタン --(Android)
        this.view!!.findViewById<Button>(R.id.penButton).setAllCaps(false)
        this.view!!.findViewById<Button>(R.id.penButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val fragment = CollectionPenFragment()
                // The delegate is passed weakly, but it stays reachable because this click
                // listener captures it and the button keeps the listener.
                fragment.delegate = WeakReference(penFragmentDelegate)
                childFragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
                // Hides the stand's callout while the pen fragment covers the screen.
                this@CollectionFragment.view!!.findViewById<PenStandView>(R.id.penStandView).setCalloutShown(false, false)
            }
        })

        // UserDefaultsの読み出し
        var segmentIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt("CollectionSegmentIndexKey", 0)

        // セグメントコントロールの表示
        val segmentedControl = this.view!!.findViewById<SegmentedControl>(R.id.segmentedControl)
        // Segment order defines the mapping used below: index 0 is Stock and maps to STOCK, and
        // any other index maps to ALL.
        segmentedControl.addSegment(resources.getString(R.string.Stock))
        segmentedControl.addSegment(resources.getString(R.string.All))
        // Restores the stored index; the default is 0 (Stock) when nothing has been saved yet.
        this.view!!.findViewById<SegmentedControl>(R.id.segmentedControl).selectedIndex = segmentIndex
        this.view!!.findViewById<SegmentedControl>(R.id.segmentedControl).onValueChangedListener = object : ValueChangedListener {
            override fun onValueChanged(view: View, index: Int) {
                // UserDefaultsの保存
                val editor = PreferenceManager.getDefaultSharedPreferences(this@CollectionFragment.context).edit()
                editor.putInt("CollectionSegmentIndexKey", index)
                // apply writes in the background, so the callback does not block on disk.
                editor.apply()

                // 表示更新
                this@CollectionFragment.view!!.findViewById<PenStandView>(R.id.penStandView).mode = if (index == 0) PenStandMode.STOCK else PenStandMode.ALL
                // Resets the scroll position because switching mode changes the content shown in
                // the stand.
                this@CollectionFragment.view!!.findViewById<ScrollView>(R.id.scrollView).scrollTo(0, 0)
            }
        }

        // PenStandViewのデレゲートの実装
        val standDelegate = object : PenStandViewDelegate {
            override fun penStandViewShowColorInfo(color: CopicColor) {
                // Safe cast, so nothing happens if the host is not MainActivity.
                val mainActivity = activity as? MainActivity
                if (mainActivity != null) {
                    val fragment = mainActivity.browseFragment
                    // Switches to tab 1 and then hands the tapped color to the browse fragment
                    // fetched just before.
                    mainActivity.selectFragmentAt(1)
                    fragment.selectedColor = color
                }
            }
        }
        // Kept strongly here, since the pen stand view below only gets a weak reference.
        penStandViewDelegate = standDelegate

        // PenStandViewの初期化
        this.view!!.findViewById<PenStandView>(R.id.penStandView).delegate = WeakReference(standDelegate)
        // Uses the same mapping as the segment listener; for example, a stored index of 1 gives
        // ALL.
        this.view!!.findViewById<PenStandView>(R.id.penStandView).mode = if (segmentIndex == 0) PenStandMode.STOCK else PenStandMode.ALL
        // Initial load of the pen kinds, done after the delegate and mode are set on the view.
        refreshCopicTypes()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            // Acts only when the extra is present and true; null data or a missing extra falls
            // back to false and does nothing.
            if (data != null && data.getBooleanExtra("needsShowBuyList", false)) {
                val mainActivity = activity as? MainActivity
                val fragments = mainActivity?.segments
                if (fragments != null) {
                    // 最初の BuyFragment のタブを選択する（無ければ -1）
                    var buyIndex = -1
                    // Picks the first BuyFragment; with segments [collection, browse, buy]
                    // buyIndex becomes 2. If none is found, -1 is passed on as is.
                    for (i in 0..(fragments.size - 1)) {
                        if (fragments[i] is BuyFragment) {
                            buyIndex = i
                            break
                        }
                    }
                    mainActivity?.selectFragmentAt(buyIndex)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes any open callout when the fragment leaves the foreground.
        view!!.findViewById<PenStandView>(R.id.penStandView).setCalloutShown(false, false)
    }

    fun refreshCopicTypes() {
        val selectedKinds = mutableListOf<CopicType>()
        // Falls back to an empty set when no selection has been stored.
        val kinds = PreferenceManager.getDefaultSharedPreferences(this.context).getStringSet("SelectedPenKindsKey", LinkedHashSet<String>())
        // An empty selection means all five types are shown, in the fixed order copic, sketch,
        // ciao, wide, variousInk.
        if (kinds!!.count() == 0) {
            selectedKinds.add(CopicType.copic)
            selectedKinds.add(CopicType.sketch)
            selectedKinds.add(CopicType.ciao)
            selectedKinds.add(CopicType.wide)
            selectedKinds.add(CopicType.variousInk)
        } else {
            // Order follows the iteration order of the returned set; each stored name is converted
            // through CopicType.valueWithName.
            for (kind in kinds) {
                selectedKinds.add(CopicType.valueWithName(kind))
            }
        }

        // Replaces the stand's type list wholesale with the newly built selection.
        view!!.findViewById<PenStandView>(R.id.penStandView).copicTypes = selectedKinds
    }
}
