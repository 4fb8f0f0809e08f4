/*
 * Rebuilds a zzdr from a safe-parcel stream: field headers are read until the parcel reaches the
 * object's end offset, field 2 supplies an int, field 3 supplies a typed list decoded with
 * zzap.CREATOR, and any other id goes to skipUnknownField.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzap;
import com.google.android.gms.wearable.internal.zzdr;

import java.util.ArrayList;

import safeparcel.SafeParcelReader;

public final class IntListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Absent fields leave null and 0 for zzdr. Each header is dispatched by id, so fields may
        // arrive in any order, and a repeated id keeps its last value.
        ArrayList list = null;
        int number = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    number = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    list = SafeParcelReader.createTypedList(parcel, header, zzap.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdr(number, list);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdr[size];
    }
}
