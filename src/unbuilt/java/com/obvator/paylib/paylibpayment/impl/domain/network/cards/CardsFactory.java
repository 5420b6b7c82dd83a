/*
 * Supplies CardsClient objects with no inputs. get delegates to createInstance, which constructs a
 * new client on each call, and a single CardsFactory is shared through getInstance.
 */
package com.obvator.paylib.paylibpayment.impl.domain.network.cards;

import com.flatten.hierarchy.sb.e;

public final class CardsFactory implements e<CardsClient> {

    @Override
    public CardsClient get() {
        return createInstance();
    }

    /**
     * Holds the shared factory instance.
     */
    public static final class CardsSingletonHolder {
        /**
         * Created when the JVM first initializes CardsSingletonHolder, which happens on the first
         * getInstance call, so it is built only once.
         */
        private static final CardsFactory INSTANCE =
                new CardsFactory();

        public static CardsFactory getInstance() {
            return INSTANCE;
        }
    }

    public static CardsFactory getInstance() {
        return CardsSingletonHolder.getInstance();
    }

    public static CardsClient createInstance() {
        return new CardsClient();
    }
}
