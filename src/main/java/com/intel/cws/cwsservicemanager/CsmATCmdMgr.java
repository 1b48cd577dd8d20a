/*
 * Lets the service talk to the modem in three ways. ATSender sends one AT command through the
 * "oemtelephony" binder service and waits briefly for its text reply. ATParser splits such replies
 * into tokens, and ATReceiver records the latest coex info string that arrives by broadcast. The
 * manager is a lazily created singleton whose constructor looks up the binder service, retrying
 * for a few seconds. ATSender and ATParser are inner classes, so they are created from that
 * instance, and ATSender reads its service handle. Send failures, timeouts and missing replies all
 * come back as the string "ERROR".
 */
package com.intel.cws.cwsservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.intel.internal.telephony.OemTelephony.IOemTelephony;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The CsmATCmdMgr Class is designed to handle sending AT commands through binder
 * and receiving modem coex info through intents.
 */

public class CsmATCmdMgr {

    private static final String TAG = "CWS_SERVICE_MGR-ATMgr";
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * Returned in place of a reply when a command cannot be sent or answered, and by ATReceiver
     * before any coex info has arrived.
     */
    static final String MODEM_CMD_FAILURE = "ERROR";
    static final int MAX_GETSERVICE_RETRIES = 5 ;
    // number of milliseconds to use as delay while looping on getService()
    static final int SLEEP_ONE_SEC = 1000;

    public class ATSender {
        /**
         * The ATSender Class is designed to handle sending AT commands to the
         * modem through the OEM telephony service.
         */
        public String SendCmd(final String cmd) {
            // Starts as the failure string, so every early return and every caught exception below
            // yields "ERROR".
            String response = MODEM_CMD_FAILURE;
            Long TIMEOUT = 2L;            // duration to receive modem's AT answer

            // Without a service handle (the constructor's lookup failed) or without a command,
            // nothing is sent and no thread is started.
            if (null == mOemPhoneService) {
                if (DEBUG) {
                    Log.d(TAG, "ATSendCmd OemPhoneService handle is null");
                }
                return response;
            }
            if (null == cmd) {
                if (DEBUG) {
                    Log.d(TAG, "ATSendCmd is null");
                }
                return response;
            }
            if (DEBUG) {
                Log.d(TAG, "ATSendCmd: "+cmd);
            }
            try {
                // The binder call runs on a new thread so the caller waits at most TIMEOUT
                // seconds; a RemoteException inside the call becomes "ERROR" instead of
                // propagating.
                final FutureTask<String> futureRes = new FutureTask<String>(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if (DEBUG) {
                            Log.d(TAG, "Threaded ATSendCmd send: "+cmd);
                        }
                        String response = MODEM_CMD_FAILURE;
                        try {
                            response = mOemPhoneService.sendAtCommand(cmd);
                        } catch (RemoteException e) {
                            Log.e(TAG, "ATSendCmd: " + e.getMessage());
                        }
                        if (DEBUG) {
                            Log.d(TAG, "Threaded ATSendCmd response: "+response);
                        }
                        return response;
                    }
                });
                new Thread(futureRes).start();
                // get blocks for up to two seconds; on a timeout, an interruption or an exception
                // thrown by the call, response keeps "ERROR".
                response = futureRes.get(TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Interruption while ATSendCmd: " + e.getMessage());
            } catch (ExecutionException e) {
                Log.e(TAG, "Execution exception while ATSendCmd: " + e.getMessage());
            } catch (TimeoutException e) {
                Log.e(TAG, "Timeout while ATSendCmd: " + e.getMessage());
            }

            if (DEBUG) {
                Log.d(TAG, "ATSendCmd get modem response: "+response);
            }
            return response;
        }
    }

    public class ATParser {
        /**
         * The ATParser Class is designed to handle parsing AT commands returned from
         * the modem.
         */
        public String[] parseString(final String toParse) {
            if(null == toParse) {
                return null;
            }
            // Splits on every ':' and ',' without trimming, so "+XREG: 1,7" becomes ["+XREG", "
            // 1", "7"]; null input gives null.
            return toParse.split("[:,]");
        }

    }

    /**
     * A static nested class, so it needs no manager instance and does not touch the service
     * handle.
     */
    public static class ATReceiver extends Handler {
        /**
         * The ATReceiver Class is designed to handle receiving Intents containing AT
         * commands from the modem.
         */
        private IntentFilter modemFilter = null;
        private String response = null;

        /**
         * Create a new intent receiver and filter
         * @param context Context for filter.
         */
        public ATReceiver(Context context) {
            if (DEBUG) {
                Log.d(TAG, "ATReceiver constructor, context "+context);
            }
            // The receiver is registered in the constructor, so a response can only be captured
            // once an ATReceiver exists.
            modemFilter = new IntentFilter("intel.intent.action.ACTION_COEX_INFO");
            context.registerReceiver(modemURCReceiver, modemFilter);
        }

        /**
         * Retrieve last stored response
         * @return response or error
         */
        public String getResponse() {
            if (DEBUG) {
                Log.d(TAG, "ATReceiver getResponse");
            }
            // Maps null, meaning nothing received yet, to "ERROR"; after that, the last received
            // string is returned until a newer broadcast replaces it.
            return (null == response) ? MODEM_CMD_FAILURE : response;
        }

        /**
         * intent receiver used for receiving coex info URC
         */
        private final BroadcastReceiver modemURCReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            if (DEBUG) {
                Log.d(TAG, "ATReceiver BroadcastReceiver got: "+intent);
            }
            String action = intent.getAction();
                if ("intel.intent.action.ACTION_COEX_INFO".equals(action)) {
                    // Overwrites any earlier value; an intent without the CoexInfo extra stores
                    // null, so getResponse reports "ERROR" again.
                    ATReceiver.this.response = intent.getStringExtra("CoexInfo");
                    if (DEBUG) {
                        Log.d(TAG, "ATReceiver got : "+response);
                    }
                }
            }
        };
    }

    private IOemTelephony mOemPhoneService = null;
    private Context myContext = null;

    private static CsmATCmdMgr mInstance = null;

    private CsmATCmdMgr(Context context) {
        myContext = context;
        mOemPhoneService = IOemTelephony.Stub.asInterface(ServiceManager
                           .getService("oemtelephony"));

        /*
         * If the telephony service is not ready yet, poll for it
         * with delay until it's started
         */
        if (mOemPhoneService == null) {
            // Makes up to five more lookups and sleeps one second after each miss, so a missing
            // service can block the caller for about five seconds before the handle is left null.
            for (int i = MAX_GETSERVICE_RETRIES; i > 0; i--) {
                mOemPhoneService = IOemTelephony.Stub.asInterface(ServiceManager
                                   .getService("oemtelephony"));
                if (mOemPhoneService != null) {
                    break;
                }
                try {
                    if (DEBUG) {
                        Log.d(TAG, "Telephony service not ready, sleeping");
                    }
                    Thread.sleep(SLEEP_ONE_SEC);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so callers can see it; the remaining lookups
                    // then run without waiting, since sleep throws at once while the flag is set.
                    Log.e(TAG, "Interrupted exception was thrown, restoring interrupt\n");
                    Thread.currentThread().interrupt();
                }
            }
            if (mOemPhoneService == null) {
                Log.e(TAG, "Failed to acquire IOemTelephony interface handle\n");
            }
        }
    }

    public static CsmATCmdMgr getInstance(Context context) {
        // Builds the instance on the first call only; the context passed on later calls is
        // ignored.
        return (null != mInstance) ? mInstance : (mInstance = new CsmATCmdMgr(context));
    }
}
