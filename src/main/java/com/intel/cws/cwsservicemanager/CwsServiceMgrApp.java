package com.intel.cws.cwsservicemanager;

import android.app.Application;
import android.os.ServiceManager;

/**
 * The service's start: the persistent system app publishes CwsServiceMgr under SERVICE_NAME,
 * where the radio apps look the binder up and call ICwsServiceMgr.Stub.asInterface on it.
 */
public class CwsServiceMgrApp extends Application {
    public static final String SERVICE_NAME = "cwsservicemanager";

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishing in onCreate makes the binder reachable from the moment this process starts.
        ServiceManager.addService(SERVICE_NAME, CwsServiceMgr.getInstance(this));
    }
}
