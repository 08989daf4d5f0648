/*
 * Shows the image assets stored in the SNS item directory as a three-column grid, where the user
 * can take a new photo, open one item for sharing, or switch to edit mode to select and delete
 * several. The editing flag drives the screen: changing it clears the selection, re-binds the grid
 * and switches which tool buttons are visible. refresh reloads the asset list from disk; it runs
 * when the view is created, after a camera result that asks for it, and after a deletion. The
 * inner adapter reads assets, editing and selectedAssetIds straight from the fragment, so those
 * must be updated before the grid is re-bound.
 */
package com.zalvato.copiccollection_android.sns

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.core.content.FileProvider
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import com.zalvato.copiccollection_android.CopicFragmentInterface
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.camera.CameraActivity
import com.zalvato.copiccollection_android.camera.CameraType
import com.zalvato.copiccollection_android.camera.ShareActivity
import com.zalvato.copiccollection_android.model.Asset
import com.zalvato.copiccollection_android.model.AssetManager
import com.zalvato.copiccollection_android.model.SnsManager
import com.zalvato.copiccollection_android.sns.view.SnsViewHolder
import com.zalvato.copiccollection_android.view.TabBarItem

import java.io.File

class SnsFragment: Fragment(), CopicFragmentInterface {
    override lateinit var tabBarItem: TabBarItem

    /**
     * Every assignment re-binds the grid and updates the buttons, even when the value is
     * unchanged, but the selection is cleared only on a real change such as true to false. Both
     * follow-up calls use requireView, so this may only be assigned while the view exists.
     */
    private var editing = false
        private set(value) {
            if (field != value)
                this.selectedAssetIds.clear()

            field = value
            this.reloadData()
            this.updateToolButtons()
        }

    /**
     * Matched in onActivityResult to recognise the camera's result.
     */
    val REQUEST_IMAGE = 1000
    val REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1001
    private var assets: List<Asset> = listOf()
    /**
     * Identifiers of the selected assets, in the order they were tapped. Deletion walks this list
     * in reverse.
     */
    private var selectedAssetIds: MutableList<Long> = mutableListOf()

    /**
     * Sets the tab icons at construction, before any view exists.
     */
    init {
        this.tabBarItem = TabBarItem().also {
            it.imageRes = R.drawable.tabbar_icon_sns
            it.selectedImageRes = R.drawable.tabbar_icon_sns_sl
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sns_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.requireView().findViewById<ImageButton>(R.id.cameraButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Tells CameraActivity which mode to use by passing the ordinal of CameraType.Sns,
                // not the enum itself. The result comes back under REQUEST_IMAGE.
                val intent = Intent(this@SnsFragment.activity?.applicationContext, CameraActivity::class.java).apply {
                    putExtra("type", CameraType.Sns.ordinal)
                }
                startActivityForResult(intent, REQUEST_IMAGE)
            }
        })

