/*
 * Coordinates LTE, Wi-Fi and Bluetooth coexistence for one process: a singleton sends AT commands
 * to the modem through CsmATCmdMgr's sender and parser, and passes safe-channel, real-time (RT)
 * coex and external-frame settings to the Wi-Fi stack (by reflection on WifiManager) and to
 * Bluetooth (as intents sent through CsmUtil.csmBroadcastIntent). getInstance builds it. The
 * constructor learns the modem version, binds the OEM telephony service and registers
 * CoexBroadcastReceiver, whose intent handlers then drive all later work. Modem notifications fill
 * NRTInfo and the +XNRTCWS? query fills NRTState. configureCoex turns these, plus framework-side
 * fields such as mWifiActive, mBtActive and the safe ranges, into broadcasts; subscribeToNRTEvents
 * then sends the modem only the settings that differ. Static fields (modem version, query
 * positions, RT-disable flags) are shared by the whole process, and the constructor sets them
 * before it registers the receiver.
 */
package com.intel.cws.cwsservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.intel.internal.telephony.OemTelephony.IOemTelephony;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Only one instance exists per process, created through getInstance; the constructor is private.
 */
public class CsmCoexMgr {
    /**
     * Exact trimmed reply that doNRTReporting and subscribeToNRTEvents accept as success for a set
     * command.
     */
    static final String MODEM_CMD_SUCCESS = "OK";
    static final String MODEM_CMD_FAILURE = "ERROR";
    /**
     * Index of the response name in each token array produced by mParser; every dispatch in this
     * class compares this token first.
     */
    static final int MODEM_CMD_POS = 0;
    static final String MODEM_DEVICE_DIAG_METRICS = "+XMETRIC";
    /**
     * Sent once by getModemVersion; the answer is searched for the XMM7160 or XMM7260 substrings
     * to pick mModemVersion.
     */
    final static String MODEM_VERSION_QUERY_CMD = "AT+XGENDATA";
    static final String MODEM_UNKNOWN = "unknown";
    static final String MODEM_XMM7160 = "XMM_7160";
    static final String MODEM_XMM7260 = "XMM_7260";
    /**
     * Static and filled once by getModemVersion. Any value other than MODEM_XMM7160, including
     * MODEM_UNKNOWN, selects the non-7160 command layouts and range rules throughout this class.
     */
    private static String mModemVersion = MODEM_UNKNOWN;

    // +XNRTCWS related strings
    final static String NRT_MODEM_CMD = "AT+XNRTCWS=";
    final static String NRT_MODEM_QUERY_CMD = "AT+XNRTCWS?";
    /**
     * Configuration commands append positional fields after this prefix, and fields this class
     * does not want to set are left empty between commas. For example, AT+XNRTCWS=2,,,1 carries a
     * value only after the third comma.
     */
    final static String NRT_ENABLE_CMD = "AT+XNRTCWS=2";
    final static String NRT_MODEM_QUERY_RESP  = "+XNRTCWS";
    /**
     * doBroadcastWork compares the first token of a parsed unsolicited notification with this name
     * and then reads its fields by the NRT_URC_* positions.
     */
    final static String NRT_MODEM_URC = "+XNRTCWSI";

    /**
     * Fixed positions in the parsed +XNRTCWS? answer (index 0 holds the response name) that are
     * the same for every modem version.
     */
    private static final int NRT_QUERY_NRT_ACTIVE = 1;
    private static final int NRT_QUERY_WLAN_ACTIVE = 2;

    /**
     * Query layout for modems other than MODEM_XMM7160: minimum token count and field positions,
     * where -1 marks fields this layout does not carry. For MODEM_XMM7160 the constructor
     * overwrites all six (8 tokens, safe-rx fields at 3 and 6), which is why they are static but
     * not final.
     */
    private static int sNRTQueryParams = 6;
    private static int sNRTQueryWlanSafeRx = -1;
    private static int sNRTQueryWlanBandwidth = 3;
    private static int sNRTQueryBtActive = 4;
    private static int sNRTQueryBtSafeRx = -1;
    private static int sNRTQueryWlanCenterFreq = 5;

    private static final int NRT_URC_LTE_ACTIVE = 1;
    private static final int NRT_URC_WLAN_SAFERXMIN = 2;
    private static final int NRT_URC_WLAN_SAFERXMAX = 3;
    private static final int NRT_URC_BT_SAFERXMIN = 4;
    private static final int NRT_URC_BT_SAFERXMAX = 5;
    // The bitmap is not mandatory
    private static final int NRT_URC_NR_PARAMS_MINIMUM = 9;

    /**
     * Read form of the registration query used by isLteThreateningBandAccordingToXreg.
     * RESP_NETWORK_REGISTRATION_CMD is the first token of both its answer and the +XREG
     * notification handled in doBroadcastWork.
     */
    static final String READ_NETWORK_REGISTRATION_CMD = "AT+XREG?";
    static final String RESP_NETWORK_REGISTRATION_CMD = "+XREG";

    // Indexes on the parsing of +XMETRIC diag commands
    static final int MODEM_ACT_POS = 3;
    static final int MODEM_BAND_POS = 4;

