/*
 * Defines a Binder IPC contract for a bookmark service, together with both ends of it. A
 * caller-side proxy packs each method's arguments into a Parcel and sends it under a numbered
 * code. The service-side Stub's onTransact unpacks the same values and calls the implementing
 * method. The reply Parcel carries back either an exception or the result. Both ends share
 * DESCRIPTOR as the interface token and the TRANSACTION_ constants as method codes, so the write
 * order in each proxy method must match the read order in its switch case. Default supplies a
 * do-nothing implementation.
 */
package com.obnomex.p4p.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because, through the proxy, a call crosses the Binder
 * transport and can fail there or in the remote implementation.
 */
public interface ICloudBookmarksServiceInterface extends IInterface {

    /**
     * Service-side base class: a subclass implements the ten methods, and Binder delivers each
     * incoming call to onTransact, which dispatches on the transaction code.
     */
    public static abstract class Stub extends Binder implements ICloudBookmarksServiceInterface {

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface on it returns the stub
            // itself. Without this, asInterface would wrap even a same-process stub in a proxy,
            // and every call would be marshalled through Parcels.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder's local interface is this type, it returns
         * that object directly, so the call is an ordinary method call. Any other binder is
         * wrapped in a BookmarkServiceProxy that marshals every call.
         */
        public static ICloudBookmarksServiceInterface asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test keeps a local interface registered under the same descriptor but
            // of another type from failing the cast; such a binder is proxied instead.
            if (localInterface != null && (localInterface instanceof ICloudBookmarksServiceInterface))
                return (ICloudBookmarksServiceInterface) localInterface;
            return new BookmarkServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user codes, FIRST_CALL_TRANSACTION through LAST_CALL_TRANSACTION, carry the
            // token from writeInterfaceToken. enforceInterface reads that token and throws
            // SecurityException if it differs from DESCRIPTOR. INTERFACE_TRANSACTION lies outside
            // that range, so it skips the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
                data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers a descriptor query from Binder with DESCRIPTOR itself, with no
                    // exception marker.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_setBookmark: {
                    // Java evaluates arguments left to right, so the reads run int, int, long,
                    // int, matching the proxy's writes of bookId, rawPageIdx, creationTime and
                    // version. Reading the long as an int, or swapping two reads, would shift
                    // every later value.
                    setBookmark(data.readInt(), data.readInt(), data.readLong(), data.readInt());
                    // The no-exception marker must precede any result, because the proxy's
                    // readException consumes it before reading a return value.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unsetBookmark: {
                    unsetBookmark(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasBookmark: {
                    boolean hasBookmark = hasBookmark(data.readInt(), data.readInt());
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; the proxy treats any
                    // nonzero value as true.
                    reply.writeInt(hasBookmark ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setAvBookmark: {
                    // The label is read as a string after the two ints; a null label written by
                    // the proxy comes back as null.
                    setAvBookmark(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unsetAvBookmark: {
                    unsetAvBookmark(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasAvBookmark: {
                    boolean hasBookmark = hasAvBookmark(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(hasBookmark ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setLastReadPage: {
                    setLastReadPage(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getLastReadRawPageIdx: {
                    // The index is written after the marker, so a caller reads the marker first
                    // and then this int.
                    int rawPageIdx = getLastReadRawPageIdx(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(rawPageIdx);
                    return true;
                }
                case TRANSACTION_addCustomBookmark: {
                    // A null result from the implementation survives the trip and reaches the
                    // caller as null.
                    String ret = addCustomBookmark(data.readString());
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case TRANSACTION_synchronize: {
                    // No arguments are read, since the proxy writes only the interface token for
                    // this call.
                    synchronize();
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes outside this switch fall back to Binder's own handling, which returns
                    // false for codes it does not recognise.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Caller-side implementation used for a binder with no local interface of this type. It
         * holds only the remote binder and turns each method into one synchronous transaction.
         */
        private static class BookmarkServiceProxy implements ICloudBookmarksServiceInterface {
            private IBinder remote;

            BookmarkServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than the proxy, so callers can pass it on or
                // watch it with linkToDeath.
                return this.remote;
            }

            @Override
            public void setBookmark(int bookId, int rawPageIdx, long creationTime, int version) throws RemoteException {
                // Both parcels come from Parcel's pool and go back to it in the finally block,
                // whether the transaction returns or throws.
                Parcel parcelData = Parcel.obtain(), parcelReply = Parcel.obtain();
                try {
                    // The token goes first, because onTransact checks it before reading any
                    // argument.
                    parcelData.writeInterfaceToken(DESCRIPTOR);
                    parcelData.writeInt(bookId);
                    parcelData.writeInt(rawPageIdx);
                    parcelData.writeLong(creationTime);
                    parcelData.writeInt(version);
                    // Flag 0 makes a two-way call: this thread blocks until the service's
                    // onTransact has filled parcelReply.
                    this.remote.transact(TRANSACTION_setBookmark, parcelData, parcelReply, 0);
                    // Rethrows an exception the service wrote into the reply. On success it only
                    // consumes the no-exception marker.
                    parcelReply.readException();

                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }
            }

            @Override
            public void unsetBookmark(int bookId, int rawPageIdx) throws RemoteException {
                Parcel parcelData = Parcel.obtain(), parcelReply = Parcel.obtain();
                try {
                    parcelData.writeInterfaceToken(DESCRIPTOR);
                    parcelData.writeInt(bookId);
                    parcelData.writeInt(rawPageIdx);
                    this.remote.transact(TRANSACTION_unsetBookmark, parcelData, parcelReply, 0);
                    parcelReply.readException();

                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }

            }

            @Override
            public boolean hasBookmark(int bookId, int rawPageIdx) throws RemoteException {
                Parcel parcelData = Parcel.obtain(), parcelReply = Parcel.obtain();
                try {
                    parcelData.writeInterfaceToken(DESCRIPTOR);
                    parcelData.writeInt(bookId);
                    parcelData.writeInt(rawPageIdx);
                    this.remote.transact(TRANSACTION_hasBookmark, parcelData, parcelReply, 0);
                    parcelReply.readException();
                    // Nonzero means true, matching the 1/0 encoding written by onTransact.
                    return (parcelReply.readInt() != 0) ? true : false;

                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }

            }

            @Override
            public void setAvBookmark(int bookId, int rawPageIdx, String bookmarkLabel) throws RemoteException {
                Parcel parcelData = Parcel.obtain(), parcelReply = Parcel.obtain();
                try {
                    parcelData.writeInterfaceToken(DESCRIPTOR);
                    parcelData.writeInt(bookId);
                    parcelData.writeInt(rawPageIdx);
                    // The label follows the two ints, the same position at which onTransact reads
                    // it.
                    parcelData.writeString(bookmarkLabel);
                    this.remote.transact(TRANSACTION_setAvBookmark, parcelData, parcelReply, 0);
                    parcelReply.readException();

                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }

            }

            @Override
            public void unsetAvBookmark(int bookId, int rawPageIdx, String bookmarkLabel) throws RemoteException {
                Parcel parcelData = Parcel.obtain(), parcelReply = Parcel.obtain();
                try {
                    parcelData.writeInterfaceToken(DESCRIPTOR);
                    parcelData.writeInt(bookId);
                    parcelData.writeInt(rawPageIdx);
                    parcelData.writeString(bookmarkLabel);
                    this.remote.transact(TRANSACTION_unsetAvBookmark, parcelData, parcelReply, 0);
                    parcelReply.readException();

                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }

            }

            @Override
            public boolean hasAvBookmark(int bookId, int rawPageIdx, String bookmarkLabel) throws RemoteException {
                Parcel parcelData = Parcel.obtain(), parcelReply = Parcel.obtain();
                try {
                    parcelData.writeInterfaceToken(DESCRIPTOR);
                    parcelData.writeInt(bookId);
                    parcelData.writeInt(rawPageIdx);
                    parcelData.writeString(bookmarkLabel);
                    this.remote.transact(TRANSACTION_hasAvBookmark, parcelData, parcelReply, 0);
                    parcelReply.readException();
                    // Same boolean decoding as hasBookmark; the label is part of the query, so the
                    // same page can give different answers for different labels.
                    return (parcelReply.readInt() != 0) ? true : false;

                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }

            }

            @Override
            public void setLastReadPage(int bookId, int rawPageIdx) throws RemoteException {
                Parcel parcelData = Parcel.obtain(), parcelReply = Parcel.obtain();
                try {
                    parcelData.writeInterfaceToken(DESCRIPTOR);
                    parcelData.writeInt(bookId);
                    parcelData.writeInt(rawPageIdx);
                    this.remote.transact(TRANSACTION_setLastReadPage, parcelData, parcelReply, 0);
                    parcelReply.readException();

                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }

            }

            @Override
            public int getLastReadRawPageIdx(int bookId) throws RemoteException {
                Parcel parcelData = Parcel.obtain(), parcelReply = Parcel.obtain();
                try {
                    parcelData.writeInterfaceToken(DESCRIPTOR);
                    parcelData.writeInt(bookId);
                    this.remote.transact(TRANSACTION_getLastReadRawPageIdx, parcelData, parcelReply, 0);
                    parcelReply.readException();
                    // Returns whatever int the implementation produced; against a Default
                    // implementation this is 0.
                    return parcelReply.readInt();

                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }

            }

            @Override
            public String addCustomBookmark(String bookmarkLabel) throws RemoteException {
                Parcel parcelData = Parcel.obtain(), parcelReply = Parcel.obtain();
                try {
                    parcelData.writeInterfaceToken(DESCRIPTOR);
                    parcelData.writeString(bookmarkLabel);
                    this.remote.transact(TRANSACTION_addCustomBookmark, parcelData, parcelReply, 0);
                    parcelReply.readException();
                    // The string is read only after readException has confirmed success, so a
                    // failed call throws instead of returning a value.
                    return parcelReply.readString();

                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }

            }

            @Override
            public void synchronize() throws RemoteException {
                Parcel parcelData = Parcel.obtain(), parcelReply = Parcel.obtain();
                try {
                    parcelData.writeInterfaceToken(DESCRIPTOR);
                    // The parcel holds only the interface token, which onTransact still checks
                    // because the code is a user code.
                    this.remote.transact(TRANSACTION_synchronize, parcelData, parcelReply, 0);
                    parcelReply.readException();

                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }
            }
        }

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, from setBookmark at offset 0
         * to synchronize at offset 9. Proxy and stub must share this numbering; reordering it
         * would make a peer built from the old order call the wrong method.
         */
        static final int TRANSACTION_setBookmark = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unsetBookmark = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_hasBookmark = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setAvBookmark = (FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_unsetAvBookmark = (FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_hasAvBookmark = (FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_setLastReadPage = (FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getLastReadRawPageIdx = (FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_addCustomBookmark = (FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_synchronize = (FIRST_CALL_TRANSACTION + 9);

    }

    /**
     * Default no-op implementation of the interface.
     */
    static class Default implements ICloudBookmarksServiceInterface {
        @Override
        public void setBookmark(int bookId, int rawPageNum, long cTime, int version) {
        }

        @Override
        public void unsetBookmark(int bookId, int rawPageNum) {
        }

        @Override
        public boolean hasBookmark(int bookId, int rawPageNum) {
            return false;
        }

        @Override
        public void setAvBookmark(int bookId, int rawPageNum, String bookmarkType) {
        }

        @Override
        public void unsetAvBookmark(int bookId, int rawPageNum, String bookmarkType) {
        }

        @Override
        public boolean hasAvBookmark(int bookId, int rawPageNum, String bookmarkType) {
            return false;
        }

        @Override
        public void setLastReadPage(int bookId, int rawPage) {
        }

        @Override
        public int getLastReadRawPageIdx(int bookId) {
            // With no stored data it answers 0, which a caller cannot tell apart from a real index
            // of 0.
            return 0;
        }

        @Override
        public String addCustomBookmark(String bookmarkType) {
            // A null result here is what a remote caller of addCustomBookmark would also receive
            // from this implementation.
            return null;
        }

        @Override
        public void synchronize() {

        }

        @Override
        public IBinder asBinder() {
            // There is no binder behind this object, so it cannot be sent to another process or
            // recovered through asInterface.
            return null;
        }
    }

    /**
     * Written as the token on every proxy call and checked by enforceInterface; a peer using a
     * different string has every user transaction rejected.
     */
    public static final String DESCRIPTOR = "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface";

    /**
     * The stub passes its arguments straight through in this order: book, page, a long time value,
     * then version.
     */
    public void setBookmark(int bookId, int rawPageNum, long cTime, int version) throws RemoteException;

    public void unsetBookmark(int bookId, int rawPageNum) throws RemoteException;

    public boolean hasBookmark(int bookId, int rawPageNum) throws RemoteException;

    /**
     * The string distinguishes bookmarks on the same page, and hasAvBookmark and unsetAvBookmark
     * take the same three values to address one of them.
     */
    public void setAvBookmark(int bookId, int rawPageNum, String bookmarkType) throws RemoteException;

    public void unsetAvBookmark(int bookId, int rawPageNum, String bookmarkType) throws RemoteException;

    public boolean hasAvBookmark(int bookId, int rawPageNum, String bookmarkType) throws RemoteException;

    /**
     * Takes the same book and page pair as setBookmark; getLastReadRawPageIdx reads back per book,
     * taking only the book id.
     */
    public void setLastReadPage(int bookId, int rawPage) throws RemoteException;

    public int getLastReadRawPageIdx(int bookId) throws RemoteException;

    public String addCustomBookmark(String bookmarkType) throws RemoteException;

    /**
     * Carries no data either way; any failure reaches the caller only as an exception from
     * readException.
     */
    public void synchronize() throws RemoteException;
}
