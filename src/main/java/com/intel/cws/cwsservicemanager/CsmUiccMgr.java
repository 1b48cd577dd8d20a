package com.intel.cws.cwsservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.IccLogicalChannelRequest;
import com.intel.internal.telephony.OemTelephony.IOemTelephony;

import java.util.HashMap;

/**
 * CsmUiccMgr class
 *
 * @hide
 */
public class CsmUiccMgr {
    // Telephony interface name
    private static final String TELEPHONY_INTERFACE_NAME = "phone";

    // OemTelephony interface name
    private static final String OEM_TELEPHONY_INTERFACE_NAME = "oemtelephony";
    /**
     * Tag shared by every log line here; debug output is only emitted when this tag is loggable at
     * DEBUG level.
     */
    private static final String TAG = "CWS_SERVICE_MGR";
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    // Opening and closing channels
    private static final int P1_OPEN_CHANNEL = 0x00;
    private static final int P1_CLOSE_CHANNEL = 0x80;

    // Select File command
    private static final int INS_SELECT_FILE = 0xA4;
    private static final int P1_SELECT_FROM_CURRENT_DF = 0x09;
    private static final int P1_SELECT_BY_DF_NAME = 0x04;
    private static final int P2_SELECT_FILE_BEGIN_NO_INFO_3G = 0x0C;
    private static final int P2_SELECT_FILE_BEGIN_NO_INFO_2G = 0x00;

    //parameters for Usim
    private static final int P2_USIM = 0x04;

    // Read Binary command
    private static final int INS_READ_BINARY = 0xB0;
    // Verify
    private static final int INS_VERIFY = 0x20;
    // Change PIN
    private static final int INS_CHANGE_PIN = 0x24;
    // Disable PIN
    private static final int INS_DISABLE_PIN = 0x26;
    // Enable PIN
    private static final int INS_ENABLE_PIN = 0x28;
    // Unblock PIN
    private static final int INS_UNBLOCK_PIN = 0x2C;
    // Manage channel
    private static final int INS_MANAGE_CHANNEL = 0x70;
    // Manage Secure Channel
    private static final int INS_MANAGE_SECURE_CHANNEL = 0x73;
    // Read Record command
    private static final int INS_READ_RECORD = 0xB2;
    // Get Response command
    private static final int INS_GET_RESPONSE = 0xC0;
    // INS to update binary
    private static final int INS_UPDATE_BYNARY = 0xD6;
    // Seek Command
    private static final int INS_SEARCH_RECORD = 0xA2;
    // Get Challenge
    private static final int INS_GET_CHALLENGE = 0x84;
    /* Activate file */
    private static final int INS_ACTIVATE_FILE = 0x44;
    /* Deactivate file */
    private static final int INS_DEACTIVATE_FILE = 0x04;
    // Authenticate
    private static final int INS_AUTHENTICATE_1 = 0x88;
    /**
     * Both authenticate instructions are sent with the plain channel class byte on a 3G card.
     */
    private static final int INS_AUTHENTICATE_2 = 0x89;
    /* Set Data */
    private static final int INS_SET_DATA = 0xDB;
    /* Increase */
    private static final int INS_INCREASE = 0x32;
    /* Retrieve Data */
    private static final int INS_RETRIEVE_DATA = 0xCB;
    /* Update Record */
    private static final int INS_UPDATE_RECORD = 0xDC;
    /* Terminal Profile */
    private static final int INS_TERMINAL_PROFILE = 0x10;
    /* TERMINAL RESPONSE */
    private static final int INS_TERMINAL_RESPONSE = 0x14;
    /* Envelope */
    private static final int INS_ENVELOPE = 0xC2;
    /* Terminal Capacity */
    private static final int INS_TERMINAL_CAPACITY = 0xAA;
    /* Fetch */
    private static final int INS_FETCH = 0x12;
    /* Transact Data */
    private static final int INS_TRANSACT_DATA = 0x75;
    /* Status */
    private static final int INS_STATUS = 0xF2;

    // USIM request
    private static final byte[] USIM_REQUEST = new byte[] {(byte) 0x3F, (byte) 0x00};
    // UICC response Ok byte
    private static final byte[] GOOD_RESPONSE = new byte[] {(byte) 0x90, (byte) 0x00};

