/*
 * Drives the coexistence manager end to end under Robolectric. Each test sets the modem's AT
 * answers on mOem, boots the service and signals modem up through the ModemStatusManager listener.
 * It then starts radios under given caller UIDs and feeds coex reports in as broadcasts. Finally
 * it checks the AT commands sent, the calls recorded by a fake CoexWifiManager, and the intents
 * the manager broadcasts. The Before method installs the fake WifiManager and the intent
 * collectors before any test step. Each step that posts work runs the main looper with idle()
 * before its assertions.
 */
package com.intel.cws.cwsservicemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemProperties;

import com.android.wifi.CoexWifiManager;
import com.intel.internal.telephony.ModemStatusManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;

@Config(application = ServiceTestBase.CoexApp.class)
public class CoexTest extends ServiceTestBase {
    /**
     * An XREG answer naming LTE band 7; these tests treat band 7 as a threatening band, in
     * contrast with BAND_LTE_3.
     */
    private static final String XREG_BAND_7 = "+XREG: 2,1,7,BAND_LTE_7\r\nOK";
    /**
     * A coex report whose fourth and fifth values, 2410 and 2470, come back as the Bluetooth safe
     * range; its first value is 1.
     */
    private static final String SAFE_RANGES = "+XNRTCWSI: 1,2430,2475,2410,2470,0,0,0,0";
    // UL/DL configuration 1 (D S U U D D S U U D) and 2 (D S U D D D S U D D), 2 bits a subframe
    private static final String TDD_CONFIG_1 = SAFE_RANGES + ",94300,,,,,7";
    /**
     * Both TDD strings append the same empty fields and trailing 7 to SAFE_RANGES and differ only
     * in the number after the ranges.
     */
    private static final String TDD_CONFIG_2 = SAFE_RANGES + ",28700,,,,,7";

    private CoexWifiManager mWifi;
    private ICwsServiceMgr mCsm;
    /**
     * One list per broadcast action, in broadcast order; the tests read the newest entry from the
     * end.
     */
    private List<Intent> mWifiChannels;
    private List<Intent> mBtChannels;
    private List<Intent> mRtControls;
    private List<Intent> mFrames;

    @Before
    public void installWifiManagerAndListen() {
        // Registered as the base context's WIFI_SERVICE, so getSystemService hands this recorder
        // to the service instead of a real WifiManager.
        mWifi = new CoexWifiManager(mApp);
        ((ShadowContextImpl) Shadow.extract(mApp.getBaseContext()))
                .setSystemService(Context.WIFI_SERVICE, mWifi);
        mCsm = service();
        mWifiChannels = collect(CsmCoexMgr.ACTION_COEX_SAFECHANNELS_INFO_WF);
        mBtChannels = collect(CsmCoexMgr.ACTION_COEX_SAFECHANNELS_INFO);
        mRtControls = collect(CsmCoexMgr.ACTION_COEX_RT_CONTROL);
        mFrames = collect(CsmCoexMgr.ACTION_COEX_EXT_FRAME_CONFIG);
    }

    /**
     * The XGENDATA answer is set before boot, whose first command is that query; "_REV_2.0" is
     * appended to the version. onModemUp fires after boot and leads to the AT+XNRTCWS? query.
     */
    private void bootWithModemUp(String version, String nrtQuery) throws Exception {
        mOem.setResponse("AT+XGENDATA", "+XGENDATA: \"" + version + "_REV_2.0\"\r\nOK");
        mOem.setResponse("AT+XNRTCWS?", nrtQuery);
        boot();
        ModemStatusManager.getInstance().getListener().onModemUp();
        idle();
    }

    /**
     * The calling UID is set before csmStart, because the service serves only system, NFC and
     * Wi-Fi callers.
     */
    private void start(int uid, byte radio) throws Exception {
        ShadowBinder.setCallingUid(uid);
        mCsm.csmStart(radio);
        idle();
    }

