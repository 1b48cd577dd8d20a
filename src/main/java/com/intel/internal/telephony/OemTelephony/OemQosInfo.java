package com.intel.internal.telephony.OemTelephony;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Quality of service of a dedicated bearer, carried by IDedicatedBearerListener.onQosChanged.
 * It holds no fields: nothing reads any.
 */
public class OemQosInfo implements Parcelable
{
    public static final Parcelable.Creator<OemQosInfo> CREATOR = new Parcelable.Creator<OemQosInfo>()
    {
        // Nothing is read, matching the empty writeToParcel. Any field added must be written and
        // read in the same order.
        public OemQosInfo createFromParcel(Parcel in)
        {
            return new OemQosInfo();
        }

        public OemQosInfo[] newArray(int size)
        {
            return new OemQosInfo[size];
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
