/*
 * Defines the request interface of a service that starts and stops by a byte id, registers and
 * unregisters IBinder callbacks by int type, and runs UICC operations: a USIM check, AID and
 * EF-path selection, binary reads, APDU exchange, and begin/end transaction. It also sends AT
 * command strings and reports an int error and an int Wi-Fi channel bitmap. Callers wrap an
 * IBinder with Stub.asInterface. Each Proxy method fills a data Parcel, makes a two-way transact,
 * and reads an exception header and then any result from the reply. Stub.onTransact mirrors this:
 * it checks the token, reads the arguments in the Proxy's order, calls the implementation, then
 * writes no-exception followed by the result.
 */
package com.intel.cws.cwsservicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICwsServiceMgr extends IInterface
{
  public String atSendCmd(String command) throws RemoteException;
  public void csmRegisterCallback(int type, IBinder callback) throws RemoteException;
  public void csmStart(byte id) throws RemoteException;
  public void csmStop(byte id) throws RemoteException;
  public void csmUnregisterCallback(int type, IBinder callback) throws RemoteException;
  public int getLastError() throws RemoteException;
  public int getWifiSafeChannelBitmap() throws RemoteException;
  public void uiccBeginTransaction(byte id) throws RemoteException;
  public void uiccEndTransaction(byte id) throws RemoteException;
  public boolean uiccIsUsim() throws RemoteException;
  public byte[] uiccReadBinary(byte id) throws RemoteException;
  public boolean uiccSelectAid(byte id, byte[] aid) throws RemoteException;
  public boolean uiccSelectEf(byte id, byte[] path) throws RemoteException;
  public String uiccTransmitAPDU(byte id, int inst, int p1, int p2, int p3, byte[] command) throws RemoteException;

  public static abstract class Stub extends Binder
    implements ICwsServiceMgr
  {
    private static final String DESCRIPTOR = "com.intel.cws.cwsservicemanager.ICwsServiceMgr";
    /**
     * The codes do not follow declaration order: callbacks are 1–2, start/stop 3–4, UICC 5–11, AT
     * and queries 12–14. Each must match between Proxy and Stub, and a shared or shifted code
     * would deliver arguments to the wrong method.
     */
    static final int TRANSACTION_atSendCmd = 12;
    static final int TRANSACTION_csmRegisterCallback = 1;
    static final int TRANSACTION_csmStart = 3;
    static final int TRANSACTION_csmStop = 4;
    static final int TRANSACTION_csmUnregisterCallback = 2;
    static final int TRANSACTION_getLastError = 13;
    static final int TRANSACTION_getWifiSafeChannelBitmap = 14;
    static final int TRANSACTION_uiccBeginTransaction = 6;
    static final int TRANSACTION_uiccEndTransaction = 7;
    static final int TRANSACTION_uiccIsUsim = 5;
    static final int TRANSACTION_uiccReadBinary = 9;
    static final int TRANSACTION_uiccSelectAid = 11;
    static final int TRANSACTION_uiccSelectEf = 10;
    static final int TRANSACTION_uiccTransmitAPDU = 8;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. A binder in this process that carries this descriptor is
     * returned as the local object, so calls skip parceling. Any other binder is wrapped in a
     * Proxy.
     */
    public static ICwsServiceMgr asInterface(IBinder obj)
    {
      ICwsServiceMgr mgr;
      if (obj == null)
      {
        mgr = null;
      }
      else
      {
        IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
        if ((localInterface != null) && ((localInterface instanceof ICwsServiceMgr)))
          mgr = (ICwsServiceMgr)localInterface;
        else
          mgr = new Proxy(obj);
      }
      return mgr;
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      // Answers the framework's descriptor query by writing DESCRIPTOR into the reply.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        break;
      case TRANSACTION_csmRegisterCallback:
      {
        // Every case starts with enforceInterface. It throws before any argument is read if the
        // sender's token is not DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR);
        int type = data.readInt();
        // The callback stays a raw IBinder at this layer; the implementation decides how to use
        // it.
        IBinder callback = data.readStrongBinder();
        csmRegisterCallback(type, callback);
        // The no-exception header must be written before any result, because the Proxy's
        // readException consumes it first and only then reads the value.
        reply.writeNoException();
        break;
      }
      case TRANSACTION_csmUnregisterCallback:
      {
        data.enforceInterface(DESCRIPTOR);
        int type = data.readInt();
        IBinder callback = data.readStrongBinder();
        csmUnregisterCallback(type, callback);
        reply.writeNoException();
        break;
      }
      case TRANSACTION_csmStart:
      {
        data.enforceInterface(DESCRIPTOR);
        // The id travels as one byte, so only values from -128 to 127 can be passed; the Proxy
        // writes it with writeByte to match.
        byte id = data.readByte();
        csmStart(id);
        reply.writeNoException();
        break;
      }
      case TRANSACTION_csmStop:
      {
        data.enforceInterface(DESCRIPTOR);
        byte id = data.readByte();
        csmStop(id);
        reply.writeNoException();
        break;
      }
      case TRANSACTION_uiccIsUsim:
      {
        data.enforceInterface(DESCRIPTOR);
        boolean isUsim = uiccIsUsim();
        reply.writeNoException();
        // Booleans travel as ints: true becomes 1 and false becomes 0. The Proxy reads them back
        // as true for any nonzero value.
        reply.writeInt(isUsim ? 1 : 0);
        break;
      }
      case TRANSACTION_uiccBeginTransaction:
      {
        data.enforceInterface(DESCRIPTOR);
        byte id = data.readByte();
        uiccBeginTransaction(id);
        reply.writeNoException();
        break;
      }
      case TRANSACTION_uiccEndTransaction:
      {
        data.enforceInterface(DESCRIPTOR);
        byte id = data.readByte();
        uiccEndTransaction(id);
        reply.writeNoException();
        break;
      }
      case TRANSACTION_uiccTransmitAPDU:
      {
        data.enforceInterface(DESCRIPTOR);
        // Reads must follow the Proxy's write order exactly: id, inst, p1, p2, p3, then the
        // command array. Because p1 to p3 are all ints, swapping two of them still parses but
        // passes the wrong values.
        byte id = data.readByte();
        int inst = data.readInt();
        int p1 = data.readInt();
        int p2 = data.readInt();
        int p3 = data.readInt();
        // createByteArray returns null when the sender wrote a null array, so the implementation
        // can receive a null command.
        byte[] command = data.createByteArray();
        String response = uiccTransmitAPDU(id, inst, p1, p2, p3, command);
        reply.writeNoException();
        reply.writeString(response);
        break;
      }
      case TRANSACTION_uiccReadBinary:
      {
        data.enforceInterface(DESCRIPTOR);
        byte id = data.readByte();
        byte[] content = uiccReadBinary(id);
        reply.writeNoException();
        // A null content array is written as length -1 and reaches the caller as null through the
        // Proxy's createByteArray.
        reply.writeByteArray(content);
        break;
      }
      case TRANSACTION_uiccSelectEf:
      {
        data.enforceInterface(DESCRIPTOR);
        byte id = data.readByte();
        byte[] path = data.createByteArray();
        boolean selected = uiccSelectEf(id, path);
        reply.writeNoException();
        reply.writeInt(selected ? 1 : 0);
        break;
      }
      case TRANSACTION_uiccSelectAid:
      {
        data.enforceInterface(DESCRIPTOR);
        byte id = data.readByte();
        byte[] aid = data.createByteArray();
        boolean selected = uiccSelectAid(id, aid);
        reply.writeNoException();
        reply.writeInt(selected ? 1 : 0);
        break;
      }
      case TRANSACTION_atSendCmd:
      {
        data.enforceInterface(DESCRIPTOR);
        // readString yields null if the caller passed a null command.
        String command = data.readString();
        String response = atSendCmd(command);
        reply.writeNoException();
        reply.writeString(response);
        break;
      }
      case TRANSACTION_getLastError:
      {
        data.enforceInterface(DESCRIPTOR);
        int lastError = getLastError();
        reply.writeNoException();
        reply.writeInt(lastError);
        break;
      }
      case TRANSACTION_getWifiSafeChannelBitmap:
      {
        data.enforceInterface(DESCRIPTOR);
        int bitmap = getWifiSafeChannelBitmap();
        reply.writeNoException();
        reply.writeInt(bitmap);
        break;
      }
      default:
        // Binder.onTransact handles the framework's own codes and returns false for any other
        // unknown code.
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }

    private static class Proxy
      implements ICwsServiceMgr
    {
      /**
       * Binder of the remote service. Every method calls transact on it with flags 0, so the
       * calling thread waits until the reply parcel is filled.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public String atSendCmd(String command)
        throws RemoteException
      {
        // Both parcels come from the pool and go back in finally, so they are released even when
        // transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(command);
          this.mRemote.transact(TRANSACTION_atSendCmd, data, reply, 0);
          // readException rethrows an exception the service reported in the reply header. The
          // String result is read only when no exception was reported.
          reply.readException();
          String result = reply.readString();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Returns the remote binder rather than this Proxy, so passing it on hands the receiver the
       * service's own binder.
       */
      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public void csmRegisterCallback(int type, IBinder callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(type);
          // writeStrongBinder accepts null, which reaches the Stub as a null callback.
          data.writeStrongBinder(callback);
          this.mRemote.transact(TRANSACTION_csmRegisterCallback, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void csmUnregisterCallback(int type, IBinder callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(type);
          data.writeStrongBinder(callback);
          this.mRemote.transact(TRANSACTION_csmUnregisterCallback, data, reply, 0);
          // Even though nothing is returned, the reply is still read so that a failure inside the
          // service surfaces here as an exception.
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void csmStart(byte id)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeByte(id);
          this.mRemote.transact(TRANSACTION_csmStart, data, reply, 0);
          // A two-way call without a result still waits for the service to finish csmStart before
          // returning.
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void csmStop(byte id)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeByte(id);
          this.mRemote.transact(TRANSACTION_csmStop, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public int getLastError()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getLastError, data, reply, 0);
          reply.readException();
          // The int is read only after the exception header, matching the Stub's write order.
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public int getWifiSafeChannelBitmap()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getWifiSafeChannelBitmap, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void uiccBeginTransaction(byte id)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeByte(id);
          this.mRemote.transact(TRANSACTION_uiccBeginTransaction, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void uiccEndTransaction(byte id)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeByte(id);
          this.mRemote.transact(TRANSACTION_uiccEndTransaction, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean uiccIsUsim()
        throws RemoteException
      {
        // Example: the service returns true, so the Stub writes 1; readInt gives 1, which is
        // nonzero, so result becomes true. A 0 leaves the default false.
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_uiccIsUsim, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean uiccSelectAid(byte id, byte[] aid)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeByte(id);
          // A null aid is written as length -1 and arrives at the Stub as null.
          data.writeByteArray(aid);
          this.mRemote.transact(TRANSACTION_uiccSelectAid, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean uiccSelectEf(byte id, byte[] path)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeByte(id);
          data.writeByteArray(path);
          this.mRemote.transact(TRANSACTION_uiccSelectEf, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public byte[] uiccReadBinary(byte id)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeByte(id);
          this.mRemote.transact(TRANSACTION_uiccReadBinary, data, reply, 0);
          reply.readException();
          // Yields null when the service returned a null array, so callers must handle that case.
          byte[] result = reply.createByteArray();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String uiccTransmitAPDU(byte id, int inst, int p1, int p2, int p3, byte[] command)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // This write order defines the layout the Stub reads back; any change must be made on
          // both sides at once.
          data.writeByte(id);
          data.writeInt(inst);
          data.writeInt(p1);
          data.writeInt(p2);
          data.writeInt(p3);
          data.writeByteArray(command);
          this.mRemote.transact(TRANSACTION_uiccTransmitAPDU, data, reply, 0);
          reply.readException();
          // A null response from the service comes back here as null.
          String result = reply.readString();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