    private void send(Intent intent) {
        mApp.sendBroadcast(intent);
        idle();
    }

    private void report(String coexInfo) {
        send(new Intent("intel.intent.action.ACTION_COEX_INFO").putExtra("CoexInfo", coexInfo));
    }

    /**
     * A fromEnd of 1 reads the newest intent, and 2 reads the one before it.
     */
    private static Bundle extra(List<Intent> intents, String key, int fromEnd) {
        return intents.get(intents.size() - fromEnd).getBundleExtra(key);
    }

    /**
     * Keeps broadcast order, so a list such as [1, 0, 1] shows the RT state going on, off and on
     * again.
     */
    private static List<Integer> rtStates(List<Intent> rtControls) {
        List<Integer> states = new ArrayList<Integer>();
        for (Intent intent : rtControls) {
            states.add(intent.getBundleExtra(CsmCoexMgr.COEX_RT_CONTROL_EXTRA)
                    .getInt(CsmCoexMgr.COEX_RT_STATE));
        }
        return states;
    }

    @Test
    public void bootWithCoexAsksTheModemVersionAndTurnsOnBandReporting() throws Exception {
        boot();
        // Boot sends XGENDATA before any other command and makes exactly one band-reporting
        // request, with enable true.
        assertEquals("AT+XGENDATA", mOem.getCommands().get(0));
        assertEquals(Collections.singletonList(true), mOem.getBandIndRequests());
    }

    @Test
    @Config(application = CwsServiceMgrApp.class)
    public void withoutCoexNoManagerExists() throws Exception {
        boot();
        ShadowBinder.setCallingUid(Process.WIFI_UID);
        assertEquals(0, mCsm.getWifiSafeChannelBitmap());
        assertFalse(mOem.getCommands().contains("AT+XGENDATA"));
        assertTrue(mOem.getBandIndRequests().isEmpty());
    }

    @Test
    public void modemUpSubscribesInTheXmm7260LayoutEvenWhenTheModemGivesNoResponse() throws Exception {
        // Setting null answers for the three subscription commands shows that all three are still
        // sent, in order, when the modem answers none of them.
        for (String command : new String[] {"AT+XNRTCWS=1", "AT+XNRTCWS=2,0", "AT+XNRTCWS=2,,,0"}) {
            mOem.setResponse(command, null);
        }
        bootWithModemUp("XMM7260", "+XNRTCWS: 0,1,0,1,0\r\nOK");
        assertEquals(Arrays.asList("AT+XGENDATA", "AT+XNRTCWS?", "AT+XNRTCWS=1",
                "AT+XNRTCWS=2,0", "AT+XNRTCWS=2,,,0"), mOem.getCommands());
    }

    @Test
    public void modemUpSubscribesInTheXmm7160Layout() throws Exception {
        // The 7160 query answer has seven values where the 7260 answer has five. This layout sends
        // no AT+XNRTCWS=1, and its last subscription has one more empty field.
        bootWithModemUp("XMM7160", "+XNRTCWS: 1,1,0,0,1,0,0\r\nOK");
        assertEquals(Arrays.asList("AT+XGENDATA", "AT+XNRTCWS?", "AT+XNRTCWS=2,0",
                "AT+XNRTCWS=2,,,,0"), mOem.getCommands());
    }

