package com.intel.cws.cwsservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

public class CwsServiceMgr extends ICwsServiceMgr.Stub {
  // ************************************************************************************
  /// Class constants
  // ************************************************************************************
  private static final String TAG = "CWS_SERVICE_MGR";
  /**
   * CSM_ERROR_COEX_MGR_NULL and CSM_ERROR_UNSUPPORTED_TYPE share -5, so getLastError cannot tell
   * them apart; CSM_MODEM_CALLBACK and CSM_COEX_CALLBACK are callback types, not errors.
   */
  public static final int CSM_ERROR_NONE = 0,
  CSM_ERROR_CONTEXT_NULL = -1,
  CSM_ERROR_MODEM_MGR_NULL = -2,
  CSM_ERROR_UICC_MGR_NULL = -3,
  CSM_ERROR_COEX_MGR_NULL = -5,
  CSM_COEX_CALLBACK = 1,
  CSM_MODEM_CALLBACK = 0,
  CSM_ERROR_UNSUPPORTED_TYPE = -5,
  CSM_ERROR_LOCK_MODEM_EXCEPTION = -6,
  CSM_ERROR_UNLOCK_MODEM_EXCEPTION = -7,
  CSM_ERROR_IS_USIM_EXCEPTION = -8,
  CSM_ERROR_OPEN_CHANNEL_EXCEPTION = -9,
  CSM_ERROR_CLOSE_CHANNEL_EXCEPTION = -10,
  CSM_ERROR_TRANSMIT_APDU_EXCEPTION = -11,
  CSM_ERROR_READ_BYNARY_EXCEPTION = -12,
  CSM_ERROR_SELECT_EF_EXCEPTION = -13,
  CSM_ERROR_SELECT_AID_EXCEPTION = -14,
  CSM_ERROR_UID_NOT_AUTHORIZED = -15,
  CSM_ERROR_AT_SENDER_NOT_AVAILABLE = -16,
  CSM_ERROR_INVALID_PARAMETER = -17;
  // ****************************************************************************
  /// Class variables
  // ****************************************************************************
  private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
  private static final String COEX_ENABLE_PROP = "persist.service.cwsmgr.coex";
  private static CwsServiceMgr mInstance;
  /**
   * Static, so it is set by the constructor and read by the boot receiver; it stays false unless
   * every manager was obtained and the property reads "1".
   */
  private static boolean mCoexEnabled = false;
  // ****************************************************************************
  /// Class members
  // ****************************************************************************
  private CsmCoexMgr mCsmCoexMgr;
  private CsmModemMgr mCsmModemMgr;
  private CsmUiccMgr mCsmUiccMgr;
  private CsmContext mCsmContext;
  private CsmATCmdMgr mAtMgr = null;
  private CsmATCmdMgr.ATSender mAtSender = null;
  private Context mContext;
  /**
   * One value shared by every caller: each interface method resets it to CSM_ERROR_NONE first, so
   * getLastError reports only the latest call from any client.
   */
  private int mLastError = CSM_ERROR_NONE;
  private String mCoexState;
  // ****************************************************************************
  /// Methods
  // ****************************************************************************
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Coex, pending intents and the AT sender are set up only on boot completion; until then
      // getWifiSafeChannelBitmap returns 0 and atSendCmd reports
      // CSM_ERROR_AT_SENDER_NOT_AVAILABLE.
      if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
        // If coexistence support is enabled get a CSmCoexMgr instance
        if (mCoexEnabled) {
           if (DEBUG) Log.d(TAG, "CsmCoex is enabled (" + mCoexState + ")");
	  //Instanciate CsmCoex if not already instanciated
	    mCsmCoexMgr = CsmCoexMgr.getInstance(mContext);
	    if (null == mCsmCoexMgr) {
		    Log.e(TAG, "mCsmCoexcMgr is null");
		    mLastError = CSM_ERROR_COEX_MGR_NULL;
	     }
	} else {
              if (DEBUG) Log.d(TAG, "CsmCoex is disabled (" + mCoexState + ") or already instanciated");
        }

