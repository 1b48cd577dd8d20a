/*
 * Tracks the modem's state for the service manager and passes each change on to the shared
 * CsmContext connection set and to registered remote listeners. Modem-manager callbacks drop
 * repeated states, store the latest one in a static field, and post it to mHandler, which updates
 * CsmContext and then calls each client. lockModem starts a connect step and then an acquire step.
 * The result of each step comes back as a broadcast intent, and mReceiver turns it into the next
 * step or a delayed retry. unlockModem unregisters that receiver and releases the modem;
 * setContext must run before lockModem, or nothing is registered or broadcast.
 */
package com.intel.cws.cwsservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.intel.internal.telephony.AsyncOperationResultListener;
import com.intel.internal.telephony.MmgrClientException;
import com.intel.internal.telephony.ModemEventListener;
import com.intel.internal.telephony.ModemNotification;
import com.intel.internal.telephony.ModemNotificationArgs;
import com.intel.internal.telephony.ModemStatus;
import com.intel.internal.telephony.ModemStatusManager;

public class CsmModemMgr implements ModemEventListener {

   /**
    * Created lazily by getInstance and returned on every later call.
    */
   private static CsmModemMgr mInstance = null;

   private static final String TAG = "CWS_SERVICE_MGR";

   // Debug logs are enabled when the tag is loggable at DEBUG level
   private static final boolean DEBUG = Log.isLoggable(CsmModemMgr.TAG, Log.DEBUG);
   private Context mContext;
   private CsmContext mCsmContext;

   // Constants
   public static final int MSG_MODEM_UNKNOWN = 0;
   public static final int MSG_MODEM_UP = 1;
   public static final int MSG_MODEM_COLD_RESET = 2;
   public static final int MSG_MODEM_SHUTDOWN = 3;
   public static final int MSG_MODEM_DEAD = 4;
   public static final int MSG_MODEM_DOWN = 5;
   public static final int MSG_MODEM_CORE_DUMP = 6;
   public static final int MSG_MODEM_PLATFORM_REBOOT = 7;
   public static final int MSG_NO_MODEM = 8;

   private static final long MODEM_STATUS_TIMEOUT_MS = 2000;

   // List of clients that will be notified of modem events
   private RemoteCallbackList<ICsmModemMgrListener> mClientList = new RemoteCallbackList<ICsmModemMgrListener>();

   /**
    * Actions used only inside this class: they are sent through CsmUtil.csmBroadcastIntent and
    * come back through mReceiver, so async results from the modem manager reach the retry logic as
    * receiver calls.
    */
   private static final String CONNECT_SUCCESS_INTENT = "Modem Manager Connect Success";
   private static final String CONNECT_FAILURE_INTENT = "Modem Manager Connect Failure";
   private static final String ACQUIRE_SUCCESS_INTENT = "Modem Manager Acquire Success";
   private static final String ACQUIRE_FAILURE_INTENT = "Modem Manager Acquire Failure";

    // Delay before retrying after a failed connect/acquire attempt, in milliseconds.
    static final int SLEEP_TIME_AFTER_EXCEPTION = 1000; // 1 second

    // Maximum number of connect/acquire attempts before giving up.
    static final int    MAX_NUM_OF_TENTATIVES                = 30;

    protected ModemStatusManager mModemManager = null;

    /**
     * Consecutive failures of the current connect or acquire step, checked against
     * MAX_NUM_OF_TENTATIVES; lockModem and each success reset them to 0.
     */
    private static int mModemManagerConnectionFailures = 0;
    private static int mModemManagerAcquisitionFailures = 0;

    // Last modem status that was notified
    protected static int mPreviousModemStatus = MSG_MODEM_UNKNOWN;
    /**
     * Set only by onModemDead; up, down, cold reset and shutdown clear it, while core dump and
     * platform reboot leave it unchanged.
     */
    protected static boolean mModemOutOfOrder = false;
    /**
     * Guards lockModem, so a second call while locked neither registers the receiver again nor
     * starts a second connect chain.
     */
    private boolean mModemLocked = false;

