// Stand-in for the platform's OEM telephony service "oemtelephony" (part of the phone's radio
// stack, not available here). It answers each AT command with the response set for it (null: the
// modem gave no response), ERROR where none is set, and keeps every command and registration-report
// request it received.
package com.intel.internal.telephony.OemTelephony;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OemTelephonyService extends IOemTelephony.Stub {
    private final Map<String, String> mResponses = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> mCommands = new CopyOnWriteArrayList<String>();
    private final List<Boolean> mBandIndRequests = new CopyOnWriteArrayList<Boolean>();

    @Override
    public String sendAtCommand(String command) {
        mCommands.add(command);
        return mResponses.containsKey(command) ? mResponses.get(command) : "ERROR";
    }

    @Override
    public void setRegistrationStatusAndBandInd(boolean enable) {
        mBandIndRequests.add(enable);
    }

    /** Sets the modem's answer to one AT command; null for no response. */
    public void setResponse(String command, String response) {
        mResponses.put(command, response);
    }

    /** The AT commands received, in order. */
    public List<String> getCommands() {
        return mCommands;
    }

    /** The setRegistrationStatusAndBandInd values received, in order. */
    public List<Boolean> getBandIndRequests() {
        return mBandIndRequests;
    }
}
