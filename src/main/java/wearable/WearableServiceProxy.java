/*
 * Client-side proxy for the IWearableService binder. Each method takes a Parcel from h, writes the
 * callbacks object as a strong binder, then writes its arguments in a fixed order. It hands the
 * parcel to b with that call's transaction code. The receiver reads in the same order, so the
 * write order and the codes 12, 13, 15, 16 and 41 must stay as they are.
 */
package wearable;

import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.wearable.m0_2;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.internal.zzf;

public final class WearableServiceProxy extends com.google.android.gms.internal.wearable.a_2 implements IInterface {
    WearableServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.wearable.internal.IWearableService");
    }

    public final void addListener(WearableCallbacks wearableCallbacks, zzf listener) throws RemoteException {
        Parcel data = h();
        // Reads m0_2.a for its class-initialization side effect.
        int unused = m0_2.a;
        // The cast requires wearableCallbacks to be a binder object; any WearableCallbacks that is
        // not an IBinder throws ClassCastException here.
        data.writeStrongBinder((IBinder) wearableCallbacks);
        m0_2.c(data, listener);
        b(16, data);
    }

    public final void sendUri(WearableCallbacks wearableCallbacks, Uri uri, int value) throws RemoteException {
        Parcel data = h();
        int unused = m0_2.a;
        data.writeStrongBinder((IBinder) wearableCallbacks);
        m0_2.c(data, uri);
        // The int is written after the Uri, so the receiver must read it second.
        data.writeInt(value);
        b(41, data);
    }

    public final void removeListener(WearableCallbacks wearableCallbacks) throws RemoteException {
        Parcel data = h();
        int unused = m0_2.a;
        data.writeStrongBinder((IBinder) wearableCallbacks);
        // removeListener sends only the callbacks binder, with no other argument.
        b(15, data);
    }

    public final void sendAsset(WearableCallbacks wearableCallbacks, Asset asset) throws RemoteException {
        Parcel data = h();
        int unused = m0_2.a;
        data.writeStrongBinder((IBinder) wearableCallbacks);
        m0_2.c(data, asset);
        b(13, data);
    }

    public final void sendMessage(WearableCallbacks wearableCallbacks, String path, String messageType, byte[] payload) throws RemoteException {
        Parcel data = h();
        int unused = m0_2.a;
        data.writeStrongBinder((IBinder) wearableCallbacks);
        // Path, type and payload follow the callbacks binder as two strings and a byte array, in
        // this order.
        data.writeString(path);
        data.writeString(messageType);
        data.writeByteArray(payload);
        b(12, data);
    }
}