    static final int SLEEP_ONE_SEC = 1000;
    private final static String TAG = "CWS_SERVICE_MGR-CoexMgr";
    /**
     * DEBUG is true when either DEBUG or VERBOSE logging is enabled for TAG, and it is evaluated
     * once when the class loads.
     */
    private final static boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG) ||
            Log.isLoggable(TAG, Log.VERBOSE);
    private final static boolean VERBOSE = Log.isLoggable(TAG, Log.VERBOSE);

    /**
     * Singleton slot written by getInstance; later calls return it whatever context they pass.
     */
    private static CsmCoexMgr mInstance = null;

    /**
     * Safe-channel bitmaps use bit (n-1) for 2.4 GHz channel n, and a set bit means unsafe, so 0
     * reports every channel as safe.
     */
    static final int WIFI_ALL_SAFECHANNELS = 0;  //no interference
    static final int WIFI_LOWER_CHANNEL = 1;    // 2.4GHz
    static final int WIFI_UPPER_CHANNEL = 14;
    /**
     * Evaluates to 14, one channel per entry of WIFI_CENTER_FREQ.
     */
    static final int WIFI_NROF_CHANS = (WIFI_UPPER_CHANNEL-WIFI_LOWER_CHANNEL+1);
    static final int WIFI_ALL_UNSAFECHANNELS = 8191;
    /**
     * Bounds for frequency-to-channel mapping: frequencyToWifiChannel and
     * frequencyToWifiChannelFineGrained return 0 outside 2401..2495, and
     * frequencyToWifiChannelBitmap clamps to these bounds. isLteThreateningBandUsed treats a WLAN
     * safe range covering both bounds as unrestricted.
     */
    static final int WIFI_LOW_FREQ = 2401;
    static final int WIFI_HI_FREQ = 2495;
    // Useful actual frequency ranges where 802.11 signal energy is present
    static final int WIFI_RX_MIN = 2400;
    static final int WIFI_RX_MAX = 2499;
    /**
     * Full Bluetooth range, reported as safe by setSafe and configureCoex when LTE is not in a
     * threatening band. It is also the span a BT safe range must cover to count as unrestricted.
     */
    static final int BT_LOW_FREQ = 2402;
    static final int BT_HI_FREQ = 2480;
    /**
     * Entry i is the center frequency of channel i+1, so 2437 maps to channel 6 and 2484 to
     * channel 14. All three channel helpers index this table.
     */
    private static final int[] WIFI_CENTER_FREQ = {2412, 2417, 2422, 2427, 2432, 2437, 2442,
                                                   2447, 2452, 2457, 2462, 2467, 2472, 2484};


    /**
     * Values of btRtControl.mState and of the COEX_RT_STATE extra sent to Bluetooth.
     */
    public static final int COEX_RT_STATE_OFF = 0;
    public static final int COEX_RT_STATE_ON = 1;

    /**
     * The extra-frame, safe-channel and RT-control actions are sent with one Bundle, stored under
     * COEX_EXT_FRAME_CONFIG_EXTRA, COEX_SAFECHANNELS_EXTRA or COEX_RT_CONTROL_EXTRA respectively.
     * The _WF safe-channel action carries the Wi-Fi bitmap, and the plain one carries the BT
     * range.
     */
    public static final String ACTION_COEX_EXT_FRAME_CONFIG = "intel.intent.action.ACTION_COEX_EXT_FRAME_CONFIG";
    public static final String ACTION_COEX_SAFECHANNELS_INFO_WF = "intel.intent.action.ACTION_COEX_SAFECHANNELS_INFO_WF";
    public static final String ACTION_COEX_SAFECHANNELS_INFO = "intel.intent.action.ACTION_COEX_SAFECHANNELS_INFO";
    public static final String ACTION_COEX_MWS_SIGNALING = "intel.intent.action.ACTION_COEX_MWS_SIGNALING";
    public static final String ACTION_COEX_RT_CONTROL = "intel.intent.action.ACTION_COEX_RT_CONTROL";

    public static final String COEX_SAFECHANNELS_EXTRA = "CoexSafechannels";
    public static final String COEX_MWS_SIGNALING_EXTRA = "CoexMwsSignaling";
    public static final String COEX_EXT_FRAME_CONFIG_EXTRA = "CoexExtFrameConfig";
    public static final String COEX_RT_CONTROL_EXTRA = "CoexRtControl";

    /**
     * COEX_SAFECHANNELS_WIFI_KEY holds the channel bitmap (set bit = unsafe); the BT min/max keys
     * hold the lower and upper frequency of the safe BT range.
     */
    public static final String COEX_SAFECHANNELS_WIFI_KEY = "CoexSafechannelsWifi";
    public static final String COEX_SAFECHANNELS_BT_MIN_KEY = "CoexMinFreqBt";
    public static final String COEX_SAFECHANNELS_BT_MAX_KEY = "CoexMaxFreqBt";

    /**
     * Keys of the external-frame Bundle. Duration, offset and jitter are ints and the period count
     * is a byte; the per-period durations (int[]) and types (byte[] of LTE_OFDM_Timings.PT*
     * values) have that many entries.
     */
    public static final String COEX_EXT_FRAME_CONFIG_DURATION = "ExtFrameDuration";
    public static final String COEX_EXT_FRAME_CONFIG_OFFSET = "ExtFrameOffset";
    public static final String COEX_EXT_FRAME_CONFIG_JITTER = "ExtFrameJitter";
    public static final String COEX_EXT_FRAME_CONFIG_NUMBER_PERIOD = "ExtFrameNumPeriod";
    public static final String COEX_EXT_FRAME_CONFIG_PERIOD_DURATION = "ExtFramePeriodDuration";
    public static final String COEX_EXT_FRAME_CONFIG_PERIOD_TYPE = "ExtFramePeriodType";

    public static final String COEX_MWS_SIGNALING_PARAMS = "MwsSignalingParameters";

    /**
     * Keys filled from mBtRtCtrl by broadcastBtRtControl; the channel type carries
     * CHANNEL_TYPE_TDD or CHANNEL_TYPE_FDD.
     */
    public static final String COEX_RT_STATE = "CoexRtState";
    public static final String COEX_RT_RX_CENTER_FREQUENCY = "CoexRtRxCenterFrequency";
    public static final String COEX_RT_TX_CENTER_FREQUENCY = "CoexRtTxCenterFrequency";
    public static final String COEX_RT_RX_CHANNEL_BANDWITH = "CoexRtRxChannelBandwith";
    public static final String COEX_RT_TX_CHANNEL_BANDWITH = "CoexRtTxChannelBandwith";
    public static final String COEX_RT_CHANNEL_TYPE = "CoexRtChannelType";

    /**
     * Codes sent to the modem as the WLAN bandwidth field; mWifiBandwidth keeps the 20 MHz value
     * because nothing in this class reassigns it.
     */
    static final int WLAN_BANDWIDTH_20MHZ = 0;
    static final int WLAN_BANDWIDTH_40MHZ = 1;
    static final int WLAN_BANDWIDTH_80MHZ = 2;

    /**
     * Bit flags for reset and setSafe; WIFI_BT (3) selects both radios at once.
     */
    private static final int WIFI = 1;
    private static final int BT   = 2;
    private static final int WIFI_BT = 3;

    /**
     * Values stored in mIsModemUp.
     */
    private static final boolean IS_UP = true;
    private static final boolean IS_DOWN = false;

    /**
     * Tri-state shared by activity, safe-rx, range and bitmap fields. Because -1 also means
     * unknown, a value of -1 parsed from the modem cannot be told apart from a missing one.
     */
    private static final int IS_UNKNOWN = -1;
    private static final int IS_DISABLED = 0;
    private static final int IS_ENABLED = 1;

    private static final int IS_NOT_SAFE = 0;
    private static final int IS_SAFE = 1;

    public static final int CHANNEL_TYPE_TDD = 0;
    public static final int CHANNEL_TYPE_FDD = 1;

    /**
     * Set in the constructor. It stays null if the service never appears, and
     * enableStatusBandReporting then does nothing.
     */
    private IOemTelephony mOemPhoneService = null;

    /**
     * Fetched in the constructor; each reflection helper fetches it again if it is still null.
     */
    private WifiManager mWifiManager = null;

    public CoexBroadcastReceiver mCoexReceiver = null;

    /**
     * mParser splits modem text into tokens, with the response name at index 0. mSender sends a
     * command and returns the modem's reply, which callers check for null and for OK. Both are
     * inner instances bound to mATMgr.
     */
    public CsmATCmdMgr mATMgr = null;
    public CsmATCmdMgr.ATParser mParser = null;
    public CsmATCmdMgr.ATSender mSender = null;
    private Context mContext = null;

    /**
     * Last Wi-Fi safe-channel bitmap computed or sent. It stays IS_UNKNOWN until configureCoex
     * computes one, and reset(WIFI) puts it back to IS_UNKNOWN so the next computation is
     * broadcast again.
     */
    private int mSafeChannels = IS_UNKNOWN;
    /**
     * Last BT safe range broadcast; configureCoex broadcasts again only when
     * getBTUnifiedRangeMin/Max differ from these values.
     */
    private int mBTUnifiedRangeMin = IS_UNKNOWN;
    private int mBTUnifiedRangeMax = IS_UNKNOWN;
    /**
     * Framework view of radio activity (0 or 1), taken from the CSM client bitmask;
     * subscribeToNRTEvents pushes it to the modem when NRTState disagrees.
     */
    private int mWifiActive = IS_DISABLED;
    private int mBtActive = IS_DISABLED;
    /**
     * Terminal preference: 1 when the current channel is safe, 0 when it is not, IS_UNKNOWN before
     * evaluation. mWifiSafeRx also selects the WLAN RT mode through EnableWlanRTCoexMode, and both
     * values are sent only to a MODEM_XMM7160 modem.
     */
    private int mWifiSafeRx = IS_UNKNOWN;
    private int mBtSafeRx = IS_UNKNOWN;
    private int mWifiBandwidth = WLAN_BANDWIDTH_20MHZ;
    /**
     * Set when configureCoex runs while the modem is down; the CSM connection handler runs
     * configureCoex again once the modem is up and this flag is still set.
     */
    private boolean mNeedConfigureCoex;

    private NRTInfo mNRTInfo = null;
    private NRTState mNRTState = null;
    private ATCmdATXREG mATXREG = null;

    /**
     * mIsAirPlaneMode blocks modem-up handling in the CSM connection path, and mIsModemUp decides
     * whether configureCoex acts now or defers.
     */
    private boolean mIsAirPlaneMode = false;
    private boolean mIsModemUp = false;
    /**
     * Registration status (1 registered, 0 not, -1 unknown) and band string. They are written by
     * the registration intent and by the +XREG? read, and getModemState maps the status.
     */
    private int mRegistrationStatus = IS_UNKNOWN;
    private String mRegistrationBand = "";

    /**
     * Static master switch for RT coex. It is set from COEX_DISABLE_RT_PROP at construction and
     * toggled by handleLowUlSFWorkaround; while true, the RT helpers and BT RT broadcasts return
     * without acting.
     */
    private static boolean mCoexDisableRT = false;
    //Set only when mCoexDisableRT = true. Indicates this feature is
    //deactivated by the low UL subframe workaround, not on user request.
    private static boolean sCoexRToffForWA = false;

    /**
     * After a failed first lookup, the constructor tries this many more times, sleeping
     * SLEEP_ONE_SEC after each miss.
     */
    static final int MAX_GETSERVICE_RETRIES = 5;

    // OEM specific vars
    private static final String COEX_DISABLE_RT_PROP = "persist.service.cwsmgr.nortcoex";
    // +XNRTCWSI parameter indexes
    private static final int NRT_URC_TDD_SPECIAL_SUBFRAME_NUMBER = 15;
    /**
     * Positions of optional +XNRTCWSI fields. The WLAN powers occupy tokens 18..30 (13 values) and
     * the BT powers 31..45 (15 values), so the two runs sit next to each other.
     */
    private static final int NRT_URC_NUM_WLAN_SAFE_TX_POWER = 16;
    private static final int NRT_URC_NUM_BT_SAFE_TX_POWER = 17;
    private static final int NRT_URC_WLAN_SAFE_TX_POWERS = 18;
    private static final int NRT_URC_BT_SAFE_TX_POWERS = 31;

    /**
     * Position of the packed subframe bitmap: 2 bits per subframe for NRT_URC_LTE_BITMAP_SIZE (10)
     * subframes.
     */
    private static final int NRT_URC_LTE_BITMAP = 10;
    private static final int NRT_URC_LTE_BITMAP_SIZE = 10;

    private static final int NRT_URC_WLAN_SAFE_TX_FREQ_MIN = 11;
    private static final int NRT_URC_WLAN_SAFE_TX_FREQ_MAX = 12;
    private static final int NRT_URC_BT_SAFE_TX_FREQ_MIN = 13;
    private static final int NRT_URC_BT_SAFE_TX_FREQ_MAX = 14;

    private static final int NRT_URC_WLAN_SAFE_TX_POWERS_SIZE = 13;
    private static final int NRT_URC_BT_SAFE_TX_POWERS_SIZE = 15;

    /**
     * SPS fields sit at positions 6..9. Position 9 lies past the mandatory minimum, so it is read
     * only when the notification has that many tokens.
     */
    private static final int NRT_URC_LTE_SPS_START_STOP = 6;
    private static final int NRT_URC_LTE_SPS_PERIOD = 7;
    private static final int NRT_URC_LTE_SPS_DURATION = 8;
    private static final int NRT_URC_LTE_SPS_INITAL_OFFSET = 9;

    //Constructor as private
    private CsmCoexMgr(Context context) {
        // Order matters. The RT property and state objects come first, the AT sender must exist
        // before getModemVersion, the version must be known before the query positions are set,
        // and the receiver is registered last, so intents arrive only after the rest is set up.
        Log.i(TAG, "CsmCoexMgr constructor");
        String coexRTState = SystemProperties.get(COEX_DISABLE_RT_PROP);
        // Only the value 1 (after trimming) disables RT coex; any other value leaves the static
        // flag unchanged.
        if (coexRTState.trim().equals("1")) {
            mCoexDisableRT = true;
        }
        mNRTInfo = new NRTInfo();
        mNRTState = new NRTState();
        mATXREG = new ATCmdATXREG();

        // BT RT starts OFF, with zero frequencies and bandwidths and FDD as both the configured
        // and current channel type. The frequencies and bandwidths are never changed afterwards in
        // this class.
        mBtRtCtrl = new btRtControl(COEX_RT_STATE_OFF, 0, 0, 0, 0, CHANNEL_TYPE_FDD);

        mContext = context;

        // Register AT+XGENDATA command
        mATMgr = CsmATCmdMgr.getInstance(mContext);

        // Connect parser to ATMgr to parse response before broadcast it
        mParser =  mATMgr.new ATParser();

        // Connect sender to ATMgr to send commands to modem
        mSender =  mATMgr.new ATSender();

        // Get modem version on boot up.
        getModemVersion();

        // A MODEM_XMM7160 +XNRTCWS? answer has two extra safe-rx fields, so every later position
        // shifts. With an unknown version the non-7160 layout stays in place.
        if(mModemVersion.equals(MODEM_XMM7160)){
            sNRTQueryParams = 8;
            sNRTQueryWlanSafeRx = 3;
            sNRTQueryWlanBandwidth = 4;
            sNRTQueryBtActive = 5;
            sNRTQueryBtSafeRx = 6;
            sNRTQueryWlanCenterFreq =7;
        }

        // acquire a handle to the OemTelephony service
        mOemPhoneService = IOemTelephony.Stub.asInterface(ServiceManager.getService("oemtelephony"));
        // If the first lookup fails, up to MAX_GETSERVICE_RETRIES more lookups follow, with a
        // one-second sleep after each miss, so about five seconds at most. After an interrupt the
        // flag is restored, so the remaining sleeps throw at once and the retries run back to
        // back.
        if (null == mOemPhoneService) {
            // Telephony service is not ready yet. Sleep for the specific amount
            // of times, try to get the handle. Else, bail!
            int retryNumber;
            for (retryNumber = MAX_GETSERVICE_RETRIES; retryNumber > 0; retryNumber--) {
                mOemPhoneService = IOemTelephony.Stub.asInterface(ServiceManager.getService("oemtelephony"));
                if (null != mOemPhoneService) {
                    break;
                }
                try {
                    if (DEBUG) Log.d(TAG, "Telephony service not ready, sleeping");
                    Thread.sleep(SLEEP_ONE_SEC);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupted exception was thrown, restoring interrupt\n");
                    // If we are interrupted, restore the status now.
                    Thread.currentThread().interrupt();
                }
            }

            // Check if we got the handle
            if (null == mOemPhoneService) {
                Log.e(TAG, "Failed to acquire IOemTelephony interface handle\n");
                // Returning here skips the Wi-Fi manager, the airplane-mode read, status reporting
                // and receiver creation, so this instance then receives no intents at all.
                return;
            }
        }
        // Setting up Wifi manager Service
        try {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager == null) {
                 if (DEBUG) Log.d(TAG, "CsmCoexMgr can not get Wifi manager Service");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception in getSystemService: " + ex.getMessage());
        }

        // Initial airplane state read from global settings; later changes come through
        // ACTION_AIRPLANE_MODE_CHANGED.
        mIsAirPlaneMode = Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        if (DEBUG) Log.d(TAG, "CsmCoexMgr - mIsAirPlaneMode is " + mIsAirPlaneMode);

        // Enable status and reg band reporting.
        enableStatusBandReporting(true);

        // register for CSM intents
        mCoexReceiver = new CoexBroadcastReceiver();
    }

    /**
     * Owns the registered BroadcastReceiver and the Wi-Fi/P2P channel tracking. Its handlers and
     * helpers read and write the outer manager's state directly, so coex decisions triggered by
     * intents run inside onReceive.
     */
    private class CoexBroadcastReceiver {
        private String mResponse = null;
        /**
         * Last CSM client bitmask; the CsmContext.CSM_ID_MODEM, CSM_ID_WIFI and CSM_ID_BT bits are
         * tested.
         */
        private byte mCsmCltState = 0;
        private IntentFilter mBroadFilter = null;
        private List<ScanResult> mScanResult = null;
        /**
         * mWifiChannel is the 2.4 GHz channel of the current station or P2P link, or 0 when
         * unknown or disconnected. Both link types write it, so the latest event wins, and
         * configureCoex tests its bit in the safe-channel bitmap.
         */
        private int mFrequency = 0;
        private int mWifiChannel = 0;

        private final BroadcastReceiver coexBroadcastMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver received intent: " + intent);

                // Entering airplane mode only marks the modem down, which makes configureCoex
                // defer. Leaving it re-enables status reporting and, if the modem was down,
                // resubscribes to NRT events before marking the modem up.
                if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
                    // The state extra defaults to false, so an intent without it is handled as
                    // leaving airplane mode.
                    mIsAirPlaneMode = intent.getBooleanExtra("state", false);
                    Log.i(TAG, "CoexBroadcastReceiver got Airplane Mode " + mIsAirPlaneMode);
                    if (mIsAirPlaneMode) {
                        mIsModemUp = IS_DOWN;
                    } else {
                        //First enable Status and reg band reporting.
                        enableStatusBandReporting(true);
                        // RT mode is enabled here only for modems other than MODEM_XMM7160; for
                        // that modem, WLAN RT follows the safe-rx evaluation in configureCoex
                        // instead.
                        if (mIsModemUp == IS_DOWN) {
                            // Subscribe coex events, based on wifi or bt state
                            if (!subscribeToNRTEvents()) {
                                Log.e(TAG, "Failed to subscribe to NRT Events after CSM connection changed\n");
                            }

                            //Update the local modem connection state.
                            mIsModemUp = IS_UP;

                            //Some initial conf to be done on boot.
                            if (!mModemVersion.equals(MODEM_XMM7160)) {
                                //Enable the RT state on boot up, If Wifi is set.
                                EnableRTCoexMode();
                            }
                        }
                    }
                }

                // Modem notifications arrive as text in the CoexInfo extra, are split by mParser
                // and passed to doBroadcastWork; a null parse result is dropped.
                if ("intel.intent.action.ACTION_COEX_INFO".equals(intent.getAction())) {
                    if (mParser == null) {
                        Log.e(TAG, "CoexBroadcastReceiver - mParser is null");
                        return;
                    }
                    // Here extra bundle not used
                    mResponse = intent.getStringExtra("CoexInfo");
                    Log.i(TAG, "CoexBroadcastReceiver got : " + mResponse);
                    String[] parsedResponse = mParser.parseString(mResponse);
                    if (parsedResponse != null) {
                        doBroadcastWork(parsedResponse);
                    }
                }

                // regStatus defaults to IS_UNKNOWN when missing. Every indication runs
                // configureCoex again, which only sets mNeedConfigureCoex while the modem is down.
                if ("intel.intent.action.ACTION_REG_STATUS_AND_BAND_IND".equals(intent.getAction())) {
                   mRegistrationStatus = intent.getIntExtra("regStatus", IS_UNKNOWN);
                   Log.i(TAG, "CoexBroadcastReceiver got modem status: " + mRegistrationStatus);
                   mRegistrationBand = intent.getStringExtra("band");
                   Log.i(TAG, "CoexBroadcastReceiver got modem band: " + mRegistrationBand);

                   configureCoex();
                }

                if (CsmContext.CSM_CONNECTION_UPDATE_INTENT.equals(intent.getAction())) {
                    int setWifi = 0;
                    int setBt = 0;

                    // Cleared before the read so that a missing extra yields 0, which is handled
                    // as modem down with both radios off.
                    mCsmCltState = 0;

                    mCsmCltState = intent.getByteExtra(CsmContext.CSM_CONNECTION_CHANGED, mCsmCltState);

                    // modem client bit
                    if ((mCsmCltState & CsmContext.CSM_ID_MODEM) != 0) {
                        Log.i(TAG, "CoexBroadcastReceiver got Modem UP");

                        if (!mIsAirPlaneMode) {
                            //First enable Status and reg band reporting.
                            enableStatusBandReporting(true);
                            if (mIsModemUp == IS_DOWN) {
                                // Subscribe coex events, based on wifi or bt state
                                if (!subscribeToNRTEvents()) {
                                    Log.e(TAG, "Failed to subscribe to NRT Events after CSM connection changed\n");
                                }

                                //Update the local modem connection state.
                                mIsModemUp = IS_UP;

                                //Some initial conf to be done on boot.
                                if (!mModemVersion.equals(MODEM_XMM7160)) {
                                    //Enable the RT state on boot up, If Wifi is set.
                                    EnableRTCoexMode();
                                }
                            }
                        }
                    } else {
                        Log.i(TAG, "CoexBroadcastReceiver got Modem DOWN");
                        mIsModemUp = IS_DOWN;
                    }

                    // wifi client bit
                    if ((mCsmCltState & CsmContext.CSM_ID_WIFI) != 0) {
                        // configureWlanRTCoex runs on every update that has the Wi-Fi bit set, not
                        // only on a change; a cleared bit forgets the current Wi-Fi channel.
                        setWifi = 1;
                        configureWlanRTCoex();
                    } else {
                        mWifiChannel = 0;
                    }
                    // bt client bit
                    if ((mCsmCltState & CsmContext.CSM_ID_BT) != 0) {
                        setBt = 1;
                    }

                    if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver got state from client : "
                            + mCsmCltState + ",Wifi: " + setWifi + ", Bt: "
                            + setBt);

                    // Work happens only when an activity bit changed or a configuration is
                    // pending. Example: Wi-Fi turns off while BT is already off, so neither is
                    // enabled, and with nothing pending subscribeToNRTEvents sends wlanActive 0 to
                    // the modem and resets the Wi-Fi safe data.
                    if (mWifiActive != setWifi || mBtActive != setBt) {
                        mWifiActive = setWifi;
                        mBtActive = setBt;

                        // mIsModemUp is used directly as a boolean here because IS_UP is true.
                        if (!mModemVersion.equals(MODEM_XMM7160) && mIsModemUp) {
                            // Enable RT mode depending on Wifi state
                            EnableRTCoexMode();
                        }

                        if ((mWifiActive == IS_ENABLED) || (mBtActive == IS_ENABLED) ||
                                (mNeedConfigureCoex && mIsModemUp)) {
                            configureCoex();
                        } else if (!subscribeToNRTEvents()) {
                            Log.e(TAG, "Failed to (re)subscribe to NRT Events for WIFI and BT changes\n");
                        } else if (DEBUG) {
                            Log.d(TAG, "BT/Wifi may be off, resubscribed to NRT");
                        }

                    } else if (mNeedConfigureCoex && mIsModemUp) {
                        configureCoex();
                    }
                }
                // On connect, the group frequency is read by reflection and mapped to a channel.
                // configureCoex then runs whenever group info exists, even if the frequency could
                // not be read and the channel keeps its old value. On disconnect the channel is
                // cleared and only the modem subscription is refreshed.
                if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(intent.getAction())) {
                    Log.i(TAG,"CoexBroadcastReceiver got WifiP2pManager event");
                    NetworkInfo extraNetinfo = intent
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (DEBUG && extraNetinfo != null)
                        Log.d(TAG,"CoexBroadcastReceiver, wifi p2p clt state: "
                            + extraNetinfo.getDetailedState());
                    if (extraNetinfo != null) {
                        if ((extraNetinfo.getDetailedState()==NetworkInfo.DetailedState.CONNECTED)) {
                            if (DEBUG) Log.d(TAG,"CoexBroadcastReceiver, P2P CONNECTED");

                            WifiP2pInfo wp2pinfo = intent.getParcelableExtra("wifiP2pInfo");
                            if (wp2pinfo != null) {
                                if (DEBUG) {
                                    if (wp2pinfo.isGroupOwner) Log.d(TAG,"CoexBroadcastReceiver, this device is group owner");
                                }
                            }

                            WifiP2pGroup wp2pgroup = intent.getParcelableExtra("p2pGroupInfo");
                            if (wp2pgroup != null) {
                                {
                                    // The frequency getter is not public API, so reach it through reflection
                                    String error = null;
                                    try {
                                        Method getFrequency = wp2pgroup.getClass()
                                                .getMethod("getFrequency");
                                        Object result = getFrequency.
                                                invoke(wp2pgroup);
                                        // The reflected value is used only when it is an Integer;
                                        // otherwise mFrequency and mWifiChannel keep their
                                        // previous values.
                                        if (result instanceof Integer) {
                                            mFrequency = (int)result;
                                            mWifiChannel = frequencyToWifiChannel(mFrequency);
                                        }
                                   } catch (NoSuchMethodException e) {
                                       error = "remote method \"getFrequency\" not found";
                                   } catch (IllegalAccessException e) {
                                       error = "got an IllegalAccessException invoking \"getFrequency\"";
                                   } catch (InvocationTargetException e) {
                                       error = "got an InvocationTargetException invoking \"getFrequency\"";
                                   }

                                   if (DEBUG) {
                                        if (error == null) {
                                            Log.d(TAG,"CoexBroadcastReceiver, P2P CONNECTED on Freq:" +mFrequency+ ", Channel:" + mWifiChannel);
                                        } else {
                                            Log.e(TAG,"Failed to get P2P Frequency, "+error);
                                        }
                                   }
                                }

                                configureCoex();
                            }
                        }
                        if ((extraNetinfo.getDetailedState()==NetworkInfo.DetailedState.DISCONNECTED)) {
                            Log.i(TAG,"CoexBroadcastReceiver, P2P DISCONNECTED");
                            mWifiChannel = 0;

                            if (!subscribeToNRTEvents()) {
                                Log.e(TAG, "DISC P2P :Failed to (re)subscribe to NRT Events\n");
                            } else if (DEBUG) {
                                Log.d(TAG, "DISC P2P: subscribe to NRT events");
                            }
                        }
                    }
                }
                // For a station link, the channel comes from the cached scan result whose BSSID
                // matches the connected one, ignoring case. configureCoex runs only when such a
                // result is found, so an AP missing from the scan results triggers no
                // configuration.
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {

                    if (DEBUG) Log.d(TAG,"CoexBroadcastReceiver got WifiManager event");
                    NetworkInfo extraNetinfo = intent
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (DEBUG && extraNetinfo != null)
                        Log.d(TAG,"CoexBroadcastReceiver, wifi clt state: "
                            + extraNetinfo.getDetailedState());
                    if (extraNetinfo != null) {
                        if ((extraNetinfo.getDetailedState()==NetworkInfo.DetailedState.CONNECTED)) {
                            Log.i(TAG,"CoexBroadcastReceiver, CONNECTED");
                            String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                            if (DEBUG && bssid == null) Log.d(TAG,"CoexBroadcastReceiver, bssid is null!");
                            if (DEBUG && mWifiManager == null) Log.d(TAG,"CoexBroadcastReceiver, mWifiManager is null!");
                            if (bssid != null && mWifiManager != null) {
                                mScanResult = mWifiManager.getScanResults();
                                if (mScanResult != null) {

                                    for (ScanResult result : mScanResult) {
                                        if (DEBUG) {
                                            Log.d(TAG,"CoexBroadcastReceiver, bssid [" + bssid + "],len: " + bssid.length());
                                            Log.d(TAG,"CoexBroadcastReceiver, result.BSSID [" + result.BSSID + "],len: " + result.BSSID.length());
                                            Log.d(TAG,"CoexBroadcastReceiver, result.frequency " + result.frequency);
                                        }
                                        if (result.BSSID.compareToIgnoreCase(bssid) == 0) {
                                            mFrequency = result.frequency;
                                            mWifiChannel = frequencyToWifiChannel(mFrequency);
                                            if (DEBUG) Log.d(TAG,"CoexBroadcastReceiver, CONNECTED on " + result.BSSID +",Frequency:" + mFrequency+ ", Channel:" +mWifiChannel);

                                            // Configure coex only once the connected AP is found
                                            configureCoex();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if ((extraNetinfo.getDetailedState()==NetworkInfo.DetailedState.DISCONNECTED)) {
                            Log.i(TAG,"CoexBroadcastReceiver, DISCONNECTED");
                            mWifiChannel = 0;

                            if (!subscribeToNRTEvents()) {
                                Log.e(TAG, "DISC:Failed to (re)subscribe to NRT Events\n");
                            } else if (DEBUG) {
                                Log.d(TAG, "DISC: subscribe to NRT events");
                            }
                        }
                    }
                }
            }
        };

        /**
         * Registers one receiver for all six actions with the manager's context; nothing in this
         * class unregisters it.
         */
        private CoexBroadcastReceiver() {

            if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver");

            // Intent to be received from client calls
            mBroadFilter = new IntentFilter("intel.intent.action.ACTION_COEX_INFO");
            mBroadFilter.addAction(CsmContext.CSM_CONNECTION_UPDATE_INTENT);
            mBroadFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mBroadFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
            mBroadFilter.addAction("intel.intent.action.ACTION_REG_STATUS_AND_BAND_IND");
            mBroadFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

            mContext.registerReceiver(coexBroadcastMessageReceiver,
                    mBroadFilter);
        }

        /**
         * Returns the last CoexInfo text received, or MODEM_CMD_FAILURE before any has arrived.
         */
        public String getResponse() {
            if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver getResponse");

            if (mResponse == null) {
                return MODEM_CMD_FAILURE;
            }
            return mResponse;
        }

        /**
         * The stored byte is boxed into a Byte on return.
         */
        public Byte getCsmCltState() {
            if (DEBUG) Log.d(TAG, "getCsmCltState: " + mCsmCltState);
            return mCsmCltState;
        }

        /**
         * Disables RT coex when the LTE bitmap contains a single UL subframe in a row,
         * and re-enables it (if it was disabled by this workaround) when it contains more.
         */
        private void handleLowUlSFWorkaround() {
            //Check if we are in the Wifi activated state or in the BT activated state.
            if (mBtActive == IS_DISABLED && mWifiActive == IS_DISABLED) {
                //Both are disabled so no workaround to do.
                return;
            }

            //RT coex disabled on user request
            if (mCoexDisableRT && !sCoexRToffForWA) {
                //Do nothing. Let the coex feature disabled.
                return;
            }

            //Parse the Bitmap for UL SF numbers
            int counterUlSF = 0;
            // Counts runs of consecutive TX subframes and judges each run when the next non-TX
            // entry ends it. Example: {0,3,1,0,...} has a one-subframe TX run ending at index 3,
            // so RT is disabled; {0,3,1,1,0,...} has a run of two, so RT comes back if this
            // workaround had disabled it. A run that reaches the last entry is not judged.
            for (int i=0; i < mNRTInfo.lteBitmap.length; i++) {
                if (mNRTInfo.lteBitmap[i] == NRTInfo.LTE_SUBFRAME_TX) {
                    counterUlSF ++;
                } else {
                    // As soon as a non UL SF is found, check how many UL SF were found
                    if (counterUlSF == 1) {
                        if (!mCoexDisableRT && !sCoexRToffForWA) {
                            //Bad bitmap so disable the RT coex option.
                            if (DEBUG) {
                                Log.d(TAG, "handleLowUlSFWorkaround: UL/DL SF config #2 or #5 detected, we disable the LTE coex RT feature");
                            }
                            // DisableRTCoexMode returns at once when mCoexDisableRT is set, so it
                            // must run before the flags are raised. sCoexRToffForWA then marks
                            // this disable as the workaround's, so the second branch can undo it
                            // while a disable requested through the property stays untouched.
                            DisableRTCoexMode();
                            //RT coex is now disabled by the workaround, not on user request
                            mCoexDisableRT = true;
                            sCoexRToffForWA = true;
                            return;
                        }
                    } else if (counterUlSF > 1 && mCoexDisableRT && sCoexRToffForWA) {
                        //Good bitmap so we can enable the RT coex option.
                        if (DEBUG) {
                            Log.d(TAG, "handleLowUlSFWorkaround: UL/DL SF config #0, #1, #3, #4 or #6 detected, we re-enable the LTE coex RT feature");
                        }
                        // Flags are cleared before EnableRTCoexMode, which would otherwise return
                        // early on mCoexDisableRT.
                        mCoexDisableRT = false;
                        sCoexRToffForWA = false;
                        EnableRTCoexMode();
                        return;
                    }
                    counterUlSF = 0;
                }
            }
        }

        /**
         * Dispatches on the first token. +XNRTCWSI updates NRTInfo, runs the low-UL workaround and
         * the BT channel-type choice, then reconfigures coex or resubscribes. +XMETRIC is only
         * logged, and +XREG goes to ATCmdATXREG.parseURCCmd.
         */
        private void doBroadcastWork(String[] parsedResponse) {
            boolean mustEvaluateBtRtActivation = false;
            if (DEBUG) Log.d(TAG, "doBroadcastWork");

            // Received From MODEM
            // Now validate the message received
            if (parsedResponse[MODEM_CMD_POS].trim().equals(NRT_MODEM_URC)) {
                if (DEBUG) Log.d(TAG, "doBroadcastWork: received " + NRT_MODEM_URC + " length = " + parsedResponse.length);

                // At least the first 9 parameters are expected
                if (parsedResponse.length < NRT_URC_NR_PARAMS_MINIMUM) {
                    Log.e(TAG, NRT_MODEM_URC + " did not return correct number of parameters (" +
                            parsedResponse.length + ")");
                    return;
                } else {
                    if( mNRTInfo == null ) {
                        Log.e(TAG, "NULL NRTINFO");
                        return;
                    }
                    // Each field overwrites the stored value only when parsing yields something
                    // other than IS_UNKNOWN, so such a field keeps the previous value. A
                    // NumberFormatException skips the remaining fields, but the LTE check and
                    // reconfiguration after the try still run.
                    try {
                        int rcvValue = CsmUtil
                                .parseIntValueFromString(parsedResponse[NRT_URC_LTE_ACTIVE], IS_UNKNOWN);
                        if (rcvValue != IS_UNKNOWN) {
                            mNRTInfo.lteActive = rcvValue;
                        }

                        rcvValue = CsmUtil
                                .parseIntValueFromString(parsedResponse[NRT_URC_WLAN_SAFERXMIN], IS_UNKNOWN);
                        if (rcvValue != IS_UNKNOWN) {
                            mNRTInfo.wlanSafeRxMin = rcvValue;
                        }
                        rcvValue = CsmUtil
                                .parseIntValueFromString(parsedResponse[NRT_URC_WLAN_SAFERXMAX], IS_UNKNOWN);
                        if (rcvValue != IS_UNKNOWN) {
                            mNRTInfo.wlanSafeRxMax = rcvValue;
                        }
                        rcvValue = CsmUtil
                                .parseIntValueFromString(parsedResponse[NRT_URC_BT_SAFERXMIN], IS_UNKNOWN);
                        if (rcvValue != IS_UNKNOWN) {
                            mNRTInfo.btSafeRxMin = rcvValue;
                        }
                        rcvValue = CsmUtil
                                .parseIntValueFromString(parsedResponse[NRT_URC_BT_SAFERXMAX], IS_UNKNOWN);
                        if (rcvValue != IS_UNKNOWN) {
                            mNRTInfo.btSafeRxMax = rcvValue;
                        }
                        rcvValue = CsmUtil
                                .parseIntValueFromString(parsedResponse[NRT_URC_LTE_SPS_START_STOP], IS_UNKNOWN);
                        if (rcvValue != IS_UNKNOWN) {
                            mNRTInfo.lteSpsStartStop = rcvValue;
                        }
                        rcvValue = CsmUtil
                                .parseIntValueFromString(parsedResponse[NRT_URC_LTE_SPS_PERIOD], IS_UNKNOWN);
                        if (rcvValue != IS_UNKNOWN) {
                            mNRTInfo.lteSpsPeriodicity = rcvValue;
                        }
                        rcvValue = CsmUtil
                                .parseIntValueFromString(parsedResponse[NRT_URC_LTE_SPS_DURATION], IS_UNKNOWN);
                        if (rcvValue != IS_UNKNOWN) {
                            mNRTInfo.lteSpsDuration = rcvValue;
                        }
                        // From position 9 on, each field has its own length check, so a shorter
                        // notification updates only the fields it carries.
                        if (parsedResponse.length > NRT_URC_LTE_SPS_INITAL_OFFSET) {
                            rcvValue = CsmUtil.parseIntValueFromString(
                                    parsedResponse[NRT_URC_LTE_SPS_INITAL_OFFSET], IS_UNKNOWN);
                            if (rcvValue != IS_UNKNOWN) {
                                mNRTInfo.lteSpsInitialOffset = rcvValue;
                            }
                        }
                        if (parsedResponse.length > NRT_URC_LTE_BITMAP) {
                            rcvValue = CsmUtil
                                    .parseIntValueFromString(parsedResponse[NRT_URC_LTE_BITMAP], IS_UNKNOWN);
                            // Example of the decode below: a value of 6 (binary 0110) gives
                            // subframe 0 = 2 (both directions) and subframe 1 = 1 (transmit), and
                            // the other eight subframes 0 (receive).
                            if (rcvValue != IS_UNKNOWN) {
                                //Use the mustEvaluateBtRtActivation flag to defer the evaluation of the
                                //workaround until we have the NRT_URC_TDD_SPECIAL_SUBFRAME_NUMBER parameter.
                                mustEvaluateBtRtActivation = true;
                                // We should receive 2 bits for each LTE subframe configuration:
                                //  0 => receive
                                //  1 => transmit
                                //  2 => receive & transmit
                                //  3 => special
                                for (int i = 0; i < NRT_URC_LTE_BITMAP_SIZE; i++) {
                                    // Mask the two bits of subframe i and shift them down
                                    mNRTInfo.lteBitmap[i] = (((3 << i * 2) & rcvValue) >> (i * 2));
                                }
                            }
                        }
                        if (parsedResponse.length > NRT_URC_WLAN_SAFE_TX_FREQ_MIN) {
                            rcvValue = CsmUtil.parseIntValueFromString(
                                    parsedResponse[NRT_URC_WLAN_SAFE_TX_FREQ_MIN],
                                    IS_UNKNOWN);
                            if (rcvValue != IS_UNKNOWN) {
                                mNRTInfo.wlanSafeTxFreqMin = rcvValue;
                            }
                        }
                        if (parsedResponse.length > NRT_URC_WLAN_SAFE_TX_FREQ_MAX) {
                            rcvValue = CsmUtil.parseIntValueFromString(
                                    parsedResponse[NRT_URC_WLAN_SAFE_TX_FREQ_MAX],
                                    IS_UNKNOWN);
                            if (rcvValue != IS_UNKNOWN) {
                                mNRTInfo.wlanSafeTxFreqMax = rcvValue;
                            }
                        }
                        if (parsedResponse.length > NRT_URC_BT_SAFE_TX_FREQ_MIN) {
                            rcvValue = CsmUtil.parseIntValueFromString(
                                    parsedResponse[NRT_URC_BT_SAFE_TX_FREQ_MIN],
                                    IS_UNKNOWN);
                            if (rcvValue != IS_UNKNOWN) {
                                mNRTInfo.btSafeTxFreqMin = rcvValue;
                            }
                        }
                        if (parsedResponse.length > NRT_URC_BT_SAFE_TX_FREQ_MAX) {
                            rcvValue = CsmUtil.parseIntValueFromString(
                                    parsedResponse[NRT_URC_BT_SAFE_TX_FREQ_MAX],
                                    IS_UNKNOWN);
                            if (rcvValue != IS_UNKNOWN) {
                                mNRTInfo.btSafeTxFreqMax = rcvValue;
                            }
                        }
                        // The workaround and the channel-type choice run only when this
                        // notification carried a bitmap and also reaches position 15. If the
                        // special-subframe field itself yields IS_UNKNOWN, the earlier stored
                        // number is kept.
                        if (parsedResponse.length > NRT_URC_TDD_SPECIAL_SUBFRAME_NUMBER) {
                            rcvValue = CsmUtil.parseIntValueFromString(
                                    parsedResponse[NRT_URC_TDD_SPECIAL_SUBFRAME_NUMBER],
                                    IS_UNKNOWN);
                            if (rcvValue != IS_UNKNOWN) {
                                mNRTInfo.tddSpecialSubframeNumber = rcvValue;
                            }

                            //Evaluate the workaround on LteBitmap
                            if (mustEvaluateBtRtActivation) {
                                handleLowUlSFWorkaround();

                                //To evaluate LTE Tx/Rx profile, check LTE SF Lte bitmap parameter [10]
                                if (mBtActive == IS_ENABLED && !mCoexDisableRT) {
                                    boolean bidirCpt = false;
                                    // A bidirectional first sub-frame means FDD
                                    if (mNRTInfo.lteBitmap[0] == NRTInfo.LTE_SUBFRAME_BIDIR) {
                                        bidirCpt = true;
                                    }
                                    if (bidirCpt) {
                                        if (DEBUG) {
                                            Log.d(TAG, "doBroadcastWork: FDD detected");
                                        }
                                        mBtRtCtrl.mCurrentChannelType = CHANNEL_TYPE_FDD;
                                    } else {
                                        if (DEBUG) {
                                            Log.d(TAG, "doBroadcastWork: TDD detected");
                                        }
                                        mBtRtCtrl.mCurrentChannelType = CHANNEL_TYPE_TDD;
                                    }
                                    manageBtRtActivation();
                                }
                            }
                        }
                        if (parsedResponse.length > NRT_URC_NUM_WLAN_SAFE_TX_POWER) {
                            rcvValue = CsmUtil.parseIntValueFromString(
                                    parsedResponse[NRT_URC_NUM_WLAN_SAFE_TX_POWER],
                                    IS_UNKNOWN);
                            // Reported power counts are only compared with the expected sizes and
                            // logged; the fixed sizes still decide which tokens are read below.
                            if (rcvValue != IS_UNKNOWN && rcvValue != NRT_URC_WLAN_SAFE_TX_POWERS_SIZE) {
                                // Not setting it globally as we assume modem won't change it through
                                // all its life
                                Log.e(TAG, "WLAN safe TX power parameters = " + rcvValue +
                                        ". Expected = " + NRT_URC_WLAN_SAFE_TX_POWERS_SIZE);
                            }
                        }
                        if (parsedResponse.length > NRT_URC_NUM_BT_SAFE_TX_POWER) {
                            rcvValue = CsmUtil.parseIntValueFromString(
                                    parsedResponse[NRT_URC_NUM_BT_SAFE_TX_POWER],
                                    IS_UNKNOWN);
                            if (rcvValue != IS_UNKNOWN && rcvValue != NRT_URC_BT_SAFE_TX_POWERS_SIZE) {
                                // Not setting it globally as we assume modem won't change it through
                                // all its life
                                Log.e(TAG, "BT safe TX power parameters = " + rcvValue +
                                        ". Expected = " + NRT_URC_BT_SAFE_TX_POWERS_SIZE);
                            }
                        }
                        // The 13 WLAN powers need tokens 18..30, so at least 31 tokens; the 15 BT
                        // powers need tokens 31..45, so at least 46.
                        if (parsedResponse.length > (NRT_URC_WLAN_SAFE_TX_POWERS
                                + NRT_URC_WLAN_SAFE_TX_POWERS_SIZE - 1)) {
                            for (int i = 0; i < NRT_URC_WLAN_SAFE_TX_POWERS_SIZE; i++) {
                                rcvValue = CsmUtil.parseIntValueFromString(
                                        parsedResponse[i + NRT_URC_WLAN_SAFE_TX_POWERS],
                                        IS_UNKNOWN);
                                if (rcvValue != IS_UNKNOWN) {
                                    mNRTInfo.wlanSafeTxPowers[i] = rcvValue;
                                }
                            }
                        }
                        if (parsedResponse.length > (NRT_URC_BT_SAFE_TX_POWERS
                                + NRT_URC_BT_SAFE_TX_POWERS_SIZE - 1)) {
                            for (int i = 0; i < NRT_URC_BT_SAFE_TX_POWERS_SIZE; i++) {
                                rcvValue = CsmUtil.parseIntValueFromString(
                                        parsedResponse[i + NRT_URC_BT_SAFE_TX_POWERS],
                                        IS_UNKNOWN);
                                if (rcvValue != IS_UNKNOWN) {
                                    mNRTInfo.btSafeTxPowers[i] = rcvValue;
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "parsedResponse exception " + e.getMessage());
                    }

                    // When LTE reports inactive, every NRT value except lteActive goes back to -1
                    // and both radios are marked fully safe before configureCoex runs.
                    if (mNRTInfo.lteActive == IS_DISABLED) {
                        // reset values if LTE is disabled!
                        mNRTInfo.reset();
                        setSafe(WIFI_BT);
                    }

                    if (DEBUG) mNRTInfo.dumpValues();

                    // With a radio active, configureCoex makes every decision and subscribes by
                    // itself; otherwise the subscription alone sends the off states to the modem.
                    if (mWifiActive == IS_ENABLED || mBtActive == IS_ENABLED) {
                        configureCoex();
                    } else if (!subscribeToNRTEvents()) {
                        Log.e(TAG, "DoBroadcast: Failed to (re)subscribe to NRT Events\n");
                    } else if (DEBUG) {
                        Log.d(TAG, "DoBroadcast: resubscribed to NRT Events");
                    }
                }
            } else if (parsedResponse[MODEM_CMD_POS].trim().equals(MODEM_DEVICE_DIAG_METRICS)) {
                Log.i(TAG, MODEM_DEVICE_DIAG_METRICS + " not supported yet!\n");
            } else if (parsedResponse[MODEM_CMD_POS].trim().equals(RESP_NETWORK_REGISTRATION_CMD)) {

                if (mATXREG == null) {
                    Log.e(TAG, "NULL ATXREG");
                    return;
                }

                // A parse failure is only logged; a +XREG notification does not start
                // configureCoex here.
                if (!mATXREG.parseURCCmd(parsedResponse)) {
                  Log.e(TAG, "NULL ATXREG");
                }
            }
        }

        /**
         * Function configureCoex.
         * This function sends the colocated coexistence configuration to the modem and to
         * the WLAN and BT stacks. If the modem is down, set mNeedConfigureCoex as true, in
         * order to call again the function when the modem is up.
         */
        private void configureCoex() {
            if (DEBUG) Log.d(TAG, "configureCoex");

            if (!mIsModemUp ) {
                if (DEBUG) Log.d(TAG, "configureCoex: MODEM_DOWN, delaying");
                //Modem down so configure co-ex later
                mNeedConfigureCoex = true;
            } else {
                if (DEBUG) Log.d(TAG, "configureCoex: MODEM_UP");
                //Reset the variable as we will try to configure the coex.
                mNeedConfigureCoex = false;

                //Test if LTE threatening band is used.
                if (!isLteThreateningBandUsed()) {
                    //LTE is not using a threatening band so we
                    //can set all channels as safe.
                    setSafe(WIFI_BT);

                    // Non-threatening band: Wi-Fi gets bitmap 0 (all safe). On MODEM_XMM7160, RT
                    // is also switched off through EnableWlanRTCoexMode(IS_ENABLED), because a
                    // safe-rx value of 1 means enable=false.
                    if(mWifiActive == IS_ENABLED){

                        // All channels are safe: disable the WLAN RT coex mode
                        if (mModemVersion.equals(MODEM_XMM7160)) {
                            if(!EnableWlanRTCoexMode(IS_ENABLED)) {
                                Log.e(TAG, "Failed to disable RT Coex mode\n");
                            }
                        }

                        //Now set the SafeChannel framework API with 0 corresponding to
                        //all channels are safe (no WLAN threats).
                        if (!setSafeChannel(WIFI_ALL_SAFECHANNELS)) {
                            Log.e(TAG, "Failed to set safe channel\n");
                        }

                        //Broadcast intent about wifi channel safety
                        Intent intent = new Intent(ACTION_COEX_SAFECHANNELS_INFO_WF);
                        Bundle bundle = new Bundle();
                        bundle.putInt(COEX_SAFECHANNELS_WIFI_KEY, WIFI_ALL_SAFECHANNELS);
                        intent.putExtra(COEX_SAFECHANNELS_EXTRA, bundle);
                        CsmUtil.csmBroadcastIntent(intent, mContext);
                        Log.i(TAG, "LTE Threatening band not used, sending WIFI safe channel intent");
                    }

                    // BT is given the full 2402..2480 range. On MODEM_XMM7160, BT RT is also
                    // turned off; other modems leave BT RT to EnableRTCoexMode.
                    if(mBtActive == IS_ENABLED) {
                        Log.i(TAG, "LTE Threatening band not used, send BT safe channel intent");
                        Intent intent = new Intent(ACTION_COEX_SAFECHANNELS_INFO);
                        Bundle bundle = new Bundle();
                        bundle.putInt(COEX_SAFECHANNELS_BT_MIN_KEY,BT_LOW_FREQ);
                        bundle.putInt(COEX_SAFECHANNELS_BT_MAX_KEY,BT_HI_FREQ);
                        intent.putExtra(COEX_SAFECHANNELS_EXTRA, bundle);
                        CsmUtil.csmBroadcastIntent(intent, mContext);

                        if (mModemVersion.equals(MODEM_XMM7160)) {
                            if( !mCoexDisableRT) {

                                //Turn BT RT off, only if it's not disabled using persist prop
                                if (mCoexDisableRT == false) {
                                    broadcastBtRtControl(COEX_RT_STATE_OFF);
                                }
                            }
                        }
                    }

                    //Request for an update from the modem.
                    if (!subscribeToNRTEvents()) {
                        Log.e(TAG, "ConfigureCoex: Failed to (re)subscribe to NRT Events\n");
                    }
                } else {
                    //LTE is using a threatening band.

                    //Calculate the WIFI and BT safe channel bitmap and set it.
                    if ((getWLANUnifiedRangeMin() != IS_UNKNOWN) &&
                        (getWLANUnifiedRangeMax() != IS_UNKNOWN) ) {
                        //Get the channels bitmap for the safe range
                        int safeChannels = frequencyToWifiChannelBitmap(
                                getWLANUnifiedRangeMin(),
                                getWLANUnifiedRangeMax(), 10);
                        // Wifi Channel bit to look for
                        if ((mWifiChannel != 0) && ((safeChannels & (1 << (mWifiChannel - 1))) != 0))
                            mWifiSafeRx = 0; //bit set => UNSAFE
                        else
                            mWifiSafeRx = 1; //1 => SAFE
                        // Example: a safe range of 2430..2460 gives bitmap 0x3F3F (channels 7 and
                        // 8 safe). On channel 11, bit 10 is set, so mWifiSafeRx becomes 0, while
                        // channel 7 or an unknown channel 0 gives 1.
                        if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver mWifiChannel: " + mWifiChannel + " mWifiSafeRx: " + mWifiSafeRx);

                        // Update safe channel only if it has never been set (IS_UNKNOWN value)
                        // or if available channel has changed
                        if ((mSafeChannels == IS_UNKNOWN) ||
                            (mSafeChannels != safeChannels)) {
                            // Broadcast only when the bitmap changed; the stored bitmap is also
                            // what setSafeChannel receives further down.
                            mSafeChannels = safeChannels;

                            //Send broadcast about wifi safe channel
                            Intent intent = new Intent(ACTION_COEX_SAFECHANNELS_INFO_WF);
                            Bundle bundle = new Bundle();
                            bundle.putInt(COEX_SAFECHANNELS_WIFI_KEY, mSafeChannels);
                            intent.putExtra(COEX_SAFECHANNELS_EXTRA, bundle);

                            CsmUtil.csmBroadcastIntent(intent, mContext);
                            if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver sent WIFI safe channel intent");
                        }
                    }
                    //Compute BT unified parameters, if they change, send to the rest of the framework.
                    if ((getBTUnifiedRangeMin() != IS_UNKNOWN) &&
                        (getBTUnifiedRangeMax() != IS_UNKNOWN)) {

                        // Update BT Safe channel only if it has never been set or has changed
                        if ((mBTUnifiedRangeMin == IS_UNKNOWN) ||
                                (mBTUnifiedRangeMax == IS_UNKNOWN) ||
                                (mBTUnifiedRangeMin != getBTUnifiedRangeMin()) ||
                                (mBTUnifiedRangeMax != getBTUnifiedRangeMax())) {

                            // The new range is stored before sending, so the next call broadcasts
                            // only if getBTUnifiedRangeMin/Max move again. setSafe(BT) also writes
                            // these fields, so the comparison can be against 2402..2480.
                            mBTUnifiedRangeMin = getBTUnifiedRangeMin();
                            mBTUnifiedRangeMax = getBTUnifiedRangeMax();

                            //Send broadcast about BT safe channel
                            Intent intent = new Intent(ACTION_COEX_SAFECHANNELS_INFO);
                            Bundle bundle = new Bundle();
                            bundle.putInt(COEX_SAFECHANNELS_BT_MIN_KEY,mBTUnifiedRangeMin);
                            bundle.putInt(COEX_SAFECHANNELS_BT_MAX_KEY,mBTUnifiedRangeMax);
                            intent.putExtra(COEX_SAFECHANNELS_EXTRA, bundle);

                            CsmUtil.csmBroadcastIntent(intent, mContext);
                            if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver sent BT safe channel intent: Min="+mBTUnifiedRangeMin+
                                    " Max="+mBTUnifiedRangeMax);
                        }
                    }

                    mBtSafeRx = IS_UNKNOWN; // Force Bt_safe_rx update
                    if(!subscribeToNRTEvents()){
                        Log.e(TAG, "ConfigureCoex: Failed to (re)subscribe to NRT Events\n");
                    }

                    // After subscribing, on MODEM_XMM7160 WLAN RT follows mWifiSafeRx (safe turns
                    // RT off, unsafe turns it on). The Wi-Fi stack then gets the stored bitmap if
                    // one is known.
                    if(mWifiActive == IS_ENABLED){
                        // if WIFI is enabled, set coex RT mode
                        if(mModemVersion.equals(MODEM_XMM7160)){
                            if (mWifiSafeRx == IS_UNKNOWN) {
                                if (DEBUG) Log.d(TAG, "Wifi state is unknown, not setting RT Coex");
                            } else if(!EnableWlanRTCoexMode(mWifiSafeRx)) {
                                Log.e(TAG, "Failed to set RT Coex mode\n");
                            }
                        }

                        // now set safe channel
                        if (mSafeChannels != IS_UNKNOWN &&
                            !setSafeChannel(mSafeChannels)) {
                            Log.e(TAG, "Failed to set safe channel\n");
                        } else if (DEBUG) {
                            Log.d(TAG, "Safe channel set");
                        }
                    }
                }
            }
        }


        /**
         * Calls WifiManager.configureWlanRTCoex() by reflection and returns its Boolean result. It
         * returns false when RT coex is disabled, no WifiManager is available, the method is
         * missing, or invoking it fails with one of the caught reflection exceptions.
         */
        private boolean configureWlanRTCoex() {
            boolean res = false;

            if (mCoexDisableRT) {
                if (DEBUG) Log.d(TAG, "RT Coex is disabled, cancelling request");
                return res;
            }

            //Get the instance of WifiManager for further use
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager == null) {
                    if (DEBUG) Log.d(TAG, "Failed to get Wifi manager Service");
                    return res;
                }
            }

            // We get wifiManager instance and invoke configureWlanRTCoex API via java reflection
            if (DEBUG) Log.d(TAG, "Sending configureWlanRTCoex command");
            String error = "unknown";
            try {
                Method configureWlanRTCoex = mWifiManager.getClass().getMethod("configureWlanRTCoex");
                Object result = configureWlanRTCoex.invoke(mWifiManager);
                if (result instanceof Boolean) {
                    res = (boolean) result;
                }
            } catch (NoSuchMethodException e) {
                error = "remote method \"configureWlanRTCoex\" not found";
            } catch (IllegalAccessException e) {
                error = "got an IllegalAccessException invoking \"configureWlanRTCoex\"";
            } catch (InvocationTargetException e) {
                error = "got an InvocationTargetException invoking \"configureWlanRTCoex\"";
            }

            if (!res) {
                if (DEBUG) Log.d(TAG, "Failed to configure Wlan RT Coex, "+error);
            }

            return res;
        }

        /**
         *
         * @param saferx 1 means the Wlan channel is safe, so RT coex is turned off; otherwise it is turned on
         * @return true if the request succeeded or RT coex is disabled
         */
        private boolean EnableWlanRTCoexMode(int saferx) {
            boolean res = false;
            int safeChannels = 0;
            boolean enable = false;

            if (DEBUG) Log.d(TAG, "Enable  WLAN RT coex mode");

            // A disabled RT feature counts as success, so callers log no error.
            if (mCoexDisableRT) {
                if (DEBUG) Log.d(TAG, "RT Coex is disabled, cancelling request");
                res = true;
                return res;
            }

            //Get the instance of WifiManager for further use
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager == null) {
                    if (DEBUG) Log.d(TAG, "Failed to get Wifi manager Service");
                    return false;
                }
            }

            // We get wifiManager instance and invoke setRTCoexMode API via java reflection
            if (saferx == IS_ENABLED) {
                enable = false;
            } else {
                enable = true;
            }

            // Depend on the Modem version, we need to set the correct parameters for RT mode.
            if(mModemVersion.equals(MODEM_XMM7160)) {
                if (DEBUG) Log.d(TAG, "Sending RT Coex command enable: " + (enable?1:0) + " channels: " + mSafeChannels);
                safeChannels = mSafeChannels;
            } else {
                if (DEBUG) Log.d(TAG, "Sending RT Coex command enable: " + (enable?1:0) + " channels: " + WIFI_ALL_UNSAFECHANNELS);
                safeChannels = WIFI_ALL_UNSAFECHANNELS;
            }
            String error = "unknown";
            try {
                // setRTCoexMode(int, int) is looked up by reflection, and res is true only when it
                // returns Boolean true.
                Method setRTCoexMode = mWifiManager.getClass().getMethod("setRTCoexMode", int.class, int.class);
                Object result = setRTCoexMode.invoke(mWifiManager, enable?1:0, safeChannels);
                if (result instanceof Boolean) {
                    res = (boolean) result;
                }
            } catch (NoSuchMethodException e) {
                error = "remote method \"setRTCoexMode\" not found";
            } catch (IllegalAccessException e) {
                error = "got an IllegalAccessException invoking \"setRTCoexMode\"";
            } catch (InvocationTargetException e) {
                error = "got an InvocationTargetException invoking \"setRTCoexMode\"";
            }

            if (!res) {
                if (DEBUG) Log.d(TAG, "Failed to " + (enable?"enable":"disable") + " RT Coex, "+error);
            }

            return res;
        }

        /**
         * WLAN RT is enabled only while Wi-Fi is active. BT RT is handled by manageBtRtActivation,
         * which makes its own BT-active and disable checks.
         */
        private void EnableRTCoexMode() {
            if (mCoexDisableRT) {
                if (DEBUG) Log.d(TAG, "RT Coex is disabled, cancelling RT enable request");
                return;
            }
            if (mWifiActive == IS_ENABLED) {
                if (!EnableWlanRTCoexMode(IS_DISABLED)) {
                    Log.e(TAG, "Failed to enable WLAN RT Coex mode\n");
                }
            }
            // Activate BT RT if possible. Not wifi RT related
            manageBtRtActivation();
        }

        /**
         * Mirror of EnableRTCoexMode: WLAN RT off through a saferx of IS_ENABLED, then a BT RT OFF
         * broadcast. Because of the early return, handleLowUlSFWorkaround calls this before
         * setting mCoexDisableRT.
         */
        private void DisableRTCoexMode() {
            if (mCoexDisableRT) {
                if (DEBUG) Log.d(TAG, "RT Coex is disabled, cancelling RT disable request");
                return;
            }
            if (mWifiActive == IS_ENABLED) {
                if (!EnableWlanRTCoexMode(IS_ENABLED)) {
                    Log.e(TAG, "Failed to disable WLAN RT Coex mode\n");
                }

            }
            // Deactivate BT RT. Not wifi RT related
            broadcastBtRtControl(COEX_RT_STATE_OFF);

        }

        /**
         * Passes the bitmap to WifiManager.setSafeChannel(int) by reflection; 0 reports all
         * channels safe. It returns false when no WifiManager is available, the call fails, or it
         * returns anything other than Boolean true.
         */
        private boolean setSafeChannel(int safeChannels) {
            boolean res = false;

            //Get the instance of WifiManager for further use
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager == null) {
                     if (DEBUG) Log.d(TAG, "Failed to get Wifi manager Service");
                     return res;
                }
            }

            // We get wifiManager instance and invoke setSafeChannel API via java reflection
            String error = "unknown";
            try {
                Method setSafeChannel = mWifiManager.getClass().getMethod("setSafeChannel", int.class);
                Object result = setSafeChannel.invoke(mWifiManager, safeChannels);
                if (result instanceof Boolean) {
                    res = (boolean) result;
                }
            } catch (NoSuchMethodException e) {
                error = "remote method \"setSafeChannel\" not found";
            } catch (IllegalAccessException e) {
                error = "got an IllegalAccessException invoking \"setSafeChannel\"";
            } catch (InvocationTargetException e) {
                error = "got an InvocationTargetException invoking \"setSafeChannel\"";
            }

            if (!res) {
                if (DEBUG) Log.d(TAG, "Failed to set Safe channel bitmap, "+error);
            }

            return res;
        }
    }

    /**
     * States derived by getModemState from NRT and registration data.
     */
    private enum modemStates {
        Unknown,
        RF_OFF,
        Not_Registered,
        Registered
    }

    /**
     * RF_OFF wins whenever LTE was last reported inactive, before the registration status is
     * checked. Otherwise status 1 maps to Registered, 0 to Not_Registered, and -1 or any other
     * value to Unknown.
     */
    private modemStates getModemState() {
        if (mNRTInfo == null) {
            return modemStates.Unknown;
        } else {

            if (mNRTInfo.lteActive == IS_DISABLED)
                return modemStates.RF_OFF;
        }

        switch (mRegistrationStatus) {
            case 1:
                return modemStates.Registered;
            case 0:
                return modemStates.Not_Registered;
            default:
                return modemStates.Unknown;
        }
    }

    /**
     * The null-context check applies only while no instance exists yet.
     */
    public static CsmCoexMgr getInstance(Context context) {

        // An existing instance is returned as is; the context is then ignored.
        if (mInstance != null) {
            Log.d(TAG, "CsmCoexMgr return existing instance, context not set");
            return mInstance;
        }

        if (context == null) {
            Log.e(TAG, "CsmCoexMgr, provided context is null");
            throw new CsmException("CsmCoexMgr provided context is null");
        }

        mInstance = new CsmCoexMgr(context);

        return mInstance;
    }

    /**
     * Does nothing without the OEM telephony handle. A RemoteException is logged and swallowed, so
     * callers cannot tell whether reporting was enabled.
     */
    private void enableStatusBandReporting(boolean enable) {
        // Subscribe to the status and band reporting
        if(mOemPhoneService == null){
            if (DEBUG) Log.e(TAG, "CsmCoexMgr OemPhoneService handle is null");
            return;
        }

        try {
            Log.i(TAG, "setRegistrationStatusAndBandInd(" + enable + ")");
            mOemPhoneService.setRegistrationStatusAndBandInd(enable);
        } catch (RemoteException e) {
            Log.e(TAG, "Exception in enableStatusBandReporting: " + e.getMessage());
        }
    }


