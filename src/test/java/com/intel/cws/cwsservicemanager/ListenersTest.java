/*
 * Checks that each OEM telephony listener interface keeps a call's order and argument values
 * across a binder. Every test builds anonymous Stubs that append a text line per call to mCalls.
 * It gets a caller-side object through asInterface on the binder that remote returns, calls it,
 * and compares the recorded lines in order. The Parcelable arguments hold no fields, so only their
 * class name, or null, is checked.
 */
package com.intel.cws.cwsservicemanager;

import static org.junit.Assert.assertEquals;

import com.intel.internal.telephony.OemTelephony.IDedicatedBearerListener;
import com.intel.internal.telephony.OemTelephony.IMultimediaCallListener;
import com.intel.internal.telephony.OemTelephony.ISrvccListener;
import com.intel.internal.telephony.OemTelephony.IWifiOffloadListener;
import com.intel.internal.telephony.OemTelephony.MultimediaCallDomainService;
import com.intel.internal.telephony.OemTelephony.MultimediaCallStatus;
import com.intel.internal.telephony.OemTelephony.OemQosInfo;
import com.intel.internal.telephony.OemTelephony.OemTftInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Each listener call made on the Proxy reaches the Stub's method with its arguments. */
public class ListenersTest extends ServiceTestBase {
    /**
     * The stubs write here; JUnit creates a new test instance for each test method, so entries
     * never carry over between tests.
     */
    private final List<String> mCalls = new ArrayList<String>();

    /**
     * The simple class name stands in for the argument's content, since these Parcelables have no
     * fields to compare.
     */
    private static String object(Object parcelable) {
        return (parcelable == null) ? "null" : parcelable.getClass().getSimpleName();
    }

    @Test
    public void dedicatedBearerCallsCrossBinder() throws Exception {
        IDedicatedBearerListener.Stub stub = new IDedicatedBearerListener.Stub() {
            public void onDedicatedBearerClosed(String iface, int cid) {
                mCalls.add("closed " + iface + " " + cid);
            }

            public void onDedicatedBearerOpen(String iface, int cid) {
                mCalls.add("open " + iface + " " + cid);
            }

            public void onQosChanged(OemQosInfo qosInfo) {
                mCalls.add("qos " + object(qosInfo));
            }

            public void onTftChanged(OemTftInfo tftInfo) {
                mCalls.add("tft " + object(tftInfo));
            }
        };
        IDedicatedBearerListener proxy = IDedicatedBearerListener.Stub.asInterface(remote(stub));

        proxy.onQosChanged(new OemQosInfo());
        // A null Parcelable is sent as well and must arrive as null, not as an empty object.
        proxy.onQosChanged(null);
        proxy.onTftChanged(new OemTftInfo());
        proxy.onTftChanged(null);
        proxy.onDedicatedBearerOpen("rmnet1", 5);
        // A null interface name must travel as a null string.
        proxy.onDedicatedBearerClosed(null, 6);
        assertEquals(Arrays.asList("qos OemQosInfo", "qos null", "tft OemTftInfo", "tft null",
                "open rmnet1 5", "closed null 6"), mCalls);
    }

    @Test
    public void multimediaCallCallsCrossBinder() throws Exception {
        IMultimediaCallListener.Stub stub = new IMultimediaCallListener.Stub() {
            public void onCallStatusInd(MultimediaCallStatus callstatus) {
                mCalls.add("status " + object(callstatus));
            }

            public void onDomainServiceType(MultimediaCallDomainService domainservice) {
                mCalls.add("domain " + object(domainservice));
            }

            public void onMultimediaCallUpdateRsp(int callid, int status) {
                mCalls.add("update " + callid + " " + status);
            }
        };
        IMultimediaCallListener proxy = IMultimediaCallListener.Stub.asInterface(remote(stub));

        proxy.onDomainServiceType(new MultimediaCallDomainService());
        proxy.onDomainServiceType(null);
        proxy.onCallStatusInd(new MultimediaCallStatus());
        proxy.onCallStatusInd(null);
        // Both ints must arrive in order; swapping them in marshalling would show up as "update 9
        // 2".
        proxy.onMultimediaCallUpdateRsp(2, 9);
        assertEquals(Arrays.asList("domain MultimediaCallDomainService", "domain null",
                "status MultimediaCallStatus", "status null", "update 2 9"), mCalls);
    }

    @Test
    public void srvccAndWifiOffloadCallsCrossBinder() throws Exception {
        // Two listeners share mCalls in this test, so their calls appear in the order they were
        // made.
        ISrvccListener srvcc = ISrvccListener.Stub.asInterface(remote(new ISrvccListener.Stub() {
            public void onSrvccHandoverStateChanged(int srvccHandoverState) {
                mCalls.add("handover " + srvccHandoverState);
            }

            public void onSrvccSyncNeeded() {
                mCalls.add("sync");
            }
        }));
        IWifiOffloadListener offload = IWifiOffloadListener.Stub.asInterface(
                remote(new IWifiOffloadListener.Stub() {
                    public void onWifiOffloadConnectionStateChanged(int bearerType, int anpType,
                            int connState) {
                        mCalls.add("offload " + bearerType + " " + anpType + " " + connState);
                    }
                }));

        srvcc.onSrvccHandoverStateChanged(3);
        // A call without arguments still crosses the binder and is recorded.
        srvcc.onSrvccSyncNeeded();
        offload.onWifiOffloadConnectionStateChanged(1, 2, 3);
        assertEquals(Arrays.asList("handover 3", "sync", "offload 1 2 3"), mCalls);
    }
}