    @Test
    public void aThreateningBandGivesTheSafeChannelsOnce() throws Exception {
        bootWithModemUp("XMM7260", "+XNRTCWS: 1,0,0,0,0\r\nOK");
        mOem.setResponse("AT+XREG?", XREG_BAND_7);
        // XREG? is answered before the start, so band 7 is already registered when Wi-Fi comes up.
        start(Process.WIFI_UID, CsmContext.CSM_ID_WIFI);
        assertEquals(Arrays.asList("configureWlanRTCoex", "setRTCoexMode 1 8191"), mWifi.getCalls());
        assertTrue(mOem.getCommands().contains("AT+XNRTCWS=2,1,0"));
        // Bluetooth starts under SYSTEM_UID, one of the UIDs the service accepts.
        start(Process.SYSTEM_UID, CsmContext.CSM_ID_BT);

        // The first report gives one Wi-Fi intent with bitmap 0x383F. getWifiSafeChannelBitmap and
        // the Wi-Fi manager's setSafeChannel see the same value.
        report(SAFE_RANGES);
        assertEquals(1, mWifiChannels.size());
        assertEquals(0x383F, extra(mWifiChannels, CsmCoexMgr.COEX_SAFECHANNELS_EXTRA, 1)
                .getInt(CsmCoexMgr.COEX_SAFECHANNELS_WIFI_KEY));
        assertTrue(mWifi.getCalls().contains("setSafeChannel " + 0x383F));
        assertEquals(0x383F, mCsm.getWifiSafeChannelBitmap());
        Bundle bt = extra(mBtChannels, CsmCoexMgr.COEX_SAFECHANNELS_EXTRA, 1);
        assertEquals(2410, bt.getInt(CsmCoexMgr.COEX_SAFECHANNELS_BT_MIN_KEY));
        assertEquals(2470, bt.getInt(CsmCoexMgr.COEX_SAFECHANNELS_BT_MAX_KEY));

        // An identical second report sends no new intent on either action, so unchanged ranges are
        // not broadcast again.
        report(SAFE_RANGES);
        assertEquals(1, mWifiChannels.size());
        assertEquals(1, mBtChannels.size());
    }

    @Test
    public void aSafeBandOrAnInactiveLteMakesAllChannelsSafe() throws Exception {
        bootWithModemUp("XMM7260", "+XNRTCWS: 1,0,0,0,0\r\nOK");
        mOem.setResponse("AT+XREG?", "+XREG: 2,1,7,BAND_LTE_3\r\nOK");
        start(Process.WIFI_UID, CsmContext.CSM_ID_WIFI);
        start(Process.SYSTEM_UID, CsmContext.CSM_ID_BT);
        // With band 3, the starts alone already broadcast a bitmap of 0 and the range 2402 to
        // 2480. The default of -1 keeps a missing key from passing as 0.
        assertEquals(0, extra(mWifiChannels, CsmCoexMgr.COEX_SAFECHANNELS_EXTRA, 1)
                .getInt(CsmCoexMgr.COEX_SAFECHANNELS_WIFI_KEY, -1));
        Bundle bt = extra(mBtChannels, CsmCoexMgr.COEX_SAFECHANNELS_EXTRA, 1);
        assertEquals(2402, bt.getInt(CsmCoexMgr.COEX_SAFECHANNELS_BT_MIN_KEY));
        assertEquals(2480, bt.getInt(CsmCoexMgr.COEX_SAFECHANNELS_BT_MAX_KEY));
        assertTrue(mWifi.getCalls().contains("setSafeChannel 0"));

        // XREG? switches to band 7 before the report, so the report's ranges now apply and give
        // 0x383F.
        mOem.setResponse("AT+XREG?", XREG_BAND_7);
        report(SAFE_RANGES);
        assertEquals(0x383F, mCsm.getWifiSafeChannelBitmap());
        // The same Wi-Fi ranges with a first value of 0 clear the bitmap to 0 even under band 7,
        // and 0 is passed on to the Wi-Fi manager.
        report("+XNRTCWSI: 0,2450,2495,2410,2470,0,0,0,0");
        assertEquals(0, mCsm.getWifiSafeChannelBitmap());
        assertEquals("setSafeChannel 0", mWifi.getCalls().get(mWifi.getCalls().size() - 1));
    }

