/*
 * Binder IPC contract for a single callback, back(type, content), which carries two strings to
 * whatever object was registered through IAidlService.setCallback. Stub.asInterface wraps a binder
 * in a Proxy unless the object lives in this process. The Proxy parcels the two strings in order
 * and transacts, and Stub.onTransact reads them back in the same order before calling the
 * implementation. Calls whose code the remote side does not handle fall through to a static
 * default that can be set once.
 */
package com.norterix.pushsdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {
    void back(String type, String content) throws RemoteException;

    /**
     * Default implementation for ICallback.
     */
    class Default implements ICallback {
        @Override
        public void back(String type, String content) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ICallback {
        private static final String DESCRIPTOR = "com.norterix.pushsdk.aidl.ICallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.norterix.pushsdk.aidl.ICallback interface,
         * generating a proxy if needed.
         */
        public static ICallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A callback in the same process is used directly, so back runs on the caller's thread
            // with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICallback))) {
                return ((ICallback) iin);
            }
            return new ICallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                case TRANSACTION_back: {
                    // A Parcel whose token is not this DESCRIPTOR is rejected with
                    // SecurityException before any argument is read.
                    data.enforceInterface(descriptor);
                    String _arg0;
                    // type is read before content, matching the write order in Proxy.back.
                    // Changing the order on only one side swaps the two values.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.back(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ICallback {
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
            public void back(String type, String content) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(type);
                    _data.writeString(content);
                    // Flags 0 make this a blocking call that waits for the other side's reply. A
                    // false result, with a default set, hands the call to the default instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_back, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().back(type, content);
                        return;
                    }
                    // Rethrows any exception the receiving side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static ICallback sDefaultImpl;
        }

        /**
         * This is the only code in the interface. A new method needs the next offset, used the
         * same way in both Proxy and Stub.
         */
        static final int TRANSACTION_back = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Works like IAidlService.Stub.setDefaultImpl: only one call is allowed, a later call
         * throws, and null returns false.
         */
        public static boolean setDefaultImpl(ICallback impl) {
            if (ICallback.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                ICallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ICallback getDefaultImpl() {
            return ICallback.Stub.Proxy.sDefaultImpl;
        }
    }
}