        // Boot is completed - broadcast all pending intents
        if (DEBUG) Log.d(TAG, "Boot Completed - Broadcasting pending intents");
        // Released after the coex manager is requested and before the AT manager, so queued
        // intents go out even if no AT manager is available.
        CsmUtil.csmBroadcastPendingIntents();
        // Instanciate the AT commands Manager
        mAtMgr = CsmATCmdMgr.getInstance(mContext);
        // A null AT manager leaves mAtSender null, which atSendCmd reports as an error instead of
        // sending.
        if (null != mAtMgr) {
          // Instanciate an AT command sender
          mAtSender = mAtMgr.new ATSender();
        }
      }
    }
};

  // ****************************************************************************
  /// Constructor & Instance related Methods
  // ****************************************************************************
  private CwsServiceMgr(Context context)
  {
    if (DEBUG) Log.d(TAG, "CwsServiceMgr constructor");
    mLastError = CSM_ERROR_NONE;
    mContext = context;
    // Register a receiver for BOOT_COMPLETED
    IntentFilter iFilter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
    // With a null context no receiver is registered, so boot completion is never seen here and
    // pending intents are never flushed through this class.
    if (null != mContext) {
      mContext.registerReceiver(mReceiver,iFilter);
    }
    // Get handles on Csm types managers
    mCsmContext = CsmContext.getInstance();
    mCsmModemMgr = CsmModemMgr.getInstance();
    mCsmUiccMgr = CsmUiccMgr.getInstance(mContext);
    // Checked in order: context, then modem manager, then UICC manager. The first missing one sets
    // the error and skips the later setup, including the coex property read.
    if (null == mCsmContext) {
      Log.e(TAG, "mCsmContext is null");
      mLastError = CSM_ERROR_CONTEXT_NULL;
    }
    else {
      mCsmContext.setContext(mContext); //set context
      if (null == mCsmModemMgr) {
        Log.e(TAG, "mCsmModemMgr is null");
        mLastError = CSM_ERROR_MODEM_MGR_NULL;
      }
      else {
        mCsmModemMgr.setContext(mContext); //set context
        if (null == mCsmUiccMgr) {
          Log.e(TAG, "mCsmUiccMgr is null");
          mLastError = CSM_ERROR_UICC_MGR_NULL;
        }
        else {
          mCoexState = SystemProperties.get(COEX_ENABLE_PROP);
              // Only the exact value "1", after trimming, enables coex; any other value, including
              // an empty one, leaves it disabled.
              if (mCoexState.trim().equals("1")) mCoexEnabled = true;
        }
      }
    }
  }

  public static CwsServiceMgr getInstance(Context context) {
    if (DEBUG) Log.d(TAG, "Singleton CwsServiceMgr - getInstance");
    // Not synchronized: the first call builds the instance with its context, and later calls
    // return it with their context argument ignored.
    if(mInstance == null) {
      mInstance = new CwsServiceMgr(context);
    }
    return mInstance;
  }

  // ****************************************************************************
  /// CwsServiceMgr interface methods
  // ****************************************************************************
  /**
   * Called by CWS radio applications to check that they are allowed
   * to access the CWS service
  @param uid: the uid of the process which sent the request
   * @return true if this uid is authorized - false otherwise
   */
  private boolean csmIsAllowedUid(int uid) {
    if(DEBUG) Log.d(TAG, "Checking UID: " + uid);
    boolean isValid = true;
    // Only the system, NFC and Wi-Fi UIDs pass; any other caller gets
    // CSM_ERROR_UID_NOT_AUTHORIZED, and the calling method returns its default result.
    if ((android.os.Process.SYSTEM_UID != uid)
        && (android.os.Process.NFC_UID != uid)
        && (android.os.Process.WIFI_UID != uid)) {
      Log.e(TAG, "Only SYSTEM_UID or NFC_UID or WIFI_UID can access this service");
      mLastError = CSM_ERROR_UID_NOT_AUTHORIZED;
      isValid = false;
    }
    return isValid;
  }

  //*****************************************
  /// Generic methods
  //*****************************************
  @Override
  /**
   * Called by CWS preprietary radio applications to register for callbacks
   *
   * @param type: the callback type:
   *
   *            -CSM_MODEM_CALLBACK registers for modem manager callbacks.
   *             Any other type is not supported.
   *
   * @param callback: the caller callback (cannot be null)
   */
  public void csmRegisterCallback(int type, IBinder callback) throws RemoteException {
      mLastError = CSM_ERROR_NONE;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "csmRegisterCallback - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        if(DEBUG) Log.d(TAG, "csmRegisterCallback type: " + type);
        // ********************************************
        /// Register callback associated to the type passed as the first parameter
        switch(type) {
          case CSM_MODEM_CALLBACK:
              if(DEBUG) Log.d(TAG, "Registering modem manager callbacks");
              // Any type other than CSM_MODEM_CALLBACK is reported as CSM_ERROR_UNSUPPORTED_TYPE
              // and nothing is registered.
              ICsmModemMgrListener listener = ICsmModemMgrListener.Stub.asInterface(callback);
              if(null != mCsmModemMgr) {
                mCsmModemMgr.addClient(listener);
              } else {
                mLastError = CSM_ERROR_MODEM_MGR_NULL;
              }
              break;
          default:
            if(DEBUG) Log.d(TAG, "Not supported type");
            mLastError = CSM_ERROR_UNSUPPORTED_TYPE;
            break;
        } //switch
      }
      return;
  }

  @Override
  /**
   * Called by CWS preprietary radio applications to unregister
   * callbacks associated to the type passed as parameter
   *
   * @param type: the callback type
   *
   * @parm callback: the caller callback (cannot be null)
   */
  public void csmUnregisterCallback(int type, IBinder callback) throws RemoteException {
      if(DEBUG) Log.d(TAG, "csmUnregisterCallback type: " + type);
      mLastError = CSM_ERROR_NONE;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "csmUnregisterCallback - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        // ********************************************
        /// Unregister callback associated to the type
        switch(type) {
          case CSM_MODEM_CALLBACK:
              if(DEBUG) Log.d(TAG, "Unregistering modem manager callbacks");
              // Must wrap the same binder passed to csmRegisterCallback for removeClient to match
              // the registered listener.
              ICsmModemMgrListener listener = ICsmModemMgrListener.Stub.asInterface(callback);
              if(null != mCsmModemMgr) {
                mCsmModemMgr.removeClient(listener);
              } else {
                mLastError = CSM_ERROR_MODEM_MGR_NULL;
              }
            break;
          default:
            if(DEBUG) Log.d(TAG, "Not supported type");
            mLastError = CSM_ERROR_UNSUPPORTED_TYPE;
            break;
        } //switch
      }
      return;
  }

  //****************************************************
  /// PREPRIETARY RADIO APPLICATIONS SPECIFIC METHODS
  //****************************************************
  @Override
  /**
   * Called by CWS preprietary radio applications to ask for a modem lock
   *
     * @param clientID
   *
   * Notes:
   *
   *  - Adds the client connection then calls mCsmModemMgr.lockModem()
   **/
  public void csmStart(byte clientID) {
      if(DEBUG) Log.d(TAG, "csmStart");
      mLastError = CSM_ERROR_NONE;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "csmStart - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        // ******************************************
        /// Check that the managers are available
        if (null == mCsmContext) {
            Log.e(TAG, "mCsmContext is null");
            mLastError = CSM_ERROR_CONTEXT_NULL;
        }
        else if (null == mCsmModemMgr) {
            Log.e(TAG, "mCsmModemMgr is null");
            mLastError = CSM_ERROR_MODEM_MGR_NULL;
        }
        else {
          // Add connection
            mCsmContext.addConnection(clientID);
          try {
              mCsmModemMgr.lockModem();
          } catch (CsmException ex) {
             Log.e(TAG, "lockModem exception");
             mLastError = CSM_ERROR_LOCK_MODEM_EXCEPTION;
          }
        }
      }
      return;
  }

  @Override
  /**
   * Called by CWS preprietary radio applications to ask for a modem unlock
   * If last CWS preprietary radio: the modem will be unlocked.
   *
     * @param clientID
   *
   * Notes:
   *
   *  - Removes the client connection and calls mCsmModemMgr.unlockModem()
   *    when no radio client is connected anymore
   */
  public void csmStop(byte clientID) {
      mLastError = CSM_ERROR_NONE;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "csmStop - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        // ******************************************
        /// Check that the managers are available
        if (null == mCsmContext) {
            Log.e(TAG, "mCsmContext is null");
            mLastError = CSM_ERROR_CONTEXT_NULL;
        }
        else if (null == mCsmModemMgr) {
            Log.e(TAG, "mCsmModemMgr is null");
            mLastError = CSM_ERROR_MODEM_MGR_NULL;
        }
        else {
          // Remove connection
          mCsmContext.removeConnection(clientID);
          // If no more radio client connected - unlock modem
          if (!mCsmContext.isAnyCwsRadioConnected()) {
             if (DEBUG) Log.d(TAG, "No more radio client connected - unlock modem");
             try {
                 mCsmModemMgr.unlockModem();
             } catch (CsmException ex) {
               Log.e(TAG, "unlockModem exception");
               mLastError = CSM_ERROR_UNLOCK_MODEM_EXCEPTION;
             }
          }
       }
      }
      return;
  }

    //**************************************
    /// UICC Interface  RELATED METHODS
    //**************************************

  @Override
  /**
   * Called by CWS preprietary radio applications to check if the card
   * in the platform is a USIM
   *
   * @return  TRUE if the card is a USIM (also TRUE when the check could not be done)
   *
   * Notes:
   * Default compatibility call: shunt call to CwsUiccMgr
   */
  public boolean uiccIsUsim() {
      mLastError = CSM_ERROR_NONE;
      // Starts true, so a refused UID, a missing UICC manager or an exception all report a USIM;
      // use getLastError to tell these apart.
      boolean result = true;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "uiccIsUsim - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        //*******************************
        /// Shunt call to CwsUiccMgr
        // *******************************
        if (null != mCsmUiccMgr) {
          try {
              result = mCsmUiccMgr.isUsim();
          } catch (CsmException ex) {
             Log.e(TAG, "isUsim exception");
             mLastError = CSM_ERROR_IS_USIM_EXCEPTION;
          }
        }
        else {
          Log.e(TAG, "mCsmUiccMgr is null");
          mLastError = CSM_ERROR_UICC_MGR_NULL;
        }
    }
    return result;
  }


  @Override
  /**
   * Called by CWS preprietary radio applications to indicate that
   * an APDU transaction is about to begin. It opens a logical channel
   * for the caller.
   * This operation should be called before sending APDUs to the CWS card.
   * It should be followed by a call to uiccEndTransaction().
   * connId is the identifier associated to the client application
   *
   * @param connId: the caller connection Id
   *
   * Notes:
   * Default compatibility call: shunt call to CwsUiccMgr
   */
  public void uiccBeginTransaction(byte connId) {
      mLastError = CSM_ERROR_NONE;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "uiccBeginTransaction - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        if(null != mCsmUiccMgr) {
          // Enable logical channel
           try {
              // Must precede APDU, read and select calls on this connId; uiccEndTransaction closes
              // the channel again.
              mCsmUiccMgr.openChannel(connId);
          } catch (CsmException ex) {
            Log.e(TAG, "openChannel exception");
            mLastError = CSM_ERROR_OPEN_CHANNEL_EXCEPTION;
          }
        }
        else {
          Log.e(TAG, "mCsmUiccMgr is null");
          mLastError = CSM_ERROR_UICC_MGR_NULL;
        }
      } //csmIsAllowedUid
      return;
  }

  @Override
  /**
   * Called by CWS preprietary radio applications to indicate that
   * an APDU transaction has ended.
   *
   * @param connId: the caller connection Id
   * This operation should be called after sending APDUs to the CWS card.
   * It closes the logical channel
   *
   * Notes:
   * Default compatibility call: shunt call to CwsUiccMgr
   */
  public void uiccEndTransaction(byte connId) {
      mLastError = CSM_ERROR_NONE;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "uiccEndTransaction - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        if(null != mCsmUiccMgr) {
          // Close logical channel
          try {
             mCsmUiccMgr.closeChannel(connId);
          } catch (CsmException ex) {
              Log.e(TAG, "closeChannel exception");
              mLastError = CSM_ERROR_CLOSE_CHANNEL_EXCEPTION;
          }
        }
        else {
          Log.e(TAG, "mCsmUiccMgr is null");
          mLastError = CSM_ERROR_UICC_MGR_NULL;
        }
      }
      return;
   }

  @Override
  /**
   * Called by CWS preprietary radio applications to send APDUs to UICC
   *
   * @param connId: the caller connection Id
   * @param ins: the command (instruction)
   * @param p1
   * @param p2
   * @param p3
   * @param data: the byte array to pass in the APDU
   *
   * @return an hexa string representing the cards response to the APDU
   *
   * Notes:
   * Default compatibility call: shunt call to CwsUiccMgr
   */

  public String uiccTransmitAPDU(byte connId, int ins, int p1, int p2, int p3,
                          byte[] data) {
      String response = null;
      mLastError = CSM_ERROR_NONE;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "uiccTransmitAPDU - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        if(null != mCsmUiccMgr) {
          // shunt call to CwsUiccMgr transmit APDU
          try {
              response = mCsmUiccMgr.transmitAPDU(connId,ins,p1,p2,p3,data);
          } catch (CsmException ex) {
            Log.e(TAG, "transmitAPDU exception");
            mLastError = CSM_ERROR_TRANSMIT_APDU_EXCEPTION;
          }
        }
        else {
          Log.e(TAG, "mCsmUiccMgr is null");
          mLastError = CSM_ERROR_UICC_MGR_NULL;
        }
      }
      return response;
  }

  @Override
  /**
   * Called by CWS preprietary radio applications to read a binary EF on UICC side
   *
   * @param connId: the caller connection Id
   *
   * @return the content of the selected EF
   *
   * Notes:
   * Default compatibility call: shunt call to CwsUiccMgr
   */

   public byte[] uiccReadBinary(byte connId) {
      // Null is returned on refusal, a missing manager or an exception; getLastError tells these
      // cases apart.
      byte[] response = null;
      mLastError = CSM_ERROR_NONE;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "uiccReadBinary - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        if(null != mCsmUiccMgr) {
          // read binary by shunt call to CwsUiccMgr
          try {
              response = mCsmUiccMgr.readBinary(connId);
          } catch (CsmException ex) {
            Log.e(TAG, "readBinary exception");
            mLastError = CSM_ERROR_READ_BYNARY_EXCEPTION;
          }
        }
        else {
          Log.e(TAG, "mCsmUiccMgr is null");
          mLastError = CSM_ERROR_UICC_MGR_NULL;
        }
      }
      return response;
  }

  @Override
  /**
   * Called by CWS preprietary radio applications to select a
   * specific EF on the card. The EF is identified by its full
   * path
   *
   * @param connId: the caller connection Id
   * @param path : the full path of the EF (path  + EF Id)
   *
   * @return  true of EF is set or false if error
   *
   * Notes:
   * Default compatibility call: shunt call to CwsUiccMgr
   */
  public boolean uiccSelectEf(byte connId, byte[] path) {
      boolean response = false;
      mLastError = CSM_ERROR_NONE;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "uiccSelectEf - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        if(null != mCsmUiccMgr) {
          // select EF  by shunt call to CwsUiccMgr
          try {
              response = mCsmUiccMgr.selectEf(connId, path);
          } catch (CsmException ex) {
            Log.e(TAG, "selectEf exception");
            mLastError = CSM_ERROR_SELECT_EF_EXCEPTION;
          }
        }
        else {
          Log.e(TAG, "mCsmUiccMgr is null");
          mLastError = CSM_ERROR_UICC_MGR_NULL;
        }
      }
      return response;
  }

  @Override
  /**
   * Called by CWS radio applications to select an AID on the card
   *
   * @param connId: the caller connection Id
   * @param aid : the AID to select
   *
   * @return  true of AID is selected or false if error
   *
   * Notes:
   * Default compatibility call: shunt call to CwsUiccMgr
   */
  public boolean uiccSelectAid(byte connId,  byte[] aid) {
      boolean response = false;
      mLastError = CSM_ERROR_NONE;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "uiccSelectAid - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        if(null != mCsmUiccMgr) {
          // select AID by shunt call to CwsUiccMgr
          try {
              response = mCsmUiccMgr.selectAid(connId,aid);
          } catch (CsmException ex) {
            Log.e(TAG, "selectAid exception");
            mLastError = CSM_ERROR_SELECT_AID_EXCEPTION;
          }
        }
        else {
          Log.e(TAG, "mCsmUiccMgr is null");
          mLastError = CSM_ERROR_UICC_MGR_NULL;
        }
      }
      return response;
  }


  @Override
  /**
   * Called by CWS prioprietary radio applications to get the WiFi safe channel pattern
   * Note: if Coex feature is disabled: return 0
   * @return the safe channel pattern
   */
  public int getWifiSafeChannelBitmap() {
      // Stays 0 until the boot receiver creates a coex manager, and also when coex is disabled or
      // the caller is refused.
      int result = 0;
      mLastError = CSM_ERROR_NONE;
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "getWifiSafeChannelBitmap - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        if (null !=mCsmCoexMgr) result = mCsmCoexMgr.getWifiSafeChannelBitmap();
      }
      return result;
  }

  @Override
  /**
   * Called by CWS prioprietary radio applications to send AT commands
   * to the modem. This function returns any (else null).
   * @return the AT response to be parsed by the caller.
   */
  public String atSendCmd(String atCmd) {
      String result = null;
      mLastError = CSM_ERROR_NONE;
      if(DEBUG) Log.d(TAG, "atSendCmd - command: " + atCmd);
      // ******************************************
      /// Security check: is calling entity allowed?
      int callingUID = Binder.getCallingUid();
      if(DEBUG) Log.d(TAG, "atSendCmd - calling UID is: " + callingUID);
      if(csmIsAllowedUid(callingUID)) {
        // The sender is checked before the command, so before boot a null command is still
        // reported as CSM_ERROR_AT_SENDER_NOT_AVAILABLE.
        if (null == mAtSender) {
            Log.e(TAG, "atSendCmd - AT sender not available");
            mLastError = CSM_ERROR_AT_SENDER_NOT_AVAILABLE;
        }
        else if (null == atCmd) {
            Log.e(TAG, "atSendCmd - wrong AT command");
            mLastError = CSM_ERROR_INVALID_PARAMETER;
        }
        else {
            result = mAtSender.SendCmd(atCmd);
            if (DEBUG) Log.d(TAG, "atSendCmd - response: " + result);
        }
      }
      return result;
  }


  // ****************************************************************************
  /// Test methods
  // ****************************************************************************
  @Override
  /**
   * Called by CWS radio applications to get the last CwsServiceMgr error
   *
   * @returns the last CwsServiceMgr error
   */
  public int getLastError() {
    return mLastError;
  }
}
