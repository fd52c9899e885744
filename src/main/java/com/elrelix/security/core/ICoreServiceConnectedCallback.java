/*
 * Carries four long counters from one process to another through a single one-way method,
 * onTrafficChanged. Proxy writes the four values after the interface token and sends them without
 * waiting; Stub in the receiving process checks the token, reads the values back in the same order
 * and calls the implementation. ICoreService passes binders of this type through
 * registerConnectedCallback and unregisterConnectedCallback.
 */
package com.elrelix.security.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for Client
 */
public interface ICoreServiceConnectedCallback extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ICoreServiceConnectedCallback {
        /**
         * Must match on both sides: writeInterfaceToken sends it and enforceInterface rejects any
         * other token with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.elrelix.security.core.ICoreServiceConnectedCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.elrelix.security.core.ICoreServiceConnectedCallback
         * interface, generating a proxy if needed.
         */
        public static ICoreServiceConnectedCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // The same-process shortcut returns the local Stub, so onTrafficChanged is invoked
            // directly without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICoreServiceConnectedCallback))) {
                return ((ICoreServiceConnectedCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The only transaction this interface defines; other codes fall through to
         * Binder.onTransact.
         */
        static final int TRANSACTION_onTrafficChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Fallback used by Proxy when transact returns false; null unless something assigns
         * Proxy.sDefaultImpl.
         */
        public static ICoreServiceConnectedCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The call is one-way, so nothing is written to the reply.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // All four values are longs, read in the order Proxy writes them: bytesUp,
                // bytesDown, packetsUp, packetsDown. Reordering one side still compiles but silently
                // swaps the values.
                case TRANSACTION_onTrafficChanged: {
                    // The token check comes before any readLong, so a caller speaking another
                    // interface is rejected before its data is read.
                    data.enforceInterface(DESCRIPTOR);
                    long bytesUp;
                    long bytesDown;
                    long packetsUp;
                    long packetsDown;
                    bytesUp = data.readLong();
                    bytesDown = data.readLong();
                    packetsUp = data.readLong();
                    packetsDown = data.readLong();
                    // Runs the implementation on the binder thread; because the call is one-way,
                    // an exception thrown here is not sent back to the sender.
                    this.onTrafficChanged(bytesUp, bytesDown, packetsUp, packetsDown);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICoreServiceConnectedCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public static ICoreServiceConnectedCallback sDefaultImpl;

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onTrafficChanged(long bytesUp, long bytesDown,
                                         long packetsUp, long packetsDown) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // Header first, then the counters: for example the values 100, 200, 3 and 4
                    // are written as four 8-byte longs in that order and read back unchanged.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(bytesUp);
                    data.writeLong(bytesDown);
                    data.writeLong(packetsUp);
                    data.writeLong(packetsDown);
                    // One-way with a null reply: returns once the transaction is queued and does
                    // not wait for onTrafficChanged to run.
                    boolean status = remote.transact(Stub.TRANSACTION_onTrafficChanged, data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!status
                            && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onTrafficChanged(bytesUp, bytesDown, packetsUp, packetsDown);
                        return;
                    }
                } finally {
                    data.recycle();
                }

            }
        }
    }

    /**
     * Declared to throw RemoteException because the Proxy version crosses processes; on the Stub
     * side this is the implementer's own code.
     */
    void onTrafficChanged(long bytesUp, long bytesDown, long packetsUp, long packetsDown) throws RemoteException;

}
