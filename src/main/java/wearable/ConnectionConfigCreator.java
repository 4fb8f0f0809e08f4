/*
 * Rebuilds a zzbg from a parcel. Tagged field 2 is a nested zzbr read through zzbr.CREATOR, fields
 * 3, 4 and 5 are ints, and any other id goes to a_2.H. After a_2.t is called with end, the values
 * go to zzbg.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzbg;
import com.google.android.gms.wearable.internal.zzbr;

import c3.a_2;

public final class ConnectionConfigCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.I(parcel);
        zzbr channel = null;
        int field3 = 0;
        int field5 = 0;
        int field4 = 0;
        while (parcel.dataPosition() < end) {
            int header = a_2.A(parcel);
            int fieldId = a_2.u(header);
            if (fieldId == 2) {
                channel = (zzbr) a_2.n(parcel, header, zzbr.CREATOR);
            } else if (fieldId == 3) {
                field3 = a_2.C(parcel, header);
            } else if (fieldId == 4) {
                field4 = a_2.C(parcel, header);
            } else if (fieldId != 5) {
                a_2.H(parcel, header);
            } else {
                field5 = a_2.C(parcel, header);
            }
        }
        a_2.t(parcel, end);
        // The locals are declared out of order, but the constructor takes them in id order 2, 3,
        // 4, 5; keep that order if fields are added.
        return new zzbg(channel, field3, field4, field5);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzbg[size];
    }
}