    @Test
    public void bluetoothRtControlFollowsTheLteFrame() throws Exception {
        bootWithModemUp("XMM7260", "+XNRTCWS: 1,0,0,0,0\r\nOK");
        // Under band 41, starting both radios turns RT control on and sends a frame configuration
        // with one period of 10000.
        mOem.setResponse("AT+XREG?", "+XREG: 2,1,7,BAND_LTE_41\r\nOK");
        start(Process.WIFI_UID, CsmContext.CSM_ID_WIFI);
        start(Process.SYSTEM_UID, CsmContext.CSM_ID_BT);
        assertEquals(Arrays.asList(CsmCoexMgr.COEX_RT_STATE_ON), rtStates(mRtControls));
        Bundle fdd = extra(mFrames, CsmCoexMgr.COEX_EXT_FRAME_CONFIG_EXTRA, 1);
        assertEquals(1, fdd.getByte(CsmCoexMgr.COEX_EXT_FRAME_CONFIG_NUMBER_PERIOD));
        assertArrayEquals(new int[] {10000},
                fdd.getIntArray(CsmCoexMgr.COEX_EXT_FRAME_CONFIG_PERIOD_DURATION));

        // TDD_CONFIG_1 turns the frame into seven typed periods; the RT state goes off and then
        // back on, so the list reads [1, 0, 1].
        report(TDD_CONFIG_1);
        Bundle tdd = extra(mFrames, CsmCoexMgr.COEX_EXT_FRAME_CONFIG_EXTRA, 1);
        assertEquals(7, tdd.getByte(CsmCoexMgr.COEX_EXT_FRAME_CONFIG_NUMBER_PERIOD));
        assertArrayEquals(new int[] {1416, 416, 2166, 2416, 416, 2166, 1000},
                tdd.getIntArray(CsmCoexMgr.COEX_EXT_FRAME_CONFIG_PERIOD_DURATION));
        assertArrayEquals(new byte[] {0, 3, 1, 0, 3, 1, 0},
                tdd.getByteArray(CsmCoexMgr.COEX_EXT_FRAME_CONFIG_PERIOD_TYPE));
        assertEquals(Arrays.asList(1, 0, 1), rtStates(mRtControls));

        // calls marks where this step's Wi-Fi calls begin, so only the calls made by the next
        // report are checked.
        int calls = mWifi.getCalls().size();
        // TDD_CONFIG_2 leaves RT control off: state 0 is broadcast and Wi-Fi is set to mode 0 with
        // 8191.
        report(TDD_CONFIG_2);
        assertEquals(Arrays.asList(1, 0, 1, 0), rtStates(mRtControls));
        assertTrue(mWifi.getCalls().subList(calls, mWifi.getCalls().size()).contains("setRTCoexMode 0 8191"));
        calls = mWifi.getCalls().size();
        // Repeating TDD_CONFIG_2 broadcasts no RT state and makes no RTCoex call, so an unchanged
        // configuration is not applied again.
        report(TDD_CONFIG_2);
        assertEquals(Arrays.asList(1, 0, 1, 0), rtStates(mRtControls));
        assertFalse(mWifi.getCalls().subList(calls, mWifi.getCalls().size()).toString().contains("RTCoex"));
        int frames = mFrames.size();
        // Going back to configuration 1 turns RT on again, sets Wi-Fi mode 1 and sends a new frame
        // configuration.
        report(TDD_CONFIG_1);
        assertTrue(mWifi.getCalls().subList(calls, mWifi.getCalls().size()).contains("setRTCoexMode 1 8191"));
        assertEquals(CsmCoexMgr.COEX_RT_STATE_ON, (int) rtStates(mRtControls).get(mRtControls.size() - 1));
        assertTrue(mFrames.size() > frames);
    }

    @Test
    public void noRtCoexPropertyKeepsRtCoexOff() throws Exception {
        // The property is set before boot. With it, neither RT control intents nor RTCoex calls
        // happen even under a TDD report.
        SystemProperties.set("persist.service.cwsmgr.nortcoex", "1");
        bootWithModemUp("XMM7260", "+XNRTCWS: 1,0,0,0,0\r\nOK");
        mOem.setResponse("AT+XREG?", "+XREG: 2,1,7,BAND_LTE_41\r\nOK");
        start(Process.WIFI_UID, CsmContext.CSM_ID_WIFI);
        start(Process.SYSTEM_UID, CsmContext.CSM_ID_BT);
        report(TDD_CONFIG_1);
        assertTrue(mRtControls.isEmpty());
        assertFalse(mWifi.getCalls().toString().contains("RTCoex"));
    }

