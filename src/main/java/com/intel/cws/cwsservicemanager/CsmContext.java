/*
 * Keeps one byte of bit flags, one bit per radio, recording which radios are connected, and
 * answers queries about them. Callers set and clear bits through addConnection and
 * removeConnection. Each change is broadcast as an intent carrying the new byte, once a context
 * has been supplied through setContext. Queries and updates are synchronized on the shared
 * singleton.
 */
package com.intel.cws.cwsservicemanager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The CsmContext class is a singleton used to return current status (busy or not) of CWS radios.
 *
 */

public class CsmContext {

    /**
     * Each radio owns one bit, so several can be set at once: adding WIFI and then BT gives 0x05,
     * and removing WIFI leaves 0x04.
     */
    public static final byte CSM_ID_WIFI =            0x01;
    public static final byte CSM_ID_GPS  =            0x02;
    public static final byte CSM_ID_BT   =            0x04;
    public static final byte CSM_ID_NFC  =            0x08;
    public static final byte CSM_ID_MODEM =           0x10;
    public static final byte CSM_ID_WIFI_OFFLOAD =    0x20;
    public static final String CSM_CONNECTION_UPDATE_INTENT  = "CSM Connection Update Intent";
    public static final String CSM_CONNECTION_CHANGED        = "CSM Connections Changed";

    private static final String TAG = "CWS_SERVICE_MGR";
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    private static Context mContext;
    private byte mConnectionState = 0x00;

    private static CsmContext mInstance;

    private CsmContext() {
        if(DEBUG) {
            Log.d(TAG, "Creating CsmContext");
        }
    }

    /**
     * @return singleton instance of CsmContext class
     */
    public static CsmContext getInstance() {
        if(mInstance == null) {
            mInstance = new CsmContext();
        }
        return mInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public synchronized boolean isWifiConnected() {
        return (mConnectionState & CSM_ID_WIFI) != 0;
    }


    public synchronized boolean isGpsConnected() {
        return (mConnectionState & CSM_ID_GPS) != 0;
    }

    public synchronized boolean isBtConnected() {
        return (mConnectionState & CSM_ID_BT) != 0;
    }

    public synchronized boolean isNfcConnected() {
        return (mConnectionState & CSM_ID_NFC) != 0;
    }

    public synchronized boolean isModemAvailable() {
        return (mConnectionState & CSM_ID_MODEM) != 0;
    }

    public synchronized boolean isAnyCwsRadioConnected() {
        // Masks out only the modem bit, so 0x10 gives false while 0x30 gives true, because the
        // offload bit counts as a radio.
        return (mConnectionState & (~CSM_ID_MODEM)) != 0;
    }

    public synchronized void addConnection(byte id) {
        mConnectionState |= id;
        notifyConnectionChange();
    }

    public synchronized void removeConnection(byte id) {
        mConnectionState &= ~id;
        notifyConnectionChange();
    }

    /**
     * Runs while the caller holds the lock, so the byte sent is the state just produced; with no
     * context the change is kept but not broadcast.
     */
    private void notifyConnectionChange() {
        Intent i = new Intent();
        i.setAction(CsmContext.CSM_CONNECTION_UPDATE_INTENT);
        i.putExtra(CsmContext.CSM_CONNECTION_CHANGED, mConnectionState);
        if(mContext != null) {
            CsmUtil.csmBroadcastIntent(i, mContext);
        }
    }
}
