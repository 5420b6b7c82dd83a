// Stand-in for the TapTap login SDK (v3; not served on Maven Central here): only the members the TapTap pay code calls.
package com.taptap.sdk;

public class AccountGlobalError extends Exception {
    public AccountGlobalError(String message) {
        super(message);
    }
}
