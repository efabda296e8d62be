/*
 * Stand-in for the billing helper's result (see IabHelper).
 */
package com.fentalix.abeautifulmess.util;

/**
 * Only a flag, without the billing result's response code and message.
 */
public class IabResult {
    private final boolean mSuccess;

    public IabResult(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isFailure() {
        return !mSuccess;
    }
}
