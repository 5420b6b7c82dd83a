/*
 * Wires a CardsRepository from five collaborators: a CardsClient, a NetworkDataSource, a
 * PaymentInfoProvider, a JsonParser and a PaylibLoggerFactory. It follows the applications
 * repository factory except for the extra PaymentInfoProvider, placed third. get resolves each
 * Provider, and createInstance passes the instances positionally to the CardsRepository
 * constructor, producing a new repository on each call.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.cards;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.impl.domain.info.PaymentInfoProvider;
import com.obvator.paylib.paylibpayment.impl.domain.network.data.NetworkDataSource;
import com.obvator.paylib.paylibpayment.impl.domain.network.json.JsonParser;

import javax.inject.Provider;

public final class CardsRepositoryFactory implements e<CardsRepository> {

    private final Provider<CardsClient> clientProvider;

    private final Provider<NetworkDataSource> dataProvider;

    /**
     * Third in both the constructor and createInstance. Moving it means changing create,
     * createInstance, the constructor and get together.
     */
    private final Provider<PaymentInfoProvider> infoProvider;

    private final Provider<JsonParser> jsonProvider;

    private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

    public CardsRepositoryFactory(Provider<CardsClient> clientProvider, Provider<NetworkDataSource> dataProvider, Provider<PaymentInfoProvider> infoProvider, Provider<JsonParser> jsonProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        this.clientProvider = clientProvider;
        this.dataProvider = dataProvider;
        this.infoProvider = infoProvider;
        this.jsonProvider = jsonProvider;
        this.loggerFactoryProvider = loggerFactoryProvider;
    }

    /**
     * Accepts resolved instances, so a repository can be built without providers. The order
     * client, data source, payment info, parser, logger must match the CardsRepository
     * constructor.
     */
    public static CardsRepository createInstance(CardsClient clientProvider, NetworkDataSource dataProvider, PaymentInfoProvider infoProvider, JsonParser jsonProvider, PaylibLoggerFactory loggerFactoryProvider) {
        return new CardsRepository(clientProvider, dataProvider, infoProvider, jsonProvider, loggerFactoryProvider);
    }

    public static CardsRepositoryFactory create(Provider<CardsClient> clientProvider, Provider<NetworkDataSource> dataProvider, Provider<PaymentInfoProvider> infoProvider, Provider<JsonParser> jsonProvider, Provider<PaylibLoggerFactory> loggerFactoryProvider) {
        return new CardsRepositoryFactory(clientProvider, dataProvider, infoProvider, jsonProvider, loggerFactoryProvider);
    }

    @Override
    public CardsRepository get() {
        // Java evaluates these five get calls left to right before createInstance runs. If any
        // provider throws, no repository is built and the providers after it are not queried.
        return createInstance(clientProvider.get(), dataProvider.get(), infoProvider.get(), jsonProvider.get(), loggerFactoryProvider.get());
    }
}
