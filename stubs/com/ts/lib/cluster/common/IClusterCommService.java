package com.ts.lib.cluster.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Stand-in for the car's cluster service interface (com.ts.appservice.cluster), in the shape AIDL generates. */
public interface IClusterCommService extends IInterface {
    String DESCRIPTOR = "com.ts.lib.cluster.common.IClusterCommService";

    Bundle requestCacheData(int type, int arg) throws RemoteException;

    abstract class Stub extends Binder implements IClusterCommService {
        static final int REQUEST_CACHE = FIRST_CALL_TRANSACTION;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IClusterCommService asInterface(IBinder b) {
            if (b == null) return null;
            IInterface local = b.queryLocalInterface(DESCRIPTOR);
            return local instanceof IClusterCommService ? (IClusterCommService) local : new Proxy(b);
        }

        @Override public IBinder asBinder() { return this; }

        @Override protected boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
            if (code != REQUEST_CACHE) return super.onTransact(code, in, out, flags);
            in.enforceInterface(DESCRIPTOR);
            Bundle r = requestCacheData(in.readInt(), in.readInt());
            out.writeNoException();
            out.writeBundle(r);
            return true;
        }

        private static final class Proxy implements IClusterCommService {
            private final IBinder remote;

            Proxy(IBinder remote) { this.remote = remote; }

            @Override public IBinder asBinder() { return remote; }

            @Override public Bundle requestCacheData(int type, int arg) throws RemoteException {
                Parcel in = Parcel.obtain(), out = Parcel.obtain();
                try {
                    in.writeInterfaceToken(DESCRIPTOR);
                    in.writeInt(type);
                    in.writeInt(arg);
                    remote.transact(REQUEST_CACHE, in, out, 0);
                    out.readException();
                    return out.readBundle(getClass().getClassLoader());
                } finally { in.recycle(); out.recycle(); }
            }
        }
    }
}
