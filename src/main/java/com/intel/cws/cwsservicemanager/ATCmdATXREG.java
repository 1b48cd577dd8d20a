/*
 * Turns the tokens of a modem +XREG network registration line into a registration state, access
 * technology and band. The caller splits the line on colons and commas, as ATParser.parseString
 * does. It passes the array to parseURCCmd for an unsolicited report, or to parseReadCmd for the
 * answer to a +XREG? query. The two differ only in field positions: the query answer has an extra
 * field before the state. Each parse first resets the stored values and then fills them in, and
 * the getters return whatever the latest parse left behind.
 */
package com.intel.cws.cwsservicemanager;

import android.util.Log;

/**
 * The ATCmdATXREG class parses +XREG network registration responses and URCs
 * and gives access to the possible state, access technology and band values.
 */

public class ATCmdATXREG {
    private static final String TAG = "CWS_SERVICE_MGR-CoexMgr";
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    // XREG response positions
    private static final int MODEM_READ_CMD_POS             = 0;
    /**
     * Splitting "+XREG: 0,1,7,BAND_LTE_7" on ':' and ',' gives "+XREG" at index 0, " 0" (mode) at
     * 1, "1" (state) at 2, "7" (act) at 3 and "BAND_LTE_7" at 4; every token is trimmed before use
     * because the space after the colon stays in the token.
     */
    private static final int MODEM_READ_STATE_POS           = 2;
    private static final int MODEM_READ_ACT_POS             = 3;
    private static final int MODEM_READ_MODE_POS            = 1;
    private static final int MODEM_READ_BAND_POS            = 4;

    private static final int MODEM_URC_CMD_POS              = 0;
    /**
     * An unsolicited report has no mode field, so "+XREG: 1,7,BAND_LTE_7" gives the state at index
     * 1, the act at 2 and the band at 3.
     */
    private static final int MODEM_URC_STATE_POS            = 1;
    private static final int MODEM_URC_ACT_POS              = 2;
    private static final int MODEM_URC_BAND_POS             = 3;

    static final String RESP_NETWORK_REGISTRATION_CMD = "+XREG";

    /**
     * Registration state codes for the state field; the parsers store the received number without
     * checking it against this list.
     */
    static final int STATE_NOTREGISTERED_NOTSCANNING          = 0;
    static final int STATE_REGISTERED_HOME_NETWORK            = 1;
    static final int STATE_NOTREGISTERED_SCANNING             = 2;
    static final int STATE_REGISTRATION_DENIED                = 3;
    static final int STATE_UNKNOWN                            = 4;
    static final int STATE_REGISTERED_ROAMING                 = 5;
    static final int STATE_REGISTERED_SMS_ONLY                = 6;
    static final int STATE_REGISTERED_FOR_SMS_ONLY_ROAMING    = 7;
    static final int STATE_PS_EMERGENCY_ONLY                  = 8;

    /**
     * Access technology codes for the act field; ACT_EUTRAN and E_UTRAN_ACT share the value 7.
     */
    static final int ACT_GSM                                  = 0;
    static final int ACT_GSM_COMPACT                          = 1;
    static final int ACT_UTRAN                                = 2;
    static final int ACT_GSM_WO_EGPRS                         = 3;
    static final int ACT_UTRAN_W_HSPDA                        = 4;
    static final int ACT_UTRAN_W_HSUDA                        = 5;
    static final int ACT_UTRAN_W_HSDPA_HSUPA                  = 6;
    static final int ACT_EUTRAN                               = 7;
    static final int ACT_UTRAN_W_HSPAp                        = 8;
    static final int ACT_UTRAN_W_HSPAp_DCHSPDA                = 9;

    public static final int E_UTRAN_ACT                       = 7;

    // several possible bands
    public static final String LTE_BAND_7  = "BAND_LTE_7";
    /**
     * The parsers keep the band field as raw trimmed text and do not check it against these
     * constants.
     */
    public static final String LTE_BAND_38 = "BAND_LTE_38";
    public static final String LTE_BAND_40 = "BAND_LTE_40";
    public static final String LTE_BAND_41 = "BAND_LTE_41";

    // private member variables
    private int mState = -1;
    /**
     * -1 and the empty string mean "no value"; reset restores them, and a parsed value of -1 is
     * skipped, which leaves the field at -1 anyway.
     */
    private int mAct = -1;
    private String mBand = "";

    public ATCmdATXREG() {
        if (DEBUG) {
            Log.d(TAG, "ATXREG constructor");
        }
    }

    public void dumpValues() {
        Log.i(TAG, "state      :" + mState);
        Log.i(TAG, "act      :" + mAct);
        Log.i(TAG, "band       :" + mBand);
    }

