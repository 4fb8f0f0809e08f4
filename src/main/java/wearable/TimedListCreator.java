/*
 * Rebuilds a zzia from a parcel. Id 2 is an int, id 3 a long read with a_2.D, and id 4 a list of
 * zzhi built by a_2.s with zzhi.CREATOR; other ids go to a_2.H.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzhi;
import com.google.android.gms.wearable.internal.zzia;

import java.util.ArrayList;

import c3.a_2;

public final class TimedListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.I(parcel);
        ArrayList list = null;
        long field3 = 0;
        int field2 = 0;
        while (parcel.dataPosition() < end) {
            int header = a_2.A(parcel);
            int fieldId = a_2.u(header);
            if (fieldId == 2) {
                field2 = a_2.C(parcel, header);
            } else if (fieldId == 3) {
                field3 = a_2.D(parcel, header);
            } else if (fieldId != 4) {
                a_2.H(parcel, header);
            } else {
                list = a_2.s(parcel, header, zzhi.CREATOR);
            }
        }
        a_2.t(parcel, end);
        // Constructor order is int, long, list, matching ids 2, 3, 4; the list stays null rather
        // than empty when id 4 is absent.
        return new zzia(field2, field3, list);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzia[size];
    }
}
