/*
 * Rebuilds a zzh holding a single int from a parcel's tagged fields.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzh;

import c3.a_2;

public final class IntParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.I(parcel);
        int field2 = 0;
        while (parcel.dataPosition() < end) {
            int header = a_2.A(parcel);
            // Only id 2 is kept; every other header, including id 1, goes to a_2.H, and a parcel
            // without id 2 yields zzh(0).
            if (a_2.u(header) != 2) {
                a_2.H(parcel, header);
            } else {
                field2 = a_2.C(parcel, header);
            }
        }
        a_2.t(parcel, end);
        return new zzh(field2);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzh[size];
    }
}
