/*
 * Package-private interface declaring three void callbacks, one of which takes an int
 * responseCode.
 */
package com.google.android.apps.analytics;

interface DispatchCallback {
    void onLimitBatch();

    void setResponseCode(int responseCode);

    void dispatchNext();
}
