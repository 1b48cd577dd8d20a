// Stand-in for the SIM card behind the platform's telephony service "phone" (ITelephony, SDK 35
// forms of the calls CsmUiccMgr makes; the radio stack and the card are not here). It holds one
// application (AID): logical channels open for it only, numbered from 1, or by MANAGE CHANNEL on
// the basic channel. Every other APDU gets the response set for it, 6D00 where none is set. It
// keeps each APDU it received. As the platform does, a logical-channel APDU on channel 0 or below
// answers "" and never reaches the card: the basic channel has its own call. Register it with
// ShadowServiceManager.addBinderService("phone", ITelephony.class,
//         ReflectionHelpers.createDelegatingProxy(ITelephony.class, card)).
package com.android.phone;

import android.telephony.IccOpenLogicalChannelResponse;

import com.android.internal.telephony.IccLogicalChannelRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SimCard {
    private static final int INS_MANAGE_CHANNEL = 0x70;

    private final String mAid;
    private final Set<Integer> mOpenChannels = new TreeSet<Integer>();
    private final Map<String, String> mResponses = new HashMap<String, String>();
    private final List<String> mApdus = new ArrayList<String>();

    public SimCard(String aid) {
        mAid = aid;
    }

    /**
     * Always true in this stub; the platform call reports whether a card is present.
     */
    public boolean hasIccCard() {
        return true;
    }

    public synchronized IccOpenLogicalChannelResponse iccOpenLogicalChannel(
            IccLogicalChannelRequest request) {
        if (!mAid.equalsIgnoreCase(request.aid)) {
            return new IccOpenLogicalChannelResponse(IccOpenLogicalChannelResponse.INVALID_CHANNEL,
                    IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT, null);
        }
        return new IccOpenLogicalChannelResponse(openChannel(),
                IccOpenLogicalChannelResponse.STATUS_NO_ERROR, null);
    }

    public synchronized boolean iccCloseLogicalChannel(IccLogicalChannelRequest request) {
        return mOpenChannels.remove(request.channel);
    }

    public synchronized String iccTransmitApduLogicalChannel(int subId, int channel, int cla,
            int ins, int p1, int p2, int p3, String data) {
        if (channel <= 0) {
            return "";
        }
        return answer(apdu(channel, cla, ins, p1, p2, p3, data));
    }

    public synchronized String iccTransmitApduBasicChannel(int subId, String callingPackage,
            int cla, int ins, int p1, int p2, int p3, String data) {
        String apdu = apdu(0, cla, ins, p1, p2, p3, data);
        if (ins == INS_MANAGE_CHANNEL && p1 == 0x00 && !mResponses.containsKey(apdu)) {
            mApdus.add(apdu);
            return String.format("%02X9000", openChannel());
        }
        return answer(apdu);
    }

    private int openChannel() {
        int channel = 1;
        while (mOpenChannels.contains(channel)) {
            channel++;
        }
        mOpenChannels.add(channel);
        return channel;
    }

    private String answer(String apdu) {
        mApdus.add(apdu);
        String response = mResponses.get(apdu);
        return (response == null) ? "6D00" : response;
    }

    /** An APDU as this card keeps it: "channel CLA INS P1 P2 P3 data", the bytes in hex. */
    public static String apdu(int channel, int cla, int ins, int p1, int p2, int p3, String data) {
        return String.format("%d %02X %02X %02X %02X %02X %s", channel, cla, ins, p1, p2, p3,
                (data == null) ? "" : data.toUpperCase()).trim();
    }

    /** Sets the card's response to one APDU, as apdu() writes it. */
    public synchronized void setResponse(String apdu, String response) {
        mResponses.put(apdu, response);
    }

    public synchronized List<String> getApdus() {
        return new ArrayList<String>(mApdus);
    }

    public synchronized Set<Integer> getOpenChannels() {
        return new TreeSet<Integer>(mOpenChannels);
    }
}
