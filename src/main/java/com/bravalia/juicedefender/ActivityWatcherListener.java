/*
 * Binder stub for the "android.app.IActivityWatcher" interface that turns incoming transactions
 * into the start() and stop() callbacks left to subclasses. Transaction 1 reads and discards an
 * int before calling start(). Transaction 2 reads and discards a string before calling stop().
 */
package com.bravalia.juicedefender;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public abstract class ActivityWatcherListener extends Binder implements
        RemoteCallback {
    public ActivityWatcherListener() {
        // Registering the descriptor lets queryLocalInterface return this object to callers in the
        // same process.
        attachInterface(this, "android.app.IActivityWatcher");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface("android.app.IActivityWatcher");
                data.readInt();
                start();
                return true;
            case 2:
                data.enforceInterface("android.app.IActivityWatcher");
                data.readString();
                stop();
                return true;
            case INTERFACE_TRANSACTION:
                reply.writeString("android.app.IActivityWatcher");
                return true;
            default:
                // Unknown codes fall back to Binder's default handling, which returns false for
                // them.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
