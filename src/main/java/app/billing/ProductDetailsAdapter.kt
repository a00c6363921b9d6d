/*
 * Binds Google Play Billing product details into list rows that show a title, a description, a
 * fixed icon and a price area. getView inflates a new row or reuses one, keeping the row's views
 * in a ViewHolder stored in its tag. It then hands pricing to bindSubscriptionPrice for "subs"
 * products and to bindOneTimePrice for all others. The one-time path records its chosen offer per
 * product id, and getOfferToken reads from that record. So a token exists only after that
 * product's row has been bound at least once.
 */
package app.billing

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.ProductDetails
import com.quasarel.bluetoothscanner.R
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class ProductDetailsAdapter(
    context: Context,
    resource: Int,
    private val products: List<ProductDetails>
) : ArrayAdapter<ProductDetails>(context, resource, products) {

    /**
     * Written only by bindOneTimePrice, so subscription products never get an entry and
     * getOfferToken returns null for them. Binding the same product again overwrites its entry.
     */
    private val detailsByProductId = mutableMapOf<String, ProductDetails.OneTimePurchaseOfferDetails>()

    override fun getItem(position: Int): ProductDetails {
        return products[position]
    }

    /**
     * Returns null until a one-time row for this id has been drawn, or when no offer was found for
     * it.
     */
    fun getOfferToken(productId: String): String? {
        return detailsByProductId[productId]?.offerToken
    }

    override fun getItemId(position: Int): Long {
        // Every row reports the same id, 0, so ids cannot tell items apart.
        return 0L
    }

    override fun getCount(): Int {
        return products.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder
        val product = products[position]

        // A reused row is expected to carry the ViewHolder that this branch stored in its tag,
        // which the else branch casts back.
        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.layout_sku, parent, false)
            viewHolder = ViewHolder()
            viewHolder.title = view.findViewById(R.id.textViewSkuTitle)
            viewHolder.description = view.findViewById(R.id.textViewSkuDescription)
            viewHolder.price = view.findViewById(R.id.textViewSkuPrice)
            viewHolder.discountedPrice = view.findViewById(R.id.textViewSkuDiscountedPrice)
            viewHolder.icon = view.findViewById(R.id.imageViewSkuIcon)
            viewHolder.trialPeriod = view.findViewById(R.id.textViewSkuTrialPeriod)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        viewHolder.title?.text = product.title
        viewHolder.description?.text = product.description

        // Format price based on product type
        if (product.productType == "subs") {
            bindSubscriptionPrice(viewHolder, product)
        } else {
            bindOneTimePrice(viewHolder, product)
        }

        viewHolder.icon?.setImageResource(R.drawable.ic_extreme)
        return view
    }

    private fun bindOneTimePrice(viewHolder: ViewHolder, product: ProductDetails) {
        viewHolder.trialPeriod?.visibility = View.GONE

        val offers = product.oneTimePurchaseOfferDetailsList
        // A non-empty list wins: its first offer that has a full price is chosen, or else its
        // first entry. A null or empty list falls back to the single oneTimePurchaseOfferDetails.
        val offer = when {
            offers.isNullOrEmpty() -> product.oneTimePurchaseOfferDetails
            else -> offers.firstOrNull { it.fullPriceMicros != null } ?: offers.first()
        }

        if (offer != null) {
            detailsByProductId[product.productId] = offer
            val price = offer.fullPriceMicros
            val formattedPrice = offer.formattedPrice

            // A markdown shows only when the full price is higher than the charged price. For
            // example, a full price of 4,990,000 micros against 2,990,000 shows 4.99 struck
            // through, with the formatted 2.99 beside it.
            if (price != null && price > offer.priceAmountMicros) {
                val originalPrice = formatPrice(price, offer.priceCurrencyCode)
                // Strike-through is set or cleared on every bind because a recycled row may still
                // carry the flag from a different product.
                viewHolder.price?.paintFlags = viewHolder.price?.paintFlags!! or Paint.STRIKE_THRU_TEXT_FLAG
                viewHolder.price?.text = originalPrice
                viewHolder.discountedPrice?.text = formattedPrice
                viewHolder.discountedPrice?.visibility = View.VISIBLE
            } else {
                viewHolder.price?.paintFlags = viewHolder.price?.paintFlags!! and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                viewHolder.price?.text = formattedPrice
                viewHolder.discountedPrice?.visibility = View.GONE
            }
        }
    }

    private fun bindSubscriptionPrice(viewHolder: ViewHolder, product: ProductDetails) {
        viewHolder.trialPeriod?.visibility = View.GONE

        val offers = product.subscriptionOfferDetails
        if (offers.isNullOrEmpty()) return

        // Prefer offers with more than one pricing phase; the last phase is the standard price.
        val selectedOffer = offers.firstOrNull { it.pricingPhases.pricingPhaseList.size > 1 } ?: offers.first()
        val pricingPhases = selectedOffer.pricingPhases.pricingPhaseList
        // Even with a single phase, the first phase is read here and used as the only price.
        val introPhase = pricingPhases.first()

        if (pricingPhases.size > 1) {
            val standardPhase = pricingPhases.last()
            // A zero-priced first phase counts as a free trial. For phases [P1W at 0, P1M at
            // 4.99], the price reads "4.99/1Month" and the trial text is built from "1Week".
            if (introPhase.priceAmountMicros == 0L) {
                // Free intro phase: a trial period
                val originalPrice = standardPhase.formattedPrice
                val period = formatBillingPeriod(standardPhase.billingPeriod)
                viewHolder.price?.paintFlags = viewHolder.price?.paintFlags!! and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                viewHolder.price?.text = "$originalPrice/$period"
                viewHolder.discountedPrice?.visibility = View.GONE

                // Show trial period
                val trialPeriod = introPhase.billingPeriod
                val formattedTrialPeriod = formatBillingPeriod(trialPeriod)
                viewHolder.trialPeriod?.text = context.getString(R.string.purchase_subscription_trial_period, formattedTrialPeriod)
                viewHolder.trialPeriod?.visibility = View.VISIBLE
            } else {
                // Regular discounted pricing
                val regularPrice = standardPhase.formattedPrice
                val discountedPrice = introPhase.formattedPrice
                val period = formatBillingPeriod(standardPhase.billingPeriod)

                viewHolder.price?.paintFlags = viewHolder.price?.paintFlags!! or Paint.STRIKE_THRU_TEXT_FLAG
                viewHolder.price?.text = "$regularPrice/$period"
                // The discounted text uses the intro phase's own period, which can differ from the
                // standard phase's period.
                viewHolder.discountedPrice?.text = "$discountedPrice/${formatBillingPeriod(introPhase.billingPeriod)}"
                viewHolder.discountedPrice?.visibility = View.VISIBLE
            }
        } else {
            // Single pricing phase
            val price = introPhase.formattedPrice
            val period = formatBillingPeriod(introPhase.billingPeriod)
            viewHolder.price?.paintFlags = viewHolder.price?.paintFlags!! and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            viewHolder.price?.text = "$price/$period"
            viewHolder.discountedPrice?.visibility = View.GONE
        }
    }

    private fun formatPrice(priceMicros: Long, currencyCode: String): String {
        // Micros are millionths of the currency unit, so 2,990,000 becomes 2.99.
        val price = priceMicros / 1_000_000.0
        return try {
            // Currency.getInstance throws for an unknown code, which leads to the fallback "2.99
            // XYZ". NumberFormat here follows the device's default locale.
            val currency = Currency.getInstance(currencyCode)
            val nf = NumberFormat.getCurrencyInstance()
            nf.currency = currency
            nf.format(price)
        } catch (e: Exception) {
            // Fallback to simple format
            String.format(Locale.US, "%.2f %s", price, currencyCode)
        }
    }

    /**
     * Only the first and last letters are checked. The suffix is appended to everything after "P",
     * and that text still ends in the unit letter, so "P3D" gives "3Day" with no plural or space.
     * A mixed period such as "P1Y2M" gives "1Y2Month". Strings without a leading "P" are returned
     * unchanged.
     */
    private fun formatBillingPeriod(period: String): String {
        return when {
            period.startsWith("P") -> {
                val components = period.substring(1)
                when {
                    period.endsWith("D") -> {
                        "${components}ay"
                    }
                    period.endsWith("W") -> {
                        "${components}eek"
                    }
                    period.endsWith("M") -> {
                        "${components}onth"
                    }
                    period.endsWith("Y") -> {
                        "${components}ear"
                    }
                    else -> components
                }
            }
            else -> period
        }
    }

    /**
     * The views are looked up once per inflated row. A field stays null if the layout lacks that
     * id, and the safe calls then skip it.
     */
    private class ViewHolder {
        var title: TextView? = null
        var description: TextView? = null
        var price: TextView? = null
        var discountedPrice: TextView? = null
        var icon: ImageView? = null
        var trialPeriod: TextView? = null
    }
}
