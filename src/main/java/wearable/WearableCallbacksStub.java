/*
 * Turns incoming transaction codes into WearableCallbacks calls. b switches on the code, decodes
 * one object from the parcel with m0_2.a and the matching CREATOR, calls m0_2.b on the parcel, and
 * then invokes the callback that code maps to. A handled code ends with a no-exception marker
 * written to the reply and a true result, while any other code returns false and leaves the reply
 * untouched. The class is abstract and holds no state, so a subclass must supply every callback,
 * and all data travels through the parcel.
 */
package wearable;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.m0_2;
import com.google.android.gms.internal.wearable.u_2;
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

public abstract class WearableCallbacksStub extends u_2 implements WearableCallbacks {
    public WearableCallbacksStub() {
        // The descriptor string is handed unchanged to the u_2 constructor; this is the only
        // constructor, so no subclass can pass a different string.
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }

    @Override
    protected final boolean b(int code, Parcel parcel, Parcel reply, int flags) {
        // Codes are not contiguous: 1, 21, 24, 25, 31 to 33, 44, 45 and anything above 50 have no
        // case and reach default.
        switch (code) {
            case 2: {
                // Every case keeps the same order: m0_2.a with the type's CREATOR, a cast to that
                // type, m0_2.b on the parcel, and only then the callback. If the CREATOR and the
                // cast disagree, a ClassCastException is thrown before any callback runs.
                zzel response = (zzel) m0_2.a(parcel, zzel.CREATOR);
                m0_2.b(parcel);
                // The callback is invoked directly inside b, with no queueing or thread switch, so
                // it runs on whichever thread called b.
                onChannelOpened(response);
                break;
            }
            case 3: {
                zzhm response = (zzhm) m0_2.a(parcel, zzhm.CREATOR);
                m0_2.b(parcel);
                onMessageEvent(response);
                break;
            }
            case 4: {
                zzer response = (zzer) m0_2.a(parcel, zzer.CREATOR);
                m0_2.b(parcel);
                onChannelEvent(response);
                break;
            }
            case 5: {
                // DataHolder comes from the common data package, not the wearable internal one,
                // but it is decoded the same way.
                DataHolder dataHolder = (DataHolder) m0_2.a(parcel, DataHolder.CREATOR);
                m0_2.b(parcel);
                onDataItems(dataHolder);
                break;
            }
            case 6: {
                zzdn response = (zzdn) m0_2.a(parcel, zzdn.CREATOR);
                m0_2.b(parcel);
                onAddressList(response);
                break;
            }
            case 7: {
                zzhw response = (zzhw) m0_2.a(parcel, zzhw.CREATOR);
                m0_2.b(parcel);
                // response has static type zzhw, so this resolves to onStorageUpdate(zzhw). Code
                // 34 further down reaches the zzhu overload through the same name.
                onStorageUpdate(response);
                break;
            }
            case 8: {
                zzez response = (zzez) m0_2.a(parcel, zzez.CREATOR);
                m0_2.b(parcel);
                onRemoteSession(response);
                break;
            }
            case 9: {
                zzfb response = (zzfb) m0_2.a(parcel, zzfb.CREATOR);
                m0_2.b(parcel);
                onEventBroadcast(response);
                break;
            }
            case 10: {
                zzep response = (zzep) m0_2.a(parcel, zzep.CREATOR);
                m0_2.b(parcel);
                onCapabilityInfo(response);
                break;
            }
            case 11: {
                // Status is the common API status type; like DataHolder, it is read with its own
                // CREATOR and handed to the callback as is.
                Status status = (Status) m0_2.a(parcel, Status.CREATOR);
                m0_2.b(parcel);
                onStatus(status);
                break;
            }
            case 12: {
                zzia response = (zzia) m0_2.a(parcel, zzia.CREATOR);
                m0_2.b(parcel);
                onTransferResult(response);
                break;
            }
            case 13: {
                zzen response = (zzen) m0_2.a(parcel, zzen.CREATOR);
                m0_2.b(parcel);
                onMessageReceived(response);
                break;
            }
            case 14: {
                zzhg response = (zzhg) m0_2.a(parcel, zzhg.CREATOR);
                m0_2.b(parcel);
                onServiceEvent(response);
                break;
            }
            case 15: {
                // Codes 15 and 16 both decode a zzcd, so only the code separates onNodeResponse
                // from onAssetReady. Swapping these two cases would swap the callbacks without any
                // type error.
                zzcd response = (zzcd) m0_2.a(parcel, zzcd.CREATOR);
                m0_2.b(parcel);
                onNodeResponse(response);
                break;
            }
            case 16: {
                zzcd response = (zzcd) m0_2.a(parcel, zzcd.CREATOR);
                m0_2.b(parcel);
                onAssetReady(response);
                break;
            }
            case 17: {
                zzdz response = (zzdz) m0_2.a(parcel, zzdz.CREATOR);
                m0_2.b(parcel);
                onRemoteCommand(response);
                break;
            }
            case 18: {
                zzeb response = (zzeb) m0_2.a(parcel, zzeb.CREATOR);
                m0_2.b(parcel);
                onRemoteTransfer(response);
                break;
            }
            case 19: {
                zzbx response = (zzbx) m0_2.a(parcel, zzbx.CREATOR);
                m0_2.b(parcel);
                onNodeChanged(response);
                break;
            }
            case 20: {
                zzbz response = (zzbz) m0_2.a(parcel, zzbz.CREATOR);
                m0_2.b(parcel);
                onPermissionCheck(response);
                break;
            }
            case 22: {
                zzdx response = (zzdx) m0_2.a(parcel, zzdx.CREATOR);
                m0_2.b(parcel);
                onGetDevice(response);
                break;
            }
            case 23: {
                // zzdr is the type IntListCreator builds.
                zzdr response = (zzdr) m0_2.a(parcel, zzdr.CREATOR);
                m0_2.b(parcel);
                onPeerUpdate(response);
                break;
            }
            case 26: {
                zzh response = (zzh) m0_2.a(parcel, zzh.CREATOR);
                m0_2.b(parcel);
                onRecordAdded(response);
                break;
            }
            case 27: {
                zzhq response = (zzhq) m0_2.a(parcel, zzhq.CREATOR);
                m0_2.b(parcel);
                onNodeRemoved(response);
                break;
            }
            case 28: {
                zzee response = (zzee) m0_2.a(parcel, zzee.CREATOR);
                m0_2.b(parcel);
                onServiceRequest(response);
                break;
            }
            case 29: {
                zzei response = (zzei) m0_2.a(parcel, zzei.CREATOR);
                m0_2.b(parcel);
                onSyncRequest(response);
                break;
            }
            case 30: {
                zzeg response = (zzeg) m0_2.a(parcel, zzeg.CREATOR);
                m0_2.b(parcel);
                onDataChanged(response);
                break;
            }
            case 34: {
                zzhu response = (zzhu) m0_2.a(parcel, zzhu.CREATOR);
                m0_2.b(parcel);
                // This call uses the same method name as code 7, but the static type zzhu picks
                // the other overload. The cast and the declared type must therefore stay zzhu for
                // the data to reach this overload.
                onStorageUpdate(response);
                break;
            }
            case 35: {
                zzet response = (zzet) m0_2.a(parcel, zzet.CREATOR);
                m0_2.b(parcel);
                onReceiveMessage(response);
                break;
            }
            case 36: {
                zzhk response = (zzhk) m0_2.a(parcel, zzhk.CREATOR);
                m0_2.b(parcel);
                onDeviceInfo(response);
                break;
            }
            case 37: {
                zzej response = (zzej) m0_2.a(parcel, zzej.CREATOR);
                m0_2.b(parcel);
                onCloseChannel(response);
                break;
            }
            case 38: {
                zzch response = (zzch) m0_2.a(parcel, zzch.CREATOR);
                m0_2.b(parcel);
                onEnvelope(response);
                break;
            }
            case 39: {
                zzfd response = (zzfd) m0_2.a(parcel, zzfd.CREATOR);
                m0_2.b(parcel);
                onStatusUpdate(response);
                break;
            }
            case 40: {
                zzp response = (zzp) m0_2.a(parcel, zzp.CREATOR);
                m0_2.b(parcel);
                onPeerInfo(response);
                break;
            }
            case 41: {
                // Codes 2, 4, 37 and 41 all feed channel-named callbacks, but each uses its own
                // type (zzel, zzer, zzej, zzdt), and each cast must match its CREATOR.
                zzdt response = (zzdt) m0_2.a(parcel, zzdt.CREATOR);
                m0_2.b(parcel);
                onChannelInfo(response);
                break;
            }
            case 42: {
                zzdv response = (zzdv) m0_2.a(parcel, zzdv.CREATOR);
                m0_2.b(parcel);
                onBytesTransferred(response);
                break;
            }
            case 43: {
                // zzfh for onResponse (43) and zzff for onRequestHandled (47) are distinct types
                // despite their similar names.
                zzfh response = (zzfh) m0_2.a(parcel, zzfh.CREATOR);
                m0_2.b(parcel);
                onResponse(response);
                break;
            }
            case 46: {
                zzu response = (zzu) m0_2.a(parcel, zzu.CREATOR);
                m0_2.b(parcel);
                onNodeAdded(response);
                break;
            }
            case 47: {
                zzff response = (zzff) m0_2.a(parcel, zzff.CREATOR);
                m0_2.b(parcel);
                onRequestHandled(response);
                break;
            }
            case 48: {
                zzex response = (zzex) m0_2.a(parcel, zzex.CREATOR);
                m0_2.b(parcel);
                onSubscription(response);
                break;
            }
            case 49: {
                zzfj response = (zzfj) m0_2.a(parcel, zzfj.CREATOR);
                m0_2.b(parcel);
                onPeerConnected(response);
                break;
            }
            // 50 is the highest code with a case; any larger code reaches default.
            case 50: {
                zzev response = (zzev) m0_2.a(parcel, zzev.CREATOR);
                m0_2.b(parcel);
                onDataEvents(response);
                break;
            }
            // Returns false and writes nothing to reply for any code without a case.
            default:
                return false;
        }
        // Reached only after the callback returns normally. If decoding or the callback throws,
        // this marker is never written and the exception propagates out of b.
        reply.writeNoException();
        // True reports that the code was handled.
        return true;
    }
}
