/*
 * Builds a Status from a numeric code, with u3.o_2.a's result for that code as the message string.
 */
package wearable;

import com.google.android.gms.common.api.Status;

public abstract class StatusFactory {
    public static Status create(int statusCode) {
        return new Status(statusCode, u3.o_2.a(statusCode));
    }
}
