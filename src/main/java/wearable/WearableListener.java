/*
 * Declares the callbacks a wearable listener receives over binder, one per event.
 * WearableListenerStub decodes incoming transactions and calls these methods on the subclass.
 * onRpcRequest also gets a RpcResponseCallbackProxy, which is null when the sender wrote no
 * binder.
 */
package wearable;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.zzap;
import com.google.android.gms.wearable.internal.zzbg;
import com.google.android.gms.wearable.internal.zzgn;
import com.google.android.gms.wearable.internal.zzhd;
import com.google.android.gms.wearable.internal.zzhe;
import com.google.android.gms.wearable.internal.zzj;
import com.google.android.gms.wearable.internal.zzl;

import java.util.List;

public interface WearableListener extends IInterface {
    void onCapabilityChanged(zzl capability);

    void onChannelClosed(zzhe event);

    void onChannelOpened(zzhe event);

    void onConnectedNodes(List<zzhe> nodes);

    void onConnectionConfigChanged(zzbg config);

    void onDataChanged(DataHolder dataHolder);

    void onMessageReceived(zzgn message);

    void onMessageReply(zzhd reply);

    void onNodeChanged(zzj node);

    void onNotificationReceived(zzap notification);

    void onRpcRequest(zzgn request, RpcResponseCallbackProxy callback);
}
