/*
 * Defines a Binder callback contract for SRVCC events: a handover state change carrying one int
 * and a sync-needed signal with no arguments. A Proxy, obtained from Stub.asInterface for a binder
 * with no local object, sends one-way transactions that hold the interface token and any int
 * argument. The receiving onTransact checks the token and dispatches on the code to the matching
 * abstract method.
 */
package com.intel.internal.telephony.OemTelephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISrvccListener extends IInterface
{
    /**
     * Receiving side. onTransact dispatches on the TRANSACTION_ constants that the Proxy sends.
     */
    public static abstract class Stub extends Binder implements ISrvccListener
    {
        /**
         * The first thing each parcel carries, checked by enforceInterface, and the key for local
         * lookup in asInterface.
         */
        private static final String DESCRIPTOR = "com.intel.internal.telephony.OemTelephony.ISrvccListener";
        /**
         * Shared by the Proxy and onTransact; code 1 carries the state int, and code 2 carries
         * only the token.
         */
        static final int TRANSACTION_onSrvccHandoverStateChanged = 1;
        static final int TRANSACTION_onSrvccSyncNeeded = 2;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISrvccListener asInterface(IBinder obj)
        {
            ISrvccListener listener;
            if (obj == null) {
                listener = null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if ((iin != null) && ((iin instanceof ISrvccListener))) {
                    // A same-process object is used directly; any other binder is wrapped in a
                    // Proxy.
                    listener = (ISrvccListener) iin;
                } else {
                    listener = new Proxy(obj);
                }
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
            boolean result = true;
            switch (code) {
                case TRANSACTION_onSrvccHandoverStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // The single int the Proxy wrote after the token.
                    int _arg0 = data.readInt();
                    onSrvccHandoverStateChanged(_arg0);
                    break;
                case TRANSACTION_onSrvccSyncNeeded:
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token, so nothing more is read.
                    onSrvccSyncNeeded();
                    break;
                case INTERFACE_TRANSACTION:
                    // Interface transaction: report the descriptor
                    reply.writeString(DESCRIPTOR);
                    break;
                default:
                    // Unknown codes fall through to Binder.onTransact.
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        private static class Proxy implements ISrvccListener
        {
            /**
             * The binder that calls go through; asBinder returns it.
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

            public void onSrvccHandoverStateChanged(int srvccHandoverState) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Read back by the one readInt in the matching case.
                    _data.writeInt(srvccHandoverState);
                    // FLAG_ONEWAY sends the call one-way, so this returns without waiting for the
                    // listener to run.
                    this.mRemote.transact(TRANSACTION_onSrvccHandoverStateChanged, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void onSrvccSyncNeeded() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The parcel holds only the interface token; the code alone tells the receiver
                    // what happened.
                    this.mRemote.transact(TRANSACTION_onSrvccSyncNeeded, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // Recycled in finally so the pooled parcel is released even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }
    }

    public abstract void onSrvccHandoverStateChanged(int srvccHandoverState)
            throws RemoteException;

    public abstract void onSrvccSyncNeeded()
            throws RemoteException;
}
