/*
 * Rebuilds a zzjp from a parcel, taking id 1 as a String via a_2.o and ids 2 and 3 as ints.
 * Unmatched ids go to a_2.H.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzjp;

import c3.a_2;

public final class NamedIntCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.I(parcel);
        String field1 = null;
        int field2 = 0;
        int field3 = 0;
        while (parcel.dataPosition() < end) {
            int header = a_2.A(parcel);
            int fieldId = a_2.u(header);
            if (fieldId == 1) {
                // field1 stays null if id 1 is absent, while the two ints default to 0; a repeated
                // id keeps its last value.
                field1 = a_2.o(parcel, header);
            } else if (fieldId == 2) {
                field2 = a_2.C(parcel, header);
            } else if (fieldId != 3) {
                a_2.H(parcel, header);
            } else {
                field3 = a_2.C(parcel, header);
            }
        }
        a_2.t(parcel, end);
        return new zzjp(field1, field2, field3);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzjp[size];
    }
}
