// Stand-in for the platform Wi-Fi manager's coexistence calls (setSafeChannel, setRTCoexMode and
// configureWlanRTCoex, which CsmCoexMgr reaches by reflection; the platform build that has them is
// not here). It keeps each call it received, answers true, and gives the scan results set on it.
// Install it as the context's WIFI_SERVICE.
package com.android.wifi;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ServiceManager;

import java.util.ArrayList;
import java.util.List;

public class CoexWifiManager extends WifiManager {
    private final List<String> mCalls = new ArrayList<String>();
    private List<ScanResult> mScanResults = new ArrayList<ScanResult>();

    public CoexWifiManager(Context context) {
        super(context, IWifiManager.Stub.asInterface(ServiceManager.getService(Context.WIFI_SERVICE)),
                Looper.getMainLooper());
    }

    public synchronized boolean setSafeChannel(int safeChannels) {
        mCalls.add("setSafeChannel " + safeChannels);
        return true;
    }

    public synchronized boolean setRTCoexMode(int enable, int safeChannels) {
        mCalls.add("setRTCoexMode " + enable + " " + safeChannels);
        return true;
    }

    public synchronized boolean configureWlanRTCoex() {
        mCalls.add("configureWlanRTCoex");
        return true;
    }

    @Override
    public synchronized List<ScanResult> getScanResults() {
        // Returns the list last set, not a copy; WifiManager asks the Wi-Fi service for the latest
        // scan.
        return mScanResults;
    }

    public synchronized void setScanResults(List<ScanResult> scanResults) {
        mScanResults = scanResults;
    }

    /** The coexistence calls received, in order, as "name arguments". */
    public synchronized List<String> getCalls() {
        return new ArrayList<String>(mCalls);
    }
}
