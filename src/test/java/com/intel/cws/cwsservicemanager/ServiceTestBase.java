/*
 * Sets up each test with an app started by Robolectric and a way to reach the published
 * ICwsServiceMgr as another process would. It also gives a boot step that publishes "oemtelephony"
 * before BOOT_COMPLETED is delivered. Calls through service() always go through Parcels, because
 * remote() hides the local interface. Broadcasts and their handlers run only when idle() drains
 * the main looper. After each test, resetStaticState() writes back the static singletons, counters
 * and flags and removes the binders the tests published.
 */
package com.intel.cws.cwsservicemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.intel.internal.telephony.ModemStatusManager;
import com.intel.internal.telephony.OemTelephony.IOemTelephony;
import com.intel.internal.telephony.OemTelephony.OemTelephonyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as it starts, the published service as radio apps reach it, and the reset of the
 * static state that lives on across tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    /** The app as it starts with coexistence enabled (persist.service.cwsmgr.coex = 1). */
    public static class CoexApp extends CwsServiceMgrApp {
        @Override
        public void onCreate() {
            // The property is written before super.onCreate() so it is already set while the
            // parent's startup runs.
            SystemProperties.set("persist.service.cwsmgr.coex", "1");
            super.onCreate();
        }
    }

    protected final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Registered as "oemtelephony" by boot(); tests such as UiccTest give it AT replies through
     * setResponse.
     */
    protected final OemTelephonyService mOem = new OemTelephonyService();

    /**
     * Static fields outlive a test, so without this the next test would reuse the singletons,
     * failure counters, flags and queued intents left by this one. Each field is named as a
     * string, so a renamed field makes ReflectionHelpers throw here instead of keeping its old
     * value.
     */
    @After
    public void resetStaticState() {
        ReflectionHelpers.setStaticField(CwsServiceMgr.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CwsServiceMgr.class, "mCoexEnabled", false);
        ReflectionHelpers.setStaticField(CsmContext.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CsmContext.class, "mContext", null);
        ReflectionHelpers.setStaticField(CsmModemMgr.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CsmModemMgr.class, "mModemManagerConnectionFailures", 0);
        ReflectionHelpers.setStaticField(CsmModemMgr.class, "mModemManagerAcquisitionFailures", 0);
        ReflectionHelpers.setStaticField(CsmModemMgr.class, "mPreviousModemStatus", 0);
        ReflectionHelpers.setStaticField(CsmModemMgr.class, "mModemOutOfOrder", false);
        ReflectionHelpers.setStaticField(CsmUiccMgr.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CsmATCmdMgr.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CsmCoexMgr.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CsmCoexMgr.class, "mModemVersion", "unknown");
        ReflectionHelpers.setStaticField(CsmCoexMgr.class, "sNRTQueryParams", 6);
        ReflectionHelpers.setStaticField(CsmCoexMgr.class, "sNRTQueryWlanSafeRx", -1);
        ReflectionHelpers.setStaticField(CsmCoexMgr.class, "sNRTQueryWlanBandwidth", 3);
        ReflectionHelpers.setStaticField(CsmCoexMgr.class, "sNRTQueryBtActive", 4);
        ReflectionHelpers.setStaticField(CsmCoexMgr.class, "sNRTQueryBtSafeRx", -1);
        ReflectionHelpers.setStaticField(CsmCoexMgr.class, "sNRTQueryWlanCenterFreq", 5);
        ReflectionHelpers.setStaticField(CsmCoexMgr.class, "mCoexDisableRT", false);
        ReflectionHelpers.setStaticField(CsmCoexMgr.class, "sCoexRToffForWA", false);
        ReflectionHelpers.setStaticField(CsmUtil.class, "mIsBootCompleted", false);
        // The queued intents are emptied in place; the list object itself is kept.
        ReflectionHelpers.<List<?>>getStaticField(CsmUtil.class, "mIntents").clear();
        ReflectionHelpers.setStaticField(ModemStatusManager.class, "sInstance", null);
        // Only the three names these tests publish are removed; other binder services stay
        // registered.
        ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices")
                .keySet().removeAll(Arrays.asList(CwsServiceMgrApp.SERVICE_NAME, "oemtelephony", "phone"));
    }

    /** A binder that another process would hold: no local interface, every call marshalled. */
    protected static IBinder remote(final IBinder local) {
        // With no local interface, asInterface on this binder builds a Proxy, so every call is
        // written to a Parcel and read back as across processes.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // Hands the marshalled call to the real binder, whose stub unparcels it as it
                // would from another process.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /** The published service, looked up by name and called through its Proxy. */
    protected static ICwsServiceMgr service() {
        // Found by name because ShadowPublishingServiceManager turns addService into a real
        // registration.
        IBinder published = ServiceManager.getService(CwsServiceMgrApp.SERVICE_NAME);
        return ICwsServiceMgr.Stub.asInterface(
                remote(ICwsServiceMgr.Stub.asInterface(published).asBinder()));
    }

    /** Registers the "oemtelephony" stand-in, then delivers BOOT_COMPLETED. */
    protected void boot() {
        // Published before the broadcast, so it is in place when BOOT_COMPLETED is handled.
        ShadowServiceManager.addBinderService("oemtelephony", IOemTelephony.class, mOem);
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues the intent; delivery and whatever receivers post happen here,
        // before boot() returns.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the intents broadcast with the given actions. */
    protected List<Intent> collect(String... actions) {
        // Filled in place as matching broadcasts arrive, which happens only when the main looper
        // is idled; the receiver stays registered for the rest of the test.
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
