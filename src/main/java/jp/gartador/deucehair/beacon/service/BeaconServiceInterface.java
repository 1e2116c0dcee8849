/*
 * Binder plumbing that lets a client, possibly in another process, register and unregister a
 * BeaconServiceCallback with the scanning service. The Proxy flattens the callback to its binder
 * and sends it in a one-way transaction. The Stub reads the binder back, rewraps it with
 * BeaconServiceCallback.Stub.asInterface and dispatches to registerCallback or unregisterCallback,
 * which the service implements. Both sides must keep the same two transaction codes and the same
 * token-then-binder order.
 */
package jp.gartador.deucehair.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconServiceInterface extends IInterface {

    public static abstract class Stub extends Binder implements BeaconServiceInterface {
        private static final String DESCRIPTOR ="jp.gartador.deucehair.beacon.service.iBeaconServiceInterface";
        public Stub(){
            this.attachInterface(this,DESCRIPTOR);
        }
        /**
         * Works like the callback stub's lookup: null in gives null out, a same-process object is
         * returned directly, and anything else gets a Proxy.
         */
        public static BeaconServiceInterface asInterface(IBinder binder){
            if ((binder == null)) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof BeaconServiceInterface))) {
                return ((BeaconServiceInterface) iin);
            }
            return new Proxy(binder);
        }
        public IBinder asBinder(){
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException  {
          switch (code)
          {
              case INTERFACE_TRANSACTION:
              {
                  reply.writeString(DESCRIPTOR);
                  return true;
              }
              case TRANSACTION_registerCallback:
              {
                  data.enforceInterface(DESCRIPTOR);
                  BeaconServiceCallback _arg0;
                  // A null binder in the parcel arrives here as a null callback, since asInterface
                  // maps null to null.
                  _arg0=BeaconServiceCallback.Stub.asInterface(data.readStrongBinder());
                  this.registerCallback(_arg0);
                  return true;
              }
              case TRANSACTION_unregisterCallback:
              {
                  data.enforceInterface(DESCRIPTOR);
                  BeaconServiceCallback _arg0;
                  // The binder is wrapped afresh, so matching it against the earlier registration
                  // is left to the implementation of unregisterCallback.
                  _arg0=BeaconServiceCallback.Stub.asInterface(data.readStrongBinder());
                  this.unregisterCallback(_arg0);
                  return true;
              }
          }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements BeaconServiceInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void registerCallback(BeaconServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing on the sending
                    // side.
                    _data.writeStrongBinder((((callback
                            != null)) ? (callback.asBinder()) : (null)));
                    // Because the call is one-way it returns at once, and the caller cannot learn
                    // whether registration succeeded.
                    remote.transact(TRANSACTION_registerCallback, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();

                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void unregisterCallback(BeaconServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback
                            != null)) ? (callback.asBinder()) : (null)));
                    remote.transact(TRANSACTION_unregisterCallback, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();

                }

            }
        }

        /**
         * These codes must match between Proxy and onTransact: register is the first code and
         * unregister the second.
         */
        static final int TRANSACTION_registerCallback= (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public void registerCallback(BeaconServiceCallback callback) throws RemoteException;
    public void unregisterCallback(BeaconServiceCallback callback) throws RemoteException;
}
