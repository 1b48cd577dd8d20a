package com.intel.internal.telephony.OemTelephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for Wi-Fi offload connection state over Binder, with a single one-way call.
 */
public interface IWifiOffloadListener extends IInterface
{
    public static abstract class Stub extends Binder implements IWifiOffloadListener
    {
        private static final String DESCRIPTOR = "com.intel.internal.telephony.OemTelephony.IWifiOffloadListener";
        static final int TRANSACTION_onWifiOffloadConnectionStateChanged = 1;

        public Stub()
        {
            attachInterface(this, "com.intel.internal.telephony.OemTelephony.IWifiOffloadListener");
        }

        /**
         * A null binder gives null, a local Stub is returned as is, and anything else becomes a
         * Proxy.
         */
        public static IWifiOffloadListener asInterface(IBinder obj)
        {
            IWifiOffloadListener listener;
            if (obj == null) {
                listener = null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.intel.internal.telephony.OemTelephony.IWifiOffloadListener");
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
                case 1:
                    data.enforceInterface("com.intel.internal.telephony.OemTelephony.IWifiOffloadListener");
                    // Three ints are read in the order bearerType, anpType, connState. The Proxy
                    // writes them in the same order, and neither side checks their values.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    onWifiOffloadConnectionStateChanged(_arg0, _arg1, _arg2);
                    break;
                case 0x5f4e5446:
                    // Interface transaction: report the descriptor
                    reply.writeString("com.intel.internal.telephony.OemTelephony.IWifiOffloadListener");
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        private static class Proxy implements IWifiOffloadListener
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
                return "com.intel.internal.telephony.OemTelephony.IWifiOffloadListener";
            }

            public void onWifiOffloadConnectionStateChanged(int bearerType, int anpType, int connState) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.intel.internal.telephony.OemTelephony.IWifiOffloadListener");
                    _data.writeInt(bearerType);
                    _data.writeInt(anpType);
                    _data.writeInt(connState);
                    // Flag 1 makes the call one-way: no reply parcel is passed, and a failure
                    // inside the listener is not reported back here.
                    this.mRemote.transact(1, _data, null, 1);
                }
                finally
                {
                    // Recycled in finally so the parcel goes back to the pool on every path.
                    _data.recycle();
                }
            }
        }
    }

    public abstract void onWifiOffloadConnectionStateChanged(int bearerType, int anpType, int connState)
            throws RemoteException;
}
