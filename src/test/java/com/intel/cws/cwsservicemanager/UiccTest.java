/*
 * Drives the published service's UICC calls against a SimCard registered as "phone", with the
 * service booted and calls made as the system uid. SimCard records every APDU and answers with the
 * response set for it, or 6D00, so the tests check both the results and the exact APDU strings,
 * channel and class included. The card type comes from the "AT+XUICC?" reply read when a
 * SIM_STATE_CHANGED broadcast says LOADED.
 */
package com.intel.cws.cwsservicemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import com.android.internal.telephony.ITelephony;
import com.android.phone.SimCard;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public class UiccTest extends ServiceTestBase {
    private static final String PKCS15_AID = "A000000063504B43532D3135";
    /**
     * Twelve bytes from 24 hex digits; 12 is the P3 of the select-AID APDUs below.
     */
    private static final byte[] PKCS15_AID_BYTES = CsmUtil.hexStringToByteArray(PKCS15_AID);
    private static final byte[] EF_PATH = {(byte) 0x3F, 0x00, 0x50, 0x31};
    private static final byte ID = 5;
    private static final byte BASIC_ID = 32;

    private ICwsServiceMgr mCsm;

    @Before
    public void callAsARadioApp() {
        boot();
        mCsm = service();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    }

    private SimCard insert(String aid) {
        SimCard card = new SimCard(aid);
        // The delegating proxy routes each ITelephony call to the SimCard method with the same
        // signature; publishing under "phone" replaces any earlier card.
        ShadowServiceManager.addBinderService("phone", ITelephony.class,
                ReflectionHelpers.createDelegatingProxy(ITelephony.class, card));
        return card;
    }

    private void simLoaded(String xuicc) {
        // The reply is set before the broadcast so that handling LOADED reads this one.
        mOem.setResponse("AT+XUICC?", xuicc);
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        idle();
    }

    @Test
    public void theLoadedCardTellsItsTypeAndResetsTheChannels() throws Exception {
        SimCard card = insert(PKCS15_AID);
        mCsm.uiccBeginTransaction(ID);
        mCsm.uiccBeginTransaction(BASIC_ID);
        // Each begin opens a logical channel for the card's AID, taking the lowest free number: 1,
        // then 2.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(card.getOpenChannels().toArray()));

        simLoaded("+XUICC: 0\r\nOK");
        assertFalse(mCsm.uiccIsUsim());
        simLoaded("+XUICC: 1\r\nOK");
        assertTrue(mCsm.uiccIsUsim());
        // An ERROR reply, and then no reply at all, leave the last type read (USIM) in place.
        simLoaded("ERROR");
        assertTrue(mCsm.uiccIsUsim());
        simLoaded(null);
        assertTrue(mCsm.uiccIsUsim());
        simLoaded("+XUICC: 0\r\nOK");
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "ABSENT"));
        idle();
        assertFalse(mCsm.uiccIsUsim());

        // After the LOADED broadcasts ID has no usable channel, so transmitting fails. BASIC_ID
        // still reaches the card on channel 0, which has no response set and so gives 6D00. The
        // recorded APDU has class 0xA0, since the last reply was 0.
        assertNull(mCsm.uiccTransmitAPDU(ID, 0xB0, 0, 0, 0, null));
        assertEquals(CwsServiceMgr.CSM_ERROR_TRANSMIT_APDU_EXCEPTION, mCsm.getLastError());
        assertEquals("6D00", mCsm.uiccTransmitAPDU(BASIC_ID, 0xB0, 0, 0, 0, null));
        assertEquals(SimCard.apdu(0, 0xA0, 0xB0, 0, 0, 0, null),
                card.getApdus().get(card.getApdus().size() - 1));
    }

    @Test
    public void aTransactionSelectsReadsAndTransmitsOnItsChannel() throws Exception {
        SimCard card = insert(PKCS15_AID);
        // Responses are keyed by the exact APDU string, here channel 1 with class 0x01. P3 is 12
        // for the AID and 4 for the path, and the test expects 0xF2 with class 0x81.
        card.setResponse(SimCard.apdu(1, 0x01, 0xA4, 0x04, 0x0C, 12, PKCS15_AID), "9000");
        card.setResponse(SimCard.apdu(1, 0x01, 0xA4, 0x09, 0x0C, 4, "3F005031"), "9000");
        card.setResponse(SimCard.apdu(1, 0x01, 0xB0, 0, 0, 0, null), "0102039000");
        card.setResponse(SimCard.apdu(1, 0x81, 0xF2, 0, 0, 0, null), "6F00");

        mCsm.uiccBeginTransaction(ID);
        assertEquals(Collections.singleton(1), card.getOpenChannels());
        assertTrue(mCsm.uiccSelectAid(ID, PKCS15_AID_BYTES));
        assertTrue(mCsm.uiccSelectEf(ID, EF_PATH));
        // No response is set for this path, so the card gives 6D00 and the select fails.
        assertFalse(mCsm.uiccSelectEf(ID, new byte[] {0x6F, 0x07}));
        int sent = card.getApdus().size();
        // An empty path fails before any APDU is sent, as the unchanged count shows.
        assertFalse(mCsm.uiccSelectEf(ID, new byte[0]));
        assertEquals(sent, card.getApdus().size());
        // The read returns the whole response as bytes, status word 9000 included; with 6982 below
        // it returns an empty array, not null.
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 0x90, 0x00}, mCsm.uiccReadBinary(ID));
        assertEquals("6F00", mCsm.uiccTransmitAPDU(ID, 0xF2, 0, 0, 0, null));
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, mCsm.getLastError());
        card.setResponse(SimCard.apdu(0, 0x80, 0xF2, 0, 0x0C, 0, null), "9000");
        assertEquals("9000", mCsm.uiccTransmitAPDU(BASIC_ID, 0xF2, 0, 0x0C, 0, null));
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, mCsm.getLastError());

        card.setResponse(SimCard.apdu(1, 0x01, 0xB0, 0, 0, 0, null), "6982");
        assertArrayEquals(new byte[0], mCsm.uiccReadBinary(ID));

        // These open channels 2, 3 and 4, so ID + 3 is on channel 4, where the test expects class
        // 0x40, or 0xC0 for 0xF2.
        for (byte id = ID + 1; id <= ID + 3; id++) {
            mCsm.uiccBeginTransaction(id);
        }
        card.setResponse(SimCard.apdu(4, 0x40, 0xB0, 0, 0, 0, null), "9000");
        card.setResponse(SimCard.apdu(4, 0xC0, 0xF2, 0, 0, 0, null), "9000");
        assertEquals("9000", mCsm.uiccTransmitAPDU((byte) (ID + 3), 0xB0, 0, 0, 0, null));
        assertEquals("9000", mCsm.uiccTransmitAPDU((byte) (ID + 3), 0xF2, 0, 0, 0, null));

        // Ending ID closes channel 1 on the card, and a later transmit on ID fails. Ending
        // BASIC_ID reports no error, even the second time.
        mCsm.uiccEndTransaction(ID);
        assertFalse(card.getOpenChannels().contains(1));
        assertNull(mCsm.uiccTransmitAPDU(ID, 0xB0, 0, 0, 0, null));
        assertEquals(CwsServiceMgr.CSM_ERROR_TRANSMIT_APDU_EXCEPTION, mCsm.getLastError());
        mCsm.uiccEndTransaction(BASIC_ID);
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, mCsm.getLastError());
        mCsm.uiccEndTransaction(BASIC_ID);
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, mCsm.getLastError());
    }

    @Test
    public void aCardWithoutTheApplicationOpensByManageChannelAndA2gCardTakesItsClass()
            throws Exception {
        // This AID differs from PKCS15_AID, so opening a logical channel answers INVALID_CHANNEL.
        // The test expects MANAGE CHANNEL on the basic channel with class 0xA0, which this card
        // answers with 019000, opening channel 1.
        SimCard card = insert("A0000000871002");
        simLoaded("+XUICC: 0\r\nOK");
        // On channel 1 the expected class is 0xA1 and P2 is 0x00, where the USIM test used 0x0C.
        card.setResponse(SimCard.apdu(1, 0xA1, 0xA4, 0x09, 0x00, 2, "6F07"), "9000");

        mCsm.uiccBeginTransaction(ID);
        assertEquals(SimCard.apdu(0, 0xA0, 0x70, 0, 0, 0, null), card.getApdus().get(0));
        assertEquals(Collections.singleton(1), card.getOpenChannels());
        assertTrue(mCsm.uiccSelectEf(ID, new byte[] {0x6F, 0x07}));
        assertFalse(mCsm.uiccSelectAid(ID, PKCS15_AID_BYTES));
        // Index 2 follows MANAGE CHANNEL and the EF select.
        assertEquals(SimCard.apdu(1, 0xA1, 0xA4, 0x04, 0x00, 12, PKCS15_AID),
                card.getApdus().get(2));
    }

    @Test
    public void callsOnAnIdNeverOpenedOrAnUnlistedInstructionFail() throws Exception {
        SimCard card = insert(PKCS15_AID);
        byte unknown = 7;

        // With no transaction begun for the id, each call fails with its own error code.
        assertNull(mCsm.uiccTransmitAPDU(unknown, 0xB0, 0, 0, 0, null));
        assertEquals(CwsServiceMgr.CSM_ERROR_TRANSMIT_APDU_EXCEPTION, mCsm.getLastError());
        assertNull(mCsm.uiccReadBinary(unknown));
        assertEquals(CwsServiceMgr.CSM_ERROR_READ_BYNARY_EXCEPTION, mCsm.getLastError());
        assertFalse(mCsm.uiccSelectEf(unknown, EF_PATH));
        assertEquals(CwsServiceMgr.CSM_ERROR_SELECT_EF_EXCEPTION, mCsm.getLastError());
        assertFalse(mCsm.uiccSelectAid(unknown, PKCS15_AID_BYTES));
        assertEquals(CwsServiceMgr.CSM_ERROR_SELECT_AID_EXCEPTION, mCsm.getLastError());
        mCsm.uiccEndTransaction(unknown);
        assertEquals(CwsServiceMgr.CSM_ERROR_CLOSE_CHANNEL_EXCEPTION, mCsm.getLastError());

        mCsm.uiccBeginTransaction(ID);
        // 0x99 is refused before reaching the card; nothing is recorded, since opening by AID
        // sends no APDU either.
        assertNull(mCsm.uiccTransmitAPDU(ID, 0x99, 0, 0, 0, null));
        assertEquals(CwsServiceMgr.CSM_ERROR_TRANSMIT_APDU_EXCEPTION, mCsm.getLastError());
        assertEquals(0, card.getApdus().size());
    }

    @Test
    public void aCardThatGivesNoChannelEitherWayFailsTheTransaction() throws Exception {
        SimCard card = insert("A0000000871002");
        // With this response set, MANAGE CHANNEL gets 6A81 instead of a channel; no LOADED
        // broadcast was sent, and the test expects class 0x00.
        card.setResponse(SimCard.apdu(0, 0x00, 0x70, 0, 0, 0, null), "6A81");

        mCsm.uiccBeginTransaction(ID);
        // Neither way gives a channel, so the begin sets the open-channel error and no channel
        // stays open.
        assertEquals(CwsServiceMgr.CSM_ERROR_OPEN_CHANNEL_EXCEPTION, mCsm.getLastError());
        assertTrue(card.getOpenChannels().isEmpty());
        assertNull(mCsm.uiccTransmitAPDU(ID, 0xB0, 0, 0, 0, null));
    }
}
