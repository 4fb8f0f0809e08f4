/*
 * Rebuilds a zzdv from a parcel, reading tagged id 1 as an int and id 2 as a boolean, and passing
 * every other id to a_2.H.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdv;

import c3.a_2;

public final class IntBoolCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.I(parcel);
        int field1 = 0;
        boolean field2 = false;
        while (parcel.dataPosition() < end) {
            int header = a_2.A(parcel);
            int fieldId = a_2.u(header);
            if (fieldId == 1) {
                field1 = a_2.C(parcel, header);
            } else if (fieldId != 2) {
                a_2.H(parcel, header);
            } else {
                // Id 2 is read with a_2.v rather than a_2.C, matching field2's boolean type; a
                // parcel without id 2 yields false.
                field2 = a_2.v(parcel, header);
            }
        }
        a_2.t(parcel, end);
        return new zzdv(field1, field2);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdv[size];
    }
}
