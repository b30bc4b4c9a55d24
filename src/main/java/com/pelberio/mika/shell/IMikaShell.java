package com.pelberio.mika.shell;

/**
 * The privileged phone helper's binder interface, written out as the aidl tool would generate it (the
 * build has no aidl step). The helper runs as the shell user, started over wireless debugging, and hands
 * its binder to the app (HelperHub.offer); the app calls it for what an app cannot do itself: the helper's
 * own identity (uid, pid), tasks and displays, users and packages, a page's devtools socket, and shell
 * commands.
 */
public interface IMikaShell extends android.os.IInterface {
    String DESCRIPTOR = "com.pelberio.mika.shell.IMikaShell";

    int[] identity() throws android.os.RemoteException;
    android.os.ParcelFileDescriptor openDevtoolsSocket(String endpoint) throws android.os.RemoteException;
    android.os.Bundle appCopyUsers() throws android.os.RemoteException;
    String listUsers() throws android.os.RemoteException;
    String listPackages(int userId) throws android.os.RemoteException;
    int uid() throws android.os.RemoteException;
    String packageOfTask(int taskId) throws android.os.RemoteException;
    int[] otherUserIds() throws android.os.RemoteException;
    int topTaskId(int displayId) throws android.os.RemoteException;
    String topActivity(int displayId) throws android.os.RemoteException;
    int displayOfTask(int taskId) throws android.os.RemoteException;
    String exec(String command) throws android.os.RemoteException;

    /** The helper's side: implement the methods and hand [asBinder] to the app. */
    abstract class Stub extends android.os.Binder implements IMikaShell {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMikaShell asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMikaShell) return (IMikaShell) local;
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_identity: {
                    data.enforceInterface(DESCRIPTOR);
                    int[] _result = this.identity();
                    reply.writeNoException();
                    reply.writeIntArray(_result);
                    return true;
                }
                case TRANSACTION_openDevtoolsSocket: {
                    data.enforceInterface(DESCRIPTOR);
                    String endpoint = data.readString();
                    android.os.ParcelFileDescriptor _result = this.openDevtoolsSocket(endpoint);
                    reply.writeNoException();
                    if (_result != null) { reply.writeInt(1); _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_appCopyUsers: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Bundle _result = this.appCopyUsers();
                    reply.writeNoException();
                    if (_result != null) { reply.writeInt(1); _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_listUsers: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.listUsers();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_listPackages: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    String _result = this.listPackages(userId);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_uid: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.uid();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_packageOfTask: {
                    data.enforceInterface(DESCRIPTOR);
                    int taskId = data.readInt();
                    String _result = this.packageOfTask(taskId);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_otherUserIds: {
                    data.enforceInterface(DESCRIPTOR);
                    int[] _result = this.otherUserIds();
                    reply.writeNoException();
                    reply.writeIntArray(_result);
                    return true;
                }
                case TRANSACTION_topTaskId: {
                    data.enforceInterface(DESCRIPTOR);
                    int displayId = data.readInt();
                    int _result = this.topTaskId(displayId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_topActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    int displayId = data.readInt();
                    String _result = this.topActivity(displayId);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_displayOfTask: {
                    data.enforceInterface(DESCRIPTOR);
                    int taskId = data.readInt();
                    int _result = this.displayOfTask(taskId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_exec: {
                    data.enforceInterface(DESCRIPTOR);
                    String command = data.readString();
                    String _result = this.exec(command);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final int TRANSACTION_identity = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_openDevtoolsSocket = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_appCopyUsers = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_listUsers = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_listPackages = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_uid = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_packageOfTask = android.os.IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_otherUserIds = android.os.IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_topTaskId = android.os.IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_topActivity = android.os.IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_displayOfTask = android.os.IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_exec = android.os.IBinder.FIRST_CALL_TRANSACTION + 11;

        private static class Proxy implements IMikaShell {
            private final android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public int[] identity() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_identity, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createIntArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public android.os.ParcelFileDescriptor openDevtoolsSocket(String endpoint) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.ParcelFileDescriptor _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endpoint);
                    remote.transact(Stub.TRANSACTION_openDevtoolsSocket, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0 ? android.os.ParcelFileDescriptor.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public android.os.Bundle appCopyUsers() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_appCopyUsers, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0 ? android.os.Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String listUsers() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_listUsers, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String listPackages(int userId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    remote.transact(Stub.TRANSACTION_listPackages, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int uid() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_uid, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String packageOfTask(int taskId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(taskId);
                    remote.transact(Stub.TRANSACTION_packageOfTask, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int[] otherUserIds() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_otherUserIds, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createIntArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int topTaskId(int displayId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(displayId);
                    remote.transact(Stub.TRANSACTION_topTaskId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String topActivity(int displayId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(displayId);
                    remote.transact(Stub.TRANSACTION_topActivity, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int displayOfTask(int taskId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(taskId);
                    remote.transact(Stub.TRANSACTION_displayOfTask, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String exec(String command) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    remote.transact(Stub.TRANSACTION_exec, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }
    }
}
