/*
 * Tests the radio-facing binder calls of the service: caller UID checks, the last-error value, how
 * csmStart and csmStop lock and release the modem, how connect and acquire failures are retried,
 * and how registered modem callbacks follow the modem daemon's events. ModemStatusManager here
 * counts connects and acquires and can be made to fail. Delays are checked by advancing
 * Robolectric's main looper by exact amounts, so the retry timing is tested to the millisecond.
 */
package com.intel.cws.cwsservicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.intel.internal.telephony.ModemEventListener;
import com.intel.internal.telephony.ModemNotificationArgs;
import com.intel.internal.telephony.ModemStatusManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;

public class RadioCallsTest extends ServiceTestBase {
    /** A radio app's modem listener; it records each call it gets. */
    private static class Listener extends ICsmModemMgrListener.Stub {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void mmgrClbkModemAvailable() {
            calls.add("available");
        }

        @Override
        public void mmgrClbkModemUnavailable(int reason) {
            calls.add("unavailable " + reason);
        }
    }

    /**
     * This manager exposes connect and acquire counts and can be told to fail the next calls.
     */
    private static ModemStatusManager modemManager() throws Exception {
        return ModemStatusManager.getInstance();
    }

    /**
     * A missing extra reads as -1, so an update without it still shows in the list.
     */
    private static List<Byte> connections(List<Intent> updates) {
        List<Byte> states = new ArrayList<Byte>();
        for (Intent update : updates) {
            states.add(update.getByteExtra(CsmContext.CSM_CONNECTION_CHANGED, (byte) -1));
        }
        return states;
    }

    @Test
    public void onlySystemNfcAndWifiCallersAreServedAndEachCallResetsTheError() throws Exception {
        List<Intent> updates = collect(CsmContext.CSM_CONNECTION_UPDATE_INTENT);
        boot();
        ICwsServiceMgr csm = service();

        // An ordinary app UID is refused with UID_NOT_AUTHORIZED on every call, each of which
        // returns its default: true, null and 0.
        ShadowBinder.setCallingUid(Process.FIRST_APPLICATION_UID);
        csm.csmStart(CsmContext.CSM_ID_WIFI);
        assertEquals(CwsServiceMgr.CSM_ERROR_UID_NOT_AUTHORIZED, csm.getLastError());
        assertTrue(csm.uiccIsUsim());
        assertNull(csm.atSendCmd("AT"));
        assertEquals(0, csm.getWifiSafeChannelBitmap());
        assertEquals(CwsServiceMgr.CSM_ERROR_UID_NOT_AUTHORIZED, csm.getLastError());
        idle();
        // The refused csmStart broadcast nothing and never connected to the modem.
        assertTrue(updates.isEmpty());
        assertEquals(0, modemManager().getConnectCount());

        // For each allowed UID, a failing call sets INVALID_PARAMETER and the next successful call
        // resets the error to NONE, so getLastError reflects only the latest call.
        for (int uid : new int[] {Process.SYSTEM_UID, Process.NFC_UID, Process.WIFI_UID}) {
            ShadowBinder.setCallingUid(uid);
            csm.atSendCmd(null);
            assertEquals(CwsServiceMgr.CSM_ERROR_INVALID_PARAMETER, csm.getLastError());
            csm.getWifiSafeChannelBitmap();
            assertEquals(CwsServiceMgr.CSM_ERROR_NONE, csm.getLastError());
        }
    }

