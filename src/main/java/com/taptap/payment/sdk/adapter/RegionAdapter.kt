/*
 * Backs a RecyclerView with one flat list that mixes initials headers and region rows, choosing
 * each row's layout from the item's own viewType. setList replaces the whole list and rebuilds a
 * map from each header's initials to its position, which getPositionForSection uses to find where
 * a section starts. Region rows keep the REGION they were last bound to and pass it to
 * itemClickListener when tapped. Header rows only display their initials and do not react to taps.
 */
package com.taptap.payment.sdk.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.net.bean.REGION
import android.view.View

class RegionAdapter(private val data : MutableList<BaseRegionBindingData> = mutableListOf()) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Filled only by setList and cleared there first; if two headers share the same initials, the
     * later position overwrites the earlier one.
     */
    private val initialsIndex = mutableMapOf<String, Int>()

    var itemClickListener: OnItemClickListener? = null

    /**
     * The holder type follows the item's viewType field, so an item whose viewType was changed
     * gets a holder of the other kind.
     */
    override fun getItemViewType(position: Int): Int {
        return data[position].viewType
    }

    override fun getItemCount(): Int {
        return data.size
    }

    companion object {
        const val TYPE_REGION = 0
        const val TYPE_INDEX = 1

        const val TAG = "PaymentMethodAdapter"
    }

    /**
     * Example: [Index "A", Item, Item, Index "B"] gives the map {"A"=0, "B"=3}, followed by a full
     * refresh.
     */
    fun setList(bindDataList: List<BaseRegionBindingData>) {
        data.clear()
        data.addAll(bindDataList)
        initialsIndex.clear()
        bindDataList.forEachIndexed() { index, data ->
            if (data is RegionIndexBindingData) {
                initialsIndex[data.initials] = index
            }
        }
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    /**
     * Any viewType other than TYPE_REGION gets a section header holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_REGION) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.region_item, parent, false)
            return RegionItemViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.region_section, parent, false)
        return RegionIndexHolder(view)
    }

    /**
     * Initials without a header fall back to position 0, the top of the list.
     */
    fun getPositionForSection(section: String): Int {
        return initialsIndex[section] ?: 0
    }

    /**
     * If the holder kind and the data kind don't match, nothing is bound and the holder keeps
     * whatever it showed before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bindData = data[position]
        if (holder is RegionIndexHolder) {
            if (bindData is RegionIndexBindingData) {
                holder.setData(bindData)
            }
        } else if (holder is RegionItemViewHolder) {
            if (bindData is RegionItemBindingData) {
                holder.setData(bindData)
            }
        }
    }

    class RegionIndexBindingData(
        val initials: String,
        override var viewType: Int = TYPE_INDEX
    ) : BaseRegionBindingData

    class RegionItemBindingData(
        val region: REGION,
        override var viewType: Int = TYPE_REGION
    ) : BaseRegionBindingData

    interface BaseRegionBindingData {
        var viewType: Int
    }

    inner class RegionItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Stays null until the first bind, so taps before then do nothing.
         */
        private var data: REGION? = null

        init {
            // The listener is read at tap time, so one set after the holder was created still
            // takes effect; being an inner class gives the holder access to it.
            itemView.setOnClickListener {
                data?.let {
                    itemClickListener?.onItemClick(it)
                }
            }
        }

        fun setData(data: RegionItemBindingData) {
            this.data = data.region
            itemView.findViewById<TextView>(R.id.region_name).text = data.region.name
            val iconView = itemView.findViewById<ImageView>(R.id.icon_national)
            Coil.imageLoader(iconView.context)
                .enqueue(ImageRequest.Builder(iconView.context).data(data.region.icon).target(iconView).build())
        }
    }

    class RegionIndexHolder(iteView: View) : RecyclerView.ViewHolder(iteView) {
        fun setData(data: RegionIndexBindingData) {
            val sectionView = itemView.findViewById<TextView>(R.id.section)
            sectionView.text = data.initials
        }
    }

    interface OnItemClickListener {
        fun onItemClick(region: REGION)
    }
}
