/*
 * Chooses where the billing access token comes from. If the store app is installed, the pay-token
 * use case supplies it. Otherwise the cached current token is used, or the token interactor
 * fetches a new one when a refresh is forced.
 */
package ru.rustore.sdk.billingclient.impl.data.provider

import android.content.Context
import ru.rustore.sdk.billingclient.impl.di.DependencyContainer
import ru.rustore.sdk.core.exception.RuStoreUserUnauthorizedException
import ru.rustore.sdk.core.util.RuStoreUtils

internal class PayTokenSource {

    suspend fun getToken(context: Context, forceRefresh: Boolean, applicationId: String): String {
        val currentToken = DependencyContainer.instance.currentTokenUseCase.getCurrentTokenOrNull()
        return if (RuStoreUtils.isRuStoreInstalled(context)) {
            val payTokenUseCase = DependencyContainer.instance.payTokenUseCase
            payTokenUseCase.getToken(forceRefresh, applicationId).accessToken
        } else {
            if (!forceRefresh) {
                if (currentToken == null) {
                    // Without the store app and without a cached token there is nothing to return,
                    // so the user is treated as unauthorized.
                    throw RuStoreUserUnauthorizedException()
                }
                currentToken.accessToken
            } else {
                val newToken = DependencyContainer.instance.tokenInteractor.getToken()
                newToken.token.accessToken
            }
        }
    }
}
