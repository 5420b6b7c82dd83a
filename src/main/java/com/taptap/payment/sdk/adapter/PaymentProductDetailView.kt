/*
 * A product summary card that inflates its own layout and fills it from a ProductEntity (app name,
 * rounded app icon, product name, formatted price). Its child views are looked up lazily, so they
 * only resolve once init has inflated the layout. The original price is drawn struck through.
 * Callers can later replace both prices through updatePrice without rebinding the whole entity.
 */
package com.taptap.payment.sdk.adapter

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.net.entity.ProductEntity

class PaymentProductDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {


    /**
     * Resolved on first access; the first access is in init, right after inflation, so the lookup
     * finds the inflated child.
     */
    val originPriceView: AppCompatTextView by lazy {
        findViewById(R.id.origin_price)
    }

    val appNameView: AppCompatTextView by lazy {
        findViewById(R.id.app_name)
    }

    val iconView: ImageView by lazy {
        findViewById(R.id.icon)
    }

    val productNameView: AppCompatTextView by lazy {
        findViewById(R.id.product_name)
    }

    val realPriceView: AppCompatTextView by lazy {
        findViewById(R.id.real_price)
    }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.payment_product_detail_item, this, true)
        val paint = originPriceView.paint
        // Assigning flags replaces every existing paint flag, anti-aliasing included, which is why
        // the next line turns it back on.
        paint.flags = Paint.STRIKE_THRU_TEXT_FLAG //中划线
        paint.isAntiAlias = true //抗锯齿
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
    }

    internal fun update(productEntity: ProductEntity) {
        appNameView.text = productEntity.appName
        // Coil loads the icon asynchronously and sets it on iconView when done; the 12f corner
        // radius is in pixels.
        Coil.imageLoader(iconView.context).enqueue(ImageRequest.Builder(iconView.context).data(productEntity.appIcon).target(iconView)
            .transformations(RoundedCornersTransformation(12f)).build())
        productNameView.text = productEntity.name
        realPriceView.text = productEntity.formatPrice
    }

    /**
     * Overwrites the price that update set; a null argument leaves that TextView empty.
     */
    fun updatePrice(price: String?, origin: String?) {
        realPriceView.text = price
        originPriceView.text = origin
    }
}