    @Test
    public void startLocksTheModemAndTheLastStopReleasesIt() throws Exception {
        List<Intent> updates = collect(CsmContext.CSM_CONNECTION_UPDATE_INTENT);
        boot();
        ICwsServiceMgr csm = service();
        ShadowBinder.setCallingUid(Process.WIFI_UID);

        csm.csmStart(CsmContext.CSM_ID_WIFI);
        idle();
        assertEquals(Arrays.asList((byte) 0x01), connections(updates));
        assertEquals(1, modemManager().getConnectCount());
        assertEquals(1, modemManager().getAcquireCount());
        assertTrue(modemManager().isAcquired());

        // One bit per running client: Wi-Fi is 0x01 and BT is 0x04, so adding BT gives 0x05 and
        // stopping Wi-Fi leaves 0x04. The modem stays held, with no second connect.
        csm.csmStart(CsmContext.CSM_ID_BT);
        csm.csmStop(CsmContext.CSM_ID_WIFI);
        idle();
        assertEquals(Arrays.asList((byte) 0x01, (byte) 0x05, (byte) 0x04), connections(updates));
        assertEquals(1, modemManager().getConnectCount());
        assertTrue(modemManager().isAcquired());

        // Only the last stop, which leaves no client, releases the modem and broadcasts 0x00.
        csm.csmStop(CsmContext.CSM_ID_BT);
        idle();
        assertEquals((byte) 0x00, (byte) connections(updates).get(3));
        assertFalse(modemManager().isAcquired());
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, csm.getLastError());
    }

    @Test
    public void connectAndAcquireErrorsAreRetriedASecondLater() throws Exception {
        boot();
        // Two failing connects and one failing acquire mean success needs three connects and two
        // acquires.
        modemManager().failNextConnects(2);
        modemManager().failNextAcquires(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        service().csmStart(CsmContext.CSM_ID_GPS);
        idle();
        assertEquals(1, modemManager().getConnectCount());
        // No retry happens after 999 ms; it comes at exactly 1000 ms, and each later retry comes a
        // second after the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, modemManager().getConnectCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, modemManager().getConnectCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, modemManager().getConnectCount());
        // The acquire starts only after the third connect succeeds, and its own failure is also
        // retried a second later.
        assertEquals(1, modemManager().getAcquireCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, modemManager().getAcquireCount());
        assertTrue(modemManager().isAcquired());
    }

    @Test
    public void theThirtiethConnectErrorGivesUp() throws Exception {
        boot();
        // Connects never succeed. After 60 s the count has stopped at 30 and no acquire was tried,
        // so retrying ends after the thirtieth failure.
        modemManager().failNextConnects(1000);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        service().csmStart(CsmContext.CSM_ID_NFC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(30, modemManager().getConnectCount());
        assertEquals(0, modemManager().getAcquireCount());
    }

    @Test
    public void modemListenersFollowTheModemUntilUnregistered() throws Exception {
        List<Intent> updates = collect(CsmContext.CSM_CONNECTION_UPDATE_INTENT);
        boot();
        ICwsServiceMgr csm = service();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Listener listener = new Listener();
        IBinder callback = remote(listener);
        ModemEventListener daemon = modemManager().getListener();

        // The callback is registered before any event. A shutdown before any up reports reason 0,
        // and two ups in a row give a single "available" and a single 0x10 update.
        csm.csmRegisterCallback(CwsServiceMgr.CSM_MODEM_CALLBACK, callback);
        daemon.onModemShutdown(new ModemNotificationArgs());
        daemon.onModemUp();
        daemon.onModemUp();
        idle();
        assertEquals(Arrays.asList("unavailable 0", "available"), listener.calls);
        assertEquals(Arrays.asList((byte) 0x10), connections(updates));

        // Once the modem is up, shutdown and dead each report their own reason, and the update
        // broadcast is 0x00.
        daemon.onModemShutdown(new ModemNotificationArgs());
        daemon.onModemDead();
        idle();
        assertEquals(Arrays.asList("unavailable 0", "available",
                "unavailable " + CsmModemMgr.MSG_MODEM_SHUTDOWN,
                "unavailable " + CsmModemMgr.MSG_MODEM_DEAD), listener.calls);
        assertEquals((byte) 0x00, (byte) connections(updates).get(1));

        // runOneTask handles the first queued work before the second down; subList(4, 7) then
        // covers only this step's three calls.
        daemon.onModemDown();
        daemon.onModemUp();
        shadowOf(Looper.getMainLooper()).runOneTask();
        daemon.onModemDown();
        idle();
        assertEquals(Arrays.asList("unavailable " + CsmModemMgr.MSG_MODEM_DOWN, "available",
                "unavailable " + CsmModemMgr.MSG_MODEM_DOWN), listener.calls.subList(4, 7));

        // After unregistering, a modem up adds nothing and the list stays at seven calls.
        csm.csmUnregisterCallback(CwsServiceMgr.CSM_MODEM_CALLBACK, callback);
        daemon.onModemUp();
        idle();
        assertEquals(7, listener.calls.size());
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, csm.getLastError());
    }

    @Test
    public void anotherCallbackTypeIsRefusedAndRegistersNothing() throws Exception {
        boot();
        ICwsServiceMgr csm = service();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Listener listener = new Listener();

        // Only CSM_MODEM_CALLBACK is accepted; the coex type sets UNSUPPORTED_TYPE and registers
        // nothing, so the listener hears no modem up.
        csm.csmRegisterCallback(CwsServiceMgr.CSM_COEX_CALLBACK, remote(listener));
        assertEquals(CwsServiceMgr.CSM_ERROR_UNSUPPORTED_TYPE, csm.getLastError());
        modemManager().getListener().onModemUp();
        idle();
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void atCommandsReachTheModemOnlyAfterBoot() throws Exception {
        // service() is obtained before boot, and until boot atSendCmd returns null with
        // AT_SENDER_NOT_AVAILABLE.
        ICwsServiceMgr csm = service();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        mOem.setResponse("AT+CGMR", "+CGMR: 1.0\r\nOK");

        assertNull(csm.atSendCmd("AT+CGMR"));
        assertEquals(CwsServiceMgr.CSM_ERROR_AT_SENDER_NOT_AVAILABLE, csm.getLastError());

        boot();
        assertEquals("+CGMR: 1.0\r\nOK", csm.atSendCmd("AT+CGMR"));
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, csm.getLastError());
        // A command with no set answer gets "ERROR" back, not null, and no error is recorded for
        // it.
        assertEquals("ERROR", csm.atSendCmd("AT+UNKNOWN"));
        assertNull(csm.atSendCmd(null));
        assertEquals(CwsServiceMgr.CSM_ERROR_INVALID_PARAMETER, csm.getLastError());
    }
}
