// Stand-in for the modem manager client library's ModemStatus (the platform's library, not
// available here): the modem statuses a listener subscribes to.
package com.intel.internal.telephony;

public class ModemStatus {
    public static final int ALL = 0xFF;
}
