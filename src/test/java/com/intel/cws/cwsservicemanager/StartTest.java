/*
 * Checks that a Wi-Fi connection update started before boot is held back and broadcast exactly
 * once, after BOOT_COMPLETED is handled.
 */
package com.intel.cws.cwsservicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;

public class StartTest extends ServiceTestBase {
    @Test
    public void bootSendsTheIntentsHeldBackBeforeIt() throws Exception {
        assertTrue(mApp instanceof CwsServiceMgrApp);
        List<Intent> updates = collect(CsmContext.CSM_CONNECTION_UPDATE_INTENT);
        // The service call is made with the system uid as the caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        service().csmStart(CsmContext.CSM_ID_WIFI);
        idle();
        assertEquals(0, updates.size());

        boot();
        assertEquals(1, updates.size());
        assertEquals(CsmContext.CSM_ID_WIFI,
                updates.get(0).getByteExtra(CsmContext.CSM_CONNECTION_CHANGED, (byte) 0));
    }
}
