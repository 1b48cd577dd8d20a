package com.intel.internal.telephony.OemTelephony;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Traffic flow template of a dedicated bearer, carried by IDedicatedBearerListener.onTftChanged.
 * It holds no fields: nothing reads any.
 */
public class OemTftInfo implements Parcelable
{
    public static final Parcelable.Creator<OemTftInfo> CREATOR = new Parcelable.Creator<OemTftInfo>()
    {
        // Nothing is read, matching the empty writeToParcel. Any field added must be written and
        // read in the same order.
        public OemTftInfo createFromParcel(Parcel in)
        {
            return new OemTftInfo();
        }

        public OemTftInfo[] newArray(int size)
        {
            return new OemTftInfo[size];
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
