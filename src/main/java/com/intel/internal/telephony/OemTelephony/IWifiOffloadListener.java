/*
 * Defines a Binder callback contract for one event, a Wi-Fi offload connection state change
 * carried as three ints: bearer type, ANP type and connection state. Stub.asInterface returns the
 * local object or a Proxy. The Proxy writes the ints behind the interface token in that order and
 * sends a one-way transaction. The Stub's onTransact checks the token, reads them in the same
 * order and calls onWifiOffloadConnectionStateChanged.
 */
package com.intel.internal.telephony.OemTelephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWifiOffloadListener extends IInterface
{
    /**
     * Receiving side: an implementation extends this and supplies the one callback, which
     * onTransact invokes under code 1.
     */
    public static abstract class Stub extends Binder implements IWifiOffloadListener
    {
        private static final String DESCRIPTOR = "com.intel.internal.telephony.OemTelephony.IWifiOffloadListener";
        /**
         * The sole method code; the Proxy sends it and onTransact switches on it.
         */
        static final int TRANSACTION_onWifiOffloadConnectionStateChanged = 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWifiOffloadListener asInterface(IBinder obj)
        {
            IWifiOffloadListener listener;
            if (obj == null) {
                listener = null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // Only a local object of this type is returned directly; any other binder becomes
                // a Proxy.
                if ((iin != null) && ((iin instanceof IWifiOffloadListener))) {
                    listener = (IWifiOffloadListener) iin;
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
                case TRANSACTION_onWifiOffloadConnectionStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // The three ints are bearer type, ANP type and connection state, in that
                    // order; if the Proxy's writes are reordered, the values land in the wrong
                    // parameters.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    onWifiOffloadConnectionStateChanged(_arg0, _arg1, _arg2);
                    break;
                case INTERFACE_TRANSACTION:
                    // Interface transaction: report the descriptor
                    reply.writeString(DESCRIPTOR);
                    break;
                default:
                    // Codes other than the one above and INTERFACE_TRANSACTION go to
                    // Binder.onTransact.
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        private static class Proxy implements IWifiOffloadListener
        {
            /**
             * The remote binder every call goes through; asBinder returns it.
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

            public void onWifiOffloadConnectionStateChanged(int bearerType, int anpType, int connState) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Order must match the three readInt calls in onTransact.
                    _data.writeInt(bearerType);
                    _data.writeInt(anpType);
                    _data.writeInt(connState);
                    // FLAG_ONEWAY makes the call one-way: no reply parcel is passed, and a failure
                    // inside the listener is not reported back here.
                    this.mRemote.transact(TRANSACTION_onWifiOffloadConnectionStateChanged, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // In finally so the parcel is recycled even if transact throws
                    // RemoteException.
                    _data.recycle();
                }
            }
        }
    }

    public abstract void onWifiOffloadConnectionStateChanged(int bearerType, int anpType, int connState)
            throws RemoteException;
}
