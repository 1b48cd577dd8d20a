// Stand-in for the modem manager client library's AsyncOperationResultListener (the platform's
// library, not available here): the answer to an asynchronous connect or acquire.
package com.intel.internal.telephony;

public interface AsyncOperationResultListener {
    void onOperationComplete();

    void onOperationError(Exception e);
}