    // PKCS#15 AID for USIM applications
    private static final byte[] PKCS15_AID = new byte[] {
        (byte) 0xA0,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x63,
        (byte) 0x50,
        (byte) 0x4B,
        (byte) 0x43,
        (byte) 0x53,
        (byte) 0x2D,
        (byte) 0x31,
        (byte) 0x35
    };

    // Initial supported channels number
    private static final int INITIAL_SUPPORTED_CHANNELS = 6;
    // Telephony IF instance
    private ITelephony mPhone = null;

    // OemTelephony IF instance
    private IOemTelephony mOemPhone = null;

    // Map channels
    private HashMap<Byte, Integer> mMapChannels = new HashMap<Byte, Integer>(INITIAL_SUPPORTED_CHANNELS);

    // Is UICC compliant with 3GPP specifications
    private boolean mIs3G = true;

    //Instance of the CsmUiccMgr
    private static CsmUiccMgr mInstance = null;

    private Context mContext = null;
    private BroadcastReceiver mSimStatusReceiver = null;
    /**
     * Constructor
     *
     * @param context : Context used to register for SIM state changes
     */
    private CsmUiccMgr(Context context) {
        // mIs3G starts true, so if the type check below fails the manager keeps treating the card
        // as 3G.
        if (DEBUG) {
            Log.d(TAG, "Creating CsmUiccMgr");
        }

        // The card type is checked before any channel is used, because getCla and the select
        // commands depend on mIs3G.
        try {
            checkIfUsim();
        } catch (CsmException ex) {
            Log.e(TAG, "mSimStatusReceiver - error checking SIM type");
        }

        if (context != null) {
            mContext = context;
            // A card reload can change the card type and drops every logical channel, so the type
            // is rechecked and the channel map is rebuilt.
            mSimStatusReceiver = new BroadcastReceiver() {
                public void onReceive(Context c, Intent receivedIntent) {
                    String action = receivedIntent.getAction();
                    if (DEBUG)
                        Log.d(TAG, "mSimStatusReceiver - action: " + action);

                    // Only SIM state changes are handled; any other action is logged and ignored.
                    if (!action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                        if (DEBUG) {
                            Log.d(TAG, "mSimStatusReceiver - wrong action received");
                        }
                    } else {
                        String currentSimState = receivedIntent.getStringExtra("ss");
                        if (currentSimState == null) {
                            Log.e(TAG, "mSimStatusReceiver - not possible to get the string");
                        } else {
                            if (DEBUG) {
                                Log.d(TAG, "mSimStatusReceiver-currentSimState:" + currentSimState);
                            }
                            // Only the LOADED state triggers a reset; other states leave the map
                            // and card type unchanged.
                            if("LOADED".equals(currentSimState)) {
                                try {
                                    checkIfUsim();
                                } catch (CsmException ex) {
                                    Log.e(TAG, "mSimStatusReceiver - error checking SIM type");
                                }
                                // Every previous ID mapping is dropped, and only ID 32 is put
                                // back, bound to channel 0.
                                mMapChannels.clear();
                                // Basic channel ID
                                mMapChannels.put((byte) 32,
                                        new Integer(0));
                            }
                        }
                    }
                }
            };


            if (DEBUG) Log.d(TAG, "Registering for SIM status change");

            IntentFilter simIntentFilter = new IntentFilter(
                    "android.intent.action.SIM_STATE_CHANGED");
            // The receiver is only registered when a context was given; without one, the map is
            // never reset on card reload.
            mContext.registerReceiver(mSimStatusReceiver, simIntentFilter);
        }


        // Basic channel ID
        mMapChannels.put((byte) 32, new Integer(0));
    }

    /**
     * Singleton method
     * @param context : Context used to register for SIM state changes
     * @return the instance of CsmUiccMgr
     *
     * @hide
     */
    public static CsmUiccMgr getInstance(Context context) {
        // Only the first call builds the manager, so the context passed to any later call is
        // ignored.
        if (mInstance == null) {
            mInstance = new CsmUiccMgr(context);
        }

        return mInstance;
    }

    /**
     * Gets the interface with Telephony
     * @return The interface with Telephony
     *
     * @hide
     */
    private ITelephony getTelephonyInterface() throws CsmException {
        // checkService returns without waiting when the service is missing; that case becomes a
        // CsmException here.
        ITelephony iTel = ITelephony.Stub.asInterface(ServiceManager.checkService(
                TELEPHONY_INTERFACE_NAME));
        if (iTel == null) {
            Log.e(TAG, "Impossible to get Telephony Interface");
            throw new CsmException("Impossible to get Telephony Interface");
        }

        return iTel;
    }

