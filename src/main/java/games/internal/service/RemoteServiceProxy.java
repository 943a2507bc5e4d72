/*
 * Client side of a Binder interface: subclasses build a request with newParcel, which writes the
 * interface token first, then send it with one of the two transact helpers.
 */
package games.internal.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteServiceProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteServiceProxy(IBinder remote, String interfaceDescriptor) {
        this.remote = remote;
        this.descriptor = interfaceDescriptor;
    }

    public IBinder asBinder() { return remote; }

    protected final Parcel newParcel() {
        Parcel p = Parcel.obtain();
        p.writeInterfaceToken(descriptor);
        return p;
    }

    /**
     * Returns the reply, which the caller then reads and recycles. The request parcel is recycled
     * in every case, and the reply is recycled as well if a RuntimeException escapes.
     */
    protected final Parcel transactAndReadReply(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    /**
     * For calls with no return data: readException rethrows any exception sent back, and both
     * parcels are recycled in every case.
     */
    protected final void transactAndRecycle(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
