/*
 * Rebuilds a zzhw from two ints in a safe-parcel stream, reading headers until the object's end
 * offset. Field 2 fills the first constructor argument, field 3 fills the second, and other ids go
 * to skipUnknownField.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzhw;

import safeparcel.SafeParcelReader;

public final class PairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int first = 0;
        int second = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Dispatch is by id, not by position: field 3 = 5 followed by field 2 = 9 still yields
            // zzhw(9, 5), and an absent field stays 0.
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    first = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    second = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzhw(first, second);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzhw[size];
    }
}
