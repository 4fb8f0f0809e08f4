/*
 * Rebuilds a zzhu from a safe-parcel stream holding two ints and a byte array, reading headers
 * until the object's end offset and passing other ids to skipUnknownField.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzhu;

import safeparcel.SafeParcelReader;

public final class PayloadCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        byte[] bytes = null;
        int first = 0;
        int second = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Ids here start at 1, unlike PairCreator's 2 and 3. Fields 1 and 2 become the first
            // two constructor arguments and field 3 becomes the array, which stays null if absent.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    first = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    second = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    bytes = SafeParcelReader.createByteArray(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzhu(first, second, bytes);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzhu[size];
    }
}
