/*
 * Declares the callbacks that WearableCallbacksStub.b dispatches to, one per transaction code,
 * each receiving a single object already decoded from the incoming parcel. Most take one type from
 * the wearable internal package, but onDataItems takes a DataHolder and onStatus takes a Status.
 * Every method returns void, so nothing a callback produces goes back through the reply. Extending
 * IInterface adds asBinder() to what an implementation must provide.
 */
package wearable;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.zzbx;
import com.google.android.gms.wearable.internal.zzbz;
import com.google.android.gms.wearable.internal.zzcd;
import com.google.android.gms.wearable.internal.zzch;
import com.google.android.gms.wearable.internal.zzdn;
import com.google.android.gms.wearable.internal.zzdr;
import com.google.android.gms.wearable.internal.zzdt;
import com.google.android.gms.wearable.internal.zzdv;
import com.google.android.gms.wearable.internal.zzdx;
import com.google.android.gms.wearable.internal.zzdz;
import com.google.android.gms.wearable.internal.zzeb;
import com.google.android.gms.wearable.internal.zzee;
import com.google.android.gms.wearable.internal.zzeg;
import com.google.android.gms.wearable.internal.zzei;
import com.google.android.gms.wearable.internal.zzej;
import com.google.android.gms.wearable.internal.zzel;
import com.google.android.gms.wearable.internal.zzen;
import com.google.android.gms.wearable.internal.zzep;
import com.google.android.gms.wearable.internal.zzer;
import com.google.android.gms.wearable.internal.zzet;
import com.google.android.gms.wearable.internal.zzev;
import com.google.android.gms.wearable.internal.zzex;
import com.google.android.gms.wearable.internal.zzez;
import com.google.android.gms.wearable.internal.zzfb;
import com.google.android.gms.wearable.internal.zzfd;
import com.google.android.gms.wearable.internal.zzff;
import com.google.android.gms.wearable.internal.zzfh;
import com.google.android.gms.wearable.internal.zzfj;
import com.google.android.gms.wearable.internal.zzh;
import com.google.android.gms.wearable.internal.zzhg;
import com.google.android.gms.wearable.internal.zzhk;
import com.google.android.gms.wearable.internal.zzhm;
import com.google.android.gms.wearable.internal.zzhq;
import com.google.android.gms.wearable.internal.zzhu;
import com.google.android.gms.wearable.internal.zzhw;
import com.google.android.gms.wearable.internal.zzia;
import com.google.android.gms.wearable.internal.zzp;
import com.google.android.gms.wearable.internal.zzu;

public interface WearableCallbacks extends IInterface {
    void onAddressList(zzdn response);

    /**
     * Shares the zzcd type with onNodeResponse; the stub tells the two apart only by code, 16 here
     * and 15 there.
     */
    void onAssetReady(zzcd response);

    void onBytesTransferred(zzdv response);

    void onCapabilityInfo(zzep response);

    void onChannelEvent(zzer response);

    void onChannelInfo(zzdt response);

    void onChannelOpened(zzel response);

    void onCloseChannel(zzej response);

    /**
     * Code 30; onDataEvents below is code 50 and takes a different type.
     */
    void onDataChanged(zzeg response);

    void onDataEvents(zzev response);

    /**
     * Reached by code 5 with a DataHolder rather than a wearable internal type.
     */
    void onDataItems(DataHolder dataHolder);

    void onDeviceInfo(zzhk response);

    void onEnvelope(zzch response);

    void onEventBroadcast(zzfb response);

    void onGetDevice(zzdx response);

    void onMessageEvent(zzhm response);

    void onMessageReceived(zzen response);

    void onNodeAdded(zzu response);

    void onNodeChanged(zzbx response);

    void onNodeRemoved(zzhq response);

    void onNodeResponse(zzcd response);

    void onPeerConnected(zzfj response);

    void onPeerInfo(zzp response);

    /**
     * Code 23; zzdr is the type IntListCreator builds from an int and a zzap list.
     */
    void onPeerUpdate(zzdr response);

    void onPermissionCheck(zzbz response);

    void onReceiveMessage(zzet response);

    void onRecordAdded(zzh response);

    void onRemoteCommand(zzdz response);

    void onRemoteSession(zzez response);

    void onRemoteTransfer(zzeb response);

    void onRequestHandled(zzff response);

    void onResponse(zzfh response);

    void onServiceEvent(zzhg response);

    void onServiceRequest(zzee response);

    /**
     * Code 11 passes the decoded Status straight through.
     */
    void onStatus(Status status);

    void onStatusUpdate(zzfd response);

    /**
     * Overloaded with the zzhw variant below; code 34 decodes a zzhu, so this overload is chosen
     * at compile time. zzhu is the type PayloadCreator builds.
     */
    void onStorageUpdate(zzhu response);

    /**
     * Code 7 selects this overload; zzhw is the type PairCreator builds from two ints.
     */
    void onStorageUpdate(zzhw response);

    void onSubscription(zzex response);

    void onSyncRequest(zzei response);

    /**
     * Code 12. Methods are declared in name order, so their position says nothing about their
     * codes.
     */
    void onTransferResult(zzia response);
}
