/*
 * Defines the binder interface that CoreServiceManager obtains from the core service: three pairs
 * of register and unregister calls for state, traffic and event callbacks, plus the getState and
 * getInfo queries. Stub is the service side, decoding each incoming transaction in onTransact and
 * calling the matching abstract method, while Proxy is the client side, packing arguments into a
 * Parcel and sending them with transact. Both sides agree on DESCRIPTOR and the TRANSACTION_
 * codes, so the write order in Proxy and the read order in onTransact must stay matched. Register
 * and unregister calls are one-way and return before the service handles them; the two getters
 * block for a reply.
 */
package com.elrelix.security.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.elrelix.security.model.TaskProgress;
import com.elrelix.security.model.ServerConfig;

public interface ICoreService extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ICoreService {

        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact; it also keys the local lookup in asInterface, so both processes must use the
         * same string.
         */
        private static final String DESCRIPTOR = "com.elrelix.security.core.ICoreService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface on this binder returns
            // it, which is what lets asInterface skip the Proxy in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.elrelix.security.core.ICoreService interface,
         * generating a proxy if needed.
         */
        public static ICoreService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when obj is a local Binder that attached an interface under
            // DESCRIPTOR; a binder from another process gives null here and is wrapped in a new
            // Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICoreService))) {
                return ((ICoreService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION shared by Stub and Proxy; a caller and a
         * service built with different numbering would route calls to the wrong method.
         */
        static final int TRANSACTION_registerStateCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterStateCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_registerConnectedCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_unregisterConnectedCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_registerEventCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_unregisterEventCallback = (IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getInfo = (IBinder.FIRST_CALL_TRANSACTION + 7);

        /**
         * Fallback each Proxy method uses when transact returns false; it reads the static field
         * in Proxy, so one value serves every Proxy instance.
         */
        public static ICoreService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Handles the framework's interface-descriptor query, as made by
                // getInterfaceDescriptor, by writing DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerStateCallback: {
                    // enforceInterface checks the token written by writeInterfaceToken against
                    // DESCRIPTOR and throws SecurityException on a mismatch, before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    ICoreServiceStateCallback callbackReceiving;
                    // The callback arrives as a binder; asInterface turns it into a Proxy for
                    // calls back into the client, or into null when the client sent a null
                    // callback, which is then passed on as is.
                    callbackReceiving = ICoreServiceStateCallback.Stub.asInterface(data
                            .readStrongBinder());
                    registerStateCallback(callbackReceiving);
                    // Nothing is written to reply, since the Proxy sends this call one-way with a
                    // null reply parcel.
                    return true;
                }

                case TRANSACTION_unregisterStateCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ICoreServiceStateCallback callbackReceiving;
                    callbackReceiving = ICoreServiceStateCallback.Stub.asInterface(data
                            .readStrongBinder());
                    // Unregistering receives a fresh Proxy object, not the one passed at
                    // registration, so an implementation that matches callbacks has to compare
                    // their asBinder() values rather than the wrapper objects.
                    unregisterStateCallback(callbackReceiving);
                    return true;
                }

                case TRANSACTION_registerConnectedCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ICoreServiceConnectedCallback callbackReceiving;
                    callbackReceiving = ICoreServiceConnectedCallback.Stub.asInterface(data
                            .readStrongBinder());
                    registerConnectedCallback(callbackReceiving);
                    return true;
                }

