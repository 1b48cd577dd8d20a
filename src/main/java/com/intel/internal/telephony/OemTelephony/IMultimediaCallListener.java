/*
 * Defines a Binder callback contract for multimedia call events: a domain service update, a call
 * status indication and an update response carrying two ints. Stub.asInterface returns the
 * same-process object when one is registered under DESCRIPTOR, and otherwise a Proxy around the
 * binder. The Proxy puts the interface token and the arguments into a Parcel and sends them
 * one-way under a TRANSACTION_ code. The receiving onTransact verifies the token, reads the
 * arguments in the same order and calls the matching abstract method. Each Parcelable argument is
 * preceded by an int presence flag, so null can be sent.
 */
package com.intel.internal.telephony.OemTelephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultimediaCallListener extends IInterface
{
    /**
     * Receiving side. onTransact and the Proxy share the TRANSACTION_ constants. The codes do not
     * follow the order in which the methods are declared, so match by name, not by position.
     */
    public static abstract class Stub extends Binder implements IMultimediaCallListener
    {
        /**
         * The token each parcel starts with and the key for attachInterface and
         * queryLocalInterface; sender and receiver must use the same string.
         */
        private static final String DESCRIPTOR = "com.intel.internal.telephony.OemTelephony.IMultimediaCallListener";
        /**
         * Both the Proxy and onTransact use these values, so a renumbering has to reach both
         * sides.
         */
        static final int TRANSACTION_onCallStatusInd = 2;
        static final int TRANSACTION_onDomainServiceType = 1;
        static final int TRANSACTION_onMultimediaCallUpdateRsp = 3;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMultimediaCallListener asInterface(IBinder obj)
        {
            IMultimediaCallListener listener;
            // With no binder there is no listener; null is returned.
            if (obj == null) {
                listener = null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // Only an object that is both local and of this type skips the Proxy; any other
                // binder gets wrapped.
                if ((iin != null) && ((iin instanceof IMultimediaCallListener))) {
                    listener = (IMultimediaCallListener) iin;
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
                case TRANSACTION_onDomainServiceType:
                    data.enforceInterface(DESCRIPTOR);
                    MultimediaCallDomainService domainService;
                    // For example, [token, 1, fields] builds a MultimediaCallDomainService through
                    // its CREATOR, while [token, 0] reads nothing more and passes null.
                    if (data.readInt() != 0) {
                        domainService = MultimediaCallDomainService.CREATOR.createFromParcel(data);
                    } else {
                        domainService = null;
                    }
                    onDomainServiceType(domainService);
                    break;
                case TRANSACTION_onCallStatusInd:
                    data.enforceInterface(DESCRIPTOR);
                    MultimediaCallStatus callStatus;
                    if (data.readInt() != 0) {
                        callStatus = MultimediaCallStatus.CREATOR.createFromParcel(data);
                    } else {
                        callStatus = null;
                    }
                    onCallStatusInd(callStatus);
                    break;
                case TRANSACTION_onMultimediaCallUpdateRsp:
                    data.enforceInterface(DESCRIPTOR);
                    // The first int is the call id and the second the status, in the order the
                    // Proxy writes callid then status.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    onMultimediaCallUpdateRsp(_arg0, _arg1);
                    break;
                case INTERFACE_TRANSACTION:
                    // Interface transaction: report the descriptor
                    reply.writeString(DESCRIPTOR);
                    break;
                default:
                    // Codes not listed here go to Binder.onTransact, which decides the result.
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        private static class Proxy implements IMultimediaCallListener
        {
            /**
             * The binder that every call is sent through; asBinder exposes it.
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

            public void onDomainServiceType(MultimediaCallDomainService domainService) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and the object, or just 0, so the receiver's readInt check can tell
                    // a null from a value.
                    if (domainService != null)
                    {
                        _data.writeInt(1);
                        domainService.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes the call one-way: there is no reply parcel, and this returns
                    // without waiting for the listener.
                    this.mRemote.transact(TRANSACTION_onDomainServiceType, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void onCallStatusInd(MultimediaCallStatus callstatus) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (callstatus != null)
                    {
                        _data.writeInt(1);
                        callstatus.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_onCallStatusInd, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            public void onMultimediaCallUpdateRsp(int callid, int status) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Must stay in the same order as the two readInt calls in onTransact.
                    _data.writeInt(callid);
                    _data.writeInt(status);
                    this.mRemote.transact(TRANSACTION_onMultimediaCallUpdateRsp, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // In finally so the parcel goes back to the pool even when transact throws.
                    _data.recycle();
                }
            }
        }
    }

    public abstract void onCallStatusInd(MultimediaCallStatus callstatus)
            throws RemoteException;

    public abstract void onDomainServiceType(MultimediaCallDomainService domainservice)
            throws RemoteException;

    public abstract void onMultimediaCallUpdateRsp(int callid, int status)
            throws RemoteException;
}
