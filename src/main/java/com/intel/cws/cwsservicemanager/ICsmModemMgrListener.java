/*
 * Delivers modem availability events to a listener across processes: one call says the modem
 * became available, the other says it became unavailable and carries an int reason. A caller turns
 * an IBinder into this interface with Stub.asInterface. Each Proxy call writes the interface token
 * and any argument into a Parcel and sends it one way. The receiving Stub.onTransact checks the
 * token, reads the argument in the same order and calls the implementation. No reply is written
 * for either event, so neither results nor exceptions travel back to the sender.
 */
package com.intel.cws.cwsservicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICsmModemMgrListener extends IInterface
{
  public void mmgrClbkModemAvailable() throws RemoteException;
  public void mmgrClbkModemUnavailable(int reason) throws RemoteException;

  public static abstract class Stub extends Binder
    implements ICsmModemMgrListener
  {
    private static final String DESCRIPTOR = "com.intel.cws.cwsservicemanager.ICsmModemMgrListener";
    /**
     * Proxy and Stub must use the same codes; changing only one side routes an event to the wrong
     * method.
     */
    static final int TRANSACTION_mmgrClbkModemAvailable = 1;
    static final int TRANSACTION_mmgrClbkModemUnavailable = 2;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. If the binder lives in this process and carries this
     * descriptor, the local object is returned. Otherwise a Proxy is returned, which marshals each
     * call into a Parcel.
     */
    public static ICsmModemMgrListener asInterface(IBinder obj)
    {
      ICsmModemMgrListener listener;
      if (obj == null)
      {
        listener = null;
      }
      else
      {
        IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
        if ((localInterface != null) && ((localInterface instanceof ICsmModemMgrListener)))
          listener = (ICsmModemMgrListener)localInterface;
        else
          listener = new Proxy(obj);
      }
      return listener;
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch(code)
      {
      // Lets a caller ask which interface this binder serves; the answer is the descriptor string.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        break;
      case TRANSACTION_mmgrClbkModemAvailable:
        // enforceInterface throws if the token written by the sender differs from DESCRIPTOR, so a
        // parcel meant for another interface never reaches the callback.
        data.enforceInterface(DESCRIPTOR);
        mmgrClbkModemAvailable();
        break;
      case TRANSACTION_mmgrClbkModemUnavailable:
        data.enforceInterface(DESCRIPTOR);
        // The reason is read with readInt because the Proxy wrote it with writeInt directly after
        // the token.
        int reason = data.readInt();
        mmgrClbkModemUnavailable(reason);
        break;
      default:
        // Unknown codes go to Binder.onTransact, which handles the framework's own transactions
        // and returns false for the rest.
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }

    private static class Proxy
      implements ICsmModemMgrListener
    {
      /**
       * Remote binder that every event is sent to; it is the only state the Proxy keeps.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public void mmgrClbkModemAvailable()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // FLAG_ONEWAY: no reply parcel is passed and the call returns before the
          // listener runs.
          this.mRemote.transact(TRANSACTION_mmgrClbkModemAvailable, data, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          // The parcel goes back to the pool in finally, so it is released even when transact
          // throws.
          data.recycle();
        }
      }

      public void mmgrClbkModemUnavailable(int reason)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(reason);
          this.mRemote.transact(TRANSACTION_mmgrClbkModemUnavailable, data, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
