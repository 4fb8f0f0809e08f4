/*
 * Sends one message through the wearable service. The constructor stores path, type and payload. m
 * gets the WearableServiceProxy from the client, wraps this operation in SendMessageCallbacks, and
 * calls sendMessage.
 */
package wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import y2.a_2.b_2;
import y2.f_2;
import y2.j_2;

final class SendMessageOperation extends WearableApiMethod {
    final String path;
    final String messageType;
    final byte[] payload;

    SendMessageOperation(MessageSender sender, f_2 apiClient, String path, String messageType, byte[] payload) {
        super(apiClient);
        this.path = path;
        this.messageType = messageType;
        this.payload = payload;
    }

    @Override
    protected final j_2 d(Status status) {
        // d pairs the given status with -1 as the second SendMessageResult value.
        return new SendMessageResult(status, -1);
    }

    @Override
    protected final void m(b_2 client) throws RemoteException {
        WearableServiceProxy service = (WearableServiceProxy) ((WearableServiceClient) client).C();
        String path = this.path;
        String messageType = this.messageType;
        byte[] payload = this.payload;
        // This operation goes into SendMessageCallbacks, which sendMessage writes as the first,
        // binder, argument of the parcel.
        SendMessageCallbacks callbacks = new SendMessageCallbacks(this);
        service.sendMessage(callbacks, path, messageType, payload);
    }
}