    /**
     * Gets the interface with OemTelephony
     * @return The interface with OemTelephony
     *
     * @hide
     */
    private IOemTelephony getOemTelephonyInterface() throws CsmException {
        IOemTelephony iTel = IOemTelephony.Stub.asInterface(ServiceManager.checkService(
                OEM_TELEPHONY_INTERFACE_NAME));
        if (iTel == null) {
            Log.e(TAG, "Impossible to get oem Telephony Interface");
            throw new CsmException("Impossible to get oem Telephony Interface");
        }

        return iTel;
    }

    /**
     * Checks if UICC is compliant with 3GPP specifications
     *
     * @hide
     * @throws CsmException if the OemTelephony interface is not available
     */
    private void checkIfUsim() throws CsmException {
        // Response values
        String response;

        // The interface is fetched once and then reused by later checks.
        if (mOemPhone == null) {
            mOemPhone = getOemTelephonyInterface();
        }

        // If the modem cannot be reached, the method returns quietly and mIs3G keeps its previous
        // value.
        try {
            // Send AT command
            response = mOemPhone.sendAtCommand("AT+XUICC?");
        } catch (RemoteException ex) {
            Log.e(TAG, "isUsim - RemoteException - sendAtCommand failed : " + ex.getMessage());
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "AT+XUICC? = |" + response + "|");
        }

