package com.intel.internal.telephony.OemTelephony;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Domain service type of a multimedia call, carried by IMultimediaCallListener.onDomainServiceType.
 * It holds no fields: nothing reads any.
 */
public class MultimediaCallDomainService implements Parcelable
{
    public static final Parcelable.Creator<MultimediaCallDomainService> CREATOR = new Parcelable.Creator<MultimediaCallDomainService>()
    {
        public MultimediaCallDomainService createFromParcel(Parcel in)
        {
            // Nothing is read because writeToParcel writes nothing. A field added later must be
            // written and read in the same order in both places.
            return new MultimediaCallDomainService();
        }

        public MultimediaCallDomainService[] newArray(int size)
        {
            return new MultimediaCallDomainService[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
    }
}
