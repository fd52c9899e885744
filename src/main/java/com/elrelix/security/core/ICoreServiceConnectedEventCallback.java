/*
 * Lets one process hand event notifications to another; ICoreService receives binders of this type
 * through registerEventCallback and unregisterEventCallback. Proxy packs the code and both strings
 * after the interface token and sends them without waiting for a reply, while Stub on the
 * receiving side verifies the token, unpacks the same fields and calls onEvent.
 */
package com.elrelix.security.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback that carries an event code with two strings.
 */
public interface ICoreServiceConnectedEventCallback extends IInterface {
    /**
     * Receiving side; subclasses implement onEvent.
     */
    abstract class Stub extends Binder implements ICoreServiceConnectedEventCallback {
        /**
         * Shared by writeInterfaceToken in Proxy, enforceInterface in onTransact and
         * queryLocalInterface in asInterface, so all three must use the same string.
         */
        private static final String DESCRIPTOR = "com.elrelix.security.core.ICoreServiceConnectedEventCallback";

        public Stub() {
            // Registers this object so asInterface on its own binder returns it directly instead
            // of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICoreServiceConnectedEventCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICoreServiceConnectedEventCallback))) {
                return ((ICoreServiceConnectedEventCallback) iin);
            }
            // Reached for binders from another process, where queryLocalInterface returns null.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static final int TRANSACTION_onEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public static ICoreServiceConnectedEventCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                // Fields are read in the order Proxy writes them: code, then message, then detail.
                // The strings may be null, since writeString and readString carry null.
                case TRANSACTION_onEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int codeReceiving;
                    String messageReceiving;
                    String detailReceiving;
                    codeReceiving = data.readInt();
                    messageReceiving = data.readString();
                    detailReceiving = data.readString();
                    // Executed on a binder thread with nothing written to reply, matching the
                    // one-way send.
                    this.onEvent(codeReceiving, messageReceiving, detailReceiving);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICoreServiceConnectedEventCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public static ICoreServiceConnectedEventCallback sDefaultImpl;

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onEvent(int code, String message, String detail)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(message);
                    data.writeString(detail);
                    // FLAG_ONEWAY returns once the data is queued; the receiver's onEvent runs
                    // later and any exception it throws stays on that side.
                    boolean status = remote.transact(Stub.TRANSACTION_onEvent, data, null,
                            IBinder.FLAG_ONEWAY);
                    // Only a false status from transact with a default set redirects the event;
                    // otherwise nothing further happens.
                    if (!status
                            && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onEvent(code, message, detail);
                        return;
                    }
                } finally {
                    // Recycled in finally so the parcel is released on both the normal path and
                    // the default-impl return.
                    data.recycle();
                }
            }
        }
    }

    void onEvent(int code, String message, String detail) throws RemoteException;
}