        this.requireView().findViewById<Button>(R.id.deleteButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // With nothing selected, no confirmation dialog appears.
                if (this@SnsFragment.selectedAssetIds.size <= 0)
                    return


                context?.let { context ->
                    val dialogBuilder = AlertDialog.Builder(context)
                    val formatText = this@SnsFragment.getString(R.string.Are_you_sure_to_delete_these_items_)
                    // The selection count fills the localized format string, so three selected
                    // items put 3 into the title.
                    val text = String.format(formatText, this@SnsFragment.selectedAssetIds.size)
                    dialogBuilder.setTitle(text)
                    dialogBuilder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {

                            // Each selected id is looked up in the current asset list. Ids with no
                            // matching asset, or assets without a path, are skipped. The
                            // content-resolver delete goes through a FileProvider URI whose
                            // authority is the package name. Its failures are only printed, and
                            // SnsManager.delete still runs on the file afterwards.
                            for(assetId in this@SnsFragment.selectedAssetIds.reversed()) {
                                this@SnsFragment.assets.findLast { it.identifier == assetId }?.let { asset ->
                                    asset.path?.let { path ->
                                        val file = File(path)

                                        try {
                                            val contentUri = FileProvider.getUriForFile(context, context.packageName, file)
                                            context.contentResolver.delete(contentUri, null, null)
                                            context.contentResolver.notifyChange(contentUri, null)
                                        } catch (e: Exception) {
                                            System.out.print(e.localizedMessage)
                                        }

                                        SnsManager.delete(file)
                                    }
                                }
                            }

                            // After all removals, the manager state is saved once, the selection
                            // is emptied and the list is reloaded from the directory.
                            SnsManager.save(context)
                            this@SnsFragment.selectedAssetIds.clear()
                            this@SnsFragment.refresh()
                        }
                    })
                    dialogBuilder.setNegativeButton("Cancel",object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                        }
                    })
                    dialogBuilder.show()
                }
            }
        })

        // Stops the button from upper-casing its Edit or Done label.
        this.requireView().findViewById<Button>(R.id.editButton).isAllCaps = false
        this.requireView().findViewById<Button>(R.id.editButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                this@SnsFragment.editing = !this@SnsFragment.editing
            }
        })

        // Three columns, matching the modulo 3 in _ItemDecoration, with a 1-pixel gap.
        this.requireView().findViewById<RecyclerView>(R.id.largeRecyclerView).layoutManager = GridLayoutManager(context, 3,GridLayoutManager.VERTICAL,false)
        this.requireView().findViewById<RecyclerView>(R.id.largeRecyclerView).adapter = _RecyclerAdapter()
        this.requireView().findViewById<RecyclerView>(R.id.largeRecyclerView).addItemDecoration(_ItemDecoration(1))

        // The value is already false, so the selection is kept, but the setter still binds the
        // grid and sets the initial button state.
        this.editing = false

        this.refresh()

        // Asks for write permission whenever it has not been granted yet.
        if (!this.checkIsAvailableExternalStorage()) {
            this.showNotAvailableExternalStorageAlert()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reloads only when the returned intent carries needsRefresh set to true. A null intent or
        // a missing extra leaves the list unchanged.
        if (requestCode == REQUEST_IMAGE) {
            data?.getBooleanExtra("needsRefresh", false)?.let { needsRefresh ->
                if (needsRefresh) {
                    this.refresh()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The delete button is visible only while editing and enabled only with at least one
     * selection. The camera button is shown only outside edit mode.
     */
    private fun updateToolButtons() {
        this.requireView().findViewById<Button>(R.id.deleteButton).visibility = if(this.editing) View.VISIBLE else View.GONE
        this.requireView().findViewById<Button>(R.id.deleteButton).isEnabled = (this.selectedAssetIds.size > 0)
        this.requireView().findViewById<ImageButton>(R.id.cameraButton).visibility = if(!this.editing) View.VISIBLE else View.GONE
        this.requireView().findViewById<Button>(R.id.editButton).text = this@SnsFragment.getString(if (this.editing) R.string.Done else R.string.Edit)
    }

    /**
     * Does nothing while the fragment is detached and has no context. It creates the item
     * directory if needed, and a null result from AssetManager becomes an empty list.
     */
    private fun refresh() {
        this.context?.let { context ->

            val dir = SnsManager.itemDir(context)

            if (!dir.exists()) {
                dir.mkdirs()
            }

            this.assets = AssetManager.assets(dir.path, context) ?: listOf()

            this.reloadData()
        }
    }

    private fun reloadData() {
        this.requireView().findViewById<RecyclerView>(R.id.largeRecyclerView).adapter?.notifyDataSetChanged()
    }

    /**
     * Returns true only when a context exists and WRITE_EXTERNAL_STORAGE is granted.
     */
    private fun checkIsAvailableExternalStorage(): Boolean {
        context?.let {
            if(ActivityCompat.checkSelfPermission(it, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                return true
            }
        }
        return false
    }

    private fun showNotAvailableExternalStorageAlert() {
        this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The system reports the user's answer with REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE as
        // the request code.
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Every item gets a left and bottom gap of space and no top gap. Only positions divisible by
     * 3, which form the first column, also get a right gap. With space 1, position 3 gets right 1,
     * while position 4 gets left 1, right 0 and bottom 1.
     */
    inner class _ItemDecoration(private var space: Int): RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect?,
            view: View?,
            parent: RecyclerView?,
            state: RecyclerView.State?
        ) {
            if (outRect != null && parent != null) {
                outRect.top = 0
                outRect.left = this.space
                outRect.bottom = this.space

                if (parent.getChildLayoutPosition(view) % 3 == 0) {
                    outRect.right = this.space
                } else {
                    outRect.right = 0
                }
            }
        }
    }

    inner class _RecyclerAdapter: RecyclerView.Adapter<SnsViewHolder>() {
        override fun getItemCount(): Int {
            return this@SnsFragment.assets.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SnsViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.sns_view_holder, parent, false)
            return SnsViewHolder(view)
        }

        override fun onBindViewHolder(holder: SnsViewHolder, position: Int) {
            // getOrNull leaves the holder without an asset instead of throwing when position is
            // out of range. An item shows as selected only while editing and only if its id is in
            // the selection.
            holder.asset = this@SnsFragment.assets.getOrNull(position)
            holder.editing = this@SnsFragment.editing
            holder.asset?.let { asset ->
                val assetId = asset.identifier
                val selected = this@SnsFragment.editing && this@SnsFragment.selectedAssetIds.contains(assetId)
                holder.selected = selected
            } ?: run {
                holder.selected = false
            }

            // The listener is replaced on every bind, so it always refers to the asset currently
            // bound to the holder. In edit mode a tap toggles the id and updates only this holder
            // and the tool buttons, without re-binding the grid. Outside edit mode, assets with a
            // path open in ShareActivity. Nothing happens while the fragment has no context.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    this@SnsFragment.context?.let {

                        if (this@SnsFragment.editing) {
                            val asset = holder.asset ?: return

                            asset.identifier.let { id ->
                                if (this@SnsFragment.selectedAssetIds.contains(id)) {
                                    this@SnsFragment.selectedAssetIds.remove(id)
                                    holder.selected = false
                                } else {
                                    this@SnsFragment.selectedAssetIds.add(id)
                                    holder.selected = true
                                }
                            }

                            this@SnsFragment.updateToolButtons()

                        } else {
                            holder.asset?.path?.let {
                                val intent = Intent(this@SnsFragment.activity?.applicationContext, ShareActivity::class.java).apply {
                                    putExtra("path", it)
                                }
                                startActivity(intent)
                            }
                        }
                    }
                }
            })
        }
    }
}