                case TRANSACTION_unregisterConnectedCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ICoreServiceConnectedCallback callbackReceiving;
                    callbackReceiving = ICoreServiceConnectedCallback.Stub.asInterface(data
                            .readStrongBinder());
                    unregisterConnectedCallback(callbackReceiving);
                    return true;
                }

                case TRANSACTION_registerEventCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ICoreServiceConnectedEventCallback callbackReceiving;
                    callbackReceiving = ICoreServiceConnectedEventCallback.Stub.asInterface(data
                            .readStrongBinder());
                    registerEventCallback(callbackReceiving);
                    return true;
                }

                case TRANSACTION_unregisterEventCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ICoreServiceConnectedEventCallback callbackReceiving;
                    callbackReceiving = ICoreServiceConnectedEventCallback.Stub.asInterface(data
                            .readStrongBinder());
                    unregisterEventCallback(callbackReceiving);
                    return true;
                }

                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    // Runs on the binder thread that received the call; the reply is laid out as a
                    // no-exception header, then a 1 or 0 presence flag, then the TaskProgress
                    // fields when present.
                    TaskProgress result = this.getState();
                    // Written before the flag because Proxy calls readException first and expects
                    // this header in front of the result.
                    reply.writeNoException();
                    if ((result != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel the object is being
                        // written as a return value, which lets a Parcelable release resources
                        // after writing.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        // A 0 flag with no body makes Proxy return null, e.g. getState() returning
                        // null here reaches the client as null.
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_getInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same reply layout as getState: header, presence flag, then the ServerConfig
                    // fields.
                    ServerConfig result = this.getInfo();
                    reply.writeNoException();
                    if ((result != null)) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which handles the framework's own codes and
            // returns false for the rest, so the caller's transact reports failure.
            return super.onTransact(code, data, reply, flags);
        }


        /**
         * Client-side implementation: holds the remote binder and turns each interface call into a
         * transact with the matching code.
         */
        private static class Proxy implements ICoreService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Static and public, so it is shared by all Proxy instances; while it is null, a
             * failed transact gets no fallback.
             */
            public static ICoreService sDefaultImpl;

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerStateCallback(ICoreServiceStateCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder and arrives as null in the service.
                    data.writeStrongBinder(
                            (((callback != null)) ? (callback.asBinder()) : (null)));
                    // FLAG_ONEWAY with a null reply returns as soon as the data is queued, so
                    // exceptions thrown inside the service's registerStateCallback do not reach
                    // this caller.
                    boolean status = remote.transact(Stub.TRANSACTION_registerStateCallback, data,
                            null, IBinder.FLAG_ONEWAY);
                    // transact returns false when the remote side does not handle the code; only
                    // then, and only with a default set, is the call redirected.
                    if (!status
                            && Stub.getDefaultImpl() != null)
                    {
                        Stub.getDefaultImpl().registerStateCallback(callback);
                        return;
                    }
                } finally {
                    // Returns the parcel to the pool, also on the early default-impl return; data
                    // must not be used after this.
                    data.recycle();
                }
            }

            @Override
            public void unregisterStateCallback(ICoreServiceStateCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(
                            (((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean status = remote.transact(Stub.TRANSACTION_unregisterStateCallback, data,
                            null, IBinder.FLAG_ONEWAY);
                    if (!status
                            && Stub.getDefaultImpl() != null)
                    {
                        Stub.getDefaultImpl().unregisterStateCallback(callback);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerConnectedCallback(ICoreServiceConnectedCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(
                            (((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean status = remote.transact(
                            Stub.TRANSACTION_registerConnectedCallback, data,
                            null, IBinder.FLAG_ONEWAY);
                    if (!status
                            && Stub.getDefaultImpl() != null)
                    {
                        Stub.getDefaultImpl().registerConnectedCallback(callback);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unregisterConnectedCallback(ICoreServiceConnectedCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(
                            (((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean status = remote.transact(
                            Stub.TRANSACTION_unregisterConnectedCallback, data,
                            null, IBinder.FLAG_ONEWAY);
                    if (!status
                            && Stub.getDefaultImpl() != null)
                    {
                        Stub.getDefaultImpl().unregisterConnectedCallback(callback);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerEventCallback(ICoreServiceConnectedEventCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(
                            (((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean status = remote.transact(
                            Stub.TRANSACTION_registerEventCallback, data,
                            null, IBinder.FLAG_ONEWAY);
                    if (!status
                            && Stub.getDefaultImpl() != null)
                    {
                        Stub.getDefaultImpl().registerEventCallback(callback);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unregisterEventCallback(ICoreServiceConnectedEventCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(
                            (((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean status = remote.transact(
                            Stub.TRANSACTION_unregisterEventCallback, data,
                            null, IBinder.FLAG_ONEWAY);
                    if (!status
                            && Stub.getDefaultImpl() != null)
                    {
                        Stub.getDefaultImpl().unregisterEventCallback(callback);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public TaskProgress getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                TaskProgress result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking call that waits for onTransact to fill reply.
                    boolean status = remote.transact(Stub.TRANSACTION_getState, data, reply, 0);
                    if (!status
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getState();
                    }
                    // readException rethrows an exception reported in the reply in place of the
                    // no-exception header; only after it passes is the presence flag read.
                    reply.readException();
                    // Mirrors the Stub: a flag of 1 yields a TaskProgress rebuilt by CREATOR from
                    // the following fields, a flag of 0 yields null.
                    result = ((0 != reply.readInt())) ? (TaskProgress.CREATOR.createFromParcel(reply)) : (null);
                } finally {
                    // Both parcels are recycled even on the default-impl return or when
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public ServerConfig getInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ServerConfig result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = remote.transact(Stub.TRANSACTION_getInfo, data, reply, 0);
                    if (!status
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getInfo();
                    }
                    reply.readException();
                    result = ((0 != reply.readInt())) ? (ServerConfig.CREATOR.createFromParcel(reply)) : (null);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

        }
    }

    void registerStateCallback(ICoreServiceStateCallback callback)
            throws RemoteException;

    void unregisterStateCallback(ICoreServiceStateCallback callback)
            throws RemoteException;

    void registerConnectedCallback(ICoreServiceConnectedCallback callback)
            throws RemoteException;

    void unregisterConnectedCallback(ICoreServiceConnectedCallback callback)
            throws RemoteException;

    void registerEventCallback(ICoreServiceConnectedEventCallback callback)
            throws RemoteException;

    void unregisterEventCallback(ICoreServiceConnectedEventCallback callback)
            throws RemoteException;

    /**
     * @return state in {@link com.elrelix.security.model.TaskProgress}, or null
     * @throws RemoteException
     */
    TaskProgress getState() throws RemoteException;

    ServerConfig getInfo() throws RemoteException;
}
