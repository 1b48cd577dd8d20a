package com.intel.cws.cwsservicemanager;

import android.content.Intent;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Robolectric delivers nothing sent with sendStickyBroadcastAsUser: send it as a sticky broadcast. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowStickyContextImpl extends ShadowContextImpl {
    @Implementation
    protected void sendStickyBroadcastAsUser(Intent intent, UserHandle user) {
        // The user is dropped; the intent reaches this app's receivers and stays sticky for later
        // registrations.
        sendStickyBroadcast(intent);
    }
}
