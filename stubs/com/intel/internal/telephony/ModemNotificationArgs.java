// Stand-in for the modem manager client library's ModemNotificationArgs (the platform's library,
// not available here): the arguments of a modem notification, which no caller reads.
package com.intel.internal.telephony;

public class ModemNotificationArgs {
}
