/*
 * Supplies tokens to the paylib payment library by delegating to PayTokenSource with the stored
 * Android context and application id. A request caused by an authorization error forces a token
 * refresh and is first logged as an analytics event. Any other cause asks the source without
 * forcing a refresh.
 */
package ru.rustore.sdk.billingclient.impl.data.provider

import android.content.Context
import com.obvator.paylib.paylibpayment.api.domain.PaylibTokenProvider
import com.obvator.paylib.paylibpayment.api.domain.entity.PaylibContext
import com.obvator.paylib.paylibpayment.api.domain.entity.PaylibToken
import ru.rustore.sdk.billingclient.impl.analytics.PayTokenForceRefreshEvent
import ru.rustore.sdk.billingclient.impl.analytics.SimpleAnalyticsEvent
import ru.rustore.sdk.billingclient.impl.di.DependencyContainer

internal class PaylibTokenProviderImpl(
    private val payTokenSource: PayTokenSource,
    private val androidContext: Context,
    private val applicationId: String
) : PaylibTokenProvider {

    override suspend fun requestToken(
        cause: PaylibTokenProvider.RequestCause,
        context: PaylibContext
    ): PaylibToken {
        val forceRefresh = cause == PaylibTokenProvider.RequestCause.AUTHORIZATION_ERROR
        if (forceRefresh) {
            val analytics = DependencyContainer.instance.analytics
            val analyticsEvent = PayTokenForceRefreshEvent
            analytics.logEvent(
                SimpleAnalyticsEvent(
                    analyticsEvent.eventName,
                    analyticsEvent.eventData + mapOf("sandbox" to if (analytics.sandboxProvider.isSandbox()) "1" else "0")
                )
            )
        }
        val token = payTokenSource.getToken(androidContext, forceRefresh, applicationId)
        return PaylibToken(token)
    }
}
