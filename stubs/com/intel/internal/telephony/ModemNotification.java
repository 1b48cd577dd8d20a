// Stand-in for the modem manager client library's ModemNotification (the platform's library, not
// available here): the modem notifications a listener subscribes to.
package com.intel.internal.telephony;

public class ModemNotification {
    public static final int ALL = 0xFF;
}
