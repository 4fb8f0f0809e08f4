/*
 * Rebuilds a zzap from a safe-parcel stream: headers are read until the parcel reaches the
 * object's end offset, field 2 supplies a string, field 3 supplies a typed list decoded with
 * zzhe.CREATOR, and any other id goes to skipUnknownField.
 */
package wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzap;
import com.google.android.gms.wearable.internal.zzhe;

import java.util.ArrayList;

import safeparcel.SafeParcelReader;

public final class ListParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Both start null and reach zzap as they are when their field is absent, and a repeated id
        // keeps its last value.
        String text = null;
        ArrayList list = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    text = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    list = SafeParcelReader.createTypedList(parcel, header, zzhe.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzap(text, list);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzap[size];
    }
}
