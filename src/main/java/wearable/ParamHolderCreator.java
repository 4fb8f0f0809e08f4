/*
 * Rebuilds a zzdx from a parcel, reading id 2 as an int and id 3 as a nested zzap.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzap;
import com.google.android.gms.wearable.internal.zzdx;

import c3.a_2;

public final class ParamHolderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.I(parcel);
        int field2 = 0;
        zzap field3 = null;
        while (parcel.dataPosition() < end) {
            int header = a_2.A(parcel);
            int fieldId = a_2.u(header);
            if (fieldId == 2) {
                field2 = a_2.C(parcel, header);
            } else if (fieldId != 3) {
                a_2.H(parcel, header);
            } else {
                // The nested zzap is rebuilt through zzap.CREATOR, the same type
                // WearableListenerStub reads for transaction code 8; it stays null if id 3 is
                // missing.
                field3 = (zzap) a_2.n(parcel, header, zzap.CREATOR);
            }
        }
        a_2.t(parcel, end);
        return new zzdx(field2, field3);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdx[size];
    }
}