        // No response, or one holding neither marker, is only logged, and mIs3G keeps its previous
        // value.
        if (response != null && response.contains("+XUICC: 0")) {
            if (DEBUG) {
                Log.d(TAG, "2G SIM detected");
            }
            mIs3G = false;
        } else if (response != null && response.contains("+XUICC: 1")) {
            if (DEBUG) {
                Log.d(TAG, "3G USIM detected");
            }
            mIs3G = true;
        } else {
            Log.e(TAG, "Unexpected response from AT+XUICC command : " + response);
        }
    }

    /**
     * Returns the info whether CsmUiccMgr is 3G or not.
     *
     * @hide
     */
    public boolean isUsim() {
        return mIs3G;
    }

    /**
     * Opens a logical channel
     * @param id : Channel ID
     * @exception CsmException
     *
     * @hide
     */
    public void openChannel(byte id) throws CsmException {
        // Response values
        int channel = 0;
        // cla starts at 0 because the fallback MANAGE CHANNEL command goes out on the basic
        // channel.
        int cla = 0;
        int ins = INS_MANAGE_CHANNEL;
        int p1 = P1_OPEN_CHANNEL;
        int p2 = 0x00;
        int p3 = 0x00;
        byte[] byteResponse;
        String data = null;
        String response;

        if (DEBUG) {
            Log.d(TAG, "Uicc openChannel - id: " + id);
        }

        // Get current channel
        Integer currentChannel = mMapChannels.get(id);
        // A nonzero mapping means the ID already owns a logical channel. A mapping of 0, such as
        // ID 32 after a reset, still opens a new channel.
        if ((currentChannel != null) && (currentChannel.intValue() != 0x00)) {
            if (DEBUG) {
                Log.d(TAG, "Uicc openChannel - Logical channel already open");
            }
            return;
        }

        try {
            // mPhone is only fetched here, so closeChannel and transmitAPDU fail until openChannel
            // has run at least once.
            if (mPhone == null) {
                mPhone = getTelephonyInterface();
            }

            if (mPhone == null) {
                Log.e(TAG, "Uicc openChannel - mPhone is null.");
                throw new CsmException("Uicc openChannel - mPhone is null");
            }

            if (DEBUG) {
                Log.d(TAG, "Uicc openChannel - hasIccCard(): " + mPhone.hasIccCard());
            }

            // Opening a channel with the right PKCS#15 Application AID
            String aidString = CsmUtil.byteArrayToHexString(PKCS15_AID);
            if (aidString != null) {
                if (DEBUG) {
                    Log.d(TAG, "openIccLogicalChannel - AID: " + aidString);
                }
                // The first attempt opens a channel through Telephony with the PKCS#15 AID. A
                // result of 0 means it failed and the MANAGE CHANNEL fallback below is tried.
                IccLogicalChannelRequest openRequest = new IccLogicalChannelRequest();
                openRequest.subId = SubscriptionManager.getDefaultSubscriptionId();
                openRequest.aid = aidString;
                IccOpenLogicalChannelResponse iccOpenResponse = mPhone.iccOpenLogicalChannel(openRequest);
                if (iccOpenResponse != null) {
                    if (iccOpenResponse.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_ERROR) {
                        channel = iccOpenResponse.getChannel();
                        if (DEBUG) {
                            Log.d(TAG, "iccOpenLogicalChannel - channel: " + channel);
                        }
                    } else {
                        Log.e(TAG, "Failure opening UICC logical channel: " + iccOpenResponse.getStatus());
                    }
                } else {
                    Log.e(TAG, "Failure opening UICC logical channel");
                }
            } else {
                Log.e(TAG, "Invalid PKCS15 AID!");
            }

            // Channel 0 here means the AID-based open gave no channel.
            if (channel == 0x00) {

                if (DEBUG) {
                    Log.d(TAG, "Uicc openChannel - try using transmitIccBasicChannel");
                }

                cla = getCla(cla, ins, mIs3G);
                if (cla < 0) {
                    Log.e(TAG, "Uicc openChannel - invalid cla: "+cla);
                    throw new CsmException("Error getting the cla");
                }
                if (DEBUG) {
                    Log.d(TAG, "Uicc openChannel - cla: " + cla);
                }

                // MANAGE CHANNEL open with P1 = 0x00 and P2 = 0x00 asks the card to assign a
                // channel, which comes back as the first response byte. For example, a response of
                // 02 90 00 gives channel 2.
                response = mPhone.iccTransmitApduBasicChannel(SubscriptionManager.getDefaultSubscriptionId(),
                        mContext.getPackageName(), cla, ins, p1, p2, p3, data);
                byteResponse = CsmUtil.hexStringToByteArray(response);
                if (byteResponse == null) {
                    Log.e(TAG, "Error converting the received response into byte array");
                    throw new CsmException("Error converting the received response into byte array");
                }
                if (DEBUG) {
                    Log.d(TAG, "transmitIccBasicChannel (" + byteResponse.length + "):" + response);
                }

                if (checkForApduError(byteResponse)) {
                    // Response OK
                    if (DEBUG) {
                        Log.d(TAG, "Uicc openChannel - good response");
                    }

                    // Get channel
                    channel = byteResponse[0];
                    // A good status with channel byte 0 is still treated as a failure, because 0
                    // is the basic channel.
                    if (channel == 0x00) {
                        Log.e(TAG, "Uicc openChannel - Error");
                        throw new CsmException("Uicc openChannel - Error");
                    }
                } else {
                    // Response NOK
                    Log.e(TAG, "Uicc openChannel - bad response");
                    throw new CsmException("Error opening the channel");
                }
            }
        } catch (RemoteException ex) {
            // Catch exception and throw custom one
            Log.e(TAG, "Uicc openChannel - RemoteException: "+ex.getMessage());
            throw new CsmException("Uicc openChannel - RemoteException: " + ex.getMessage());
        }

        // Every path that leaves channel at 0 ends here, so a successful return always maps the ID
        // to a nonzero channel.
        if (channel == 0x00) {
            Log.e(TAG, "Uicc openChannel - Unable to open a channel");
            throw new CsmException("Uicc openChannel - Unable to open a channel");
        }

        // Put channel into the map using ID as key
        mMapChannels.put(id, new Integer(channel));
    }

    /**
     * Closes a logical channel
     *
     * @param id : Channel ID
     * @exception CsmException
     *
     * @hide
     */
    public void closeChannel(byte id) throws CsmException {
       int closingChannel;

        // An ID with no entry is rejected. ID 32 always has an entry, even when it is mapped to
        // channel 0.
        Integer mapChannel = mMapChannels.get(id);
        if (mapChannel == null) {
            Log.e(TAG, "Uicc closeChannel - channel not open");
            throw new CsmException("Uicc closeChannel - channel not open");
        }
        closingChannel = mapChannel.intValue();

        if (mPhone == null) {
            Log.e(TAG, "Uicc closeChannel - mPhone is null.");
            throw new CsmException("Uicc closeChannel - mPhone is null");
        }

        try {
            Log.d(TAG, "iccCloseLogicalChannel - closingChannel: " + closingChannel);
            // If the card refuses the close, the error is only logged and the mapping is still
            // updated below.
            IccLogicalChannelRequest closeRequest = new IccLogicalChannelRequest();
            closeRequest.subId = SubscriptionManager.getDefaultSubscriptionId();
            closeRequest.channel = closingChannel;
            boolean isChannelClosed =  mPhone.iccCloseLogicalChannel(closeRequest);
            if (isChannelClosed) {
                if (DEBUG) {
                    Log.d(TAG, "iccCloseLogicalChannel - channel closed");
                }
            } else {
                Log.e(TAG, "iccCloseLogicalChannel - error closing channel "+closingChannel);
            }
        } catch (RemoteException ex) {
            // Catch exception and throw custom one
            Log.e(TAG, "Uicc closeChannel - RemoteException: " + ex.getMessage());
            throw new CsmException("Uicc closeChannel - RemoteException: " + ex.getMessage());
        }

        // 32 is the basic channel ID
        if ((byte) 32 != id) {
            // Remove channel from the map using ID as key
            mMapChannels.remove(id);
        } else {
            // Internally, we set the channel to 0
            // The channel will be reused with the manage channel command
            if (DEBUG) {
                Log.d(TAG, "Basic channel is not removed from mMapChannels");
            }

           // ID 32 must stay in the map so it can be reopened later; setting it to 0 lets
           // openChannel open it again.
           mMapChannels.put(id, new Integer(0));
        }
    }

    /**
     * Sends an APDU on the logical channel mapped to the given ID
     *
     * @param id : Channel ID
     * @param inst : INS
     * @param p1 : P1
     * @param p2 : P2
     * @param p3 : P3
     * @param command : Command as an byte array
     * @exception CsmException
     *
     * @hide
     */
    public String transmitAPDU(byte id, int inst, int p1, int p2, int p3, byte[] command)
                               throws CsmException {
        // Response value
        String response;
        int channel;
        String data;
        int cla;

        // A missing ID fails here, but an ID mapped to 0 sends on the basic channel.
        Integer mapChannel = mMapChannels.get(id);
        if (mapChannel == null) {
            Log.e(TAG, "Uicc transmitAPDU - channel not open");
            throw new CsmException("Uicc transmitAPDU - channel not open");
        }
        channel = mapChannel.intValue();

        // Compute class byte
        cla = getCla(channel, inst, mIs3G);

        // getCla returns -1 only for an instruction it does not list on a 3G card. On a 2G card
        // every instruction is accepted.
        if (cla < 0) {
            Log.e(TAG, "Uicc transmitAPDU - invalid cla");
            throw new CsmException("Uicc transmitAPDU - invalid cla");
        }

        // Convert data to hex string
        data = CsmUtil.byteArrayToHexString(command);
        if (DEBUG) {
            Log.d(TAG, "Uicc transmitAPDU - cla: " + cla);
        }

        if (DEBUG) {
            Log.d(TAG, "Uicc transmitAPDU - channel: " + channel);
        }

        // Send APDU
        if (mPhone == null) {
            Log.e(TAG, "Uicc transmitAPDU - mPhone is null.");
            throw new CsmException("Uicc transmitAPDU - mPhone is null");
        }

        try {
            // The raw response string is returned unchecked; callers read the status words
            // themselves.
            // Channel 0 is the basic channel, which has its own call.
            if (channel == 0) {
                response = mPhone.iccTransmitApduBasicChannel(SubscriptionManager.getDefaultSubscriptionId(),
                        mContext.getPackageName(), cla, inst, p1, p2, p3, data);
            } else {
                response = mPhone.iccTransmitApduLogicalChannel(SubscriptionManager.getDefaultSubscriptionId(),
                        channel, cla, inst, p1, p2, p3, data);
            }
            if (DEBUG) {
                Log.d(TAG, "iccTransmitApduLogicalChannel: " + response);
            }
        } catch (RemoteException ex) {
            Log.e(TAG, "Uicc transmitAPDU - RemoteException: " + ex.getMessage());
            throw new CsmException("Uicc transmitAPDU - RemoteException");
        }

        // Return response
        return response;
    }

    /**
     * Selects the PKCS#15 application on the UICC
     * @param id : Channel ID
     * @param path : Path to select
     * @exception CsmException
     *
     * @hide
     */
    public boolean selectAid (byte id, byte path[]) throws CsmException {
        // Response values
        String response;
        byte[] byteResponse;
        int ins = INS_SELECT_FILE;
        int p1 = P1_SELECT_BY_DF_NAME;
        int p2;
        byte[] command = path;
        // path must not be null, since its length becomes P3 (Lc) before anything is sent.
        int p3 = command.length;
        boolean result;

        if (DEBUG) {
            Log.d(TAG, "selectUiccPkcs15 - " + id);
        }

        // Send command
        if (mIs3G) {
            // On a 3G card P2 = 0x0C asks for no response data. On a 2G card P2 = 0x00 is used.
            p2 = P2_SELECT_FILE_BEGIN_NO_INFO_3G;
        } else {
            p2 = P2_SELECT_FILE_BEGIN_NO_INFO_2G;
        }

        response = transmitAPDU(id, ins, p1, p2, p3, command);

        byteResponse = CsmUtil.hexStringToByteArray(response);
        // Unlike selectEf, a response that cannot be parsed gives false here instead of an
        // exception.
        if (byteResponse == null) {
            Log.e(TAG, "Error converting the received response into byte array");
            result = false;
        }
        else {
            if (checkForApduError(byteResponse)) {
                // Response OK
                if (DEBUG) {
                    Log.d(TAG, "selectUiccPkcs15 - good response: " + response);
                }
                result = true;
            } else {
                // Response NOK
                if (DEBUG) {
                    Log.d(TAG, "selectUiccPkcs15 - bad response: " + response);
                }
                result = false;
            }
        }
        return result;
    }

    /**
     * Selects a file on UICC
     *
     * @param id : Channel ID
     * @param path : Path to select
     *
     * @exception CsmException
     *
     * @hide
     */
    public boolean selectEf (byte id, byte path[]) throws CsmException {
        // Response values
        String response;
        byte[] byteResponse;
        int ins = INS_SELECT_FILE;
        int p1 = P1_SELECT_FROM_CURRENT_DF;
        int p2;
        byte[] command = path;
        int p3 = command.length;
        boolean result;

        if (DEBUG) {
            Log.d(TAG, "selectUiccFile - " + id + " - " + path);
        }

        // An empty path gives false without sending any command.
        if (path.length == 0) {
            result = false;
        }
        else {
            // Send command
            if (mIs3G) {
               p2 = P2_SELECT_FILE_BEGIN_NO_INFO_3G;
            } else {
               p2 = P2_SELECT_FILE_BEGIN_NO_INFO_2G;
            }

            response = transmitAPDU(id, ins, p1, p2, p3, command);

            byteResponse = CsmUtil.hexStringToByteArray(response);
            if (byteResponse == null) {
                Log.e(TAG, "Error converting the received response into byte array");
                throw new CsmException("Uicc selectEf - Error converting into byte array");
            }

            if (checkForApduError(byteResponse)) {
                // Response OK
                if (DEBUG) {
                    Log.d(TAG, "selectUiccFile - good response: " + response);
                }
                result = true;
            } else {
                // Response NOK
                if (DEBUG) {
                    Log.d(TAG, "selectUiccFile - bad response: " + response);
                }
                result = false;
            }
        }
        return result;
    }

    /**
     * Reads a binary file on UICC
     *
     * @param id : Channel ID
     *
     * @return response as a byte array
     *
     * @exception CsmException
     *
     * @hide
     */
    public byte[] readBinary (byte id) throws CsmException {
        // Response values
        String response;
        byte[] byteResponse;
        int ins = INS_READ_BINARY;
        int p1 = 0x00;
        int p2 = 0x00;
        // P3 = 0 together with offset 0 asks the card for the whole file from the start.
        int p3 = 0x00;

        if (DEBUG) {
            Log.d(TAG, "readUiccFile - " + id);
        }

        // Send APDU
        response = transmitAPDU(id, ins, p1, p2, p3, null);

        byteResponse = CsmUtil.hexStringToByteArray(response);

        if (byteResponse == null) {
            Log.e(TAG, "readBinary - byteResponse is null");
            // Any failure gives an empty array, never null. On success the array still ends with
            // the two status bytes 90 00.
            byteResponse = new byte[] {};
        }
        else {
            if (checkForApduError(byteResponse)) {
                // Response OK
                if (DEBUG) {
                    Log.d(TAG, "readBinary - good response: " + response);
                }
            } else {
                // Response NOK
                if (DEBUG) {
                    Log.d(TAG, "readBinary - bad response: " + response);
                }
                byteResponse = new byte[] {};
            }
        }
        return byteResponse;
    }

    /**
     * Checks whether the response ends with the success status words
     *
     * @param receivedResponse : Response byte array
     *
     * @return true if the status words are 0x90 0x00
     */
    private static boolean checkForApduError(byte[] receivedResponse) {
        int receivedResponseLength;
        byte SW1;
        byte SW2;
        boolean result = false;

        receivedResponseLength = receivedResponse.length;
        // A response shorter than two bytes has no status words and counts as a failure.
        if (2 > receivedResponseLength) {
            if (DEBUG) {
                Log.d(TAG, "checkForApduError - array too short");
            }
        } else {
            // The status words are the last two bytes, so any data bytes in front of them are
            // ignored.
            SW1 = receivedResponse[receivedResponseLength - 2];
            SW2 = receivedResponse[receivedResponseLength - 1];
            if (DEBUG) {
                Log.d(TAG, "checkForApduError - SW1: " + SW1 + " - SW2: " + SW2);
            }

            // This gives true only on 90 00; any warning or error status gives false.
            if ((GOOD_RESPONSE[0] == SW1) && (GOOD_RESPONSE[1] == SW2)) {
                if (DEBUG) {
                    Log.d(TAG, "checkForApduError - positive returned code");
                }
                result = true;
            } else {
                if (DEBUG) {
                    Log.d(TAG, "checkForApduError - negative returned code");
                }
            }
        }
        return result;
    }

    /**
    * Gets the real value of the byte class
    *
    * @param channel : Channel
    * @param ins : Instruction
    * @param is3G : Whether the UICC is 3G
    *
    * @return the class byte, or -1 if the instruction is not supported
    */
    private int getCla(int channel, int ins, boolean is3G) {
        int cla = channel;

        // Channel numbers of 15 and up are put back to 0, so the class byte falls back to the
        // basic channel.
        if (15 <= cla) {
            // Invalid channel
            if (DEBUG) {
                Log.d(TAG, "Uicc getCla - channel out of range - Logical channel");
            }
            cla = 0x00;
        }
        // On a 2G card, 0xA0 is added for every instruction. For example, channel 2 gives CLA
        // 0xA2.
        if (!is3G)
        {
            // 2G
            if (DEBUG) {
                Log.d(TAG, "getCla - 2G SIM");
            }
            cla += 0xA0;
        } else {
            // 3G: channels 4 and up take the further interindustry coding 0x40 + (channel - 4)
            if (4 <= cla) {
                cla = 0x40 + (cla - 4);
            }
            switch (ins) {
                // For these instructions on a 3G card, CLA is just the coded channel. For
                // example, SELECT on channel 3 gives 0x03, on channel 4 0x40.
                case INS_VERIFY:
                case INS_CHANGE_PIN:
                case INS_DISABLE_PIN:
                case INS_ENABLE_PIN:
                case INS_UNBLOCK_PIN:
                case INS_ACTIVATE_FILE:
                case INS_DEACTIVATE_FILE:
                case INS_MANAGE_SECURE_CHANNEL:
                case INS_GET_CHALLENGE:
                case INS_AUTHENTICATE_1:
                case INS_AUTHENTICATE_2:
                case INS_READ_BINARY:
                case INS_READ_RECORD:
                case INS_GET_RESPONSE:
                case INS_UPDATE_BYNARY:
                case INS_UPDATE_RECORD:
                case INS_SEARCH_RECORD:
                case INS_SELECT_FILE:
                case INS_MANAGE_CHANNEL:
                case INS_TRANSACT_DATA:
                    break;
                // For these instructions, 0x80 is added to the coded channel. For example, STATUS
                // on channel 2 gives 0x82, on channel 4 0xC0.
                case INS_INCREASE:
                case INS_RETRIEVE_DATA:
                case INS_SET_DATA:
                case INS_STATUS:
                case INS_TERMINAL_CAPACITY:
                    cla += 0x80;
                    break;
                // These instructions always use CLA 0x80 whatever the channel, so they go out on
                // the basic channel.
                case INS_TERMINAL_PROFILE:
                case INS_ENVELOPE:
                case INS_FETCH:
                case INS_TERMINAL_RESPONSE:
                    cla = 0x80;
                    break;
                // An unlisted instruction gives -1, and every caller turns that into a
                // CsmException.
                default:
                    Log.e(TAG, "Uicc getCla - inst not supported");
                    cla = -1;
					break;
            }
        }
        return cla;
    }
}
