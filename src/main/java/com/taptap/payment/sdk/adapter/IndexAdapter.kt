/*
 * A RecyclerView adapter shows a list of strings, one text row per entry. setList swaps the
 * contents and redraws every row.
 */
package com.taptap.payment.sdk.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.sdk.R

/**
 * Editing data directly does not notify the view, so changes should go through setList.
 */
class IndexAdapter(val data: MutableList<String> = mutableListOf()) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    companion object {
        const val TAG = "IndexAdapter"
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        // Only this adapter's ViewHolder is bound, and onCreateViewHolder always creates one.
        if(holder is ViewHolder){
            holder.setData(data[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        // Inflating with a null parent drops the layout's root params, so full-width, wrap-height
        // params are set explicitly below.
        val holder = ViewHolder(View.inflate(parent.context, R.layout.region_index_item, null))
        holder.itemView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return holder
    }

    fun setList(list: List<String>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        fun setData(data: String) {
            itemView.findViewById<TextView>(R.id.item).text = data
        }
    }
}