    @Test
    public void onXmm7160TheConnectedChannelDecidesTheWifiRtMode() throws Exception {
        // On XMM7160, starting Wi-Fi only configures RT coex; the mode comes later, from the
        // report and from the connected channel.
        bootWithModemUp("XMM7160", "+XNRTCWS: 1,0,0,0,0,0,0\r\nOK");
        mOem.setResponse("AT+XREG?", XREG_BAND_7);
        start(Process.WIFI_UID, CsmContext.CSM_ID_WIFI);
        assertEquals(Arrays.asList("configureWlanRTCoex"), mWifi.getCalls());

        report(SAFE_RANGES);
        // With nothing connected yet, the report sets mode 0 and passes the bitmap 0x383F as the
        // second argument.
        assertTrue(mWifi.getCalls().contains("setRTCoexMode 0 " + 0x383F));

        ScanResult accessPoint = new ScanResult();
        accessPoint.BSSID = "00:11:22:33:44:55";
        accessPoint.frequency = 2412;
        // The scan result ties the BSSID in the connect intent to 2412, which is channel 1;
        // connecting there switches the mode to 1.
        mWifi.setScanResults(Arrays.asList(accessPoint));
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected)
                .putExtra(WifiManager.EXTRA_BSSID, "00:11:22:33:44:55"));
        // The mode call is second to last, so one more Wi-Fi call follows it within this step.
        assertEquals("setRTCoexMode 1 " + 0x383F, mWifi.getCalls().get(mWifi.getCalls().size() - 2));

        // A P2P group on 2462 switches the mode back to 0 with the same bitmap.
        WifiP2pGroup group = new WifiP2pGroup();
        group.setFrequency(2462);
        send(new Intent("android.net.wifi.p2p.CONNECTION_STATE_CHANGE")
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected)
                .putExtra("p2pGroupInfo", group));
        assertEquals("setRTCoexMode 0 " + 0x383F, mWifi.getCalls().get(mWifi.getCalls().size() - 2));
    }

    @Test
    public void airplaneModeRegistrationChangesAndShortReports() throws Exception {
        bootWithModemUp("XMM7260", "+XNRTCWS: 1,0,0,0,0\r\nOK");
        mOem.setResponse("AT+XREG?", XREG_BAND_7);
        // sent marks the command count, so the later checks see only new commands.
        int sent = mOem.getCommands().size();
        // A report carrying only two range values leads to no AT command.
        report("+XNRTCWSI: 1,2450,2495");
        assertEquals(sent, mOem.getCommands().size());

        // In airplane mode, a band indication without extras leads to no command.
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        send(new Intent("intel.intent.action.ACTION_REG_STATUS_AND_BAND_IND"));
        assertEquals(sent, mOem.getCommands().size());

        int bandIndRequests = mOem.getBandIndRequests().size();
        // Leaving airplane mode makes one more band-reporting request, and AT+XNRTCWS? is the
        // first new command.
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertEquals(bandIndRequests + 1, mOem.getBandIndRequests().size());
        assertEquals("AT+XNRTCWS?", mOem.getCommands().get(sent));

        // A band indication carrying regStatus and a band leads to an XREG? query after the
        // XNRTCWS? one.
        send(new Intent("intel.intent.action.ACTION_REG_STATUS_AND_BAND_IND")
                .putExtra("regStatus", 1).putExtra("band", "BAND_LTE_7"));
        assertTrue(mOem.getCommands().subList(sent + 1, mOem.getCommands().size())
                .contains("AT+XREG?"));
    }
}
