package com.ralsatec.http;

/**
 * The progress of a host probe: started, answered or failed.
 */
public interface IDomainBatchCallback {
    void onKey(String key);

    void onComplete(String key);

    void onError(String key, Throwable throwable);
}
