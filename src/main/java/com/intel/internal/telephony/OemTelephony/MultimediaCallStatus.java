package com.intel.internal.telephony.OemTelephony;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status of a multimedia call, carried by IMultimediaCallListener.onCallStatusInd.
 * It holds no fields: nothing reads any.
 */
public class MultimediaCallStatus implements Parcelable
{
    public static final Parcelable.Creator<MultimediaCallStatus> CREATOR = new Parcelable.Creator<MultimediaCallStatus>()
    {
        public MultimediaCallStatus createFromParcel(Parcel in)
        {
            // Nothing is read, matching the empty writeToParcel. Any field added later must be
            // written and read in the same order.
            return new MultimediaCallStatus();
        }

        public MultimediaCallStatus[] newArray(int size)
        {
            return new MultimediaCallStatus[size];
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
