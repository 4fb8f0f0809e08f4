/*
 * Rebuilds a zzdp from a safe-parcel stream: headers are read until the parcel reaches the
 * object's end offset, field 1 supplies the byte array, and any other field goes to
 * skipUnknownField.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdp;

import safeparcel.SafeParcelReader;

public final class BytesCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Stays null if field 1 never appears, and a repeated field 1 keeps the last array read.
        byte[] bytes = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) != 1) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                bytes = SafeParcelReader.createByteArray(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdp(bytes);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdp[size];
    }
}
