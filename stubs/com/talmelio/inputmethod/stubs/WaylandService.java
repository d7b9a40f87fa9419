package com.talmelio.inputmethod.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

/**
 * Stand-in for the device's native "Wayland" binder service, which these machines lack. It keeps the native
 * clipboard and the focused native window's offset, and tells Android's clipboard callback of a native copy.
 */
public class WaylandService extends Binder {

    public static final String DESCRIPTOR = "org.chromium.arc.wayland.IWaylandService";

    /** The native clipboard's text. */
    public String clipboard;
    /** The callback that Android registered (txn 31). */
    public IBinder clipboardCallback;
    /** The focused native window's offset, answered to txn 42. */
    public int offsetX;
    public int offsetY;

    /** Registers this service as "Wayland", as the native daemon does. */
    public static WaylandService register() {
        WaylandService service = new WaylandService();
        ServiceManager.addService("Wayland", service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 30: // set the native clipboard text
                data.enforceInterface(DESCRIPTOR);
                clipboard = data.readString();
                reply.writeNoException();
                return true;
            case 31: // register the clipboard callback
                data.enforceInterface(DESCRIPTOR);
                clipboardCallback = data.readStrongBinder();
                reply.writeNoException();
                return true;
            case 42: // the focused window's offset
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeInt(offsetX);
                reply.writeInt(offsetY);
                return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    /** A copy on the native side: the text becomes the native clipboard and goes to the callback (code 1). */
    public void nativeCopy(String text) throws RemoteException {
        clipboard = text;
        if (clipboardCallback == null) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeString(text);
            clipboardCallback.transact(1, data, null, FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
