/*
 * Backs the pay sheet's list with one mutable list of items, and each item's class picks its view
 * type, layout and binding. setList replaces the whole list, while notifyPaymentChannelCheck,
 * notifyPrice and notifyRegion change a single item in place and then rebind only that position.
 * Clicks are passed out through the listener and are never handled here.
 */
package com.taptap.payment.sdk.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.REGION
import com.taptap.payment.sdk.net.entity.OfferEntity
import com.taptap.payment.sdk.net.entity.PaymentChannelEntity
import com.taptap.payment.sdk.net.entity.PaymentItem
import com.taptap.payment.sdk.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.sdk.net.entity.ProductEntity
import com.taptap.payment.sdk.net.entity.RegionEntity

/**
 * The rows of the pay sheet: product, offer, region, pay methods and "view all". A click on a
 * method, on "view all" or on an editable region goes to the listener with the row's position.
 */
internal class PaymentMethodAdapter(
    private val onItemClickListener: OnItemClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Implemented by the screen. The region click carries no position, because notifyRegion finds
     * the region row by itself.
     */
    interface OnItemClickListener {
        fun onViewAllPaymentChannelClick(view: View, paymentViewAllChannelEntity: PaymentViewAllChannelEntity, position: Int)
        fun onPaymentChannelClick(view: View, paymentChannelEntity: PaymentChannelEntity, position: Int)
        fun onChooseRegionClick(view: View, regionEntity: RegionEntity)
    }

    /**
     * Changes made straight to this list are not announced to the RecyclerView; the methods below
     * pair each change with a notify call.
     */
    val dataList: MutableList<PaymentItem> = mutableListOf()

    fun setList(list: List<PaymentItem>) {
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    fun notifyPaymentChannelCheck(position: Int, entity: PaymentChannelEntity) {
        // A position outside the list is ignored, such as RecyclerView.NO_POSITION (-1) coming
        // from a click on a row that is being removed.
        if (position in dataList.indices) {
            dataList[position] = entity
            notifyItemChanged(position)
        }
    }

    fun notifyPrice(price: PRICE) {
        // Only the first product row is updated, and that item is changed in place; with no
        // product row the call does nothing.
        val index = dataList.indexOfFirst { it is ProductEntity }
        if (index < 0) return
        (dataList[index] as ProductEntity).apply {
            formatPrice = price.formatPrice
            originPrice = price.originalPrice
        }
        notifyItemChanged(index)
    }

    fun notifyRegion(region: REGION) {
        val index = dataList.indexOfFirst { it is RegionEntity }
        if (index < 0) return
        (dataList[index] as RegionEntity).region = region
        notifyItemChanged(index)
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * Any item that is not one of the four named classes, PaymentViewAllChannelEntity included,
     * falls to TYPE_VIEW_ALL.
     */
    override fun getItemViewType(position: Int): Int = when (dataList[position]) {
        is ProductEntity -> TYPE_PRODUCT
        is OfferEntity -> TYPE_OFFER
        is RegionEntity -> TYPE_REGION
        is PaymentChannelEntity -> TYPE_CHANNEL
        else -> TYPE_VIEW_ALL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Channel rows have their own layout, while offer, region and view-all rows share the text
        // layout and differ only in binding.
        val view = when (viewType) {
            // The product row is built in code rather than inflated, so it is given full-width,
            // content-high layout params here.
            TYPE_PRODUCT -> PaymentProductDetailView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            TYPE_CHANNEL -> inflater.inflate(R.layout.taptap_payment_channel_item, parent, false)
            else -> inflater.inflate(R.layout.taptap_payment_text_item, parent, false)
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (val item = dataList[position]) {
            is ProductEntity -> (view as PaymentProductDetailView).apply {
                update(item)
                updatePrice(item.formatPrice, item.originPrice)
            }
            is OfferEntity -> view.findViewById<TextView>(R.id.taptap_row_text).text =
                view.context.getString(R.string.taptap_offer_row, item.offer)
            is RegionEntity -> {
                view.findViewById<TextView>(R.id.taptap_row_text).text =
                    view.context.getString(R.string.taptap_region_row, item.region?.name ?: "")
                // The listener is set on every region row but only fires when the item allows
                // editing, so a fixed region row takes clicks and ignores them.
                view.setOnClickListener { if (item.enableRegionEditor) onItemClickListener.onChooseRegionClick(it, item) }
            }
            is PaymentChannelEntity -> {
                view.findViewById<TextView>(R.id.taptap_channel_name).text = item.name
                view.findViewById<RadioButton>(R.id.taptap_channel_check).isChecked = item.selected
                // Unavailable methods stay visible and clickable, only dimmed to 40% opacity;
                // whether such a click counts is up to the listener.
                view.alpha = if (item.isAvailable) 1f else 0.4f
                val icon = view.findViewById<ImageView>(R.id.taptap_channel_icon)
                Coil.imageLoader(icon.context).enqueue(ImageRequest.Builder(icon.context).data(item.icon).target(icon).build())
                // The position is read at click time rather than bind time, so it stays right
                // after rows above it move.
                view.setOnClickListener { onItemClickListener.onPaymentChannelClick(it, item, holder.bindingAdapterPosition) }
            }
            is PaymentViewAllChannelEntity -> {
                view.findViewById<TextView>(R.id.taptap_row_text).text = item.string
                view.setOnClickListener { onItemClickListener.onViewAllPaymentChannelClick(it, item, holder.bindingAdapterPosition) }
            }
        }
    }

    companion object {
        private const val TYPE_PRODUCT = 0
        private const val TYPE_OFFER = 1
        private const val TYPE_REGION = 2
        private const val TYPE_CHANNEL = 3
        private const val TYPE_VIEW_ALL = 4
    }
}