/*---------------------------------------------------------------------------
 *             This following section handles setting NRT Coex mode
 *-------------------------------------------------------------------------*/

    protected int getWifiSafeChannelBitmap() {
        // Maps the unknown bitmap to 0, the all-safe value.
        return (mSafeChannels == IS_UNKNOWN ? 0 : mSafeChannels);
    }

    /**
     * Shared BT RT settings object; broadcastBtRtControl(int) updates mState even when the
     * broadcast itself is suppressed.
     */
    public btRtControl mBtRtCtrl;
    /**
     * mCurrentChannelType follows the latest +XNRTCWSI bitmap, while mConfiguredChannelType is the
     * value actually broadcast; manageBtRtActivation copies the current type into it.
     */
    public static class btRtControl {
        public int mState;
        public int mRxCenterFreq;
        public int mTxCenterFreq;
        public int mRxChannelBw;
        public int mTxChannelBw;
        public int mConfiguredChannelType;
        public int mCurrentChannelType;


        public btRtControl(int state, int rxCenterFreq, int txCenterFreq,
                int rxChannelBw, int txChannelBw, int channelType) {
            mState = state;
            mRxCenterFreq = rxCenterFreq;
            mTxCenterFreq = txCenterFreq;
            mRxChannelBw = rxChannelBw;
            mTxChannelBw = txChannelBw;
            mConfiguredChannelType = channelType;
            mCurrentChannelType = channelType;
        }
    }

    /**
     * Sends AT+XNRTCWS=1 through doNRTReporting.
     */
    private boolean enableNRTReporting() {
        if (DEBUG) Log.d(TAG, "enableNRTReporting");
        return doNRTReporting(IS_ENABLED);
    }

    /**
     * FDD layout: one PTB period spanning the whole frame. 10000 equals ten subframes of
     * LTE_SUBFRAME_DURATION_IN_US (1000), and offset 1500 and jitter 0 are the same as in the TDD
     * case.
     */
    private void setBtExtFrameCfgParamsFDD() {

        int[] extPeriodsDurFDD = {10000};
        byte[] extPeriodsTypesFDD = {LTE_OFDM_Timings.PTB};

        if (DEBUG) Log.d(TAG, "setBtExtFrameCfgParamsFDD");

        // Set Ext Frame params for BT
        Intent intentExtFrame = new Intent(ACTION_COEX_EXT_FRAME_CONFIG);
        Bundle intentExtBudle = new Bundle();
        intentExtBudle.putInt(COEX_EXT_FRAME_CONFIG_DURATION, 10000);
        intentExtBudle.putInt(COEX_EXT_FRAME_CONFIG_OFFSET, 1500);
        intentExtBudle.putInt(COEX_EXT_FRAME_CONFIG_JITTER, 0);
        intentExtBudle.putByte(COEX_EXT_FRAME_CONFIG_NUMBER_PERIOD, (byte)1);
        intentExtBudle.putIntArray(COEX_EXT_FRAME_CONFIG_PERIOD_DURATION, extPeriodsDurFDD);
        intentExtBudle.putByteArray(COEX_EXT_FRAME_CONFIG_PERIOD_TYPE, extPeriodsTypesFDD);

        intentExtFrame.putExtra(COEX_EXT_FRAME_CONFIG_EXTRA, intentExtBudle);

        CsmUtil.csmBroadcastIntent(intentExtFrame, mContext);
    }

    /**
     * Builds the TDD layout from the stored special-subframe number and bitmap through
     * LTE_OFDM_Timings. It returns false and sends nothing when either is unusable, for example
     * after NRTInfo.reset has set both to -1.
     */
    private boolean setBtExtFrameCfgParams() {
        boolean result = false;

        int specialSubframeConfig = mNRTInfo.tddSpecialSubframeNumber;
        if(DEBUG) Log.d(TAG, "setBtExtFrameCfgParams");

        LTE_OFDM_Timings.frameData extFrameData = null;

        if ((extFrameData = LTE_OFDM_Timings.getFrameDataFromLTEInfos(specialSubframeConfig, mNRTInfo.lteBitmap)) == null) {
            Log.e(TAG, "Cannot retrieve BT Ext_Frame specs for TDD Special SubFrame " + specialSubframeConfig);
        } else {
            int[] extPeriodsDurations = extFrameData.mPeriodsDurations;
            byte[] extPeriodsTypes = extFrameData.mPeriodsTypes;

            if (extPeriodsDurations== null || extPeriodsTypes == null) {
                Log.e(TAG, "Cannot retrieve BT Ext_Frame specs for TDD Special SubFrame " + specialSubframeConfig);
            }
            else {
                // Dump frame parameters for debug purpose
                extFrameData.dump();

                // Set Ext Frame params for BT
                Intent intentExtFrame = new Intent(ACTION_COEX_EXT_FRAME_CONFIG);
                Bundle intentExtBudle = new Bundle();
                intentExtBudle.putInt(COEX_EXT_FRAME_CONFIG_DURATION, 10000);
                intentExtBudle.putInt(COEX_EXT_FRAME_CONFIG_OFFSET, 1500);
                intentExtBudle.putInt(COEX_EXT_FRAME_CONFIG_JITTER, 0);
                intentExtBudle.putByte(COEX_EXT_FRAME_CONFIG_NUMBER_PERIOD, extFrameData.mPeriodsNum);
                intentExtBudle.putIntArray(COEX_EXT_FRAME_CONFIG_PERIOD_DURATION, extPeriodsDurations);
                intentExtBudle.putByteArray(COEX_EXT_FRAME_CONFIG_PERIOD_TYPE, extPeriodsTypes);

                intentExtFrame.putExtra(COEX_EXT_FRAME_CONFIG_EXTRA, intentExtBudle);

                CsmUtil.csmBroadcastIntent(intentExtFrame, mContext);

                result = true;
            }
        }
        return result;
    }

    /**
     * When RT is already ON it first sends OFF, so new settings are not sent over an active
     * configuration. It then broadcasts ON with the current channel type, and finally the matching
     * external frame. For FDD, short-circuit evaluation skips setBtExtFrameCfgParams entirely.
     */
    private void manageBtRtActivation() {


        if (mBtActive == IS_DISABLED) {
            // if BT is not active, cancel request to activate RT
            return;
        }

        if (mCoexDisableRT) {
            // if coex RT is disabled, cancel RT enabling
            return;
        }

        if (DEBUG) Log.d(TAG, "manageBtRtActivation");
        if (mBtRtCtrl.mState == COEX_RT_STATE_ON) {
            // clear existing config before program new settings
            broadcastBtRtControl(COEX_RT_STATE_OFF);
        }

        // send desired config
        mBtRtCtrl.mConfiguredChannelType = mBtRtCtrl.mCurrentChannelType;
        broadcastBtRtControl(COEX_RT_STATE_ON);

        // Send BT Ext Frame config: TDD frame layout if available, FDD otherwise
        if ((mBtRtCtrl.mConfiguredChannelType == CHANNEL_TYPE_TDD) && setBtExtFrameCfgParams())
        {
            if (DEBUG) Log.d(TAG, "manageBtRtActivation: BT RT activated in TDD mode");
        } else {
           if (DEBUG)  Log.d(TAG, "manageBtRtActivation: BT RT activated in FDD mode");
           setBtExtFrameCfgParamsFDD();
        }
    }

    /**
     * Sends NRT_MODEM_CMD followed by the value, for example AT+XNRTCWS=1 for IS_ENABLED. It
     * returns true only when the reply trims to exactly OK.
     */
    private boolean doNRTReporting(int enable) {
        boolean ret = true;
        String cmd = NRT_MODEM_CMD + enable;

        if( mSender == null){
            Log.e(TAG, "doNRTReporting - mSender is null");
            ret = false;
        } else {
            String res = mSender.SendCmd(cmd);

            if (res != null && res.trim().equals(MODEM_CMD_SUCCESS)) {
                if (DEBUG) Log.d(TAG, "NRT reporting successfully activated");
            } else {
                Log.e(TAG, "Error activating NRT reporting");
                ret =false;
            }
        }
        return ret;
    }

    /**
     * Forgets both the computed and the modem-reported safe data of the selected radios, so the
     * next configureCoex computes and broadcasts them again. subscribeToNRTEvents calls it for
     * each radio that is off.
     */
    private void reset(int radios) {
        if ((radios & WIFI) != 0) {
            mSafeChannels = IS_UNKNOWN;
            mNRTInfo.wlanSafeRxMax = IS_UNKNOWN;
            mNRTInfo.wlanSafeRxMin = IS_UNKNOWN;
            mNRTInfo.wlanSafeTxFreqMin = IS_UNKNOWN;
            mNRTInfo.wlanSafeTxFreqMax = IS_UNKNOWN;
            mWifiSafeRx = IS_UNKNOWN;
        }

        if ((radios & BT) != 0) {
            mBTUnifiedRangeMin = IS_UNKNOWN;
            mBTUnifiedRangeMax = IS_UNKNOWN;
            mNRTInfo.btSafeRxMin = IS_UNKNOWN;
            mNRTInfo.btSafeRxMax = IS_UNKNOWN;
            mNRTInfo.btSafeTxFreqMin = IS_UNKNOWN;
            mNRTInfo.btSafeTxFreqMax = IS_UNKNOWN;
            mBtSafeRx = IS_UNKNOWN;
        }
    }

    /**
     * Records the no-threat state: Wi-Fi bitmap 0 with safe-rx 1, and BT full range 2402..2480
     * with safe-rx 1. NRTInfo is not touched.
     */
    private void setSafe(int radios) {

        if ((radios & WIFI) != 0) {
            mSafeChannels = WIFI_ALL_SAFECHANNELS;
            mWifiSafeRx =IS_ENABLED;
        }

        if ((radios & BT) != 0) {
            mBTUnifiedRangeMin = BT_LOW_FREQ;
            mBTUnifiedRangeMax = BT_HI_FREQ;
            mBtSafeRx = IS_ENABLED;
        }

    }

    /**
     * Stores the new state before the guarded broadcast, so mState reflects the request even when
     * BT is off or RT is disabled. manageBtRtActivation reads it to decide whether to send OFF
     * first.
     */
    private void broadcastBtRtControl(int rtState) {
        mBtRtCtrl.mState = rtState;

        broadcastBtRtControl();
    }

    /* This function broadcasts Coex RT settings to the Bluetooth controller. */
    private void broadcastBtRtControl() {

        // Suppressed while BT is inactive or RT coex is disabled; in particular, an OFF request
        // made after mCoexDisableRT is set is not sent.
        if (mBtActive == IS_DISABLED) {
            // if BT is not active, cancel request to activate RT
            return;
        }

        if (mCoexDisableRT) {
            // if coex RT is disabled, cancel RT enabling
            return;
        }

        if (DEBUG) Log.d(TAG, "Send BT COEX_RT_CONTROL intent: "+mBtRtCtrl.mState+" "+mBtRtCtrl.mRxCenterFreq+" "+
                mBtRtCtrl.mRxChannelBw+" "+mBtRtCtrl.mTxCenterFreq+" "+mBtRtCtrl.mTxChannelBw+" "+
                mBtRtCtrl.mConfiguredChannelType);

        Intent intentRt = new Intent(ACTION_COEX_RT_CONTROL);
        Bundle rTCoexBundle = new Bundle();
        rTCoexBundle.putInt(COEX_RT_STATE, mBtRtCtrl.mState);
        rTCoexBundle.putInt(COEX_RT_RX_CENTER_FREQUENCY, mBtRtCtrl.mRxCenterFreq);
        rTCoexBundle.putInt(COEX_RT_TX_CENTER_FREQUENCY, mBtRtCtrl.mTxCenterFreq);
        rTCoexBundle.putInt(COEX_RT_RX_CHANNEL_BANDWITH, mBtRtCtrl.mRxChannelBw);
        rTCoexBundle.putInt(COEX_RT_TX_CHANNEL_BANDWITH, mBtRtCtrl.mTxChannelBw);
        rTCoexBundle.putInt(COEX_RT_CHANNEL_TYPE, mBtRtCtrl.mConfiguredChannelType);
        intentRt.putExtra(COEX_RT_CONTROL_EXTRA, rTCoexBundle);
        CsmUtil.csmBroadcastIntent(intentRt, mContext);
    }

    /**
     * Reads the modem's coex state with +XNRTCWS?, then sends only the settings that differ from
     * the framework's: NRT reporting, Wi-Fi activity and bandwidth, Wi-Fi safe-rx, BT activity
     * and, on MODEM_XMM7160 only, BT safe-rx. It returns false when a helper is missing, the
     * answer is too short, or any set command fails; a failed enableNRTReporting is not counted.
     */
    private boolean subscribeToNRTEvents() {
        boolean allDone = true;
        int acc = 0;

        if (DEBUG) Log.d(TAG, "subscribeToNRTEvents");

       if( mNRTState == null){
          Log.e(TAG, "NULL NRTState");
           return false;
       }


        if( mSender == null){
            Log.e(TAG, "subscribeToNRTEvents - mSender is null");
            return false;
        }

        if( mParser == null){
            Log.e(TAG, "subscribeToNRTEvents - mParser is null");
            return false;
        }

        // First Issue a query on the NRT
        String response = mSender.SendCmd(NRT_MODEM_QUERY_CMD);

        if (response != null) {
            if(DEBUG) Log.d(TAG, "subscribeToNRTEvents query response: " + response);

            // OK is removed before parsing. The answer must then start with +XNRTCWS and have at
            // least sNRTQueryParams tokens.
            response = response.replaceAll("OK", "");
            String[] parsedResponse = mParser.parseString(response);
            if (parsedResponse != null) {
                if (parsedResponse[MODEM_CMD_POS].trim().equals(NRT_MODEM_QUERY_RESP)) {

                    if (parsedResponse.length < sNRTQueryParams) {
                        Log.e(TAG, NRT_MODEM_QUERY_RESP + " did not return correct number of parameters (" +
                                parsedResponse.length + ")");
                        return false;
                    } else {
                        // Fields are parsed with Integer.parseInt; a bad field skips the rest, but
                        // values already stored stay. On modems other than MODEM_XMM7160 the
                        // safe-rx states are set to IS_UNKNOWN because that layout has no such
                        // fields.
                        try {
                            int rcvValue = Integer.parseInt(parsedResponse[NRT_QUERY_NRT_ACTIVE].trim());
                            mNRTState.active = rcvValue;
                            rcvValue = Integer.parseInt(parsedResponse[NRT_QUERY_WLAN_ACTIVE].trim());
                            mNRTState.wlanActive = rcvValue;
                            if (mModemVersion.equals(MODEM_XMM7160)) {
                                rcvValue = Integer.parseInt(parsedResponse[sNRTQueryWlanSafeRx].trim());
                                mNRTState.wlanSafeRx = rcvValue;
                            } else {
                                mNRTState.wlanSafeRx = IS_UNKNOWN;
                            }
                            rcvValue = Integer.parseInt(parsedResponse[sNRTQueryWlanBandwidth].trim());
                            mNRTState.wlanBandwidth = rcvValue;
                            rcvValue = Integer.parseInt(parsedResponse[sNRTQueryBtActive].trim());
                            mNRTState.btActive = rcvValue;
                            if (mModemVersion.equals(MODEM_XMM7160)) {
                                rcvValue = Integer.parseInt(parsedResponse[sNRTQueryBtSafeRx].trim());
                                mNRTState.btSafeRx = rcvValue;
                            } else {
                                mNRTState.btSafeRx = IS_UNKNOWN;
                            }
                            if (parsedResponse.length > sNRTQueryWlanCenterFreq) {
                                rcvValue = Integer.parseInt(parsedResponse[sNRTQueryWlanCenterFreq].trim());
                                mNRTState.wlanCenterFreq = rcvValue;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "query parsedResponse exception " + e.getMessage());
                        }
                    }
                }
            }
            if (DEBUG) mNRTState.dumpValues();
        }else
        {
            Log.e(TAG, "subscribeToNRTEvents ERROR, response is null");
        }

        // NRTState starts at -1, so reporting is enabled unless a successful query has shown it
        // active.
        if (mNRTState.active != IS_ENABLED) {
            // Activate NRT if not done yet.
            enableNRTReporting();
        }

        // Process WIFI Stuff
        if(mNRTState.wlanActive != mWifiActive) {
            // Always set wlan activity to value retrieved from framework
            String cmd = NRT_ENABLE_CMD + ","+mWifiActive;

            // If Wifi is ON, set bandwidth
            if (mWifiActive == IS_ENABLED) {
                // Example for active Wi-Fi at 20 MHz: MODEM_XMM7160 gets AT+XNRTCWS=2,1,,0
                // (safe-rx left empty) and other modems get AT+XNRTCWS=2,1,0. When Wi-Fi is off,
                // only AT+XNRTCWS=2,0 is sent.
                if (mModemVersion.equals(MODEM_XMM7160)) {
                    // target = 7160 : wlan safe rx field left empty
                    cmd += "," + "," + mWifiBandwidth;
                } else {
                    // target = 7260
                    cmd += "," + mWifiBandwidth;
                }
            }

            String res = mSender.SendCmd(cmd);
            if (res == null || !res.trim().equals(MODEM_CMD_SUCCESS)) {
                Log.e(TAG, "subscribeToNRTEvents  " + cmd + " failed with " + res);
                acc++;
            } else {
                Log.i(TAG, "subscribeToNRTEvents with : " + cmd);
            }
        }

        // Safe-rx is sent only when known and different from the modem's value. With a changed 20
        // MHz bandwidth, MODEM_XMM7160 sends AT+XNRTCWS=2,,<safeRx>,0, or AT+XNRTCWS=2,,,0 while
        // RT is disabled, and other modems send AT+XNRTCWS=2,,0. On other modems the cached
        // safe-rx is always IS_UNKNOWN, so this command goes out on each call where mWifiSafeRx is
        // known.
        if (mWifiActive == IS_ENABLED){
            // If WIFI is enabled, we as Framework should provides terminal preferences for RT

            if(mNRTState.wlanSafeRx != mWifiSafeRx && mWifiSafeRx != IS_UNKNOWN) {
                String cmd = "";
                if(mModemVersion.equals(MODEM_XMM7160)) {
                    // target = 7160
                    if(mCoexDisableRT) {
                        // if coex RT is disabled on AP side, leave wlan safe rx empty
                        cmd = NRT_ENABLE_CMD + "," + "," ;
                    }
                    else {
                        cmd = NRT_ENABLE_CMD + ","+","+mWifiSafeRx;
                        mNRTState.wlanSafeRx = mWifiSafeRx;
                    }
                } else {
                    // target = 7260
                    cmd = NRT_ENABLE_CMD + ",";
                }

                //Wifi Bandwidth changed, set it also
                if(mNRTState.wlanBandwidth != mWifiBandwidth){
                    cmd += ","+mWifiBandwidth;
                }
                String res = mSender.SendCmd(cmd);
                if (res == null || !res.trim().equals(MODEM_CMD_SUCCESS)) {
                    Log.e(TAG, "subscribeToNRTEvents  " + cmd + " failed with " + res);
                    acc++;
                } else {
                    Log.i(TAG, "subscribeToNRTEvents with : " + cmd);
                }
            }
        }else{
            // Wi-Fi off: the Wi-Fi safe data is forgotten so it is computed and broadcast again
            // when Wi-Fi returns.
            if(DEBUG) Log.d(TAG, "WIFI is not ENABLED, reset WIFI parameters");
            reset(WIFI);
        }

        // Process BT Stuff
        if(mNRTState.btActive != mBtActive) {
            // BT activity follows three empty fields on MODEM_XMM7160 (AT+XNRTCWS=2,,,,1) and two
            // on other modems (AT+XNRTCWS=2,,,1).
            String cmd = "";
            // Always set bt activity to value retrieved from framework
            if (mModemVersion.equals(MODEM_XMM7160)) {
                // target = 7160
                cmd = NRT_ENABLE_CMD + ","+","+","+","+mBtActive;
            } else {
                // target = 7260
                cmd = NRT_ENABLE_CMD + ","+","+","+mBtActive;
            }

            String res = mSender.SendCmd(cmd);
            if (res == null || !res.trim().equals(MODEM_CMD_SUCCESS)) {
                Log.e(TAG, "subscribeToNRTEvents  " + cmd + " failed with " + res);
                acc++;
            } else {
                Log.i(TAG, "subscribeToNRTEvents with : " + cmd);
            }
        }

        // BT safe-rx exists only on MODEM_XMM7160. A change is sent as AT+XNRTCWS=2,,,,,<safeRx>,
        // after which BT RT follows it: OFF when safe, activated again when unsafe. With RT
        // disabled, the OFF request only records mState, because broadcastBtRtControl drops it.
        if (mBtActive == IS_ENABLED) {
            if (mModemVersion.equals(MODEM_XMM7160)) {
                //This parameter is only supported in 7160 platform.
                if(!mCoexDisableRT) {
                    if (mNRTState.btSafeRx != mBtSafeRx && mBtSafeRx != IS_UNKNOWN) {
                        String cmd = "";
                        cmd = NRT_ENABLE_CMD + "," + "," + "," + "," + "," + mBtSafeRx;
                        mNRTState.btSafeRx = mBtSafeRx;
                        String res = mSender.SendCmd(cmd);
                        if (res == null || !res.trim().equals(MODEM_CMD_SUCCESS)) {
                            Log.e(TAG, "subscribeToNRTEvents  " + cmd + " failed with " + res);
                            acc++;
                        } else {
                            Log.i(TAG, "subscribeToNRTEvents with : " + cmd);
                        }
                        if (mBtSafeRx == IS_ENABLED) {
                            broadcastBtRtControl(COEX_RT_STATE_OFF);
                        } else {
                            manageBtRtActivation();
                        }
                        if (DEBUG) Log.d(TAG, "Send BT RT_STATE intent: "+mBtSafeRx);
                    }
                }else{
                    broadcastBtRtControl(COEX_RT_STATE_OFF);
                }
            }
        }else{
            if(DEBUG) Log.d(TAG, "BT is not ENABLED, reset BT parameters");
            reset(BT);
        }

        if (acc > 0) {
            allDone = false;
        }

        return allDone;
    }

    /**
     * Queries AT+XGENDATA only while the version is unknown and matches the answer by substring.
     * An unrecognised or null answer leaves MODEM_UNKNOWN, which later code handles like the
     * non-7160 modem. mSender must be set before this runs.
     */
    private void getModemVersion() {

        if(mModemVersion.equals(MODEM_UNKNOWN)) {
            if (DEBUG) Log.d(TAG, "getModemVersion using " + MODEM_VERSION_QUERY_CMD);
            String response = mSender.SendCmd(MODEM_VERSION_QUERY_CMD);
            if (response != null) {

                if (DEBUG) Log.d(TAG, "getModemVersion: query response: " + response);

                if (response.contains("XMM7160")) {
                    mModemVersion = MODEM_XMM7160;
                } else if (response.contains("XMM7260")) {
                    mModemVersion = MODEM_XMM7260;
                } else {
                    Log.e(TAG, "getModemVersion: unsupported modem");
                }
            }
        } else {
            if (DEBUG)  Log.d(TAG, "getModemVersion: version already known");
        }

        if (DEBUG) Log.d(TAG, "getModemVersion: version is: " + mModemVersion);
    }



     /**
      * Lower edge of the safe BT range. On MODEM_XMM7160 it is the Rx minimum alone; otherwise it
      * is the intersection of the Rx and Tx ranges, so the larger minimum. Example: Rx 2410 and Tx
      * 2420 give 2420, only Tx 2420 known gives 2420, and neither known gives -1.
      */
     public int getBTUnifiedRangeMin() {
        int res = IS_UNKNOWN;

        if (mModemVersion.equals(MODEM_XMM7160)) {
            res = mNRTInfo.btSafeRxMin;
        } else {
            //Find common Bluetooth frequency range as intersection of Rx and TX ranges.
            //Return -1 if both are -1, the known one if only one is known,
            //else the highest of both.
            if (mNRTInfo.btSafeRxMin != IS_UNKNOWN || mNRTInfo.btSafeTxFreqMin != IS_UNKNOWN) {
                //return the known one if the other one is unknown
                if (mNRTInfo.btSafeRxMin != IS_UNKNOWN && mNRTInfo.btSafeTxFreqMin == IS_UNKNOWN) {
                    res = mNRTInfo.btSafeRxMin;
                } else if (mNRTInfo.btSafeRxMin == IS_UNKNOWN && mNRTInfo.btSafeTxFreqMin != IS_UNKNOWN) {
                    res = mNRTInfo.btSafeTxFreqMin;
                } else {
                    res = Math.max(mNRTInfo.btSafeRxMin, mNRTInfo.btSafeTxFreqMin);
                }
            }
        }
        return res;
    }

    /**
     * Upper edge of the safe BT range: the smaller known maximum. Example: Rx 2470 and Tx 2460
     * give 2460, and only one known gives that one.
     */
    public int getBTUnifiedRangeMax() {
        int res=IS_UNKNOWN;

        if (mModemVersion.equals(MODEM_XMM7160)) {
            res = mNRTInfo.btSafeRxMax;
        } else {
            // Same as getBTUnifiedRangeMin but return the lowest Safe Tx and Rx range if both valid.
            if (mNRTInfo.btSafeRxMax != IS_UNKNOWN || mNRTInfo.btSafeTxFreqMax != IS_UNKNOWN) {
                //return the known one if the other one is unknown
                if (mNRTInfo.btSafeRxMax != IS_UNKNOWN && mNRTInfo.btSafeTxFreqMax == IS_UNKNOWN)
                    res = mNRTInfo.btSafeRxMax;
                else if (mNRTInfo.btSafeRxMax == IS_UNKNOWN && mNRTInfo.btSafeTxFreqMax != IS_UNKNOWN)
                    res = mNRTInfo.btSafeTxFreqMax;
                else
                    res = Math.min(mNRTInfo.btSafeRxMax, mNRTInfo.btSafeTxFreqMax);
            }
        }
        return res;
    }

    /**
     * Same rule for WLAN. Example: Rx minimum 2430 with an unknown Tx minimum gives 2430; when
     * both are known, the larger is taken.
     */
    public int getWLANUnifiedRangeMin() {
        int res = IS_UNKNOWN;
        if (mModemVersion.equals(MODEM_XMM7160)) {
            res = mNRTInfo.wlanSafeRxMin;
        } else {
            //Find common safe Wlan frequency range as intersection of Rx and Tx ranges.
            //Return the highest if both are known.
            if (mNRTInfo.wlanSafeRxMin != IS_UNKNOWN || mNRTInfo.wlanSafeTxFreqMin != IS_UNKNOWN) {
                //return the known one if the other one is unknown
                if (mNRTInfo.wlanSafeRxMin != IS_UNKNOWN && mNRTInfo.wlanSafeTxFreqMin == IS_UNKNOWN)
                    res = mNRTInfo.wlanSafeRxMin;
                else if (mNRTInfo.wlanSafeRxMin == IS_UNKNOWN && mNRTInfo.wlanSafeTxFreqMin != IS_UNKNOWN)
                    res = mNRTInfo.wlanSafeTxFreqMin;
                else
                    res = Math.max(mNRTInfo.wlanSafeRxMin, mNRTInfo.wlanSafeTxFreqMin);
            }
        }
        return res;
    }

    /**
     * Smaller of the known WLAN maxima, or -1 when neither is known; on MODEM_XMM7160 it is the Rx
     * maximum alone.
     */
    private int getWLANUnifiedRangeMax() {
        int res=IS_UNKNOWN;

        if (mModemVersion.equals(MODEM_XMM7160)) {
            res = mNRTInfo.wlanSafeRxMax;
        } else {
            // Same as getWLANUnifiedRangeMin but return the lowest safe Tx and Rx range if both valid.
            if (mNRTInfo.wlanSafeRxMax != IS_UNKNOWN || mNRTInfo.wlanSafeTxFreqMax != IS_UNKNOWN) {
                //return the known one if the other one is unknown
                if (mNRTInfo.wlanSafeRxMax != IS_UNKNOWN && mNRTInfo.wlanSafeTxFreqMax == IS_UNKNOWN)
                    res = mNRTInfo.wlanSafeRxMax;
                else if (mNRTInfo.wlanSafeRxMax == IS_UNKNOWN && mNRTInfo.wlanSafeTxFreqMax != IS_UNKNOWN)
                    res = mNRTInfo.wlanSafeTxFreqMax;
                else
                    res = Math.min(mNRTInfo.wlanSafeRxMax, mNRTInfo.wlanSafeTxFreqMax);
            }
        }
        return res;
    }

    /**
     * The +XREG? read decides first: a threatening band (7, 38, 40 or 41) means true, and any
     * other successful read means false. Only when that read fails does it fall back to +XNRTCWSI
     * data, where inactive LTE, or a WLAN or BT safe range covering its whole band, means false.
     * Example: a WLAN safe range of 2400..2500 covers 2401..2495; unknown ranges (-1) never count
     * as covering.
     */
    private boolean isLteThreateningBandUsed() {
        if (DEBUG) Log.d(TAG, "isLteThreateningBandUsed");

        switch (isLteThreateningBandAccordingToXreg()) {
            case SAFE_BAND:
                return false;
            case BAND7:
            case BAND38:
            case BAND40:
            case BAND41:
                return true;
            default:
                // if we could not get band using XREG, rely on +XNRTCWSI
                if (mNRTInfo.lteActive == IS_DISABLED) {
                    Log.i(TAG, "LTE is not active");
                    return false;
                }

                // The whole WLAN or BT band is safe: no restriction to apply
                if (((getWLANUnifiedRangeMin() <= WIFI_LOW_FREQ) &&
                    (getWLANUnifiedRangeMax() >= WIFI_HI_FREQ)) ||
                    ((getBTUnifiedRangeMin() <= BT_LOW_FREQ) &&
                    (getBTUnifiedRangeMax() >= BT_HI_FREQ))) {
                    Log.i(TAG, "Not in threatening band since full usage of the bandwidth.");
                    return false;
                }

                return true;
        }
    }

    /**
     * Result of the +XREG? read: a threatening LTE band, SAFE_BAND for any other completed read,
     * or ERROR when a step fails.
     */
    private enum isThreateningBandRes {
        BAND7,
        BAND38,
        BAND40,
        BAND41,
        SAFE_BAND,
        ERROR
    };

    /**
     * Sends AT+XREG?, whose reply must contain OK; after OK is stripped, the first token must be
     * +XREG, or ERROR is returned. A parseReadCmd failure is only logged, and the state, band and
     * access technology are still read from mATXREG. Registered, roaming, SMS-only and
     * PS-emergency states set mRegistrationStatus to 1 and anything else to 0. Only E-UTRAN with
     * one of the four band constants yields a band result.
     */
    private isThreateningBandRes isLteThreateningBandAccordingToXreg() {
        String response = null;
        isThreateningBandRes ret = isThreateningBandRes.ERROR;
        String[] splittedResponse;

        if (mSender == null || mParser == null) {
            return ret;
        }

        response = mSender.SendCmd(READ_NETWORK_REGISTRATION_CMD);

        if (response == null) {
            Log.e(TAG, RESP_NETWORK_REGISTRATION_CMD + " empty response!\n");
            return ret;
        }
        if (DEBUG) Log.d(TAG, "modem response: " + response);

        if (!response.contains("OK")) {
            Log.e(TAG, READ_NETWORK_REGISTRATION_CMD + " command failed!\n");
            return ret;
        }

        response = response.replaceAll("OK", "");
        splittedResponse = mParser.parseString(response);

        if (splittedResponse == null) {
            return ret;
        }

        if(!splittedResponse[MODEM_CMD_POS].trim().equals(RESP_NETWORK_REGISTRATION_CMD)) {
            if(DEBUG) Log.d(TAG, "Not an XREG response "+ Arrays.toString(splittedResponse));
            return ret;
        }

        if(!mATXREG.parseReadCmd(splittedResponse)) {
            Log.e(TAG, RESP_NETWORK_REGISTRATION_CMD + " parsing error!\n");
        }
        int networkState = mATXREG.getState();
        // registration states counted as registered
        switch(networkState) {
            case ATCmdATXREG.STATE_REGISTERED_HOME_NETWORK:
            case ATCmdATXREG.STATE_REGISTERED_ROAMING:
            case ATCmdATXREG.STATE_REGISTERED_SMS_ONLY:
            case ATCmdATXREG.STATE_REGISTERED_FOR_SMS_ONLY_ROAMING:
            case ATCmdATXREG.STATE_PS_EMERGENCY_ONLY:
                mRegistrationStatus = 1;
                break;
            default:
                mRegistrationStatus = 0;
                break;
        }
        mRegistrationBand = mATXREG.getBand();
        ret = isThreateningBandRes.SAFE_BAND;

        // the E-UTRAN access technology is LTE
        if(mATXREG.getAct() == ATCmdATXREG.ACT_EUTRAN) {
            if (mRegistrationBand.trim().equals(ATCmdATXREG.LTE_BAND_7)) {
                ret = isThreateningBandRes.BAND7;
                Log.i(TAG, "Lte Band 7 detected");
            } else if (mRegistrationBand.trim().equals(ATCmdATXREG.LTE_BAND_38)) {
                ret = isThreateningBandRes.BAND38;
                Log.i(TAG, "Lte Band 38 detected");
            } else if (mRegistrationBand.trim().equals(ATCmdATXREG.LTE_BAND_40)) {
                ret = isThreateningBandRes.BAND40;
                Log.i(TAG, "Lte Band 40 detected");
            } else if (mRegistrationBand.trim().equals(ATCmdATXREG.LTE_BAND_41)) {
                ret = isThreateningBandRes.BAND41;
                Log.i(TAG, "Lte Band 41 detected");
            }
        }

        if (ret == isThreateningBandRes.SAFE_BAND) {
            Log.i(TAG, "Lte Threatening Band not detected");
        }

        return ret;
    }

    /**
     * Exact match only: 2437 gives channel 6, 2440 gives 0, and anything outside 2401..2495 gives
     * 0.
     */
    public int frequencyToWifiChannel(int mapFreq) {
        if (mapFreq < WIFI_LOW_FREQ || mapFreq > WIFI_HI_FREQ) {
            if (DEBUG) Log.d(TAG, "frequencyToWifiChannel: "+mapFreq+" is not in Wifi range");
            return 0;
        }
        for (int i=0; i<WIFI_CENTER_FREQ.length; i++) {
            if (WIFI_CENTER_FREQ[i] == mapFreq) {
                if (DEBUG) Log.d(TAG, "frequencyToWifiChannel: Wifi Channel detected: " + (i+1));
                return (i+1);
            }
        }
        if (DEBUG) Log.d(TAG, "frequencyToWifiChannel: Wifi Channel not detected");
        return 0;
    }

    /**
     * Returns the first channel whose center lies within plus or minus step of the frequency.
     * Example: 2415 with step 5 matches channel 1 (2407..2417) before channel 2 is tried;
     * out-of-range frequencies give 0.
     */
    public int frequencyToWifiChannelFineGrained(int mapFreq, int step) {
        int channel = 0;

        if (mapFreq < WIFI_LOW_FREQ || mapFreq > WIFI_HI_FREQ) {
            if (DEBUG) Log.d(TAG, "frequencyToWifiChannelFineGrained: "+mapFreq+" is not in Wifi range");
            return channel;
        }
        for (int i=0; i<WIFI_CENTER_FREQ.length; i++) {
            if ( (WIFI_CENTER_FREQ[i]-step) <= mapFreq && (WIFI_CENTER_FREQ[i]+step) >= mapFreq) {
                return (i+1);
            }
        }
        return channel;
    }

    /**
     * Turns a safe frequency range into the unsafe-channel bitmap: channels whose center plus or
     * minus step lies inside [minFreq, maxFreq] are cleared (safe), and all others stay set.
     * Bounds outside 2401..2495 are replaced by 2401 and 2495.
     */
    public int frequencyToWifiChannelBitmap(int minFreq, int maxFreq, int step) {
        int tabLen = WIFI_CENTER_FREQ.length;
        int i, lowerchannel, upperchannel;

        if ((minFreq > WIFI_HI_FREQ) || (minFreq < WIFI_LOW_FREQ))
            minFreq = WIFI_LOW_FREQ;
        if ((maxFreq > WIFI_HI_FREQ) || (maxFreq < WIFI_LOW_FREQ))
            maxFreq = WIFI_HI_FREQ;

        if (DEBUG) {
            Log.d(TAG, "frequencyToWifiChannelBitmap("+minFreq+", "+maxFreq+", "+step+") length = "+tabLen);
        }

        // Example with 2430..2460 and step 10: the first center with center-10 at or above 2430 is
        // 2442 (index 6), so lowerchannel is 7. If no center qualifies, i ends at 14 and
        // lowerchannel becomes 15, which leaves every channel unsafe.
        for (i=0;( (i<tabLen) && ( (WIFI_CENTER_FREQ[i]-step) < minFreq)); i++);
        if (i==0) lowerchannel = WIFI_LOWER_CHANNEL;
        else if (i>WIFI_UPPER_CHANNEL) lowerchannel = WIFI_UPPER_CHANNEL;
        else lowerchannel = i + 1;
        if (DEBUG) Log.d(TAG, "frequencyToWifiChannelBitmap lowerchannel: "+lowerchannel);

        // Same example, scanning down: the last center with center+10 at or below 2460 is 2447
        // (index 7), so upperchannel is 8. If none qualifies, i ends at -1, upperchannel becomes
        // 0, and again nothing is marked safe.
        for (i=(tabLen-1); (i>=0) && ( (WIFI_CENTER_FREQ[i]+step) > maxFreq); i--);
        if (i==0) upperchannel = WIFI_LOWER_CHANNEL;
        else if (i>=WIFI_UPPER_CHANNEL) upperchannel = WIFI_UPPER_CHANNEL;
        else upperchannel = i+1;
        if (DEBUG) Log.d(TAG, "frequencyToWifiChannelBitmap upperchannel: "+upperchannel);

        // all 14 channels marked unsafe
        int safechannels = 0x3FFF;

        //channel start at 1, bitfield of safe channel start to 1
        if (lowerchannel <= upperchannel) {
            // Clearing bits 6 and 7 in the example gives 0x3F3F: channels 7 and 8 safe and the
            // other twelve unsafe.
            for (i= lowerchannel; i<= upperchannel; i++) {
                if (VERBOSE) Log.d(TAG, "mark bit: "+(i-1));
                safechannels &= ~(1<<(i-1));
            }
            safechannels &= 0x3FFF;
        }
        if (DEBUG) Log.d(TAG, "frequencyToWifiChannelBitmap safechannel bitmap: 0b"
                    + Integer.toBinaryString(safechannels));
        return safechannels;
    }

    /**
     * Parses a braced list such as {1, 3,5} into a BitSet with bits 1, 3 and 5 set. size bounds
     * how many list entries are read, not the largest bit index; a non-numeric entry stops parsing
     * and keeps the bits set so far.
     */
    public BitSet stringToBitSet(String str, int size) {

        BitSet retBitSet;
        String []bitlist;

        //strip braces and split the list
        str = str.replaceAll("\\{", "");
        str = str.replaceAll("\\}", "");

        bitlist = str.split(",");

        // Makes sure the array is filled with 0
        retBitSet = new BitSet(size);
        retBitSet.clear(0, size);

        try {
          for (int i=0; (i<bitlist.length) && (i<size); i++) {
             retBitSet.set(Integer.parseInt(bitlist[i].trim()));
          }
        } catch (NumberFormatException e) {
           Log.e(TAG, "stringToBitSet format exception");
        }
        return retBitSet;
    }

    /**
     * Latest +XNRTCWSI values, with -1 meaning not reported. doBroadcastWork writes them, the
     * unified-range getters and the frame builder read them, and reset(radios) clears subsets.
     */
    private class NRTInfo {

        private int lteActive = -1;
        private int wlanSafeRxMin = -1;
        private int wlanSafeRxMax = -1;
        private int btSafeRxMin = -1;
        private int btSafeRxMax = -1;
        private int lteSpsStartStop = -1;
        private int lteSpsPeriodicity = -1;
        private int lteSpsDuration = -1;
        private int lteSpsInitialOffset = -1;
        /**
         * One LTE_SUBFRAME_* code per subframe, decoded from the packed bitmap. It holds -1 after
         * reset, which handleLowUlSFWorkaround counts as non-TX and getFrameDataFromLTEInfos
         * rejects.
         */
        private int lteBitmap[];

        private int wlanSafeTxFreqMin = -1;
        private int wlanSafeTxFreqMax = -1;
        private int btSafeTxFreqMin = -1;
        private int btSafeTxFreqMax = -1;
        private int tddSpecialSubframeNumber = -1;
        private int wlanSafeTxPowers[];
        private int btSafeTxPowers[];

        /**
         * Two-bit subframe codes (0 receive, 1 transmit, 2 both, 3 special);
         * getFrameDataFromLTEInfos maps them to PTD, PTU, PTB and PTG.
         */
        static final int LTE_SUBFRAME_RX = 0x00;
        static final int LTE_SUBFRAME_TX = 0x01;
        static final int LTE_SUBFRAME_BIDIR = 0x02;
        static final int LTE_SUBFRAME_SP = 0x03;

        public NRTInfo(){
            if (DEBUG) Log.d(TAG, "NRTInfo constructor");
            // The arrays are sized before reset() runs, because reset writes every element.
            lteBitmap = new int[NRT_URC_LTE_BITMAP_SIZE];
            wlanSafeTxPowers = new int[NRT_URC_WLAN_SAFE_TX_POWERS_SIZE];
            btSafeTxPowers = new int[NRT_URC_BT_SAFE_TX_POWERS_SIZE];

            reset();
        }

        private void dumpValues() {
            Log.i(TAG, "lteActive = " + lteActive);
            Log.i(TAG, "wlanSafeRxMin = " + wlanSafeRxMin);
            Log.i(TAG, "wlanSafeRxMax = " + wlanSafeRxMax);
            Log.i(TAG, "btSafeRxMin = " + btSafeRxMin);
            Log.i(TAG, "btSafeRxMax = " + btSafeRxMax);
            Log.i(TAG, "lteSpsStartStop = " + lteSpsStartStop);
            Log.i(TAG, "lteSpsPeriodicity = " + lteSpsPeriodicity);
            Log.i(TAG, "lteSpsDuration = " + lteSpsDuration);
            Log.i(TAG, "lteSpsInitialOffset = " + lteSpsInitialOffset);
            for (int i=0; i<NRT_URC_LTE_BITMAP_SIZE; i++)
                Log.i(TAG, "lteBitmap["+i+"] = " + lteBitmap[i]);

            Log.i(TAG, "wlanSafeTxFreqMin = " + wlanSafeTxFreqMin);
            Log.i(TAG, "wlanSafeTxFreqMax = " + wlanSafeTxFreqMax);
            Log.i(TAG, "btSafeTxFreqMin = " + btSafeTxFreqMin);
            Log.i(TAG, "btSafeTxFreqMax = " + btSafeTxFreqMax);
            Log.i(TAG, "tddSpecialSubframeNumber = " + tddSpecialSubframeNumber);
            for (int i=0; i<NRT_URC_WLAN_SAFE_TX_POWERS_SIZE; i++)
                Log.i(TAG, "wlanSafeTxPowers["+i+"] = " + wlanSafeTxPowers[i]);
            for (int i=0; i<NRT_URC_BT_SAFE_TX_POWERS_SIZE; i++)
                Log.i(TAG, "btSafeTxPowers["+i+"] = " + btSafeTxPowers[i]);
        }

        // Sets every value except lteActive back to unknown (-1)
        public void reset(){
            // Keeping lteActive lets doBroadcastWork reset after an LTE-off report while
            // getModemState and isLteThreateningBandUsed still see LTE as inactive.
            wlanSafeRxMin    = -1;
            wlanSafeRxMax    = -1;
            btSafeRxMin = -1;
            btSafeRxMax = -1;
            lteSpsStartStop = -1;
            lteSpsPeriodicity = -1;
            lteSpsDuration = -1;
            lteSpsInitialOffset = -1;
            for (int i=0; i<NRT_URC_LTE_BITMAP_SIZE; i++)
                lteBitmap[i] = -1;

            wlanSafeTxFreqMin = -1;
            wlanSafeTxFreqMax = -1;
            btSafeTxFreqMin = -1;
            btSafeTxFreqMax = -1;
            tddSpecialSubframeNumber = -1;
            for (int i=0; i<NRT_URC_WLAN_SAFE_TX_POWERS_SIZE; i++)
                wlanSafeTxPowers[i] = -1;
            for (int i=0; i<NRT_URC_BT_SAFE_TX_POWERS_SIZE; i++)
                btSafeTxPowers[i] = -1;
        }
    }

    /**
     * Modem-side coex settings from the last +XNRTCWS? answer, -1 until read. subscribeToNRTEvents
     * compares each field with the framework value and, on MODEM_XMM7160, updates the safe-rx
     * fields itself when it sends new ones.
     */
    private class NRTState {
        private int active = -1;
        private int wlanActive = -1;
        private int wlanSafeRx = -1;
        private int wlanBandwidth = -1;
        private int btActive = -1;
        private int btSafeRx = -1;
        private int wlanCenterFreq = -1;

        public NRTState(){
            if(DEBUG) Log.d(TAG, "NRTState constructor");
        }

        private void dumpValues(){
            Log.i(TAG, "active " + active);
            Log.i(TAG, "wlanActive " + wlanActive);
            Log.i(TAG, "wlanSafeRx " + wlanSafeRx);
            Log.i(TAG, "wlanBandwidth " + wlanBandwidth);
            Log.i(TAG, "btActive " + btActive);
            Log.i(TAG, "btSafeRx " + btSafeRx);
            Log.i(TAG, "wlanCenterFreq " + wlanCenterFreq);
        }
    }

    /**
     * Converts an LTE subframe bitmap and a special-subframe configuration into the list of
     * periods (type and duration, in LTE_SUBFRAME_DURATION_IN_US units) that is sent to Bluetooth
     * as the external frame.
     */
    static class LTE_OFDM_Timings {

        //Hardcode all the supported possibilities for subframes and special subframes.

        // Period types of the external frame
        static final byte PTD = 0;
        /**
         * PTD, PTU, PTB and PTG are the period types for receive, transmit, bidirectional and
         * special subframes; PTRESERVED only serves as the loop's starting value.
         */
        static final byte PTU = 1;
        static final byte PTB = 2;
        static final byte PTG = 3;

        static final byte PTRESERVED = -1;

        static final int LTE_SUBFRAME_DURATION_IN_US = 1000;

        /**
         * Column order of each sSubFrameFieldDurationsComputeTable row: DwPTS, UpPTS, guard
         * period.
         */
        static final int LTE_FIELD_DURATION_DwPTS_IDX = 0;
        static final int LTE_FIELD_DURATION_UpPTS_IDX = 1;
        static final int LTE_FIELD_DURATION_GP_IDX = 2;

        // Cyclic prefix length profiles, index of the table below
        static final int LTE_OFDM_TIMING_PROFILE_CPULNP_CPDLNP = 0;
        static final int LTE_OFDM_TIMING_PROFILE_CPULNP_CPDLEP = 1;
        static final int LTE_OFDM_TIMING_PROFILE_CPULEP_CPDLNP = 2;
        static final int LTE_OFDM_TIMING_PROFILE_CPULEP_CPDLEP = 3;
        /**
         * Profile 3 is the one in use; its rows for configurations 8 and 9 hold -1, so those
         * configurations are rejected.
         */
        static final int CURRENT_COMPUTATION_PROFILE = LTE_OFDM_TIMING_PROFILE_CPULEP_CPDLEP;

        static final int SPECIAL_SUBFRAME_CONFIGURATION_NUMBER = 10;
        static final int SUBFRAME_NUMBER_IN_FRAME = 10;

        // table of field durations (DwPTS, UpPTS, GP) for special subframe [CP UL and CP DL][configuration]
        static int [][][] sSubFrameFieldDurationsComputeTable = new int[][][] {
                                                                               { { 214, 71, 714 }, // CP Lengh UL is normal, CP Length DL is normal // S0
                                                                                 { 643, 71, 285 }, // S1
                                                                                 { 714, 71, 214 }, // S2
                                                                                 { 785, 71, 142 }, // S3
                                                                                 { 857, 71, 71 },  // S4
                                                                                 { 214, 142, 642 }, // S5
                                                                                 { 643, 142, 214 }, // S6
                                                                                 { 714, 142, 142 }, // S7
                                                                                 { 785, 142, 71 },  // S8
                                                                                 { 728, 142, 428 }, // S9
                                                                               }, // End of CP Lengh UL is normal, CP Length DL is normal
                                                                               { { 250, 71, 678 }, // CP Length UL is normal, CP Length DL is extended // S0
                                                                                 { 666, 71, 261 }, // S1
                                                                                 { 750, 71, 178 }, // S2
                                                                                 { 833, 71, 95 },  // S3
                                                                                 { 250, 142, 607 }, // S4
                                                                                 { 666, 142, 190 }, // S5
                                                                                 { 750, 142, 107 }, // S6
                                                                                 { 416, 142, 440 }, // S7
                                                                                   { -1,    -1,   -1 },    // S8 reserved
                                                                                   { -1,    -1,   -1 },    // S9 reserved
                                                                               }, // End of CP Length UL is normal, CP Length DL is extended
                                                                               { { 214, 83, 702 }, // CP Length UL is extended, CP Length DL is normal // S0
                                                                                 { 643, 83, 273 }, // S1
                                                                                 { 714, 83, 202 }, // S2
                                                                                 { 785, 83, 130 }, // S3
                                                                                 { 857, 83, 59 },  // S4
                                                                                 { 214, 169, 615 }, // S5
                                                                                 { 643, 169, 187 }, // S6
                                                                                 { 714, 169, 115 }, // S7
                                                                                 { 785, 169, 44 },  // S8
                                                                                 { 728, 169, 401 }, // S9
                                                                               }, // End of CP Length UL is extended, CP Length DL is normal
                                                                               { { 250, 83, 666 }, // CP Length UL is extended, CP Length DL is extended // S0
                                                                                 { 666, 83, 250 }, // S1
                                                                                 { 750, 83, 166 }, // S2
                                                                                 { 833, 83, 83 },  // S3
                                                                                 { 250, 166, 583 }, // S4
                                                                                 { 666, 166, 166 }, // S5
                                                                                 { 750, 166, 83 },  // S6
                                                                                 { 416, 166, 416 }, // S7
                                                                                   { -1,    -1,   -1 },    // S8 reserved
                                                                                   { -1,    -1,   -1 },    // S9 reserved
                                                                               } // End of CP Length UL is extended, CP Length DL is extended
                                                                            };

        //Static function to be called by Coex framework
        public static frameData getFrameDataFromLTEInfos( int specialSubframeConfig, int[] lteBitmap ) {
            // Merges consecutive subframes of one type into a single period. Example with profile
            // 3 and configuration 1 (DwPTS 666, UpPTS 83, GP 250): bitmap {0,3,1,1,0,0,3,1,0,0}
            // yields D 1666, G 250, U 2083, D 2666, G 250, U 1083, D 2000, which is seven periods.
            frameData frameLTEData = null;

            // The range check runs before the table lookup, so an index outside 0..9 never reaches
            // the array; reserved rows of -1 fail the DwPTS test.
            if ((specialSubframeConfig < 0) || (specialSubframeConfig >= SPECIAL_SUBFRAME_CONFIGURATION_NUMBER)
                    || (sSubFrameFieldDurationsComputeTable[CURRENT_COMPUTATION_PROFILE][specialSubframeConfig][LTE_FIELD_DURATION_DwPTS_IDX] < 0)) {
                Log.e(TAG, "getFrameDataFromLTEInfos() SpecialSubframeConfig is wrong!");
                return frameLTEData;
            }

            // lteBitmap must have exactly ten entries, which matches the NRT_URC_LTE_BITMAP_SIZE
            // array NRTInfo allocates.
            if (lteBitmap.length != SUBFRAME_NUMBER_IN_FRAME) {
                Log.e(TAG, "getFrameDataFromLTEInfos() LTE_BITMAP[] size is wrong!");
                return frameLTEData;
            }

            // At most one period per subframe, so ten slots are enough; they are trimmed to
            // curPeriodIdx at the end.
            int[] periodsDurations = new int[SUBFRAME_NUMBER_IN_FRAME];
            byte[] periodsTypes = new byte[SUBFRAME_NUMBER_IN_FRAME];
            int curPeriodIdx = 0;
            byte currentPeriodType = PTRESERVED;

            // Merge consecutive subframes of the same type into one period; the special
            // subframe splits its DwPTS, guard period and UpPTS into the neighbouring periods.
            for (int i=0; i<lteBitmap.length; i++)
            {
                switch (lteBitmap[i])
                {
                    case NRTInfo.LTE_SUBFRAME_RX:
                        currentPeriodType = PTD;
                        break;
                    case NRTInfo.LTE_SUBFRAME_TX:
                        currentPeriodType = PTU;
                        break;
                    case NRTInfo.LTE_SUBFRAME_BIDIR:
                        currentPeriodType = PTB;
                        break;
                    case NRTInfo.LTE_SUBFRAME_SP:
                        currentPeriodType = PTG;
                        break;
                    // Any other code, such as the -1 left by NRTInfo.reset, aborts with null.
                    default:
                        Log.e(TAG, "getFrameDataFromLTEInfos() Reserved sub frame in LTE_BITMAP!");
                        return frameLTEData;
                }

                // The first subframe opens a full-length period even when it is special, so its
                // DwPTS is not split out.
                if (curPeriodIdx == 0)
                {
                    periodsTypes[curPeriodIdx] = currentPeriodType;
                    periodsDurations[curPeriodIdx] = LTE_SUBFRAME_DURATION_IN_US;
                    curPeriodIdx ++;
                }
                else if (currentPeriodType != periodsTypes[curPeriodIdx-1])
                {
                    // A special subframe after a downlink period becomes a guard period of GP
                    // length, and its DwPTS is added to that downlink period; a transmit subframe
                    // after a special one gets a full subframe plus UpPTS. Any other change of
                    // type, including a special subframe after a non-downlink period, gets a plain
                    // 1000.
                    periodsTypes[curPeriodIdx] = currentPeriodType;
                    // Guard Period in special sub frame...
                    if ((PTG == currentPeriodType) && (PTD == periodsTypes[curPeriodIdx-1]))
                    {
                        // Guard period duration, DwPTS added to the previous downlink period
                        periodsDurations[curPeriodIdx] = sSubFrameFieldDurationsComputeTable
                                                    [CURRENT_COMPUTATION_PROFILE]
                                                    [specialSubframeConfig]
                                                    [LTE_FIELD_DURATION_GP_IDX];
                        periodsDurations[curPeriodIdx-1] += sSubFrameFieldDurationsComputeTable
                                                    [CURRENT_COMPUTATION_PROFILE]
                                                    [specialSubframeConfig]
                                                    [LTE_FIELD_DURATION_DwPTS_IDX];
                        curPeriodIdx ++;
                    }
                    // Uplink field in special sub frame...
                    else if ((PTU == currentPeriodType) && (PTG == periodsTypes[curPeriodIdx-1]))
                    {
                        // UpPTS added to the uplink period
                        periodsDurations[curPeriodIdx] = LTE_SUBFRAME_DURATION_IN_US +
                                                  sSubFrameFieldDurationsComputeTable
                                                    [CURRENT_COMPUTATION_PROFILE]
                                                    [specialSubframeConfig]
                                                    [LTE_FIELD_DURATION_UpPTS_IDX];
                        curPeriodIdx ++;
                    }
                    else
                    {
                        periodsDurations[curPeriodIdx] = LTE_SUBFRAME_DURATION_IN_US;
                        curPeriodIdx ++;
                    }
                }
                else
                {
                    //Simply increase the duration of last period
                    periodsDurations[curPeriodIdx-1] += LTE_SUBFRAME_DURATION_IN_US;
                }
            }

            // The period count fits in a byte because it is at most ten.
            byte newArraySize = (byte)curPeriodIdx;
            int[] newArrayDurations = new int[newArraySize];
            byte[] newArrayTypes = new byte[newArraySize];

            for (int i=0; i<newArraySize; i++)
            {
                newArrayDurations[i] = periodsDurations[i];
                newArrayTypes[i]= periodsTypes[i];
            }
            frameLTEData = new frameData(newArraySize, newArrayDurations, newArrayTypes);
            return frameLTEData;
        }

        /**
         * Trimmed result with mPeriodsNum entries in both arrays, which setBtExtFrameCfgParams
         * puts into the external-frame Bundle as they are.
         */
        public static class frameData {

            public byte mPeriodsNum = 0;
            public int mPeriodsDurations[] = null;
            public byte mPeriodsTypes[] = null;

            public frameData(byte num, int[] durations, byte[] types) {
                mPeriodsNum = num;
                mPeriodsDurations = durations;
                mPeriodsTypes = types;
            }

            /**
             * Logs only under DEBUG. Types print as D, U, B and S; an unknown type prints no
             * letter, but its duration is still printed.
             */
            public void dump() {
                if (DEBUG) {
                    String dbgStrTypes = "Periods Type     : ";
                    String dbgStrDurations = "Periods Durations: ";
                    Log.d(TAG, "Number of periods: " + mPeriodsNum);
                    for (int i=0; i< mPeriodsNum; i++) {
                        switch (mPeriodsTypes[i]) {
                            case PTD:
                                dbgStrTypes += " D" ;
                                break;
                            case PTU:
                                dbgStrTypes += " U" ;
                                break;
                            case PTB:
                                dbgStrTypes += " B" ;
                                break;
                            case PTG:
                                dbgStrTypes += " S" ;
                                break;
                            default:
                                break;
                        }
                        dbgStrDurations += mPeriodsDurations[i]+" " ;
                    }
                    Log.d(TAG, dbgStrTypes);
                    Log.d(TAG, dbgStrDurations);
                }
            }
        };
    }

}
