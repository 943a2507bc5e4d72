/*
 * Service side of a Binder interface: the constructor registers the stub under its descriptor, and
 * onTransact routes incoming calls to dispatchTransaction.
 */
package games.internal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceStub extends Binder implements IInterface {
    protected ServiceStub(String interfaceDescriptor) {
        attachInterface(this, interfaceDescriptor);
    }

    public IBinder asBinder() { return this; }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean consumed;
        // Codes above LAST_CALL_TRANSACTION are system transactions handled by Binder itself. For
        // user codes, enforceInterface first checks the interface token, and any call not consumed
        // falls through to dispatchTransaction.
        if (code > LAST_CALL_TRANSACTION) {
            consumed = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(getInterfaceDescriptor());
            consumed = false;
        }
        if (consumed) {
            return true;
        }
        return dispatchTransaction(code, data, reply, flags);
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }
}
