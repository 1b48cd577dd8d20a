/*
 * Defines a Binder callback contract for dedicated bearer events: a bearer opening or closing,
 * given as an interface name and an int id, and changes to QoS or TFT data. A caller holding an
 * IBinder passes it to Stub.asInterface and gets back either the same-process object or a Proxy.
 * The Proxy writes the interface token and the arguments into a Parcel and sends a one-way
 * transaction under a code. The receiving Stub's onTransact checks the token, reads the arguments
 * back in the same order and calls the matching abstract method. The two sides share nothing but
 * DESCRIPTOR and the TRANSACTION_ codes, so both must agree.
 */
package com.intel.internal.telephony.OemTelephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDedicatedBearerListener extends IInterface
{
    /**
     * Receiving side: subclass this and implement the four callbacks. onTransact and the Proxy
     * share the TRANSACTION_ constants, so each call lands on its own method.
     */
    public static abstract class Stub extends Binder implements IDedicatedBearerListener
    {
        /**
         * Written first into every outgoing parcel and checked by enforceInterface on arrival; it
         * is also the key that attachInterface and queryLocalInterface match on, so a peer built
         * with a different string is rejected.
         */
        private static final String DESCRIPTOR = "com.intel.internal.telephony.OemTelephony.IDedicatedBearerListener";
        /**
         * Codes run 1 to 4 in an order unrelated to the declarations; for example, a Proxy sending
         * 3 lands in onDedicatedBearerClosed, so any change must be made on both sides at once.
         */
        static final int TRANSACTION_onDedicatedBearerClosed = 3;
        static final int TRANSACTION_onDedicatedBearerOpen = 4;
        static final int TRANSACTION_onQosChanged = 1;
        static final int TRANSACTION_onTftChanged = 2;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can hand it back directly to same-process callers, with no parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDedicatedBearerListener asInterface(IBinder obj)
        {
            IDedicatedBearerListener listener;
            // A null binder yields a null listener rather than an exception.
            if (obj == null) {
                listener = null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A matching local object is returned as is; otherwise, for example for a binder
                // from another process whose queryLocalInterface returns null, it is wrapped in a
                // Proxy so calls go through transact.
                if ((iin != null) && ((iin instanceof IDedicatedBearerListener))) {
                    listener = (IDedicatedBearerListener) iin;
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
            // Stays true for every code handled here; unknown codes take the result from
            // Binder.onTransact in the default branch.
            boolean result = true;
            switch (code) {
                case TRANSACTION_onQosChanged:
                    // Consumes the token the Proxy wrote first and rejects a parcel meant for
                    // another interface before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    OemQosInfo qosInfo;
                    // A leading int marks presence: a parcel of [token, 0] gives
                    // onQosChanged(null), while a nonzero flag means an OemQosInfo follows and is
                    // built by its CREATOR.
                    if (data.readInt() != 0) {
                        qosInfo = OemQosInfo.CREATOR.createFromParcel(data);
                    } else {
                        qosInfo = null;
                    }
                    onQosChanged(qosInfo);
                    break;
                case TRANSACTION_onTftChanged:
                    data.enforceInterface(DESCRIPTOR);
                    OemTftInfo tftInfo;
                    if (data.readInt() != 0) {
                        tftInfo = OemTftInfo.CREATOR.createFromParcel(data);
                    } else {
                        tftInfo = null;
                    }
                    onTftChanged(tftInfo);
                    break;
                case TRANSACTION_onDedicatedBearerClosed:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the string and then the int, in the order the Proxy writes them; if
                    // either side changes the order, the values are misread.
                    String closedIface = data.readString();
                    int closedCid = data.readInt();
                    onDedicatedBearerClosed(closedIface, closedCid);
                    break;
                case TRANSACTION_onDedicatedBearerOpen:
                    data.enforceInterface(DESCRIPTOR);
                    String openIface = data.readString();
                    int openCid = data.readInt();
                    onDedicatedBearerOpen(openIface, openCid);
                    break;
                case INTERFACE_TRANSACTION:
                    // Interface transaction: report the descriptor
                    reply.writeString(DESCRIPTOR);
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        private static class Proxy implements IDedicatedBearerListener
        {
            /**
             * The remote binder every call is forwarded to; asBinder returns it, not the Proxy
             * itself.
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

            public void onQosChanged(OemQosInfo qos_info) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The presence int goes in before the object so the Stub's readInt check knows
                    // whether to build an OemQosInfo; a null argument writes only the 0.
                    if (qos_info != null)
                    {
                        _data.writeInt(1);
                        qos_info.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes this a one-way call: transact returns without waiting, and no
                    // reply parcel is passed.
                    this.mRemote.transact(TRANSACTION_onQosChanged, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // Done in finally so the pooled parcel is handed back even when transact
                    // throws RemoteException.
                    _data.recycle();
                }
            }

            public void onTftChanged(OemTftInfo tft_info) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (tft_info != null)
                    {
                        _data.writeInt(1);
                        tft_info.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_onTftChanged, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void onDedicatedBearerClosed(String iface, int cid) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The interface name and then the id, matching the read order in onTransact.
                    _data.writeString(iface);
                    _data.writeInt(cid);
                    this.mRemote.transact(TRANSACTION_onDedicatedBearerClosed, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void onDedicatedBearerOpen(String iface, int cid) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(iface);
                    _data.writeInt(cid);
                    this.mRemote.transact(TRANSACTION_onDedicatedBearerOpen, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }
        }
    }

    public abstract void onDedicatedBearerClosed(String iface, int cid)
            throws RemoteException;

    public abstract void onDedicatedBearerOpen(String iface, int cid)
            throws RemoteException;

    public abstract void onQosChanged(OemQosInfo qosInfo)
            throws RemoteException;

    public abstract void onTftChanged(OemTftInfo tftInfo)
            throws RemoteException;
}
