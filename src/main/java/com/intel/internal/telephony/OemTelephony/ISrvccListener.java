package com.intel.internal.telephony.OemTelephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for SRVCC events over Binder; both calls are one-way.
 */
public interface ISrvccListener extends IInterface
{
    /**
     * Receiving side. The literals 1 and 2 in onTransact must stay equal to the TRANSACTION_
     * constants and to the codes the Proxy sends.
     */
    public static abstract class Stub extends Binder implements ISrvccListener
    {
        private static final String DESCRIPTOR = "com.intel.internal.telephony.OemTelephony.ISrvccListener";
        static final int TRANSACTION_onSrvccHandoverStateChanged = 1;
        static final int TRANSACTION_onSrvccSyncNeeded = 2;

        public Stub()
        {
            attachInterface(this, "com.intel.internal.telephony.OemTelephony.ISrvccListener");
        }

        public static ISrvccListener asInterface(IBinder obj)
        {
            ISrvccListener listener;
            if (obj == null) {
                listener = null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.intel.internal.telephony.OemTelephony.ISrvccListener");
                if ((iin != null) && ((iin instanceof ISrvccListener))) {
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
                case 1:
                    data.enforceInterface("com.intel.internal.telephony.OemTelephony.ISrvccListener");
                    // The handover state is a plain int with no range check here, so any value the
                    // sender writes reaches the implementation.
                    int _arg0 = data.readInt();
                    onSrvccHandoverStateChanged(_arg0);
                    break;
                case 2:
                    data.enforceInterface("com.intel.internal.telephony.OemTelephony.ISrvccListener");
                    // This call carries no arguments; only the interface token is checked.
                    onSrvccSyncNeeded();
                    break;
                case 0x5f4e5446:
                    // Interface transaction: report the descriptor
                    reply.writeString("com.intel.internal.telephony.OemTelephony.ISrvccListener");
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        private static class Proxy implements ISrvccListener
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
                return "com.intel.internal.telephony.OemTelephony.ISrvccListener";
            }

            public void onSrvccHandoverStateChanged(int srvccHandoverState) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.intel.internal.telephony.OemTelephony.ISrvccListener");
                    _data.writeInt(srvccHandoverState);
                    // Flag 1 sends the call one-way, so this returns without waiting for the
                    // listener to run.
                    this.mRemote.transact(1, _data, null, 1);
                }
                finally
                {
                    // Releases the pooled parcel even if transact throws.
                    _data.recycle();
                }
            }

            public void onSrvccSyncNeeded() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.intel.internal.telephony.OemTelephony.ISrvccListener");
                    this.mRemote.transact(2, _data, null, 1);
                }
                finally
                {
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
