/*
 * Client-side base for a binder interface: a subclass takes a Parcel already stamped with the
 * descriptor from obtainRequestParcel, writes its arguments, then passes it to transactAndCheck.
 * That method sends it synchronously (flags 0) and rethrows any exception the remote side wrote
 * into the reply.
 */
package app.credentials;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AbstractCredentialsProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected AbstractCredentialsProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    public IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    protected final void transactAndCheck(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            // Recycled in finally, even when transact throws, so the caller must not touch the
            // request after this call.
            data.recycle();
            reply.recycle();
        }
    }
}
