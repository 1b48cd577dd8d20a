/*
 * Defines the binder contract for sending an AT command to the modem and for switching
 * registration-and-band reporting, in the standard AIDL layout. A caller gets an IOemTelephony
 * from asInterface. Its Proxy writes the interface token and the arguments into a Parcel and calls
 * transact with a transaction code. On the service side, the Stub's onTransact checks the token,
 * reads the arguments in the same order, calls its own implementation and writes back any result
 * or exception. The descriptor and the transaction codes are the only state the two ends share, so
 * both ends must agree on them.
 */
package com.intel.internal.telephony.OemTelephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the OEM telephony service "oemtelephony": AT commands to the modem and the
 * modem's registration status and band reporting. Both calls wait for the service's reply.
 */
public interface IOemTelephony extends IInterface
{
    public static abstract class Stub extends Binder implements IOemTelephony
    {
        private static final String DESCRIPTOR = "com.intel.internal.telephony.OemTelephony.IOemTelephony";
        /**
         * Proxy and Stub must use the same codes; renumbering one side alone would route calls to
         * the wrong method.
         */
        static final int TRANSACTION_sendAtCommand = 1;
        static final int TRANSACTION_setRegistrationStatusAndBandInd = 2;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the object itself, with no marshalling, when
         * the binder lives in this process. Otherwise it returns a Proxy that forwards each call
         * across the binder.
         */
        public static IOemTelephony asInterface(IBinder obj)
        {
            IOemTelephony service;
            if (obj == null) {
                service = null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if ((iin != null) && ((iin instanceof IOemTelephony))) {
                    service = (IOemTelephony) iin;
                } else {
                    service = new Proxy(obj);
                }
            }
            return service;
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            boolean result = true;
            switch (code) {
                case TRANSACTION_sendAtCommand:
                    // enforceInterface rejects a Parcel whose token is not DESCRIPTOR, so a call
                    // made for another interface cannot reach sendAtCommand by its code number
                    // alone.
                    data.enforceInterface(DESCRIPTOR);
                    String response = sendAtCommand(data.readString());
                    reply.writeNoException();
                    reply.writeString(response);
                    break;
                case TRANSACTION_setRegistrationStatusAndBandInd:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int, and any non-zero value counts as true; the
                    // Proxy writes 1 or 0.
                    setRegistrationStatusAndBandInd(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                // Answers the interface query with the descriptor, so the remote side can check
                // which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;
                default:
                    // Codes this interface does not define go to Binder's own handling.
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        private static class Proxy implements IOemTelephony
        {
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

            public String sendAtCommand(String command) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    // The token goes first, then the arguments in the order onTransact reads them;
                    // changing either order puts the two sides out of step.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    this.mRemote.transact(TRANSACTION_sendAtCommand, _data, _reply, 0);
                    // readException rethrows any exception the service wrote, so the reply string
                    // is read only after a normal return.
                    _reply.readException();
                    return _reply.readString();
                }
                finally
                {
                    // Both Parcels come from a pool via obtain and go back to it in finally, even
                    // when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setRegistrationStatusAndBandInd(boolean enable) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setRegistrationStatusAndBandInd, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public abstract String sendAtCommand(String command)
            throws RemoteException;

    public abstract void setRegistrationStatusAndBandInd(boolean enable)
            throws RemoteException;
}
