/*
 * Receives binder transactions on the IWearableListener interface and turns each transaction code
 * into a call on a WearableListener method implemented by a subclass. For most handled codes, b
 * reads one parcelable with m0_2.a and the matching CREATOR, calls m0_2.b on the parcel, then
 * dispatches. Code 5 reads a typed list instead, and code 13 also reads a binder for the RPC
 * reply. b returns true for every code from 1 to 9 and 13 to 17, and false for any other.
 */
package wearable;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.m0_2;
import com.google.android.gms.internal.wearable.u_2;
import com.google.android.gms.wearable.internal.zzap;
import com.google.android.gms.wearable.internal.zzbg;
import com.google.android.gms.wearable.internal.zzcf;
import com.google.android.gms.wearable.internal.zzch;
import com.google.android.gms.wearable.internal.zzgn;
import com.google.android.gms.wearable.internal.zzhd;
import com.google.android.gms.wearable.internal.zzhe;
import com.google.android.gms.wearable.internal.zzhs;
import com.google.android.gms.wearable.internal.zzj;
import com.google.android.gms.wearable.internal.zzl;

import java.util.ArrayList;

public abstract class WearableListenerStub extends u_2 implements WearableListener {
    public WearableListenerStub() {
        // The descriptor string must match the one the remote side uses for this interface, or its
        // transactions will not be recognized as IWearableListener calls.
        super("com.google.android.gms.wearable.internal.IWearableListener");
    }

    @Override
    protected final boolean b(int code, Parcel parcel, Parcel reply, int flags) {
        if (code == 1) {
            DataHolder dataHolder = (DataHolder) m0_2.a(parcel, DataHolder.CREATOR);
            m0_2.b(parcel);
            onDataChanged(dataHolder);
        } else if (code == 2) {
            zzgn message = (zzgn) m0_2.a(parcel, zzgn.CREATOR);
            m0_2.b(parcel);
            onMessageReceived(message);
        } else if (code == 3) {
            zzhe event = (zzhe) m0_2.a(parcel, zzhe.CREATOR);
            m0_2.b(parcel);
            onChannelOpened(event);
        } else if (code == 4) {
            zzhe event = (zzhe) m0_2.a(parcel, zzhe.CREATOR);
            m0_2.b(parcel);
            onChannelClosed(event);
        } else if (code == 5) {
            // Code 5 carries a list, so it uses Parcel.createTypedArrayList instead of m0_2.a; the
            // result is null if the sender wrote a null list.
            ArrayList<zzhe> nodes = parcel.createTypedArrayList(zzhe.CREATOR);
            m0_2.b(parcel);
            onConnectedNodes(nodes);
        } else if (code == 6) {
            zzl capability = (zzl) m0_2.a(parcel, zzl.CREATOR);
            m0_2.b(parcel);
            onCapabilityChanged(capability);
        } else if (code == 7) {
            zzbg config = (zzbg) m0_2.a(parcel, zzbg.CREATOR);
            m0_2.b(parcel);
            onConnectionConfigChanged(config);
        } else if (code == 8) {
            zzap notification = (zzap) m0_2.a(parcel, zzap.CREATOR);
            m0_2.b(parcel);
            onNotificationReceived(notification);
        } else if (code == 9) {
            zzj node = (zzj) m0_2.a(parcel, zzj.CREATOR);
            m0_2.b(parcel);
            onNodeChanged(node);
        } else if (code != 13) {
            // Codes 14, 15 and 17 are read and validated but not dispatched.
            switch (code) {
                case 14:
                    zzch ignoredCh = (zzch) m0_2.a(parcel, zzch.CREATOR);
                    m0_2.b(parcel);
                    break;
                case 15:
                    zzcf ignoredCf = (zzcf) m0_2.a(parcel, zzcf.CREATOR);
                    m0_2.b(parcel);
                    break;
                case 16:
                    // Code 16 is the only case inside the switch that reaches a listener method.
                    zzhd messageReply = (zzhd) m0_2.a(parcel, zzhd.CREATOR);
                    m0_2.b(parcel);
                    onMessageReply(messageReply);
                    break;
                case 17:
                    zzhs ignoredHs = (zzhs) m0_2.a(parcel, zzhs.CREATOR);
                    m0_2.b(parcel);
                    break;
                default:
                    return false;
            }
        } else {
            zzgn request = (zzgn) m0_2.a(parcel, zzgn.CREATOR);
            // The binder follows the request in the parcel, so it must be read after m0_2.a and
            // before m0_2.b.
            IBinder binder = parcel.readStrongBinder();
            RpcResponseCallbackProxy callback;
            if (binder == null) {
                callback = null;
            } else {
                // When the binder lives in this process, queryLocalInterface can return the local
                // object, which is used directly if it is already a RpcResponseCallbackProxy;
                // otherwise a new proxy wraps the binder.
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.wearable.internal.IRpcResponseCallback");
                if (localInterface instanceof RpcResponseCallbackProxy) {
                    callback = (RpcResponseCallbackProxy) localInterface;
                } else {
                    callback = new RpcResponseCallbackProxy(binder);
                }
            }
            m0_2.b(parcel);
            onRpcRequest(request, callback);
        }
        // Reached by every handled code, including the three whose data is read and discarded.
        return true;
    }
}
