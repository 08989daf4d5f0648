/*
 * Shows a detail panel for one Copic color: its swatch and sample image, its id and name, and one
 * row per pen type the color comes in, where the user toggles whether to buy each one. On view
 * creation it loads a working copy of the buy flags. The copy comes from the hosting
 * AdjustActivity's colorMaps entry for this color, or is built from CollectionManager when no
 * entry exists. It also records which types were marked to buy at that point. Row toggles change
 * only that copy. OK is enabled only when the buy set differs from the recorded one; it writes the
 * copy into colorMaps, removes the fragment and asks the MeterFragment to refresh, while Cancel
 * only removes the fragment.
 */
package com.zalvato.copiccollection_android.camera

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.camera.view.BuyStatusViewHolder
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.model.Copic
import com.zalvato.copiccollection_android.model.CopicColor
import com.zalvato.copiccollection_android.model.CopicManager
import com.zalvato.copiccollection_android.model.CopicType
import com.zalvato.copiccollection_android.model.ResourceManager
import com.zalvato.copiccollection_android.model.ResourceManagerListener
import java.lang.ref.WeakReference

class MeterDetailFragment : Fragment() {
    /**
     * Must be set before the view is created; while it is null the list has no rows and the info
     * and image updates do nothing.
     */
    var copicColor: CopicColor? = null
    /**
     * Held weakly, so it may be gone by the time OK is pressed; then no refresh happens.
     */
    var meterFragment: WeakReference<MeterFragment>? = null
    /**
     * Working buy flags, one entry per pen type that CopicManager has for this color. When built
     * fresh, they are in the order sketch, ciao, copic, wide, variousInk.
     */
    var types = listOf<Type>()
    /**
     * Pen types that were marked to buy when types was loaded; OK enabling and applyTypes compare
     * against this baseline.
     */
    var initialBuyCopicTypes = listOf<CopicType>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.meter_detail_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup runs only while attached to a context. updateTypes must come first, because the
        // adapter and updateOkButton both read types and initialBuyCopicTypes.
        context?.let { context ->
            updateTypes()

            val okButton: Button = this.view!!.findViewById(R.id.okButton)
            okButton.setOnClickListener {
                applyTypes()
                // Without a fragment manager, OK stops after applyTypes: colorMaps is updated, but
                // the panel stays and meterFragment is not refreshed.
                val fragmentManager = this.fragmentManager ?: return@setOnClickListener
                fragmentManager.beginTransaction()
                    .remove(this)
                    .commit()
                meterFragment?.get()?.updateAppearance()
            }

            val cancelButton: Button = this.view!!.findViewById(R.id.cancelButton)
            // Nothing is written back here; toggles changed only the copies in types, so colorMaps
            // keeps its previous entry.
            cancelButton.setOnClickListener {
                this.fragmentManager?.beginTransaction()
                    ?.remove(this)
                    ?.commit()
            }

            copicColor?.let { copicColor ->
                val colorSampleView: View? = this.view!!.findViewById(R.id.colorSampleView)
                colorSampleView?.setBackgroundColor(copicColor.color)
            }

            val recyclerView: RecyclerView = this.view!!.findViewById(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(activity)

            recyclerView.adapter = _RecyclerAdapter()

            reloadData()
            // Passing true starts a download when ResourceManager has no image yet. onResume and
            // the listener pass false, so they only redisplay.
            updateColorSampleImage(true)
            updateColorInfo()
            updateOkButton()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only while resumed; a download that finished while paused is
        // picked up by the redisplay on the next line.
        ResourceManager.addListener(resourceManagerListener)
        updateColorSampleImage(false)
    }

    override fun onPause() {
        super.onPause()
        ResourceManager.removeListener(resourceManagerListener)
    }

    val resourceManagerListener = object : ResourceManagerListener {
        // Any finished download triggers a redisplay, whatever fileName it reports.
        override fun onResourceDownloadDidFinish(fileName: String) {
            updateColorSampleImage(false)
        }
    }

    /**
     * One row per pen type the color offers, so hasSketch and hasCopic alone give 2; no color
     * gives 0.
     */
    private fun numberOfCopics(): Int {
        return copicColor?.let {
            var num = 0
            if (it.hasSketch) {
                num += 1
            }
            if (it.hasCiao) {
                num += 1
            }
            if (it.hasCopic) {
                num += 1
            }
            if (it.hasWide) {
                num += 1
            }
            if (it.hasVairousInk) {
                num += 1
            }
            num
        } ?: 0
    }

    /**
     * Maps a row index to a pen by walking the flags in fixed order and skipping types the color
     * lacks. With only hasCiao and hasWide set, position 0 gives ciao; position 1 is reduced to 0
     * at ciao and then returns wide. Null with no color, no colorId or an index past the last
     * type.
     */
    private fun copicAt(position0: Int): Copic? {
        var position = position0
        copicColor?.let { copicColor ->
            copicColor.colorId?.let { colorId ->
                if (copicColor.hasSketch) {
                    if (position == 0) {
                        return CopicManager.copicWithColorIdAndType(colorId, CopicType.sketch)
                    } else {
                        position -= 1
                    }
                }
                if (copicColor.hasCiao) {
                    if (position == 0) {
                        return CopicManager.copicWithColorIdAndType(colorId, CopicType.ciao)
                    } else {
                        position -= 1
                    }
                }
                if (copicColor.hasCopic) {
                    if (position == 0) {
                        return CopicManager.copicWithColorIdAndType(colorId, CopicType.copic)
                    } else {
                        position -= 1
                    }
                }
                if (copicColor.hasWide) {
                    if (position == 0) {
                        return CopicManager.copicWithColorIdAndType(colorId, CopicType.wide)
                    } else {
                        position -= 1
                    }
                }
                if (copicColor.hasVairousInk) {
                    if (position == 0) {
                        return CopicManager.copicWithColorIdAndType(colorId, CopicType.variousInk)
                    }
                }
                return null
            }
            return null
        }
        return null
    }

    /**
     * Needs the view and the adapter set in onViewCreated.
     */
    fun reloadData() {
        val recyclerView: RecyclerView = view!!.findViewById(R.id.recyclerView)
        recyclerView.adapter!!.notifyDataSetChanged()
    }

    private fun updateColorSample() {
        val colorSampleView: View? = view!!.findViewById(R.id.colorSampleView)
        colorSampleView?.setBackgroundColor(copicColor?.color ?: 0x0)
    }

    /**
     * When sampleImage returns null, the view is cleared.
     */
    private fun updateColorSampleImage(download: Boolean) {
        context?.let { context ->
            copicColor?.let { copicColor ->
                val image = ResourceManager.sampleImage(context, copicColor)
                val colorSampleImageView: ImageView = view!!.findViewById(R.id.colorSampleImageView)
                colorSampleImageView.setImageBitmap(image)
                if (download && image == null) {
                    ResourceManager.downloadSampleImage(context, copicColor)
                }
            }
        }
    }

    private fun updateColorInfo() {
        copicColor?.let { copicColor ->
            val colorIdTextView: TextView = view!!.findViewById(R.id.colorIdTextView)
            colorIdTextView.text = copicColor.colorId
            val colorNameTextView: TextView = view!!.findViewById(R.id.colorNameTextView)
            colorNameTextView.text = copicColor.name
        }
    }

    /**
     * If the activity is not an AdjustActivity, or colorMaps or colorId is null, types and the
     * baseline keep their previous values, which are empty lists at first.
     */
    private fun updateTypes() {
        copicColor?.let { copicColor ->
            (activity as? AdjustActivity)?.let { adjustActivity ->
                adjustActivity.colorMaps?.let { colorMaps ->
                    copicColor.colorId?.let { colorId ->
                        val map = colorMaps.find {
                            // Each colorMaps entry holds the CopicColor under "color" and its Type
                            // list under "types"; entries are matched by colorId.
                            val color = it["color"] as? CopicColor
                            color?.colorId == copicColor.colorId
                        }
                        (map?.get("types") as? List<Type>)?.let { types ->
                            // Copies, so the rows' toggles reach colorMaps only through OK.
                            this.types = types.map { it.copy() }
                        } ?: run {
                            // With no saved entry, each flag starts from
                            // CollectionManager.willBeBought for a pen CopicManager can find.
                            this.types = mutableListOf<Type>().also { types ->
                                if (copicColor.hasSketch) {
                                    CopicManager.copicWithColorIdAndType(colorId, CopicType.sketch)?.let {
                                        types.add(Type(CollectionManager.willBeBought(it), CopicType.sketch))
                                    }
                                }
                                if (copicColor.hasCiao) {
                                    CopicManager.copicWithColorIdAndType(colorId, CopicType.ciao)?.let {
                                        types.add(Type(CollectionManager.willBeBought(it), CopicType.ciao))
                                    }
                                }
                                if (copicColor.hasCopic) {
                                    CopicManager.copicWithColorIdAndType(colorId, CopicType.copic)?.let {
                                        types.add(Type(CollectionManager.willBeBought(it), CopicType.copic))
                                    }
                                }
                                if (copicColor.hasWide) {
                                    CopicManager.copicWithColorIdAndType(colorId, CopicType.wide)?.let {
                                        types.add(Type(CollectionManager.willBeBought(it), CopicType.wide))
                                    }
                                }
                                if (copicColor.hasVairousInk) {
                                    CopicManager.copicWithColorIdAndType(colorId, CopicType.variousInk)?.let {
                                        types.add(Type(CollectionManager.willBeBought(it), CopicType.variousInk))
                                    }
                                }
                            }
                        }
                        // Taken from this.types after either branch. Because rows toggle copies,
                        // later toggles do not move this baseline.
                        initialBuyCopicTypes = types.filter { it.buy }.map { it.copicType!! }
                    }
                }
            }
        }
    }

    /**
     * List equality is order-sensitive, but both sides come from the same ordered types. With a
     * baseline of [sketch], turning copic on gives [sketch, copic] and enables OK; turning it off
     * again disables it.
     */
    fun updateOkButton() {
        val actualBuyCopicTypes = types.filter { it.buy }.map { it.copicType!! }
        view!!.findViewById<Button>(R.id.okButton).isEnabled = actualBuyCopicTypes != initialBuyCopicTypes
        view!!.findViewById<Button>(R.id.okButton).alpha = if (view!!.findViewById<Button>(R.id.okButton).isEnabled) { 1f } else { 0.5f }
    }

    /**
     * The entry is replaced rather than edited: the first entry with the same colorId is removed
     * and a new map is appended. The entry therefore moves to the end of colorMaps and now holds
     * this fragment's types list. Nothing changes when the buy set equals the baseline.
     */
    private fun applyTypes() {
        copicColor?.let { copicColor ->
            (activity as? AdjustActivity)?.let { adjustActivity ->
                adjustActivity.colorMaps?.let { colorMaps ->
                    val newBuyCopicTypes = types.filter { it.buy }.map { it.copicType!! }
                    if (newBuyCopicTypes != initialBuyCopicTypes) {
                        colorMaps.find { (it["color"] as? CopicColor)?.colorId == copicColor.colorId }?.let {
                            colorMaps.remove(it)
                        }
                        colorMaps.add(mapOf("color" to copicColor, "types" to types))
                    }
                }
            }
        }
    }

    /**
     * Inner class, so rows read the fragment's types and color directly.
     */
    inner class _RecyclerAdapter : RecyclerView.Adapter<BuyStatusViewHolder>() {
        override fun getItemCount(): Int {
            return numberOfCopics()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuyStatusViewHolder {
            val context = parent.context
            val inflater = LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.status_view_holder, parent, false)
            return BuyStatusViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: BuyStatusViewHolder, position: Int) {
            val copic = copicAt(position)
            holder.copic = copic
            copic?.let {
                holder.stocked = CollectionManager.isStocked(it)
            } ?: run { holder.stocked = false }
            // A row finds its types entry by pen type, as types skips pens CopicManager lacks; a
            // row with no entry shows as not bought.
            holder.bought = types.find { it.copicType == copic?.type }?.buy ?: false
            // A single row gets TOP, because the first check wins.
            if (position == 0) {
                holder.positionType = BuyStatusViewHolder.PositionType.TOP
            } else if (position == itemCount - 1) {
                holder.positionType = BuyStatusViewHolder.PositionType.BOTTOM
            } else {
                holder.positionType = BuyStatusViewHolder.PositionType.MIDDLE
            }

            val stockButton: ImageButton = holder.itemView.findViewById(R.id.stockButton)
            // The stock state is only displayed here and cannot be changed from this panel.
            stockButton.isEnabled = false
            holder.itemView.findViewById<ImageButton>(R.id.stockButton).setOnClickListener {
            }

            val buyButton: ImageButton = holder.itemView.findViewById(R.id.buyButton)
            // Flips the flag in types, redraws the row and re-evaluates OK; a row with no types
            // entry ignores clicks.
            buyButton.setOnClickListener {
                types.find { it.copicType == copic?.type }?.let {
                    it.buy = !it.buy
                    holder.bought = it.buy
                    updateOkButton()
                }
            }
        }
    }
}
