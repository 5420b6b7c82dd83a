package com.ralsatec.listener;

/**
 * A locally stored id pair from the SDK.
 */
public interface IGlobalIDListener {
    void onResult(String first, String second);
}
