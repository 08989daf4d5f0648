/*
 * Shows the shared buy list kept in CollectionManager in a RecyclerView and lets the user act on
 * each row through a popup menu. After the layout is inflated, onViewCreated gives the list a
 * linear layout manager and an inner adapter that reads CollectionManager.buyCopics by position.
 * Each row's more button opens a menu. Bought calls addToStock and then removeFromBuy, while
 * delete calls only removeFromBuy. Both then save and redraw the whole list. The adapter keeps no
 * list of its own, so its row count matches the shared list only through those full refreshes.
 */
package com.zalvato.copiccollection_android.buy

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import com.zalvato.copiccollection_android.CopicFragmentInterface
import com.zalvato.copiccollection_android.R
import com.zalvato.copiccollection_android.buy.view.BuyViewHolder
import com.zalvato.copiccollection_android.model.CollectionManager
import com.zalvato.copiccollection_android.view.TabBarItem

class BuyFragment : Fragment(), CopicFragmentInterface {

    /**
     * The same drawable is used for the normal and selected states, so the tab icon looks the same
     * whether or not it is selected.
     */
    override var tabBarItem = TabBarItem().apply {
        imageRes = R.drawable.tabbar_icon_buy
        selectedImageRes = R.drawable.tabbar_icon_buy
    }

    // -----------------------------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------------------------

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false for attachToRoot leaves attaching the view to the fragment system;
        // attaching it here as well would add it twice.
        return inflater.inflate(R.layout.buy_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@BuyFragment.context)
        }

        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = _RecyclerAdapter()
        }
    }

    // -----------------------------------------------------------------------------------------
    // _RecyclerAdapter
    // -----------------------------------------------------------------------------------------

    inner class _RecyclerAdapter : RecyclerView.Adapter<BuyViewHolder>() {

        override fun getItemCount(): Int {
            return CollectionManager.buyCopics.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuyViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.buy_item_view, parent, false)
            return BuyViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: BuyViewHolder, position: Int) {
            // The row reads the shared list directly at bind time. After that list changes, rows
            // stay out of date until the adapter is notified.
            val copic = CollectionManager.buyCopics[position]
            viewHolder.copic = copic
            // Each bind replaces the listener, so a recycled row's button always acts on the copic
            // bound most recently.
            viewHolder.itemView.findViewById<ImageButton>(R.id.moreButton).setOnClickListener {
                // If the fragment has no context, for example after it has been detached, the tap
                // does nothing.
                val context = this@BuyFragment.context ?: return@setOnClickListener
                val moreButton = viewHolder.itemView.findViewById<ImageButton>(R.id.moreButton)
                PopupMenu(context, moreButton).apply {
                    menuInflater.inflate(R.menu.buy_popup, menu)
                    show()
                    setOnMenuItemClickListener { menuItem ->
                        when (menuItem.itemId) {
                            R.id.bought -> {
                                // The copic is added to stock before it is removed from the buy
                                // list, and only then is the new state saved.
                                CollectionManager.addToStock(copic)
                                CollectionManager.removeFromBuy(copic)
                                CollectionManager.save(context)
                                // A full refresh is used because the row count read from buyCopics
                                // has just shrunk by the removed entry.
                                this@BuyFragment.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
                            }
                            R.id.delete -> {
                                CollectionManager.removeFromBuy(copic)
                                CollectionManager.save(context)
                                this@BuyFragment.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
                            }
                        }
                        // Returning true marks every menu click as handled, including item ids
                        // that match no branch.
                        true
                    }
                }
            }
        }
    }

}
