// Stand-in for the modem manager client library's MmgrClientException (the platform's library,
// not available here): an error from the modem manager.
package com.intel.internal.telephony;

public class MmgrClientException extends Exception {
    public MmgrClientException(String message) {
        super(message);
    }
}
