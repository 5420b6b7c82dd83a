/*
 * Builds NetworkStatus from a NetworkDetector and a PingInternetDetector taken from injected
 * providers. get resolves both, and createInstance passes them to the NetworkStatus constructor,
 * detector first, giving a new object on each call. NetworkSourceFactory consumes the
 * NetworkStatus type made here.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.data;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.paylibnetwork.api.domain.NetworkDetector;
import com.obvator.paylib.paylibnetwork.api.domain.PingInternetDetector;

import javax.inject.Provider;

public final class NetworkStatusFactory implements e<NetworkStatus> {
    private final Provider<NetworkDetector> detectorProvider;

    private final Provider<PingInternetDetector> pingDetectorProvider;

    public NetworkStatusFactory(Provider<NetworkDetector> detectorProvider, Provider<PingInternetDetector> pingDetectorProvider) {
        this.detectorProvider = detectorProvider;
        this.pingDetectorProvider = pingDetectorProvider;
    }

    /**
     * Takes resolved detectors in a fixed order, detector then ping detector, so callers with
     * instances in hand can use it directly.
     */
    public static NetworkStatus createInstance(NetworkDetector detectorProvider, PingInternetDetector pingDetectorProvider) {
        return new NetworkStatus(detectorProvider, pingDetectorProvider);
    }

    public static NetworkStatusFactory create(Provider<NetworkDetector> detectorProvider, Provider<PingInternetDetector> pingDetectorProvider) {
        return new NetworkStatusFactory(detectorProvider, pingDetectorProvider);
    }

    @Override
    public NetworkStatus get() {
        // Both providers are queried on every call, detector then ping detector, so this factory
        // never shares NetworkStatus objects across calls.
        return createInstance(detectorProvider.get(), pingDetectorProvider.get());
    }
}
