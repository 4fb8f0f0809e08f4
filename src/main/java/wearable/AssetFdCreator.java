/*
 * Rebuilds a zzdz from a parcel by looping over tagged fields up to the end position from a_2.I.
 * Id 2 is taken as an int and id 3 as a ParcelFileDescriptor read through its CREATOR; every other
 * id is handed to a_2.H.
 */
package wearable;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdz;

import c3.a_2;

public final class AssetFdCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.I(parcel);
        int field2 = 0;
        ParcelFileDescriptor parcelFileDescriptor = null;
        // Ids may arrive in any order, and a later duplicate overwrites an earlier one; if id 3
        // never appears, zzdz gets a null descriptor.
        while (parcel.dataPosition() < end) {
            int header = a_2.A(parcel);
            int fieldId = a_2.u(header);
            if (fieldId == 2) {
                field2 = a_2.C(parcel, header);
            } else if (fieldId != 3) {
                a_2.H(parcel, header);
            } else {
                parcelFileDescriptor = (ParcelFileDescriptor) a_2.n(parcel, header, ParcelFileDescriptor.CREATOR);
            }
        }
        a_2.t(parcel, end);
        return new zzdz(field2, parcelFileDescriptor);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdz[size];
    }
}
