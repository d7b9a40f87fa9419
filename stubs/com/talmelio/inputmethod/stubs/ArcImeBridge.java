package com.talmelio.inputmethod.stubs;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's native "arc_ime" binder service, the native input method bridge, which these machines
 * lack. It records what Android tells it, types the characters of a US layout for the key-downs it gets, and calls
 * Android's callback (codes 1-7) as the native input method does when it edits the field or shows its keyboard.
 */
public class ArcImeBridge extends Binder {

    /** Characters of a US layout by evdev scan code, without and with Shift; 0 where a key types none. */
    private static final String US_KEYS =
            "\0\0" + "1234567890-=" + "\0\0" + "qwertyuiop[]" + "\0\0" + "asdfghjkl;'`" + "\0\\" + "zxcvbnm,./";
    private static final String US_SHIFTED_KEYS =
            "\0\0" + "!@#$%^&*()_+" + "\0\0" + "QWERTYUIOP{}" + "\0\0" + "ASDFGHJKL:\"~" + "\0|" + "ZXCVBNM<>?";
    private static final int SCAN_SPACE = 57;

    public IBinder callback;
    /** Last text input type and flags (FIRST_CALL+1); -1 until one arrives. */
    public int type = -1;
    public int typeFlags;
    /** Last cursor rect, from FIRST_CALL+2 or FIRST_CALL+6. */
    public final Rect cursorRect = new Rect();
    /** Last surrounding text (FIRST_CALL+6) with its range and selection in the field. */
    public String surroundingText;
    public int rangeStart, rangeEnd, selectionStart, selectionEnd;
    /** Key events received (FIRST_CALL+3), each as sent: pressed, vkey, shift, ctrl, alt, caps, scan code, 0, repeat. */
    public final List<int[]> keyEvents = new ArrayList<>();
    public int showRequests;
    /** Height in pixels of the keyboard that a show request brings up along the bottom of the screen. */
    public int keyboardHeight = 300;

    /** Registers this service as "arc_ime", as the native daemon does. */
    public static ArcImeBridge register() {
        ArcImeBridge bridge = new ArcImeBridge();
        ServiceManager.addService("arc_ime", bridge);
        return bridge;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code - FIRST_CALL_TRANSACTION) {
            case 0:
                callback = data.readStrongBinder();
                return true;
            case 1:
                type = data.readInt();
                data.readInt();
                typeFlags = data.readInt();
                if (type == 0) keyboardAppearance(new Rect(), false);
                return true;
            case 2:
                cursorRect.set(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                return true;
            case 3: {
                int[] event = new int[9];
                for (int i = 0; i < event.length; i++) event[i] = data.readInt();
                keyEvents.add(event);
                if (event[0] == 0) return true;
                char typed = usCharacter(event[6], event[2] != 0, event[5] != 0);
                boolean handled = typed != 0 && event[3] == 0 && event[4] == 0;
                if (handled) commitText(String.valueOf(typed), 1);
                reply.writeInt(handled ? 1 : 0);
                return true;
            }
            case 5: {
                showRequests++;
                DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
                keyboardAppearance(new Rect(0, screen.heightPixels - keyboardHeight,
                        screen.widthPixels, screen.heightPixels), true);
                return true;
            }
            case 6:
                cursorRect.set(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                rangeStart = data.readInt();
                rangeEnd = data.readInt();
                surroundingText = data.readString();
                selectionStart = data.readInt();
                selectionEnd = data.readInt();
                return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    private static char usCharacter(int scanCode, boolean shift, boolean capsLock) {
        if (scanCode == SCAN_SPACE) return ' ';
        if (scanCode <= 0 || scanCode >= US_KEYS.length()) return 0;
        char plain = US_KEYS.charAt(scanCode);
        boolean shifted = Character.isLetter(plain) ? shift != capsLock : shift;
        return shifted ? US_SHIFTED_KEYS.charAt(scanCode) : plain;
    }

    public void commitText(String text, int newCursorPosition) throws RemoteException {
        send(1, text, newCursorPosition);
    }

    /** Composes text; spans are triples of ints, range is {start, end} or null. */
    public void setComposingText(String text, int[] spans, int[] range) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeString(text);
        data.writeInt(spans.length / 3);
        for (int value : spans) data.writeInt(value);
        data.writeInt(range != null ? 1 : 0);
        if (range != null) {
            data.writeInt(range[0]);
            data.writeInt(range[1]);
        }
        transact(2, data);
    }

    public void finishComposingText() throws RemoteException {
        send(3);
    }

    public void deleteSurroundingText(long before, long after) throws RemoteException {
        send(4, before, after);
    }

    public void setSelection(int start, int end) throws RemoteException {
        send(5, start, end);
    }

    public void setComposingRegion(int start, int end) throws RemoteException {
        send(6, start, end);
    }

    /** OnKeyboardAppearance: the native keyboard's bounds on screen, and whether it is available. */
    public void keyboardAppearance(Rect bounds, boolean available) throws RemoteException {
        send(7, bounds.left, bounds.top, bounds.right, bounds.bottom, available ? 1 : 0);
    }

    private void send(int code, Object... values) throws RemoteException {
        Parcel data = Parcel.obtain();
        for (Object value : values) {
            if (value instanceof String) data.writeString((String) value);
            else if (value instanceof Long) data.writeLong((Long) value);
            else data.writeInt((Integer) value);
        }
        transact(code, data);
    }

    private void transact(int code, Parcel data) throws RemoteException {
        try {
            if (callback != null) callback.transact(code, data, null, FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
