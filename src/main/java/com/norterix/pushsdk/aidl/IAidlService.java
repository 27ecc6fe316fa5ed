/*
 * Binder IPC contract with two calls: getMsg returns a string from the service, and setCallback
 * gives the service an ICallback binder to call back on. A caller turns an IBinder into this
 * interface with Stub.asInterface. It gets the object itself when that object lives in the same
 * process, and a Proxy otherwise. The Proxy writes the interface token and the arguments into a
 * Parcel and transacts with a numbered code. The service's Stub.onTransact checks the token, reads
 * the arguments in the same order, calls the abstract method and writes the reply. A static
 * default implementation, which can be set once, answers calls the remote side does not handle.
 */
package com.norterix.pushsdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAidlService extends IInterface {
    String getMsg() throws RemoteException;

    void setCallback(ICallback callback) throws RemoteException;

    /**
     * Default implementation for IAidlService.
     */
    class Default implements IAidlService {
        @Override
        public String getMsg() throws RemoteException {
            return null;
        }

        @Override
        public void setCallback(ICallback callback) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IAidlService {
        private static final String DESCRIPTOR = "com.norterix.pushsdk.aidl.IAidlService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.norterix.pushsdk.aidl.IAidlService interface,
         * generating a proxy if needed.
         */
        public static IAidlService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder in the same process returns the local object, so calls skip parceling. A
            // remote binder returns null here and is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAidlService))) {
                return ((IAidlService) iin);
            }
            return new IAidlService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // INTERFACE_TRANSACTION is the platform's descriptor query, and it is answered
                // before any token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                case TRANSACTION_getMsg: {
                    // enforceInterface throws SecurityException when the token that Proxy wrote
                    // does not match DESCRIPTOR. This keeps a Parcel built for another interface
                    // from being read as this one.
                    data.enforceInterface(descriptor);
                    String _result = this.getMsg();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setCallback: {
                    data.enforceInterface(descriptor);
                    ICallback _arg0;
                    // A null binder from the caller gives a null callback here, because
                    // asInterface returns null for null.
                    _arg0 = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.setCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not handled here go to Binder. The Proxy treats a false result from
                    // transact as its cue to use the default implementation.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IAidlService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getMsg() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side did not handle the code. In that
                    // case a registered default implementation answers instead, and the reply
                    // Parcel is never read.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getMsg, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getMsg();
                    }
                    // readException rethrows an exception the service reported through the reply,
                    // so it has to come before reading the result string.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Both Parcels are recycled on every path, including exceptions and the early
                    // return through the default implementation.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setCallback(ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback is sent as its binder. Unless both sides share a process, the
                    // service receives a Proxy to it. A null callback sends a null binder.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCallback, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setCallback(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static IAidlService sDefaultImpl;
        }

        /**
         * Codes are assigned by position from FIRST_CALL_TRANSACTION, so Proxy and Stub must agree
         * on this order.
         */
        static final int TRANSACTION_getMsg = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Can be set only once: a second call while a default is set throws IllegalStateException.
         * A null argument returns false and sets nothing.
         */
        public static boolean setDefaultImpl(IAidlService impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IAidlService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
