/*
 * Rebuilds a zzbr from three string fields, tagged 2, 3 and 4, each read with a_2.o. Other ids go
 * to a_2.H.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzbr;

import c3.a_2;

public final class NodeInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.I(parcel);
        String field2 = null;
        String field3 = null;
        String field4 = null;
        while (parcel.dataPosition() < end) {
            int header = a_2.A(parcel);
            int fieldId = a_2.u(header);
            if (fieldId == 2) {
                field2 = a_2.o(parcel, header);
            } else if (fieldId == 3) {
                field3 = a_2.o(parcel, header);
            } else if (fieldId != 4) {
                a_2.H(parcel, header);
            } else {
                field4 = a_2.o(parcel, header);
            }
        }
        a_2.t(parcel, end);
        // Any of the three strings is null when its id was absent, and the constructor receives
        // them in id order 2, 3, 4.
        return new zzbr(field2, field3, field4);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzbr[size];
    }
}