   /**
    * Runs the connect-then-acquire sequence: a connect success starts acquire, each failure counts
    * and retries the same step, and an acquire success ends the chain.
    */
   private BroadcastReceiver mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (CONNECT_SUCCESS_INTENT.equals(action)) {
            if (DEBUG)
               Log.d(TAG, "modemManagerConnectSuccessReceiver");
            // Starting from 0 here means acquire failures are counted on their own, not added to
            // earlier connect failures.
            mModemManagerConnectionFailures = 0;
            acquireAsync();
         } else if (CONNECT_FAILURE_INTENT.equals(action)) {
            mModemManagerConnectionFailures++;
            if (DEBUG)
               Log.d(TAG, "modemManagerConnectFailureReceiver - " + mModemManagerConnectionFailures);
            // With a limit of 30, failures 1 to 29 trigger a retry and the 30th gives up, so each
            // lock makes at most 30 connect attempts.
            if (MAX_NUM_OF_TENTATIVES > mModemManagerConnectionFailures) {
               connectAsync();
            } else {
               // Max number of connection failures reached, give up the lock
               Log.e(TAG, "connectAsync - retries exceed the failure limit");
               // Only the flag is cleared; the receiver stays registered until unlockModem, and a
               // new lockModem can now start a fresh chain.
               mModemLocked = false;
            }
         } else if (ACQUIRE_SUCCESS_INTENT.equals(action)) {
            if (DEBUG)
               Log.d(TAG, "modemManagerAcquireSuccessReceiver");
            mModemManagerAcquisitionFailures = 0;
         } else if (ACQUIRE_FAILURE_INTENT.equals(action)) {
            mModemManagerAcquisitionFailures++;
            if (DEBUG)
               Log.d(TAG, "modemManagerAcquireFailureReceiver - " + mModemManagerAcquisitionFailures);
            if (MAX_NUM_OF_TENTATIVES > mModemManagerAcquisitionFailures) {
               // Runs on the receiver's thread after the 1 s delay already applied by
               // mAcquireFailureHandler.
               acquireAsync();
            } else {
               // Max number of acquire failures reached, give up the lock
               Log.e(TAG, "acquireAsync - retries exceed the failure limit");
               mModemLocked = false;
            }
         }
      }
   };

   /**
    * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
    * first called getInstance. That thread must have a Looper. For each posted state it first adds
    * or removes the modem connection in CsmContext and then calls every client. Codes outside 0 to
    * 7 go to the base Handler.handleMessage, which does nothing.
    */
   private final Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         if (msg != null) {
            // Without a CsmContext the connection set is skipped, but clients below are still
            // called.
            if (mCsmContext != null) {
               switch (msg.what) {
               case MSG_MODEM_UNKNOWN:
               case MSG_MODEM_DOWN:
               case MSG_MODEM_COLD_RESET:
               case MSG_MODEM_SHUTDOWN:
               case MSG_MODEM_DEAD:
               case MSG_MODEM_CORE_DUMP:
               case MSG_MODEM_PLATFORM_REBOOT:
                  mCsmContext.removeConnection(CsmContext.CSM_ID_MODEM);
                  break;
               case MSG_MODEM_UP:
                  mCsmContext.addConnection(CsmContext.CSM_ID_MODEM);
                  break;
               default:
                  super.handleMessage(msg);
                  break;
               }
            }

            // beginBroadcast returns a snapshot count and must be paired with finishBroadcast at
            // the end. Unregistering inside the loop does not shrink the snapshot being walked.
            int N = mClientList.beginBroadcast();
            for (int i = 0; i < N; i++) {
               try {
                  switch (msg.what) {
                  case MSG_MODEM_UNKNOWN:
                  case MSG_MODEM_DOWN:
                  case MSG_MODEM_COLD_RESET:
                  case MSG_MODEM_SHUTDOWN:
                  case MSG_MODEM_DEAD:
                  case MSG_MODEM_CORE_DUMP:
                  case MSG_MODEM_PLATFORM_REBOOT:
                     // The MSG_ code itself is passed as the reason, so a dead modem reaches
                     // clients as 4 and a core dump as 6.
                     mClientList.getBroadcastItem(i).mmgrClbkModemUnavailable(msg.what);
                     break;
                  case MSG_MODEM_UP:
                     mClientList.getBroadcastItem(i).mmgrClbkModemAvailable();
                     break;
                  default:
                     super.handleMessage(msg);
                     break;
                  }
               } catch (RemoteException e) {
                  // A client whose call throws RemoteException is dropped, so it gets no later
                  // notifications.
                  mClientList.unregister(mClientList.getBroadcastItem(i));
                  Log.e(TAG, "Error during handleMessage with msg: " + msg.what);
               }
            }
            mClientList.finishBroadcast();
         }
      }
   };

   /**
    * Adds the retry delay for connect: onOperationError posts message 1 with a 1000 ms delay, and
    * when it fires CONNECT_FAILURE_INTENT is broadcast for mReceiver to count. The message code is
    * not read.
    */
   private Handler mConnectFailureHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         if (DEBUG)
            Log.d(TAG, "mConnectFailureHandler - sending intent with delay");
         Intent i = new Intent();
         i.setAction(CONNECT_FAILURE_INTENT);
         if (mContext != null) {
            CsmUtil.csmBroadcastIntent(i, mContext);
         }
      };
   };

   /**
    * Same delayed failure broadcast as for connect, but for the acquire step and
    * ACQUIRE_FAILURE_INTENT.
    */
   private Handler mAcquireFailureHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         if (DEBUG)
            Log.d(TAG, "mAcquireFailureHandler - sending intent with delay");
         Intent i = new Intent();
         i.setAction(ACQUIRE_FAILURE_INTENT);
         if (mContext != null) {
            CsmUtil.csmBroadcastIntent(i, mContext);
         }
      };
   };

   /**
    * Subscribes to every modem status and notification so that all the callbacks below fire. If
    * ModemStatusManager.getInstance throws, mModemManager stays null, and lockModem and
    * unlockModem later throw CsmException. CsmContext is fetched whether or not the subscription
    * worked.
    */
   private CsmModemMgr() {
      try {
         if (DEBUG)
            Log.d(TAG, "Creating CsmModemMgr");
         mModemManager = ModemStatusManager.getInstance();
         // register for modem events
         mModemManager.subscribeToEvent(this, ModemStatus.ALL, ModemNotification.ALL);
      } catch (MmgrClientException e) {
         Log.e(TAG, "Failed to start MMGR");
      } catch (InstantiationException e) {
         Log.e(TAG, "Neither MMGR or STMD are available on this board");
         // Clients added later are told mmgrClbkModemUnavailable(8), and modem events are not
         // subscribed.
         mPreviousModemStatus = MSG_NO_MODEM;
      }
      mCsmContext = CsmContext.getInstance();
   }

   /**
    * Not synchronized; the first call also builds the Handler fields, which binds them to the
    * calling thread's Looper.
    */
   public static CsmModemMgr getInstance() {
      if (mInstance == null) {
         mInstance = new CsmModemMgr();
      }
      return mInstance;
   }

   /**
    * Used to register mReceiver and to send all four intents. With null, lockModem still calls
    * connectAsync, but its result is never broadcast, so the chain stops after the first attempt.
    */
   public void setContext(Context context) {
      mContext = context;
   }

   /**
    * Sends the last known state at once so a new client does not wait for the next change. Before
    * any event that state is MSG_MODEM_UNKNOWN, reported as mmgrClbkModemUnavailable(0).
    */
   public void addClient(ICsmModemMgrListener client) {
      if (DEBUG)
         Log.d(TAG, "addClient");
      if (client != null) {
         mClientList.register(client);
         try {
            if (MSG_MODEM_UP == mPreviousModemStatus) {
               client.mmgrClbkModemAvailable();
               if (DEBUG)
                  Log.d(TAG, "addClient client.mmgrClbkModemAvailable");
            } else {
               if (DEBUG)
                  Log.d(TAG, "addClient client.mmgrClbkModemUnavailable");
               client.mmgrClbkModemUnavailable(mPreviousModemStatus);
            }
         } catch (RemoteException e) {
            // A client that fails on this first call is removed before it ever gets a broadcast.
            mClientList.unregister(client);
            Log.e(TAG, "Exception sending modem status: " + e.getMessage());
         }
      }
   }

   public void removeClient(ICsmModemMgrListener client) {
      if (client != null) {
         mClientList.unregister(client);
      }
   }

   /**
    * Synchronized with unlockModem and the event callbacks, so the lock flag and counters are not
    * changed while a state event is being recorded.
    */
   public synchronized void lockModem() {
      if (DEBUG)
         Log.d(TAG, "lockModem");
      if (mModemLocked == false) {
         mModemLocked = true;
         if (DEBUG)
            Log.d(TAG, "Setting modem state to locked");
         // Reset counters
         mModemManagerConnectionFailures = 0;
         mModemManagerAcquisitionFailures = 0;

         // Register the receiver
         IntentFilter filter = new IntentFilter(CONNECT_SUCCESS_INTENT);
         filter.addAction(CONNECT_FAILURE_INTENT);
         filter.addAction(ACQUIRE_SUCCESS_INTENT);
         filter.addAction(ACQUIRE_FAILURE_INTENT);
         if (mContext != null) {
            mContext.registerReceiver(mReceiver, filter);
         }

         connectAsync();
      }
   }

   /**
    * Clears the flag first, so a lockModem that runs after this call starts a new chain.
    */
   public synchronized void unlockModem() {
      mModemLocked = false;
      try {
         if (mContext != null) {
            // A delayed failure message still pending in the failure handlers will broadcast after
            // this, but no receiver is left to retry it. Unregistering a receiver that is not
            // registered throws IllegalArgumentException, which is caught below.
            mContext.unregisterReceiver(mReceiver);
         }
      } catch (IllegalArgumentException e) {
         // The receiver may not have been registered
         Log.e(TAG, "mReceiver is already unregistered");
      }
      if (mModemManager == null) {
         Log.e(TAG, "unlockModem - mModemManager is null");
         // By this point the flag and receiver have already been cleared.
         throw new CsmException("unlockModem - mModemManager is null");
      } else {
         try {
            mModemManager.releaseModem();
         } catch (MmgrClientException e) {
            Log.e(TAG, "Error during releaseModem: " + e);
         }
      }
   }

   /**
    * Returns before the outcome is known. Both listener methods report back only through
    * broadcasts, which mReceiver handles.
    */
   private void connectAsync() throws CsmException {
      if (DEBUG)
         Log.d(TAG, "connectAsync");
      // While the modem is out of order no attempt is made and nothing is broadcast, so the chain
      // stops at this step.
      if (mModemOutOfOrder) {
         if (DEBUG)
            Log.d(TAG, "Modem Out Of Order - avoid connection");
      } else if (mModemManager == null) {
         Log.e(TAG, "connectAsync - mModemManager is null");
         throw new CsmException("connectAsync - mModemManager is null");
      } else {
         mModemManager.connectAsync("CSM Client", new AsyncOperationResultListener() {
            @Override
            public void onOperationError(Exception e) {
               Log.e(TAG, "Error during connectAsync - " + e.toString());
               // With 1000 ms between tries, the 30 failed connect attempts of one lock include at
               // least 29 s of waiting.
               mConnectFailureHandler.sendEmptyMessageDelayed(1, SLEEP_TIME_AFTER_EXCEPTION);
            }

            @Override
            public void onOperationComplete() {
               if (DEBUG)
                  Log.d(TAG, "connectAsync - onOperationComplete");
               Intent i = new Intent();
               i.setAction(CONNECT_SUCCESS_INTENT);
               if (mContext != null) {
                  CsmUtil.csmBroadcastIntent(i, mContext);
               }
            }
         });
      }
   }

   /**
    * Same flow as connectAsync for the acquire step: an error leads to a delayed
    * ACQUIRE_FAILURE_INTENT and a success to ACQUIRE_SUCCESS_INTENT.
    */
   private void acquireAsync() throws CsmException {
      if (DEBUG)
         Log.d(TAG, "acquireAsync");
      if (mModemOutOfOrder) {
         if (DEBUG)
            Log.d(TAG, "Modem Out Of Order - avoid acquire");
      } else if (mModemManager == null) {
         Log.e(TAG, "acquireAsync - mModemManager is null");
         throw new CsmException("acquireAsync - mModemManager is null");
      } else {
         mModemManager.acquireModemAsync(new AsyncOperationResultListener() {
            @Override
            public void onOperationError(Exception e) {
               Log.e(TAG, "Error during acquireModemAsync - " + e.toString());
               mAcquireFailureHandler.sendEmptyMessageDelayed(1, SLEEP_TIME_AFTER_EXCEPTION);
            }

            @Override
            public void onOperationComplete() {
               if (DEBUG)
                  Log.d(TAG, "acquireModemAsync - onOperationComplete");
               Intent i = new Intent();
               i.setAction(ACQUIRE_SUCCESS_INTENT);
               if (mContext != null) {
                  CsmUtil.csmBroadcastIntent(i, mContext);
               }
            }
         });
      }
   }

   // Interface ====================================

   /**
    * Callback function called when a modem down event is notified.
    */
   @Override
   public synchronized void onModemDown() {
      if (DEBUG)
         Log.d(TAG, "EVENT_MODEM_DOWN");
      if (DEBUG)
         Log.d(TAG, "value of mPreviousModemStatus " + mPreviousModemStatus);
      // Clearing the out-of-order flag lets a later lockModem reach the modem manager again.
      mModemOutOfOrder = false;
      // Only changes are posted: two down events in a row reach clients once. The handler reads
      // msg.what, so updating the field after posting does not affect the message.
      if (MSG_MODEM_DOWN != mPreviousModemStatus) {
         mHandler.sendEmptyMessage(MSG_MODEM_DOWN);
         mPreviousModemStatus = MSG_MODEM_DOWN;
      }
   }

   /**
    * Callback function called when a modem up event is notified.
    */
   @Override
   public synchronized void onModemUp() {
      if (DEBUG)
         Log.d(TAG, "EVENT_MODEM_UP");
      // Unlike onModemDown, the out-of-order flag is cleared after posting; both steps run inside
      // the same synchronized call.
      if (MSG_MODEM_UP != mPreviousModemStatus) {
         mHandler.sendEmptyMessage(MSG_MODEM_UP);
         mPreviousModemStatus = MSG_MODEM_UP;
      }
      mModemOutOfOrder = false;
   }

   /**
    * Callback function called when a modem dead event is notified.<br>
    * The modem is marked out of order until another event is received.
    */
   @Override
   public synchronized void onModemDead() {
      if (DEBUG)
         Log.d(TAG, "EVENT_MODEM_DEAD");
      if (MSG_MODEM_DEAD != mPreviousModemStatus) {
         mHandler.sendEmptyMessage(MSG_MODEM_DEAD);
         mPreviousModemStatus = MSG_MODEM_DEAD;
      }
      // From here on, connectAsync and acquireAsync return without calling the modem manager until
      // one of the clearing events arrives.
      mModemOutOfOrder = true;
   }

   /**
    * Callback function called when a modem cold reset event is notified.
    */
   @Override
   public synchronized void onModemColdReset(ModemNotificationArgs modemEventCode) {
      if (DEBUG)
         Log.d(TAG, "EVENT_MODEM_COLD_RESET");
      mModemOutOfOrder = false;
      // A cold reset counts as a new state only if the last posted state was not also a cold
      // reset.
      if (MSG_MODEM_COLD_RESET != mPreviousModemStatus) {
         mHandler.sendEmptyMessage(MSG_MODEM_COLD_RESET);
         mPreviousModemStatus = MSG_MODEM_COLD_RESET;
      }
   }

   /**
    * Callback function called when a modem core dump event is notified.
    */
   @Override
   public synchronized void onModemCoreDump(ModemNotificationArgs modemEventCode) {
      if (DEBUG)
         Log.d(TAG, "EVENT_MODEM_CORE_DUMP");
      // Leaves mModemOutOfOrder unchanged, so a core dump after a dead event keeps connects
      // blocked.
      if (MSG_MODEM_CORE_DUMP != mPreviousModemStatus) {
         mHandler.sendEmptyMessage(MSG_MODEM_CORE_DUMP);
         mPreviousModemStatus = MSG_MODEM_CORE_DUMP;
      }
   }

   /**
    * Callback function called when a platform reboot event is notified.
    */
   @Override
   public synchronized void onPlatformReboot(ModemNotificationArgs modemEventCode) {
      if (DEBUG)
         Log.d(TAG, "EVENT_PLATFORM_REBOOT");
      // Like core dump, this does not touch the out-of-order flag.
      if (MSG_MODEM_PLATFORM_REBOOT != mPreviousModemStatus) {
         mHandler.sendEmptyMessage(MSG_MODEM_PLATFORM_REBOOT);
         mPreviousModemStatus = MSG_MODEM_PLATFORM_REBOOT;
      }
   }

   /**
    * Callback function called when a modem shutdown event is notified.<br>
    * A shutdown received as the very first event is not notified.
    */
   @Override
   public synchronized void onModemShutdown(ModemNotificationArgs modemEventCode) {
      if (DEBUG)
         Log.d(TAG, "EVENT_MODEM_SHUTDOWN");
      mModemOutOfOrder = false;
      // Only the very first event can find MSG_MODEM_UNKNOWN. A shutdown there leaves the state at
      // 0, so a second shutdown is dropped too, until another event changes the state.
      if (mPreviousModemStatus != MSG_MODEM_UNKNOWN)
      {
         if (MSG_MODEM_SHUTDOWN != mPreviousModemStatus) // Standard case
         {
            mHandler.sendEmptyMessage(MSG_MODEM_SHUTDOWN);
            mPreviousModemStatus = MSG_MODEM_SHUTDOWN;
         }
      } else {
         if (DEBUG)
            Log.d(TAG, "First event: EVENT_MODEM_SHUTDOWN not notified");
      }
   }

}
