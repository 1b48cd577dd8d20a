// Stand-in for the modem manager client library's ModemEventListener (the platform's library, not
// available here): the modem events that the modem manager daemon reports.
package com.intel.internal.telephony;

public interface ModemEventListener {
    void onModemUp();

    void onModemDown();

    void onModemDead();

    void onModemColdReset(ModemNotificationArgs args);

    void onModemCoreDump(ModemNotificationArgs args);

    void onPlatformReboot(ModemNotificationArgs args);

    void onModemShutdown(ModemNotificationArgs args);
}
