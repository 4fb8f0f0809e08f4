/*
 * Turns a zzdn reply into a StatusResult: response.a becomes a Status through StatusFactory,
 * response.b is passed along, and complete delivers it once.
 */
package wearable;

import com.google.android.gms.wearable.internal.zzdn;

import z2.c_2;

final class StatusResultCallback extends ResultCallbackBase {
    public StatusResultCallback(c_2 callback) {
        super(callback);
    }

    @Override
    public final void onAddressList(zzdn response) {
        complete(new StatusResult(StatusFactory.create(response.a), response.b));
    }
}
