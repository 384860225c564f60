package com.cyrovan.lyricalVideoMaker.Edata.help

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * Creates, binds, counts and types rows through the wrapped adapter, and passes the wrapped
 * adapter's change notifications on. Subclasses insert rows of their own, so the positions of a
 * change differ here, and every change reaches the list as a full refresh.
 */
@Suppress("UNCHECKED_CAST")
open class RecyclerViewAdapterWrapper(wrapped: RecyclerView.Adapter<*>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val wrapped = wrapped as RecyclerView.Adapter<RecyclerView.ViewHolder>

    init {
        this.wrapped.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return wrapped.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        wrapped.onBindViewHolder(holder, position)
    }

    override fun getItemCount(): Int {
        return wrapped.itemCount
    }

    override fun getItemViewType(position: Int): Int {
        return wrapped.getItemViewType(position)
    }
}
