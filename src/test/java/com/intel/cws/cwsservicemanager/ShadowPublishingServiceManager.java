package com.intel.cws.cwsservicemanager;

import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/** Robolectric's addService does nothing: publish the service so that callers find it by name. */
@Implements(className = "android.os.ServiceManager", isInAndroidSdk = false)
public class ShadowPublishingServiceManager extends ShadowServiceManager {
    @Implementation
    protected static void addService(String name, IBinder service) {
        // Every name is stored as an ICwsServiceMgr, so only that interface can be published
        // through this shadow.
        addBinderService(name, ICwsServiceMgr.class, ICwsServiceMgr.Stub.asInterface(service));
    }
}
