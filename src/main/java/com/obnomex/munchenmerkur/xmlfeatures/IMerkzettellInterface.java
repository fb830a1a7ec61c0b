/*
 * Defines a Binder contract for bookmark and article read-state calls between processes, with both
 * ends of the wire format. Stub is the receiving side: onTransact checks the interface token,
 * reads the arguments from the Parcel in a fixed order, calls the matching abstract method and
 * writes the result back as an int. MerkzettellProxy is the calling side and writes the same
 * arguments in the same order under the same transaction code. Any change to argument order, types
 * or codes must be made on both sides together. Default answers false to every call and has no
 * binder.
 */
package com.obnomex.munchenmerkur.xmlfeatures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the remote bookmark service.
 */
public interface IMerkzettellInterface extends IInterface {
    /**
     * Interface token: each proxy call writes it first, onTransact enforces it for call codes, and
     * asInterface uses it to find a local implementation, so both processes must use exactly this
     * string.
     */
    String DESCRIPTOR = "com.obnomex.munchenmerkur.xmlfeatures.IMerkzettellInterface";

    /**
     * Parameter order here is the wire order: string, int, int, long; the boolean result crosses
     * the Binder as 1 or 0.
     */
    public boolean addMerk(String title, int type, int pageNr, long timestamp) throws RemoteException;

    public boolean removeMerk(String title, int pageNr) throws RemoteException;

    public boolean hasMerk(int type, int pageNr, String resourcePath) throws RemoteException;

    public boolean isArticleRead(String title) throws RemoteException;

    public boolean markArticleRead(String guidId, int type) throws RemoteException;

    public boolean markArticleUnread(String guidId, int type) throws RemoteException;

    /**
     * Server-side base class: a service subclasses it and implements the six methods, and the
     * constructor registers this object under DESCRIPTOR so that asInterface in the same process
     * finds it.
     */
    abstract class Stub extends Binder implements IMerkzettellInterface {
        public Stub() {
            this.attachInterface(this, IMerkzettellInterface.DESCRIPTOR);
        }

        /**
         * Turns a raw binder into the interface: null gives null, an object in the same process is
         * returned as is so calls skip parceling, and any other binder is wrapped in a proxy that
         * sends each call as a transaction.
         */
        public static IMerkzettellInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj
                    .queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMerkzettellInterface))) {
                return ((IMerkzettellInterface) iin);
            }
            return new MerkzettellProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads the arguments in exactly the order the matching proxy method wrote them
         * and then writes a no-exception header before the result, which the proxy expects in that
         * order; codes not handled here go to Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // every call transaction carries the interface token
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // The token comes first in the parcel, so it has to be read before any argument;
                // if it does not match DESCRIPTOR, enforceInterface throws a SecurityException.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // INTERFACE_TRANSACTION falls outside the call range, so no token is checked for
                // it; it simply answers with the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addMerk: {
                    java.lang.String _arg0;
                    _arg0 = data.readString();

                    int _arg1;
                    _arg1 = data.readInt();
                    
                    int _arg2;
                    _arg2 = data.readInt();
                    
                    long _arg3;
                    _arg3 = data.readLong();
                    // Reads string, int, int, long, the same order as the proxy's addMerk writes.
                    boolean _result = this.addMerk(_arg0, _arg1, _arg2, _arg3);
                    // The no-exception header has to come before the result because the proxy
                    // calls readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_removeMerk: {
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _result = this.removeMerk(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_hasMerk : {
                    int _arg0;
                    _arg0 = data.readInt();
                    
                    int _arg1;
                    _arg1 = data.readInt();
                    
                    String _arg2;
                    // Unlike addMerk, the string is last here, after the two ints, matching the
                    // proxy's hasMerk.
                    _arg2 = data.readString();

                    boolean _result = this.hasMerk(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(((_result==true) ? (1) : (0)));
                    return (true);
                }
                case TRANSACTION_isArticleRead : {
                    String _arg0;
                    _arg0 = data.readString();

                    boolean _result = this.isArticleRead(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result==true) ? (1) : (0))); 
                    return (true);
                }
                case TRANSACTION_markArticleRead : {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    
                    boolean _result = this.markArticleRead(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result==true) ? (1) : (0))); 
                    return (true);
                }
                case TRANSACTION_markArticleUnread : {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    
                    boolean _result = this.markArticleUnread(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result==true) ? (1) : (0))); 
                    return (true);
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class MerkzettellProxy implements IMerkzettellInterface {
            private IBinder mRemote;

            MerkzettellProxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public boolean addMerk(String title, int type, int pageNr, long timestamp) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(title);
                    _data.writeInt(type);
                    _data.writeInt(pageNr);
                    _data.writeLong(timestamp);
                    // Flags 0 make this a blocking two-way call, so the reply parcel is filled
                    // before transact returns.
                    mRemote.transact(Stub.TRANSACTION_addMerk, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply; it must run
                    // before readInt, since the header comes before the result.
                    _reply.readException();
                    // Any nonzero int counts as true; the stub writes 1 for true and 0 for false.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean removeMerk(String title, int pageNr) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(title);
                    _data.writeInt(pageNr);
                    mRemote.transact(Stub.TRANSACTION_removeMerk, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean hasMerk(int type, int pageNr, String title) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(pageNr);
                    // Writes int, int, string, the order the stub's hasMerk case reads them.
                    _data.writeString(title);

                    mRemote.transact(Stub.TRANSACTION_hasMerk, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean isArticleRead(String pageTitle) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pageTitle);
                    mRemote.transact(Stub.TRANSACTION_isArticleRead, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean markArticleRead(String pageTitle, int type) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pageTitle);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_markArticleRead, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean markArticleUnread(String pageTitle, int type) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pageTitle);
                    _data.writeInt(type);

                    mRemote.transact(Stub.TRANSACTION_markArticleUnread, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }

        /**
         * Codes are consecutive offsets 0 to 5 from FIRST_CALL_TRANSACTION, so all lie inside the
         * range where onTransact enforces the token; proxy and stub both use these constants, so
         * renumbering one changes the protocol for both.
         */
        static final int TRANSACTION_addMerk = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_removeMerk = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_hasMerk = (IBinder.FIRST_CALL_TRANSACTION + 2);


        static final int TRANSACTION_isArticleRead = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_markArticleRead = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_markArticleUnread = (IBinder.FIRST_CALL_TRANSACTION + 5);
    }

    /**
     * Fallback implementation that reports false for every bookmark and read-state query or change
     * and does nothing else.
     */
    public static class Default implements IMerkzettellInterface {
        @Override
        public boolean 	addMerk(String pageTitle, int type, int pageNr, long timestamp) {
            return false;
        }

        @Override
        public boolean 	removeMerk(String pageTitle, int pageNr) {
            return false;
        }

        @Override
        public boolean 	hasMerk(int type, int pageNr, String pageTitle) {
            return false;
        }

        @Override

        public boolean 	isArticleRead(String pageTitle) {
            return false;
        }

        @Override

        public boolean 	markArticleRead(String pageTitle, int type) {
            return false;
        }

        @Override

        public boolean 	markArticleUnread(String pageTitle, int type) {
            return false;
        }

        @Override
        public IBinder 	asBinder() {
            // With no binder this object cannot be sent to another process.
            return null;
        }
    }
}
