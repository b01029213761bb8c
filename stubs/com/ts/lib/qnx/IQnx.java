package com.ts.lib.qnx;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the car's QNX service interface (com.ts.qnxapp), in the shape AIDL generates:
 * the methods the launcher calls, a Stub for the service side and a Proxy for the client side.
 */
public interface IQnx extends IInterface {
    String DESCRIPTOR = "com.ts.lib.qnx.IQnx";

    int registerCallback(int channel, int arg, IQnxCallBack cb) throws RemoteException;

    Bundle receiveMessage(int channel, int what, String text, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IQnx {
        static final int REGISTER = FIRST_CALL_TRANSACTION, RECEIVE = FIRST_CALL_TRANSACTION + 1;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IQnx asInterface(IBinder b) {
            if (b == null) return null;
            IInterface local = b.queryLocalInterface(DESCRIPTOR);
            return local instanceof IQnx ? (IQnx) local : new Proxy(b);
        }

        @Override public IBinder asBinder() { return this; }

        @Override protected boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
            if (code != REGISTER && code != RECEIVE) return super.onTransact(code, in, out, flags);
            in.enforceInterface(DESCRIPTOR);
            if (code == REGISTER) {
                int r = registerCallback(in.readInt(), in.readInt(), IQnxCallBack.Stub.asInterface(in.readStrongBinder()));
                out.writeNoException();
                out.writeInt(r);
            } else {
                Bundle r = receiveMessage(in.readInt(), in.readInt(), in.readString(), in.readBundle(getClass().getClassLoader()));
                out.writeNoException();
                out.writeBundle(r);
            }
            return true;
        }

        private static final class Proxy implements IQnx {
            private final IBinder remote;

            Proxy(IBinder remote) { this.remote = remote; }

            @Override public IBinder asBinder() { return remote; }

            @Override public int registerCallback(int channel, int arg, IQnxCallBack cb) throws RemoteException {
                Parcel in = Parcel.obtain(), out = Parcel.obtain();
                try {
                    in.writeInterfaceToken(DESCRIPTOR);
                    in.writeInt(channel);
                    in.writeInt(arg);
                    in.writeStrongBinder(cb == null ? null : cb.asBinder());
                    remote.transact(REGISTER, in, out, 0);
                    out.readException();
                    return out.readInt();
                } finally { in.recycle(); out.recycle(); }
            }

            @Override public Bundle receiveMessage(int channel, int what, String text, Bundle data) throws RemoteException {
                Parcel in = Parcel.obtain(), out = Parcel.obtain();
                try {
                    in.writeInterfaceToken(DESCRIPTOR);
                    in.writeInt(channel);
                    in.writeInt(what);
                    in.writeString(text);
                    in.writeBundle(data);
                    remote.transact(RECEIVE, in, out, 0);
                    out.readException();
                    return out.readBundle(getClass().getClassLoader());
                } finally { in.recycle(); out.recycle(); }
            }
        }
    }
}
