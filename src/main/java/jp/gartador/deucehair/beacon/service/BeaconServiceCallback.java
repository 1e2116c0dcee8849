/*
 * Binder plumbing for a one-way callback that carries one beacon sighting across processes:
 * identifier, major, minor, signal strength and power. A caller holds a Proxy, which writes the
 * interface token and the five values into a Parcel and sends a one-way transaction. The receiving
 * Stub checks the token, reads the values back in the same order and calls its own
 * onBeaconReceived. The write order in Proxy and the read order in onTransact must match exactly.
 */
package jp.gartador.deucehair.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * iBeaconスキャンサービスが受信したiBeaconの情報を受け取るコールバック．
 */

public interface BeaconServiceCallback extends IInterface {

    /**
     * Receivers subclass this and supply onBeaconReceived. Attaching the descriptor in the
     * constructor lets same-process lookups return the object itself.
     */
    public static abstract class Stub extends Binder implements BeaconServiceCallback {
        private static final String DESCRIPTOR ="jp.gartador.deucehair.beacon.service.iBeaconServiceCallback";
        public Stub(){
            this.attachInterface(this,DESCRIPTOR);
        }
        /**
         * A null binder gives null, an object living in this process comes back as is, and any
         * other binder is wrapped in a Proxy that marshals calls.
         */
        public static BeaconServiceCallback asInterface(IBinder binder){
            if ((binder == null)) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof BeaconServiceCallback))) {
                return ((BeaconServiceCallback) iin);
            }
            return new Proxy(binder);
        }
        public IBinder asBinder(){
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code)
            {
                // Answers the standard descriptor query so the framework can confirm which
                // interface this binder implements.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onBeaconReceived:
                {
                    // Throws SecurityException when the token written by the caller names a
                    // different interface.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    this.onBeaconReceived(_arg0,_arg1,_arg2,_arg3, _arg4);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements BeaconServiceCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onBeaconReceived(String uuid,String major,String minor,int rssi,int txpower) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(uuid);
                    _data.writeString(major);
                    _data.writeString(minor);
                    _data.writeInt(rssi);
                    _data.writeInt(txpower);
                    // FLAG_ONEWAY returns without waiting and with no reply parcel, so failures on
                    // the receiving side never reach the sender.
                    remote.transact(TRANSACTION_onBeaconReceived, _data, null,
                        FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even when transact
                    // throws.
                    _data.recycle();

                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }

        /**
         * The only call code. Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_onBeaconReceived = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onBeaconReceived(String uuid,String major,String minor,int rssi,int txpower) throws RemoteException;

}
