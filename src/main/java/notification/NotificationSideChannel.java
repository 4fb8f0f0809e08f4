/*
 * Binder interface for the notification side channel. Stub.asInterface returns a same-process
 * implementation directly, or wraps a remote IBinder in Proxy. Proxy's notify writes the interface
 * token, package, id, tag and a presence-marked Notification into a Parcel. It sends this as
 * one-way transaction 1, so the caller does not wait for a reply.
 */
package notification;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Interface Binder do canal lateral de notificações: o proxy envia pacote, id,
 * tag e notificação numa transação one-way.
 */
public interface NotificationSideChannel extends IInterface {

    /**
     * Built at runtime by replacing each '$' with '.'. The receiving side must check the same
     * token that the proxy writes first.
     */
    String descriptor = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    void notify(String pacote, int idNotificação, String tag, Notification notificação) throws RemoteException;

    abstract class NotificationParcels {

        // Marca presença (1) ou ausência (0) antes do objeto.
        private static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    abstract class Stub extends Binder implements NotificationSideChannel {

        /**
         * Devolve a implementação local, se houver; senão, um proxy para o binder remoto.
         */
        public static NotificationSideChannel asInterface(IBinder binder) {
            // A null binder yields null instead of a proxy.
            if (binder == null) {
                return null;
            }

            // queryLocalInterface returns an object only when the implementation lives in this
            // process. In that case calls bypass Parcel marshalling.
            IInterface queryLocalInterface = binder.queryLocalInterface(NotificationSideChannel.descriptor);
            boolean isLocal = queryLocalInterface instanceof NotificationSideChannel;
            return isLocal ? (NotificationSideChannel) queryLocalInterface : new Proxy(binder);
        }

        private static class Proxy implements NotificationSideChannel {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void notify(String pacote, int idNotificação, String tag, Notification notificação) throws RemoteException {
                // The Parcel comes from the pool and is recycled in finally, even when transact
                // throws RemoteException.
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(NotificationSideChannel.descriptor);
                    parcel.writeString(pacote);
                    parcel.writeInt(idNotificação);
                    parcel.writeString(tag);
                    NotificationParcels.writeParcelable(parcel, notificação, 0);
                    // Transaction code 1 identifies notify. The reply Parcel is null because
                    // FLAG_ONEWAY returns without waiting for the remote side.
                    remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
                } finally {
                    parcel.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not a local object.
                return remote;
            }
        }
    }
}
