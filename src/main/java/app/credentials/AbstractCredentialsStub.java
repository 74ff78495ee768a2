/*
 * Service-side base for the matching binder interface: the constructor attaches this object under
 * the given descriptor, so queryLocalInterface in the same process returns it without a proxy. For
 * user-range codes, onTransact enforces the caller's interface token, throwing on a mismatch, and
 * then hands the call to dispatchTransaction.
 */
package app.credentials;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AbstractCredentialsStub extends Binder implements IInterface {
    protected AbstractCredentialsStub(String str) {
        this.attachInterface(this, str);
    }

    public IBinder asBinder() {
        return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = false;

        // codes above the user range are handled by Binder itself
        if (code > 16777215) {
            handled = super.onTransact(code, data, reply, flags);
        }
        else {
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        if (handled) {
            return true;
        }

        // System codes that the superclass did not handle also land here, without a token check.
        return this.dispatchTransaction(code, data, reply, flags);
    }

    protected abstract boolean dispatchTransaction(
            int code,
            Parcel data,
            Parcel reply,
            int flags
    );

}