    /**
     * Both parsers call this first, so no value from an earlier line carries over into a new
     * result.
     */
    public void reset() {
        mState = -1;
        mAct = -1;
        mBand = "";
    }

    // parse +XREG: urc
    public boolean parseURCCmd(String[] command) {
        boolean ret = false;
        reset();

        if(DEBUG) {
            for (int i = 0; i < command.length; i++) {
                Log.i(TAG, "command[" + i + "] :" + command[i].trim());
            }
        }

        // Only index 1 (the state) must exist; act and band are optional and checked by length
        // below, so "+XREG: 2" is accepted with act -1 and an empty band.
        if (command.length < 2) {
            Log.e(TAG, "Error: the URC is too short!");
            return ret;
        }

        int rcvValue;
        // An empty state field is skipped, so the state stays -1 and parsing goes on to act and
        // band.
        if (!command[MODEM_URC_STATE_POS].trim().isEmpty()) {
            try {
                rcvValue = Integer.parseInt(command[MODEM_URC_STATE_POS].trim());
                if (-1 != rcvValue) {
                    mState = rcvValue;
                }
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "MODEM_STATE_POS " + command[MODEM_URC_STATE_POS].trim()
                           + "parsedResponse exception" + nfe);
                // A non-numeric field makes the whole parse fail, but fields parsed before it stay
                // set: "+XREG: 1,x" leaves the state at 1 and the act at -1, and returns false.
                ret = false;
                return ret;
            }
        }

        if ((command.length > MODEM_URC_ACT_POS) && !command[MODEM_URC_ACT_POS].trim().isEmpty()) {
            try {

                rcvValue = Integer.parseInt(command[MODEM_URC_ACT_POS].trim());
                if (-1 != rcvValue) {
                    mAct = rcvValue;
                }
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "MODEM_ACT_POS " + command[MODEM_URC_ACT_POS].trim()
                           + "parsedResponse exception" + nfe);
                ret = false;
                return ret;
            }
        }

        // The band is not parsed as a number, so any non-empty text is accepted.
        if ((command.length > MODEM_URC_BAND_POS) && !command[MODEM_URC_BAND_POS].trim().isEmpty()) {
            mBand = command[MODEM_URC_BAND_POS].trim();
        }
        if (DEBUG) {
            dumpValues();
        }

        ret = true;
        return ret;
    }

    // parse +XREG? answer
    public boolean parseReadCmd(String[] command) {
        boolean ret = false;
        reset();

        if (DEBUG) {
            for (int i = 0; i < command.length; i++) {
                Log.i(TAG, "command[" + i + "] :" + command[i].trim());
            }
        }

        // At least three tokens are needed, so that index 2, the state, exists; act and band are
        // optional.
        if (command.length < (MODEM_READ_STATE_POS+1)) {
            Log.e(TAG, "Error: the XREG? response is too short!");
            return ret;
        }

        int rcvValue;
        // The rules match the URC path: an empty state leaves -1, and a non-numeric state or act
        // returns false while keeping the fields parsed before it.
        if (!command[MODEM_READ_STATE_POS].trim().isEmpty()) {
            try {
                rcvValue = Integer.parseInt(command[MODEM_READ_STATE_POS].trim());
                if (-1 != rcvValue) {
                    mState = rcvValue;
                }
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "MODEM_STATE_POS " + command[MODEM_READ_STATE_POS].trim()
                           + "parsedResponse exception" + nfe);
                ret = false;
                return ret;
            }
        }

        if ((command.length > MODEM_READ_ACT_POS) && !command[MODEM_READ_ACT_POS].trim().isEmpty()) {
            try {

                rcvValue = Integer.parseInt(command[MODEM_READ_ACT_POS].trim());
                if (-1 != rcvValue) {
                    mAct = rcvValue;
                }
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "MODEM_ACT_POS " + command[MODEM_READ_ACT_POS].trim()
                           + "parsedResponse exception" + nfe);
                ret = false;
                return ret;
            }
        }

        if ((command.length > MODEM_READ_BAND_POS) && !command[MODEM_READ_BAND_POS].trim().isEmpty()) {
            mBand = command[MODEM_READ_BAND_POS].trim();
        }
        if (DEBUG) {
            dumpValues();
        }

        ret = true;
        return ret;
    }

    /**
     * The getters return -1, or an empty band, when the field was absent or empty, or when the
     * last parse failed before reaching it.
     */
    public int getState() {
        return mState;
    }

    public int getAct() {
        return mAct;
    }

    public String getBand() {
        return mBand;
    }
}
