// Stand-in for Google Play services tasks (com.google.android.gms.tasks): only the members this SDK and its other stand-ins call.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
