/*
 * Carries state updates made of three ints between processes through the one-way onStateChanged
 * call. ICoreService takes binders of this type in registerStateCallback and
 * unregisterStateCallback; a Proxy call writes state, errorCode and progress into a Parcel, and
 * the receiving Stub reads them back and runs its implementation.
 */
package com.elrelix.security.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback for state changes
 */
public interface ICoreServiceStateCallback extends IInterface {
    abstract class Stub extends Binder implements ICoreServiceStateCallback {

        /**
         * Written by Proxy as the interface token and verified by enforceInterface; a caller that
         * sends another token gets a SecurityException.
         */
        private static final String DESCRIPTOR = "com.elrelix.security.core.ICoreServiceStateCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // After this, queryLocalInterface on the object returns it, which asInterface relies
            // on for same-process calls.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.elrelix.security.core.ICoreServiceStateCallback
         * interface, generating a proxy if needed.
         */
        public static ICoreServiceStateCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only for a local Stub registered under DESCRIPTOR; a remote binder gives
            // null and a new Proxy is made on each call, so two results for one binder are
            // distinct objects sharing the same asBinder().
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICoreServiceStateCallback))) {
                return ((ICoreServiceStateCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // Transaction code : state changed
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Fallback consulted by Proxy when transact returns false.
         */
        public static ICoreServiceStateCallback getDefaultImpl() {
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

                // Ints are read in the order Proxy writes them: state, errorCode, progress. Swapping
                // the order still compiles but passes the values to the wrong parameters.
                case TRANSACTION_onStateChanged: {
                    // The token is checked before reading, so a mismatched caller is rejected
                    // before its ints are read.
                    data.enforceInterface(DESCRIPTOR);
                    int stateReceiving;
                    int errorCodeReceiving;
                    int progressReceiving;
                    stateReceiving = data.readInt();
                    errorCodeReceiving = data.readInt();
                    progressReceiving = data.readInt();
                    // Nothing goes into reply, as the Proxy sends this one-way with no reply
                    // parcel.
                    this.onStateChanged(stateReceiving, errorCodeReceiving, progressReceiving);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICoreServiceStateCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public static ICoreServiceStateCallback sDefaultImpl;

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStateChanged(int state, int errorCode, int progress)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For example state 2, errorCode 0 and progress 50 go out in exactly that
                    // order and come back in the same positions.
                    data.writeInt(state);
                    data.writeInt(errorCode);
                    data.writeInt(progress);
                    // Returns once queued; an exception in the receiver's onStateChanged is not
                    // reported back here.
                    boolean status = remote.transact(Stub.TRANSACTION_onStateChanged, data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!status
                            && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onStateChanged(state, errorCode, progress);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }
        }
    }

    void onStateChanged(int state, int errorCode, int progress) throws RemoteException;
}
