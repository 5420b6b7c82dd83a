/*
 * Builds a provider of network tools factories from the config's extra params. If the config is an
 * ExtraParamsProvider whose params hold the external factory key, that value is wrapped so each
 * factory call passes the logging and platform tools to it; otherwise the provider returns null.
 */
package com.obvator.paylib.paylibsdk.client.di.utils

import com.obvator.paylib.payliblogging.api.di.PaylibLoggingTools
import com.obvator.paylib.paylibnetwork.api.di.PaylibNetworkTools
import com.obvator.paylib.paylibpayment.api.config.InternalConfigProvider
import com.obvator.paylib.paylibplatform.api.di.PaylibPlatformTools
import com.obvator.paylib.paylibsdk.client.domain.ExtraParamsProvider

@Suppress("UNCHECKED_CAST")
internal class ExtraParamsNetworkToolsProvider(configProvider: InternalConfigProvider) {
    /**
     * Null when the config is not an ExtraParamsProvider; provideExtraParams runs once, at
     * construction.
     */
    private val extraParams = (configProvider as? ExtraParamsProvider)?.provideExtraParams()

    @Suppress("FunctionOnlyReturningConstant")
    private fun emptyFactory(): NetworkToolsFactory? = null

    private fun createNetworkTools(
        factoryMethod: Function2<PaylibLoggingTools, PaylibPlatformTools, PaylibNetworkTools>,
        paylibLoggingTools: PaylibLoggingTools,
        paylibPlatformTools: PaylibPlatformTools
    ): PaylibNetworkTools = factoryMethod(paylibLoggingTools, paylibPlatformTools)

    fun provideNetworkToolsFactory(): NetworkToolsFactoryProvider {
        // An externally supplied factory in the extra params takes precedence; otherwise no factory is provided
        return extraParams?.get("external_paylib_network_tools_factory")?.let {
            // Generics are erased, so only values that are not a Function2 fail this cast; wrong
            // argument types fail only when the factory is called.
            val externalPaylibNetworkToolsFactory =
                it as Function2<PaylibLoggingTools, PaylibPlatformTools, PaylibNetworkTools>

            val factory = NetworkToolsFactory { loggingTools, platformTools -> createNetworkTools(externalPaylibNetworkToolsFactory, loggingTools, platformTools) }
            NetworkToolsFactoryProvider { factory }
        } ?: NetworkToolsFactoryProvider { emptyFactory() }
    }
}
