/*
 * Mutable per-request flags (enabled, visible, cancelable) and an optional name, created through
 * the static create factories.
 */
package com.ralsatec.global.net;

public class RequestOptions {
    private boolean enabled;

    private boolean visible = true;

    private boolean forced = false;

    private boolean cancelable = true;

    private String name;

    /**
     * The argument is stored as enabled, so create() gives enabled false and create(true) gives
     * enabled true; visible and cancelable start out true.
     */
    protected RequestOptions(boolean forced) {
        this.enabled = forced;
    }

    public static RequestOptions create() {
        return create(false);
    }


    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }


    public boolean isVisible() {
        return visible;
    }

    public static RequestOptions create(boolean forced) {
        return new RequestOptions(forced);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }


    public void setVisible(boolean visible) {
        this.visible = visible;
    }


    public void setName(String name) {
        this.name = name;
    }
}
