package com.ts.lib.qnx;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Stand-in for the QNX service's callback interface, in the shape AIDL generates (one-way calls). */
public interface IQnxCallBack extends IInterface {
    String DESCRIPTOR = "com.ts.lib.qnx.IQnxCallBack";

    void onMessageChanged(Bundle b) throws RemoteException;

    abstract class Stub extends Binder implements IQnxCallBack {
        static final int MESSAGE = FIRST_CALL_TRANSACTION;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IQnxCallBack asInterface(IBinder b) {
            if (b == null) return null;
            IInterface local = b.queryLocalInterface(DESCRIPTOR);
            return local instanceof IQnxCallBack ? (IQnxCallBack) local : new Proxy(b);
        }

        @Override public IBinder asBinder() { return this; }

        @Override protected boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
            if (code != MESSAGE) return super.onTransact(code, in, out, flags);
            in.enforceInterface(DESCRIPTOR);
            onMessageChanged(in.readBundle(getClass().getClassLoader()));
            return true;
        }

        private static final class Proxy implements IQnxCallBack {
            private final IBinder remote;

            Proxy(IBinder remote) { this.remote = remote; }

            @Override public IBinder asBinder() { return remote; }

            @Override public void onMessageChanged(Bundle b) throws RemoteException {
                Parcel in = Parcel.obtain();
                try {
                    in.writeInterfaceToken(DESCRIPTOR);
                    in.writeBundle(b);
                    remote.transact(MESSAGE, in, null, FLAG_ONEWAY);
                } finally { in.recycle(); }
            }
        }
    }
}
