/*
 * Rebuilds a zzdt from a parcel. createFromParcel walks tagged fields until the data position
 * reaches the end value from a_2.I, keeping id 2 as an int and id 3 as an AppTheme. newArray
 * supplies typed zzdt arrays.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.AppTheme;
import com.google.android.gms.wearable.internal.zzdt;

import c3.a_2;

public final class AppThemeCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.I(parcel);
        int field2 = 0;
        // appTheme stays null, and field2 stays 0, when the parcel has no entry with that id; a
        // repeated id keeps the last value read.
        AppTheme appTheme = null;
        while (parcel.dataPosition() < end) {
            int header = a_2.A(parcel);
            int fieldId = a_2.u(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    a_2.H(parcel, header);
                } else {
                    appTheme = (AppTheme) a_2.n(parcel, header, AppTheme.CREATOR);
                }
            } else {
                field2 = a_2.C(parcel, header);
            }
        }
        a_2.t(parcel, end);
        return new zzdt(field2, appTheme);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdt[size];
    }
}
