package com.torsato;

import com.ralsatec.RalsaTec;

/**
 * The torsato brand of the facade; it shares RalsaTec's config, listeners and jobs.
 */
public class TorsaTo extends RalsaTec {
    private static volatile TorsaTo instance;

    protected TorsaTo() {
    }

    public static TorsaTo getInstance() {
        if (instance == null) {
            synchronized (TorsaTo.class) {
                if (instance == null) {
                    instance = new TorsaTo();
                }
            }
        }
        return instance;
    }
}
