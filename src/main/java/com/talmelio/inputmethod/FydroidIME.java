package com.talmelio.inputmethod;

import android.app.ActivityTaskManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.HashSet;
import java.util.Set;

/**
 * FydroidIME — External InputMethodService for Fydroid.
 *
 * Responsibilities:
 *   - Sync clipboard between Android and native Linux via the Wayland binder service.
 *   - Forward key events from Android to native Linux via the arc_ime binder
 *     service (IME bridge).
 */
public class FydroidIME extends InputMethodService {

    private static final String TAG = "FydroidIME";

    // Wayland service name
    private static final String WAYLAND_SERVICE_NAME = "Wayland";
    // Wayland service interface descriptor
    private static final String WAYLAND_DESCRIPTOR =
            "org.chromium.arc.wayland.IWaylandService";

    // IME bridge service name
    private static final String IME_SERVICE_NAME = "arc_ime";

    // IME bridge transaction codes
    private static final int TRANSACTION_registerCallback         = IBinder.FIRST_CALL_TRANSACTION;
    /**
     * Bridge transaction codes are offsets from FIRST_CALL_TRANSACTION and must match the bridge's
     * numbering. Offset 4 is not used here.
     */
    private static final int TRANSACTION_onTextInputTypeChanged   = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int TRANSACTION_onCursorRectChanged      = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int TRANSACTION_sendKeyEvent             = IBinder.FIRST_CALL_TRANSACTION + 3;
    private static final int TRANSACTION_showVirtualKeyboard      = IBinder.FIRST_CALL_TRANSACTION + 5;
    private static final int TRANSACTION_onSurroundingTextChanged = IBinder.FIRST_CALL_TRANSACTION + 6;

    // Clipboard callback transaction code
    private static final int CALLBACK_TRANSACTION_onClipboardDataChanged = 1;

    // Text input type mojom values
    private static final int TEXT_TYPE_NONE      = 0;
    private static final int TEXT_TYPE_TEXT      = 1;
    private static final int TEXT_TYPE_PASSWORD  = 2;
    private static final int TEXT_TYPE_EMAIL     = 4;
    private static final int TEXT_TYPE_NUMBER    = 5;
    private static final int TEXT_TYPE_TEL       = 6;
    private static final int TEXT_TYPE_URL       = 7;
    private static final int TEXT_TYPE_DATETIME  = 10;

    // Text input flags mojom values
    private static final int TEXT_INPUT_FLAG_AUTOCAPITALIZE_NONE = 64;
    private static final int TEXT_INPUT_FLAG_AUTOCAPITALIZE_CHARACTERS = 128;
    private static final int TEXT_INPUT_FLAG_AUTOCAPITALIZE_WORDS      = 256;
    private static final int TEXT_INPUT_FLAG_AUTOCAPITALIZE_SENTENCES  = 512;

    /** Transparent input view sized to the native virtual keyboard. */
    private View mPlaceholderView;

    /** Height of the native virtual keyboard in pixels. */
    private int mVkHeightPx;

    // KeyEvent.getScanCode() returns 0 for synthetic/virtual key events.
    // Fallback mapping from Android key codes to Chrome OS vkey (high 16 bits)
    // and Linux evdev scan code (low 16 bits).
    private static final SparseIntArray KEY_TO_CHROME = new SparseIntArray(135);

    static {
        // Each entry packs the Chrome vkey into the high 16 bits and the evdev scan code into the
        // low 16. Example: (65 << 16) | 30 = 4259870, which unpacks to vkey 65 and scan code 30.
        // Keys absent from the table read as 0 in both halves.
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_HOME, (172 << 16) | 172);  //  HOME → VK_BROWSER_HOME, KEY_HOMEPAGE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_BACK, (166 << 16) | 158);  //  BACK → VK_BROWSER_BACK, KEY_BACK
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_0, (48 << 16) | 11);    //  KEYCODE_0 → VK_0, KEY_0
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_1, (49 << 16) | 2);     //  KEYCODE_1 → VK_1, KEY_1
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_2, (50 << 16) | 3);     //  KEYCODE_2 → VK_2, KEY_2
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_3, (51 << 16) | 4);   //  KEYCODE_3 → VK_3, KEY_3
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_4, (52 << 16) | 5);   //  KEYCODE_4 → VK_4, KEY_4
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_5, (53 << 16) | 6);   //  KEYCODE_5 → VK_5, KEY_5
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_6, (54 << 16) | 7);   //  KEYCODE_6 → VK_6, KEY_6
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_7, (55 << 16) | 8);   //  KEYCODE_7 → VK_7, KEY_7
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_8, (56 << 16) | 9);    //  KEYCODE_8 → VK_8, KEY_8
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_9, (57 << 16) | 10);   //  KEYCODE_9 → VK_9, KEY_9
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_DPAD_UP, (38 << 16) | 103);  //  DPAD_UP → VK_UP, KEY_UP
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_DPAD_DOWN, (40 << 16) | 108);  //  DPAD_DOWN → VK_DOWN, KEY_DOWN
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_DPAD_LEFT, (37 << 16) | 105);  //  DPAD_LEFT → VK_LEFT, KEY_LEFT
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_DPAD_RIGHT, (39 << 16) | 106);  //  DPAD_RIGHT → VK_RIGHT, KEY_RIGHT
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_VOLUME_UP, (175 << 16) | 115); //  VOLUME_UP → VK_VOLUME_UP, KEY_VOLUMEUP
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_VOLUME_DOWN, (174 << 16) | 114); //  VOLUME_DOWN → VK_VOLUME_DOWN, KEY_VOLUMEDOWN
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_POWER, (152 << 16) | 116); //  POWER → KEY_POWER
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_A, (65 << 16) | 30);  //  KEYCODE_A → VK_A, KEY_A
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_B, (66 << 16) | 48);   //  KEYCODE_B → VK_B, KEY_B
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_C, (67 << 16) | 46); //  KEYCODE_C → VK_C, KEY_C
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_D, (68 << 16) | 32);   //  KEYCODE_D → VK_D, KEY_D
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_E, (69 << 16) | 18);  //  KEYCODE_E → VK_E, KEY_E
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F, (70 << 16) | 33);   //  KEYCODE_F → VK_F, KEY_F
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_G, (71 << 16) | 34); //  KEYCODE_G → VK_G, KEY_G
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_H, (72 << 16) | 35); //  KEYCODE_H → VK_H, KEY_H
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_I, (73 << 16) | 23);   //  KEYCODE_I → VK_I, KEY_I
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_J, (74 << 16) | 36); //  KEYCODE_J → VK_J, KEY_J
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_K, (75 << 16) | 37); //  KEYCODE_K → VK_K, KEY_K
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_L, (76 << 16) | 38); // KEYCODE_L → VK_L, KEY_L
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_M, (77 << 16) | 50); //  KEYCODE_M → VK_M, KEY_M
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_N, (78 << 16) | 49);  //  KEYCODE_N → VK_N, KEY_N
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_O, (79 << 16) | 24); //  KEYCODE_O → VK_O, KEY_O
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_P, (80 << 16) | 25); //  KEYCODE_P → VK_P, KEY_P
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_Q, (81 << 16) | 16); //  KEYCODE_Q → VK_Q, KEY_Q
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_R, (82 << 16) | 19); //  KEYCODE_R → VK_R, KEY_R
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_S, (83 << 16) | 31); //  KEYCODE_S → VK_S, KEY_S
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_T, (84 << 16) | 20); //  KEYCODE_T → VK_T, KEY_T
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_U, (85 << 16) | 22); //  KEYCODE_U → VK_U, KEY_U
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_V, (86 << 16) | 47); //  KEYCODE_V → VK_V, KEY_V
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_W, (87 << 16) | 17); //  KEYCODE_W → VK_W, KEY_W
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_X, (88 << 16) | 45); //  KEYCODE_X → VK_X, KEY_X
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_Y, (89 << 16) | 21); //  KEYCODE_Y → VK_Y, KEY_Y
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_Z, (90 << 16) | 44); //  KEYCODE_Z → VK_Z, KEY_Z
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_COMMA, (188 << 16) | 51);  //  KEYCODE_COMMA → VK_OEM_COMMA, KEY_COMMA
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_PERIOD, (190 << 16) | 52);//  KEYCODE_PERIOD → VK_OEM_PERIOD, KEY_DOT
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_ALT_LEFT, (164 << 16) | 56);  //  KEYCODE_ALT_LEFT → VK_LMENU, KEY_LEFTALT
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_ALT_RIGHT, (165 << 16) | 100); // KEYCODE_ALT_RIGHT → VK_RMENU, KEY_RIGHTALT
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_SHIFT_LEFT, (160 << 16) | 42); //KEYCODE_SHIFT_LEFT → VK_LSHIFT, KEY_LEFTSHIFT
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_SHIFT_RIGHT, (161 << 16) | 54); // KEYCODE_SHIFT_RIGHT → VK_RSHIFT, KEY_RIGHTSHIFT
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_TAB, (9 << 16) | 15);    //  KEYCODE_TAB → VK_TAB, KEY_TAB
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_SPACE, (32 << 16) | 57);   //  KEYCODE_SPACE → VK_SPACE, KEY_SPACE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_ENVELOPE, (180 << 16) | 155); //  KEYCODE_ENVELOPE → KEY_MAIL
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_ENTER, (13 << 16) | 28);   //  KEYCODE_ENTER → VK_RETURN, KEY_ENTER
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_DEL, (8 << 16) | 14);    //  KEYCODE_DEL (BACKSPACE) → VK_BACK, KEY_BACKSPACE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_GRAVE, (192 << 16) | 41);  //  KEYCODE_GRAVE ('`') → VK_OEM_3, KEY_GRAVE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_MINUS, (189 << 16) | 12); // KEYCODE_MINUS → VK_OEM_MINUS, KEY_MINUS
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_EQUALS, (187 << 16) | 13); //  KEYCODE_EQUALS → VK_OEM_PLUS, KEY_EQUAL
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_LEFT_BRACKET, (219 << 16) | 26);  //  KEYCODE_LEFT_BRACKET → VK_OEM_4, KEY_LEFTBRACE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_RIGHT_BRACKET, (221 << 16) | 27); //  KEYCODE_RIGHT_BRACKET → VK_OEM_6, KEY_RIGHTBRACE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_BACKSLASH, (220 << 16) | 43); //  KEYCODE_BACKSLASH → VK_OEM_5, KEY_BACKSLASH
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_SEMICOLON, (186 << 16) | 39);  //  KEYCODE_SEMICOLON → VK_OEM_1, KEY_SEMICOLON
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_APOSTROPHE, 222 << 16 | 40);    //  KEYCODE_APOSTROPHE → VK_OEM_7, KEY_APOSTROPHE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_SLASH, (191 << 16) | 53);  //  KEYCODE_SLASH → VK_OEM_2, KEY_SLASH
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_MENU, 93 << 16 | 127);    //  KEYCODE_MENU → VK_APPS, KEY_COMPOSE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NOTIFICATION, (239 << 16) | 204); //KEYCODE_NOTIFICATION → KEY_DASHBOARD
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_SEARCH, (170 << 16) | 217); //  KEYCODE_SEARCH → VK_BROWSER_SEARCH, KEY_SEARCH
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, (179 << 16) | 164); //  KEYCODE_MEDIA_PLAY_PAUSE → VK_MEDIA_PLAY_PAUSE, KEY_PLAYPAUSE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_MEDIA_STOP, (178 << 16) | 166); //  KEYCODE_MEDIA_STOP → VK_MEDIA_STOP, KEY_STOPCD
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_MEDIA_NEXT, (176 << 16) | 163); // KEYCODE_MEDIA_NEXT → VK_MEDIA_NEXT_TRACK, KEY_NEXTSONG
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, (177 << 16) | 165); // KEYCODE_MEDIA_PREVIOUS → VK_MEDIA_PREV_TRACK, KEY_PREVIOUSSONG
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_PAGE_UP, (33 << 16) | 104);  //  KEYCODE_PAGE_UP → VK_PRIOR, KEY_PAGEUP
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_PAGE_DOWN, 34 << 16 | 109);    //  KEYCODE_PAGE_DOWN → VK_NEXT, KEY_PAGEDOWN
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_ESCAPE, 27 << 16 | 1);     //  KEYCODE_ESCAPE → VK_ESCAPE, KEY_ESC
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_FORWARD_DEL, (46 << 16) | 111); // KEYCODE_FORWARD_DEL → VK_DELETE, KEY_DELETE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_CTRL_LEFT, (162 << 16) | 29);  //  KEYCODE_CTRL_LEFT → VK_LCONTROL, KEY_LEFTCTRL
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_CTRL_RIGHT, (163 << 16) | 97); // KEYCODE_CTRL_RIGHT → VK_RCONTROL, KEY_RIGHTCTRL
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_CAPS_LOCK, (20 << 16) | 58);  //   KEYCODE_CAPS_LOCK → VK_CAPITAL, KEY_CAPSLOCK
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_SCROLL_LOCK, (145 << 16) | 70);  //  KEYCODE_SCROLL_LOCK → VK_SCROLL, KEY_SCROLLLOCK
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_META_LEFT, (91 << 16) | 125);    //   KEYCODE_META_LEFT → VK_LWIN, KEY_LEFTMETA
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_META_RIGHT, (92 << 16) | 126);    // KEYCODE_META_RIGHT → VK_RWIN, KEY_RIGHTMETA
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_FUNCTION, 255 << 16 | 464);   //  KEYCODE_FUNCTION (fn) → KEY_FN
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_SYSRQ, (44 << 16) | 99);  //   KEYCODE_SYSRQ → VK_SNAPSHOT, KEY_SYSRQ
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_BREAK, (19 << 16) | 119);    //  KEYCODE_BREAK → VK_PAUSE, KEY_PAUSE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_MOVE_HOME, (36 << 16) | 102); // KEYCODE_MOVE_HOME → VK_HOME, KEY_HOME
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_MOVE_END, (35 << 16) | 107);   //  KEYCODE_MOVE_END → VK_END, KEY_END
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_INSERT, 45 << 16 | 110);     // KEYCODE_INSERT → VK_INSERT, KEY_INSERT
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_FORWARD, (167 << 16) | 159);    //  KEYCODE_FORWARD → VK_BROWSER_FORWARD, KEY_FORWARD
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F1, 112 << 16 | 59);   //  KEYCODE_F1 → VK_F1, KEY_F1
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F2, (113 << 16) | 60);    //  KEYCODE_F2 → VK_F2, KEY_F2
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F3, (114 << 16) | 61);    //  KEYCODE_F3 → VK_F3, KEY_F3
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F4, (115 << 16) | 62);    //  KEYCODE_F4 → VK_F4, KEY_F4
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F5, (116 << 16) | 63);    //  KEYCODE_F5 → VK_F5, KEY_F5
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F6, (117 << 16) | 64);   //  KEYCODE_F6 → VK_F6, KEY_F6
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F7, (118 << 16) | 65);    //  KEYCODE_F7 → VK_F7, KEY_F7
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F8, (119 << 16) | 66);    //  KEYCODE_F8 → VK_F8, KEY_F8
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F9, (120 << 16) | 67);    //  KEYCODE_F9 → VK_F9, KEY_F9
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F10, (121 << 16) | 68);    //  KEYCODE_F10 → VK_F10, KEY_F10
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F11, (122 << 16) | 87);    //  KEYCODE_F11 → VK_F11, KEY_F11
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_F12, (123 << 16) | 88);    //  KEYCODE_F12 → VK_F12, KEY_F12
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUM_LOCK, (144 << 16) | 69);   //  KEYCODE_NUM_LOCK → VK_NUMLOCK, KEY_NUMLOCK
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_0, (96 << 16) | 82);    //  KEYCODE_NUMPAD_0 → VK_NUMPAD0, KEY_KP0
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_1, (97 << 16) | 79);    //  KEYCODE_NUMPAD_1 → VK_NUMPAD1, KEY_KP1
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_2, (98 << 16) | 80);    //  KEYCODE_NUMPAD_2 → VK_NUMPAD2, KEY_KP2
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_3, (99 << 16) | 81);    //  KEYCODE_NUMPAD_3 → VK_NUMPAD3, KEY_KP3
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_4, 100 << 16 | 75);    //  KEYCODE_NUMPAD_4 → VK_NUMPAD4, KEY_KP4
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_5, (101 << 16) | 76);    //  KEYCODE_NUMPAD_5 → VK_NUMPAD5, KEY_KP5
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_6, (102 << 16) | 77);    //  KEYCODE_NUMPAD_6 → VK_NUMPAD6, KEY_KP6
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_7, (103 << 16) | 71);   //  KEYCODE_NUMPAD_7 → VK_NUMPAD7, KEY_KP7
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_8, (104 << 16) | 72);   //  KEYCODE_NUMPAD_8 → VK_NUMPAD8, KEY_KP8
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_9, (105 << 16) | 73);   //  KEYCODE_NUMPAD_9 → VK_NUMPAD9, KEY_KP9
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_DIVIDE, (111 << 16) | 98);  //KEYCODE_NUMPAD_DIVIDE → VK_DIVIDE, KEY_KPSLASH
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, (106 << 16) | 55);   //  KEYCODE_NUMPAD_MULTIPLY → VK_MULTIPLY, KEY_KPASTERISK
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, (109 << 16) | 74);   //  KEYCODE_NUMPAD_SUBTRACT → VK_SUBTRACT, KEY_KPMINUS
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_ADD, (107 << 16) | 78);   //  KEYCODE_NUMPAD_ADD → VK_ADD, KEY_KPPLUS
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_DOT, (110 << 16) | 83);   //  KEYCODE_NUMPAD_DOT → VK_DECIMAL, KEY_KPDOT
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_COMMA, (188 << 16) | 121);  //  KEYCODE_NUMPAD_COMMA → VK_OEM_COMMA, KEY_KPCOMMA
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_NUMPAD_ENTER, (13 << 16) | 96);  //  KEYCODE_NUMPAD_ENTER → VK_RETURN, KEY_KPENTER
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_VOLUME_MUTE, (173 << 16) | 113);  //  KEYCODE_VOLUME_MUTE → VK_VOLUME_MUTE, KEY_MUTE
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_BOOKMARK, (171 << 16) | 156);  //   KEYCODE_BOOKMARK → VK_BROWSER_FAVORITES, KEY_BOOKMARKS
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_MUSIC, (181 << 16) | 171);  //  KEYCODE_MUSIC → KEY_CONFIG
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_CALCULATOR, (183 << 16) | 140);  //  KEYCODE_CALCULATOR → KEY_CALC
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_EISU, (25 << 16) | 123);     //   KEYCODE_EISU → KEY_HANJA
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_MUHENKAN, (29 << 16) | 94);   //  KEYCODE_MUHENKAN → KEY_MUHENKAN
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_HENKAN, (28 << 16) | 92);  //  KEYCODE_HENKAN → KEY_HENKAN
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_KATAKANA_HIRAGANA, 21 << 16 | 93);     //  KEYCODE_KATAKANA_HIRAGANA → KEY_KATAKANAHIRAGANA
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_YEN, 220 << 16 | 124);    //  KEYCODE_YEN → KEY_YEN
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_RO, (226 << 16) | 89);   //  KEYCODE_RO → KEY_RO
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_KANA, (21 << 16) | 122);     //  KEYCODE_KANA → KEY_HANGEUL
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_ASSIST, (153 << 16) | 583);     // KEYCODE_ASSIST → KEY_ASSISTANT
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_BRIGHTNESS_DOWN, (216 << 16) | 224);   //  KEYCODE_BRIGHTNESS_DOWN → KEY_BRIGHTNESSDOWN
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_BRIGHTNESS_UP, (217 << 16) | 225);   // KEYCODE_BRIGHTNESS_UP → KEY_BRIGHTNESSUP
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_SLEEP, (95 << 16) | 142);      // KEYCODE_SLEEP → VK_SLEEP, KEY_SLEEP
        KEY_TO_CHROME.put(KeyEvent.KEYCODE_REFRESH, (168 << 16) | 173);     // KEYCODE_REFRESH → VK_BROWSER_REFRESH, KEY_REFRESH
    }

    private IBinder mWaylandService;
    private ClipboardManager mClipboardManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mLastSentText = "";
    /** True while setting primary clip from native, to avoid sync loop. */
    private boolean mSettingClipboard = false;

    // ---- IME bridge ----
    private IBinder mImeBridge;
    /** True once registerCallback() has been sent to the bridge. */
    private volatile boolean mImeBridgeConnected = false;

    /** Is a composition in progress? */
    private boolean mComposing = false;
    /**
     * Set once the bridge sends a composition for the current field; reset
     * on new input and after a pause in typing.
     */
    private boolean mImeComposingSeen = false;
    /**
     * Local characters that the bridge earlier committed unchanged for a
     * single key press with no composition seen. Later presses producing one
     * of these are committed locally without consulting the bridge.
     */
    private final Set<String> mVerifiedLocalChars = new HashSet<>();
    /**
     * Number of key-down bridge events sent since the last commit or
     * composition update.
     */
    private int mKeysInFlight = 0;
    /**
     * Local Android character derived for the most recently sent bridge key
     * down, compared against the next commit from the bridge.
     */
    private String mLastEchoedLocalChar = null;
    /**
     * Android keycodes whose key-down was offered to the bridge; their
     * key-up is forwarded to the bridge as well.
     */
    private final Set<Integer> mEchoedDownKeys = new HashSet<>();
    /** uptimeMillis timestamp of the previous onKeyDown. */
    private long mLastKeyTimeMs = 0;

    /** The last mojom text-input-type value for the current field. */
    private int mLastMojoType = TEXT_TYPE_NONE;
    /** The last mojom text-input-flags value for the current field. */
    private int mLastMojoFlags = 0;

    /** Last cursor/selection rect sent to the native bridge. */
    private final Rect mLastCursorRect = new Rect(0, 0, 0, 0);
    /** Selection anchor/focus in the current editor (from updateSelection). */
    private int mSelStart = -1;
    private int mSelEnd = -1;

    private final ClipboardManager.OnPrimaryClipChangedListener mClipListener =
            () -> {
                // Changes made by onNativeClipboardChanged are skipped so they are not sent back
                // to native.
                if (mSettingClipboard) return;
                try {
                    ClipData clip = mClipboardManager.getPrimaryClip();
                    // Only the first item's text is synced. Non-text clips and empty clips are
                    // ignored.
                    if (clip == null || clip.getItemCount() == 0) return;
                    CharSequence cs = clip.getItemAt(0).getText();
                    if (cs == null) return;
                    String text = cs.toString();
                    // An empty string or a repeat of the last sent text is not sent again.
                    if (text.isEmpty() || text.equals(mLastSentText)) return;
                    // This is recorded before sending, so onNativeClipboardChanged can tell when
                    // native echoes the same text back.
                    mLastSentText = text;
                    sendTextToNative(text);
                } catch (SecurityException e) {
                    Log.w(TAG, "Clipboard read denied");
                }
            };

    /** Binder implementation for receiving native → Android clipboard data. */
    private final Binder mClipboardCallbackBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == CALLBACK_TRANSACTION_onClipboardDataChanged) {
                // Null or empty text from native is ignored. The transaction still reports
                // handled, so no other handler is tried.
                String text = data.readString();
                if (text != null && !text.isEmpty()) {
                    mMainHandler.post(() -> onNativeClipboardChanged(text));
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    /** Binder implementation for receiving IME callbacks from native. */
    private final Binder mImeCallbackBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case 1: { // commitText(String text, int newCursorPosition)
                    String text = data.readString();
                    final int cursorPos = data.readInt();
                    // The bridge calls in on a binder thread. The Parcel is read here, before
                    // posting. All state changes and InputConnection calls are posted to the main
                    // thread, which keeps them in order with onKeyDown and the other IME
                    // callbacks.
                    mMainHandler.post(() -> {
                        mComposing = false;
                        // A plain commit of exactly the character of the one
                        // key in flight, with no composition seen, marks that
                        // character as safe to commit locally next time.
                        if (!mImeComposingSeen && mKeysInFlight == 1
                                && text != null
                                && text.equals(mLastEchoedLocalChar)) {
                            // A character is learned only when all three hold: exactly one
                            // key-down was in flight, no composition was seen for this field, and
                            // the committed text equals that key's local character. If two keys
                            // were in flight, the commit cannot be matched to one of them, so
                            // nothing is learned.
                            mVerifiedLocalChars.add(text);
                        }
                        // Any commit from the bridge settles every outstanding key-down, whether
                        // or not the text matched.
                        mKeysInFlight = 0;
                        InputConnection ic = getCurrentInputConnection();
                        if (ic != null && text != null) {
                            ic.commitText(text, cursorPos);
                        }
                    });
                    return true;
                }
                case 2: { // setComposingText(String text, spans, optional range)
                    String text = data.readString();
                    int spanCount = data.readInt();
                    // Each span is three ints and is skipped. The optional range, two ints after a
                    // non-zero marker, is skipped too. Only the text is used.
                    for (int i = 0; i < spanCount; i++) {
                        data.readInt();
                        data.readInt();
                        data.readInt();
                    }
                    if (data.readInt() != 0) {
                        data.readInt();
                        data.readInt();
                    }
                    // Any composition from the bridge invalidates the fast path for the rest of
                    // the field, or until a 500 ms pause. Later keys must go through the bridge so
                    // they join the composition.
                    mMainHandler.post(() -> {
                        // A real composition is in progress, so no local
                        // character can be trusted any more.
                        mImeComposingSeen = true;
                        mVerifiedLocalChars.clear();
                        mKeysInFlight = 0;
                        // An empty composing text counts as no composition, so the local delete
                        // and fast paths are allowed again.
                        mComposing = text != null && !text.isEmpty();
                        InputConnection ic = getCurrentInputConnection();
                        if (ic != null && text != null) {
                            ic.setComposingText(text, 1);
                        }
                    });
                    return true;
                }
                case 3: { // finishComposingText()
                    mMainHandler.post(() -> {
                        mComposing = false;
                        InputConnection ic = getCurrentInputConnection();
                        if (ic != null) {
                            ic.finishComposingText();
                        }
                    });
                    return true;
                }
                case 4: { // deleteSurroundingText(long before, long after)
                    final long before = data.readLong();
                    final long after  = data.readLong();
                    mMainHandler.post(() -> {
                        InputConnection ic = getCurrentInputConnection();
                        if (ic != null) {
                            ic.deleteSurroundingText((int) before, (int) after);
                        }
                    });
                    return true;
                }
                case 5: { // setSelection(int start, int end)
                    final int start = data.readInt();
                    final int end   = data.readInt();
                    mMainHandler.post(() -> {
                        InputConnection ic = getCurrentInputConnection();
                        if (ic != null) {
                            ic.setSelection(start, end);
                        }
                    });
                    return true;
                }
                case 6: { // setComposingRegion(int start, int end)
                    final int start = data.readInt();
                    final int end   = data.readInt();
                    mMainHandler.post(() -> {
                        // Composition signal, same reasoning as
                        // setComposingText above.
                        mImeComposingSeen = true;
                        mVerifiedLocalChars.clear();
                        mKeysInFlight = 0;
                        InputConnection ic = getCurrentInputConnection();
                        if (ic != null) {
                            ic.setComposingRegion(start, end);
                        }
                    });
                    return true;
                }
                case 7: { // OnKeyboardAppearance(left, top, right, bottom, available)
                    final int left = data.readInt();
                    final int top = data.readInt();
                    final int right = data.readInt();
                    final int bottom = data.readInt();
                    final boolean available = data.readInt() != 0;
                    Log.d(TAG, "OnKeyboardAppearance: " + left + "," + top + "," + right + "," + bottom + " available=" + available);
                    // Only the height is used. It is bottom minus top, clamped at 0, and 0 when
                    // the keyboard is not available. Example: top 700 and bottom 1000 give 300.
                    final int heightPx = available ? Math.max(0, bottom - top) : 0;
                    mMainHandler.post(() -> onVirtualKeyboardBounds(available, heightPx));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mKeyCharMap = loadKeyCharMap();
        Log.i(TAG, "started, kcm=" + (mKeyCharMap != null ? "type=" + mKeyCharMap.getKeyboardType() : "manual"));
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        connectToNative();
        connectToImeBridge();
    }

    @Override
    public void onDestroy() {
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(mClipListener);
        }
        // Drops pending connection retries, so none adds a listener after destroy.
        mMainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---- Clipboard sync with native Linux ----

    private void connectToNative() {
        // Retries every 2 s with no limit until the service is found. The clipboard listener is
        // added only after that.
        mWaylandService = ServiceManager.getService(WAYLAND_SERVICE_NAME);
        if (mWaylandService == null) {
            Log.w(TAG, "Wayland service not found — retrying in 2s");
            mMainHandler.postDelayed(this::connectToNative, 2000);
            return;
        }
        // The listener is added even when registration threw, so Android-to-native sync can work
        // without the callback.
        registerClipboardCallback();
        mClipboardManager.addPrimaryClipChangedListener(mClipListener);
    }

    private void registerClipboardCallback() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(WAYLAND_DESCRIPTOR);
            data.writeStrongBinder(mClipboardCallbackBinder);
            mWaylandService.transact(31, data, reply, 0);
            reply.readException();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to register clipboard callback", e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private void sendTextToNative(String text) {
        if (mWaylandService == null) return;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(WAYLAND_DESCRIPTOR);
            data.writeString(text);
            mWaylandService.transact(30, data, reply, 0);
            reply.readException();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to send clipboard text", e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private void onNativeClipboardChanged(String text) {
        // Text equal to what Android last sent is not written back. This stops a round trip from
        // re-setting the same clip.
        if (text.equals(mLastSentText)) return;
        // Recorded as sent, so the clip-changed listener, which may run after the flag is reset,
        // does not send the text back to native.
        mLastSentText = text;
        // The flag is true only for the duration of the setPrimaryClip call.
        mSettingClipboard = true;
        mClipboardManager.setPrimaryClip(ClipData.newPlainText("clipboard", text));
        mSettingClipboard = false;
    }

    // ---- IME bridge ----

    private void connectToImeBridge() {
        mImeBridge = ServiceManager.getService(IME_SERVICE_NAME);
        if (mImeBridge == null) {
            Log.w(TAG, "arc_ime service not found — retrying in 2s");
            mMainHandler.postDelayed(this::connectToImeBridge, 2000);
            return;
        }
        Log.i(TAG, "Connected to arc_ime_bridge");

        // Register our callback so native can send setComposingText etc.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Unlike the Wayland calls, no interface token is written. The parcel starts directly
            // with the callback binder.
            data.writeStrongBinder(mImeCallbackBinder);
            mImeBridge.transact(TRANSACTION_registerCallback, data, reply, 0);
            // This is set once transact returns without throwing. The reply is not read.
            mImeBridgeConnected = true;
            Log.i(TAG, "Registered IME callback with arc_ime_bridge");
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to register IME callback", e);
            mMainHandler.postDelayed(this::connectToImeBridge, 2000);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Unpack the Chrome OS vkey and scan code from a key map entry. */
    private static int chromeVkey(int androidKeyCode) { return KEY_TO_CHROME.get(androidKeyCode, 0) >>> 16; }
    /**
     * >>> 16 takes the vkey and & 0xFFFF takes the scan code. Both are 0 for an unmapped key.
     */
    private static int chromeScanCode(int androidKeyCode) { return KEY_TO_CHROME.get(androidKeyCode, 0) & 0xFFFF; }

    /** Write key event fields into the Parcel; false if the key has neither scan code nor vkey. */
    private boolean writeKeyEventData(Parcel data, boolean pressed, int keyCode, KeyEvent event) {
        // A hardware scan code takes precedence. The table supplies one only for synthetic events,
        // whose scan code is 0.
        int scanCode = event.getScanCode();
        if (scanCode == 0) {
            scanCode = chromeScanCode(keyCode);
        }
        // The vkey always comes from the table. A hardware key not in the table is sent with vkey
        // 0 and its real scan code.
        int vkey = chromeVkey(keyCode);
        // A key with neither value is never sent. Both callers then skip the transaction: the
        // key-down reports not handled, and the key-up is dropped.
        if (scanCode == 0 && vkey == 0) return false;

        int meta = event.getMetaState();
        // Field order: pressed, vkey, Shift, Ctrl, Alt, Caps Lock, scan code, a constant 0,
        // repeat. Each modifier is written as 0 or 1.
        data.writeInt(pressed ? 1 : 0);
        data.writeInt(vkey);
        data.writeInt((meta & KeyEvent.META_SHIFT_ON) != 0 ? 1 : 0);
        data.writeInt((meta & KeyEvent.META_CTRL_ON) != 0 ? 1 : 0);
        data.writeInt((meta & KeyEvent.META_ALT_ON) != 0 ? 1 : 0);
        data.writeInt((meta & KeyEvent.META_CAPS_LOCK_ON) != 0 ? 1 : 0);
        data.writeInt(scanCode);
        data.writeInt(0);
        // Repeat is reported only on key-down. A key-up always carries 0.
        data.writeInt((pressed && event.getRepeatCount() > 0) ? 1 : 0);
        return true;
    }

    // ---- Key code mapping ----

    /** Keyboard layout used to map key-code integers to printable characters. */
    private KeyCharacterMap mKeyCharMap;

    private static KeyCharacterMap loadKeyCharMap() {
        // Device 1 is tried first, then the built-in and virtual keyboards. The first map that
        // loads is used. If none loads, the result is null and keycodeToChar does all the mapping.
        for (int deviceId : new int[]{1, KeyCharacterMap.BUILT_IN_KEYBOARD,
                                      KeyCharacterMap.VIRTUAL_KEYBOARD}) {
            try {
                return KeyCharacterMap.load(deviceId);
            } catch (Exception e) {
                // try next
            }
        }
        return null;
    }

    // ---- Virtual (soft) keyboard support ----

    /**
     * Transparent placeholder whose height reserves the space covered by the
     * native virtual keyboard.
     */
    @Override
    public View onCreateInputView() {
        View v = new View(this);
        v.setBackgroundColor(Color.TRANSPARENT);
        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mVkHeightPx));
        // The initial height is whatever was last reported, 0 before any report.
        // onVirtualKeyboardBounds resizes this view later.
        mPlaceholderView = v;
        return v;
    }

    /**
     * Re-sends the current field type and asks native to show its keyboard.
     */
    @Override
    public boolean onShowInputRequested(int flags, boolean configChange) {
        // The last field type is re-sent before the show request. A show without a known type
        // sends only the show request.
        if (mImeBridgeConnected) {
            if (mLastMojoType != TEXT_TYPE_NONE) {
                sendTextInputTypeChanged(mLastMojoType, mLastMojoFlags);
            }
            sendShowVirtualKeyboard();
        }
        // Always true, so the framework shows the window. What the user sees is the transparent
        // placeholder.
        return true;
    }

    @Override
    public void onWindowShown() {
        super.onWindowShown();

        // Make the IME window background transparent.
        if (getWindow() != null && getWindow().getWindow() != null) {
            // A zero colour is fully transparent, so only the native keyboard shows through the
            // reserved area.
            getWindow().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /** Reserve only the native keyboard's height and let all touches pass through. */
    @Override
    public void onComputeInsets(InputMethodService.Insets outInsets) {
        // super runs first so the defaults exist. The top insets and touch fields are then
        // overwritten.
        super.onComputeInsets(outInsets);
        Dialog dialog = getWindow();
        Window window = dialog != null ? dialog.getWindow() : null;
        View decor = window != null ? window.getDecorView() : null;
        if (decor != null) {
            // The top inset is everything above the native keyboard's height. Example: a decor
            // 1000 px high and a 300 px keyboard give 700. With a height of 0 the whole window
            // lies above the inset line and nothing is reserved.
            outInsets.visibleTopInsets = outInsets.contentTopInsets = Math.max(0, decor.getHeight() - mVkHeightPx);
        }
        // An empty touchable region makes the IME window pass every touch to the app below.
        outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION;
        outInsets.touchableRegion.setEmpty();
    }

    private void onVirtualKeyboardBounds(boolean available, int heightPx) {
        // Relayout happens only when the height changes. The hide check below runs on every
        // report.
        if (mVkHeightPx != heightPx) {
            mVkHeightPx = heightPx;
            if (mPlaceholderView != null) {
                ViewGroup.LayoutParams params = mPlaceholderView.getLayoutParams();
                if (params != null) {
                    params.height = heightPx;
                    mPlaceholderView.setLayoutParams(params);
                } else {
                    mPlaceholderView.requestLayout();
                }
            }
            Dialog dialog = getWindow();
            Window window = dialog != null ? dialog.getWindow() : null;
            View decor = window != null ? window.getDecorView() : null;
            if (decor != null) {
                decor.requestLayout();
            }
        }

        // Native keyboard is gone; hide the IME window too.
        if (!available && isInputViewShown()) {
            // This runs even when the height was unchanged. Every "not available" report hides a
            // shown IME window.
            requestHideSelf(0);
        }
    }

    /** Ask the bridge to show the native virtual keyboard. */
    private void sendShowVirtualKeyboard() {
        // Every bridge send checks both the flag and the binder, since the flag is cleared on a
        // failed key-down and set again only after a later reconnect.
        if (!mImeBridgeConnected || mImeBridge == null) return;
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // One-way: the empty parcel is the whole request and no reply is read.
            mImeBridge.transact(TRANSACTION_showVirtualKeyboard, data, reply,
                    IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            Log.w(TAG, "sendShowVirtualKeyboard failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public boolean onEvaluateInputViewShown() {
        // Always shown; the placeholder's height controls the insets.
        return true;
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Fullscreen extract mode would cover the app and defeat the transparent placeholder.
        return false;
    }

    @Override
    public void hideWindow() {
        // Tell native the field type is NONE once the shown window is hidden.
        boolean wasShown = isInputViewShown();
        // isInputViewShown is read before super.hideWindow, because after the hide it no longer
        // reports the earlier state. NONE is sent only when a window was actually hidden and a
        // field type had been sent.
        super.hideWindow();
        if (wasShown && mImeBridgeConnected
                && mLastMojoType != TEXT_TYPE_NONE) {
            sendTextInputTypeChanged(TEXT_TYPE_NONE, 0);
        }
    }

    /**
     * Called when input finishes in the current field.
     * Set the text input type to NONE so native hides the keyboard.
     */
    @Override
    public void onFinishInput() {
        // NONE is sent before the fields are reset. The reset then stops onShowInputRequested from
        // re-sending the previous field's type.
        if (mImeBridgeConnected) {
            sendTextInputTypeChanged(TEXT_TYPE_NONE, 0);
        }
        // A cleared selection (-1) makes sendSurroundingTextToBridge return false until the next
        // field starts.
        mLastMojoType = TEXT_TYPE_NONE;
        mLastMojoFlags = 0;
        mSelStart = -1;
        mSelEnd = -1;
        super.onFinishInput();
    }

    /** Map Android InputType to mojom TextInputType value. */
    private static int androidInputTypeToMojo(int inputType) {
        // TYPE_NULL is checked first. Its class bits are 0, which would otherwise fall to the
        // default TEXT.
        if (inputType == InputType.TYPE_NULL) return TEXT_TYPE_NONE;
        // Only the class, and for text the variation, choose the type. Unknown classes and
        // variations map to TEXT.
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT:
                int variation = inputType & InputType.TYPE_MASK_VARIATION;
                switch (variation) {
                    case InputType.TYPE_TEXT_VARIATION_URI:
                        return TEXT_TYPE_URL;
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                    case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                        return TEXT_TYPE_EMAIL;
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        return TEXT_TYPE_PASSWORD;
                    default:
                        return TEXT_TYPE_TEXT;
                }
            case InputType.TYPE_CLASS_NUMBER:
                return TEXT_TYPE_NUMBER;
            case InputType.TYPE_CLASS_PHONE:
                return TEXT_TYPE_TEL;
            case InputType.TYPE_CLASS_DATETIME:
                return TEXT_TYPE_DATETIME;
            default:
                return TEXT_TYPE_TEXT;
        }
    }

    /** Map Android InputType flags to mojom TextInputFlags value. */
    private static int androidInputTypeToMojoFlags(int inputType) {
        // Only one flag is returned, in priority order: characters, then words, then sentences. A
        // field with both CAP_WORDS and CAP_SENTENCES reports WORDS.
        int flags = inputType & InputType.TYPE_MASK_FLAGS;
        if ((flags & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0)
            return TEXT_INPUT_FLAG_AUTOCAPITALIZE_CHARACTERS;
        if ((flags & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0)
            return TEXT_INPUT_FLAG_AUTOCAPITALIZE_WORDS;
        if ((flags & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0)
            return TEXT_INPUT_FLAG_AUTOCAPITALIZE_SENTENCES;
        return TEXT_INPUT_FLAG_AUTOCAPITALIZE_NONE;
    }

    /** Send TextInputTypeChanged to the arc_ime bridge. */
    private void sendTextInputTypeChanged(int type, int flags) {
        if (!mImeBridgeConnected || mImeBridge == null) return;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(type);
            // Field order is type, a constant 1, then flags.
            data.writeInt(1);
            data.writeInt(flags);
            mImeBridge.transact(TRANSACTION_onTextInputTypeChanged, data,
                    reply, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            Log.w(TAG, "sendTextInputTypeChanged failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    // ---- Cursor rect / selection ----

    /** Return the bounds of the focused root task, or {@code null}. */
    private Rect getFocusedTaskBounds() {
        try {
            ActivityTaskManager.RootTaskInfo info = ActivityTaskManager.getService().getFocusedRootTaskInfo();
            // Null or empty bounds are reported as null, so callers skip the fallback rect.
            if (info != null && info.bounds != null && !info.bounds.isEmpty()) {
                return info.bounds;
            }
        } catch (Exception e) {
            // Best effort only.
            Log.w(TAG, "getFocusedTaskBounds failed", e);
        }
        return null;
    }

    /**
     * Query the offset of the focused window from the Wayland service.
     *
     * @return the {x, y} offset, or {@code {0,0}} if the Wayland service is
     *         unavailable or the call fails.
     */
    private int[] getFocusedWindowOffset() {
        // {0,0} leaves coordinates unshifted when the Wayland service is missing or the call
        // fails.
        if (mWaylandService == null) return new int[]{0, 0};
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(WAYLAND_DESCRIPTOR);
            mWaylandService.transact(42, data, reply, 0);
            reply.readException();
            int x = reply.readInt();
            int y = reply.readInt();
            return new int[]{x, y};
        } catch (RemoteException e) {
            Log.w(TAG, "getFocusedWindowOffset failed", e);
            return new int[]{0, 0};
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Reset per-field state, send the field type to the bridge with a cursor
     * rect at the focused task's top-left, and monitor cursor updates.
     */
    @Override
    public void onStartInput(EditorInfo info, boolean restarting) {
        super.onStartInput(info, restarting);
        // All per-field composition and echo state is reset, including pending key-up echoes. A
        // key-up that arrives after this for a key pressed in the old field is not forwarded.
        mComposing = false;
        mImeComposingSeen = false;
        mVerifiedLocalChars.clear();
        mKeysInFlight = 0;
        mLastEchoedLocalChar = null;
        mEchoedDownKeys.clear();
        // With a null EditorInfo the previous field's type and selection are kept and nothing is
        // sent to the bridge.
        if (info != null) {
            mLastMojoType = androidInputTypeToMojo(info.inputType);
            mLastMojoFlags = androidInputTypeToMojoFlags(info.inputType);
            mSelStart = info.initialSelStart;
            mSelEnd = info.initialSelEnd;
        }

        if (mImeBridgeConnected && info != null) {
            sendTextInputTypeChanged(mLastMojoType, mLastMojoFlags);

            /* a fallback cursor rect based on the currently focused task */
            Rect bounds = getFocusedTaskBounds();
            // The 1x1 rect at the task's top-left is a placeholder until the first
            // onUpdateCursorAnchorInfo arrives.
            if (bounds != null) {
                int cx = bounds.left;
                int cy = bounds.top;
                sendCursorRectToBridge(cx, cy, cx + 1, cy + 1);
            }
        }
        // Monitor mode makes the editor call onUpdateCursorAnchorInfo on every cursor change. This
        // method depends on that for real caret positions.
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.requestCursorUpdates(InputConnection.CURSOR_UPDATE_MONITOR);
        }
    }

    /** Forward the editor's insertion marker position to the bridge. */
    @Override
    public void onUpdateCursorAnchorInfo(CursorAnchorInfo cursorInfo) {
        if (!mImeBridgeConnected || mImeBridge == null) return;

        float markerH = cursorInfo.getInsertionMarkerHorizontal();
        float markerT = cursorInfo.getInsertionMarkerTop();
        float markerB = cursorInfo.getInsertionMarkerBottom();
        int left, top, right, bottom;

        // A NaN marker or a marker exactly at (0,0) is treated as unknown, and the caret is placed
        // at the focused task's top-left. With no task bounds nothing is sent.
        if (Float.isNaN(markerH) || Float.isNaN(markerT)
                || (markerH == 0f && markerT == 0f)) {
            // Fall back to a 1x1 rect at task top-left.
            Rect taskBounds = getFocusedTaskBounds();
            if (taskBounds == null) return;
            left = taskBounds.left;
            top = taskBounds.top;
            right = left + 1;
            bottom = top + 1;
        } else {
            Matrix m = cursorInfo.getMatrix();
            float[] topPt = {markerH, markerT};
            float[] botPt = {markerH, markerB};
            m.mapPoints(topPt);
            m.mapPoints(botPt);
            // Both marker points are mapped through the editor's matrix. The rect is 1 px wide and
            // spans the marker's top to bottom. Example: marker x=20, top=40, bottom=60 and a
            // translate of (100,200) give the rect 120,240,121,260.
            left = (int) topPt[0];
            top = (int) topPt[1];
            right = left + 1;
            bottom = (int) botPt[1];
        }

        // Shift by the focused window's offset.
        int[] winOffset = getFocusedWindowOffset();
        // The Wayland window offset is added to all four edges. Example: offset (10,5) turns
        // 120,240,121,260 into 130,245,131,265. On failure the offset is {0,0} and the rect is
        // unshifted.
        left += winOffset[0];
        top += winOffset[1];
        right += winOffset[0];
        bottom += winOffset[1];

        // This is stored before the surrounding-text send, because that send writes
        // mLastCursorRect rather than the local values.
        mLastCursorRect.set(left, top, right, bottom);

        // Surrounding text carries the cursor rect as well.
        if (!sendSurroundingTextToBridge()) {
            // No editor content — send just the point rect.
            sendCursorRectToBridge(left, top, right, bottom);
        }
    }

    /**
     * Track selection changes from the editor and forward the surrounding
     * text to the bridge.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                            int newSelStart, int newSelEnd,
                            int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);
        // The selection is stored before sending, because sendSurroundingTextToBridge reads
        // mSelStart and mSelEnd rather than its arguments.
        mSelStart = newSelStart;
        mSelEnd   = newSelEnd;

        sendSurroundingTextToBridge();
    }

    /**
     * Send SurroundingTextChanged (transaction 7) to the bridge with the
     * current text around the cursor and the selection range.
     *
     * <p>Written fields:</p>
     * <ul>
     *   <li>{@code cursor_rect}: the last cursor rect.</li>
     *   <li>{@code text_range}: offset range of {@code text} within
     *       the text field.</li>
     *   <li>{@code text}: up to 100 chars before the cursor, the selection
     *       and up to 100 chars after.</li>
     *   <li>{@code selection}: selection range within the field, with the
     *       end capped to the end of {@code text}.</li>
     *   <li>{@code offset}: 0.</li>
     * </ul>
     *
     * @return true if surrounding text was sent.
     */
    private boolean sendSurroundingTextToBridge() {
        if (!mImeBridgeConnected || mImeBridge == null) return false;

        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return false;
        // The selection is normalised so start <= end whichever end is the anchor. A negative
        // start means no known selection, and nothing is sent.
        int selStart = Math.min(mSelStart, mSelEnd);
        int selEnd   = Math.max(mSelStart, mSelEnd);
        if (selStart < 0) return false;

        CharSequence beforeText = ic.getTextBeforeCursor(100, 0);
        CharSequence afterText  = ic.getTextAfterCursor(100, 0);
        // Both reads returning null means the editor gave no content. The caller then sends only
        // the cursor rect.
        if (beforeText == null && afterText == null) return false;
        if (beforeText == null) beforeText = "";
        if (afterText == null) afterText = "";
        // Keep at most selStart characters before the cursor.
        if (beforeText.length() > selStart) {
            // Example: the selection starts at 3 but the editor returned 5 characters before it.
            // Only the last 3 are kept, so windowOffset becomes 0 rather than -2.
            beforeText = beforeText.subSequence(
                    beforeText.length() - selStart, beforeText.length());
        }

        // The selected text is read only for a non-empty selection. A caret adds nothing between
        // the before and after parts.
        CharSequence selected = selEnd > selStart
                ? ic.getSelectedText(0) : null;
        if (selected == null) selected = "";

        String fullText = beforeText.toString() + selected.toString()
                        + afterText.toString();
        // windowOffset is the field offset of the first character in fullText. Example: cursor at
        // 250 with no selection, 100 characters before and 30 after. Then windowOffset = 150,
        // fullText has 130 characters, and the range sent is [150, 280).
        int windowOffset = selStart - beforeText.length();
        int windowEnd = windowOffset + fullText.length();
        // The selection end is capped to the text actually sent. Example: selection [0, 500) where
        // getSelectedText returned null and 100 characters follow. fullText then has 100
        // characters, so selEnd is capped to 100.
        if (selEnd > windowEnd) selEnd = windowEnd;

        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Field order: cursor rect, text range, text, selection, then a trailing 0. The caller
            // relies on mLastCursorRect having been updated first.
            data.writeInt(mLastCursorRect.left);
            data.writeInt(mLastCursorRect.top);
            data.writeInt(mLastCursorRect.right);
            data.writeInt(mLastCursorRect.bottom);
            data.writeInt(windowOffset);
            // This equals windowEnd from above, the exclusive end of the range that fullText
            // covers.
            data.writeInt(windowOffset + fullText.length());
            data.writeString(fullText);
            data.writeInt(selStart);
            data.writeInt(selEnd);
            data.writeInt(0);
            mImeBridge.transact(TRANSACTION_onSurroundingTextChanged, data, reply,
                    IBinder.FLAG_ONEWAY);
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "sendSurroundingTextToBridge failed", e);
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Send CursorRectChanged (transaction 3) directly to the bridge. */
    private void sendCursorRectToBridge(int left, int top, int right, int bottom) {
        mLastCursorRect.set(left, top, right, bottom);
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(left);
            data.writeInt(top);
            data.writeInt(right);
            data.writeInt(bottom);
            data.writeInt(0);
            mImeBridge.transact(TRANSACTION_onCursorRectChanged, data, reply,
                    IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            Log.w(TAG, "sendCursorRectChanged failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    // ---- Key forwarding to native ----

    /**
     * Called when the user presses a key.
     *
     * A character in {@link #mVerifiedLocalChars} is committed locally when
     * no composition is in progress; other keys go to the bridge first and
     * are handled locally only if the bridge is unavailable or does not
     * handle them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The early returns come in order: no connection, no editable field, modifier or lock key,
        // a Ctrl chord, then a system key. Returning false lets the framework deliver the key
        // normally. None of these returns updates the pause timer.
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return false;
        }

        /* Only handle keys while an editable field is attached. */
        if (!hasActiveEditor()) {
            return false;
        }

        /* Modifier and lock keys alone don't produce characters */
        if (isModifierKey(keyCode)) {
            return false;
        }

        /* Ctrl key combinations shouldn't be handled here */
        if ((event.getMetaState() & KeyEvent.META_CTRL_ON) != 0) {
            return false;
        }

        /* System-level keys (Home, Back, etc.) shouldn't be handled here */
        if (isSystemKey(keyCode)) {
            return false;
        }

        // After a pause of more than 500 ms, forget verified characters and
        // the composition state.
        long now = SystemClock.uptimeMillis();
        // A pause of more than 500 ms between key-downs drops every verified character and the
        // "composition seen" mark. The next keys then go back to the bridge until it confirms them
        // again. The first key after onCreate never resets, because mLastKeyTimeMs starts at 0.
        if (mLastKeyTimeMs != 0 && now - mLastKeyTimeMs > 500) {
            mVerifiedLocalChars.clear();
            mImeComposingSeen = false;
        }
        mLastKeyTimeMs = now;

        // This is computed before the fast path because it is needed both there and as the echo
        // compared against the next bridge commit.
        String localChar = localCharForPlainKey(keyCode, event);

        // Fast path: a character the bridge has earlier committed unchanged is committed here
        // without a bridge round trip. It is skipped while a composition is open, so the text goes
        // to the bridge and cannot split the composing region, and while an earlier key awaits the
        // bridge's commit, so the text cannot overtake it. Example: the bridge commits "a" for
        // one in-flight "a". The next "a" within 500 ms is then committed locally.
        if (!mComposing && mKeysInFlight == 0 && localChar != null
                && mVerifiedLocalChars.contains(localChar)) {
            inputConnection.commitText(localChar, 1);
            return true;
        }

        // Outside a composition, delete keys edit the field directly.
        if (!mComposing) {
            // Outside a composition, Backspace and Forward Delete are applied locally and never
            // reach the bridge. During a composition they go to the bridge so it can edit the
            // composing text.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL:
                    inputConnection.deleteSurroundingText(1, 0);
                    return true;
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    inputConnection.deleteSurroundingText(0, 1);
                    return true;
            }
        }

        if (mImeBridgeConnected) {
            // The keycode is recorded before the send and whatever the reply. Its key-up then
            // reaches the bridge even when the bridge reports the key-down as not handled.
            mEchoedDownKeys.add(keyCode);
            // mKeysInFlight and mLastEchoedLocalChar change only when the bridge reports the key
            // as handled. An unhandled key falls through to local handling and cannot be matched
            // against a later commit.
            if (sendKeyEventToBridge(keyCode, event)) {
                mKeysInFlight++;
                // localChar may be null for non-printable keys or Alt/Ctrl/Meta chords. A null
                // never equals a committed text, so such keys never become verified.
                mLastEchoedLocalChar = localChar;
                return true;
            }
        }

        // Fallback local handling when the bridge isn't connected or didn't
        // handle the key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_TAB:
                inputConnection.commitText("\t", 1);
                return true;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                inputConnection.deleteSurroundingText(0, 1);
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return handleEnter(inputConnection);
            case KeyEvent.KEYCODE_DEL:
                inputConnection.deleteSurroundingText(1, 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MOVE_END:
                inputConnection.sendKeyEvent(event);
                return true;
            default: {
                int ch = 0;
                // The layout's character map is preferred. keycodeToChar is used only when the map
                // is missing or yields 0. A result of 0 or less is left unhandled.
                if (mKeyCharMap != null) {
                    ch = mKeyCharMap.get(keyCode, event.getMetaState());
                }
                if (ch == 0) {
                    ch = keycodeToChar(keyCode, event.getMetaState());
                }
                if (ch > 0) {
                    inputConnection.commitText(String.valueOf((char) ch), 1);
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Passes key-up events to the bridge for keys whose key-down was offered
     * to it. Navigation keys are passed to the InputConnection so the
     * selection range tracks the cursor.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key-up goes to the bridge before the editor check. A key whose key-down was offered
        // still gets its release even if the field has since gone away. remove() makes each
        // recorded key-down produce at most one key-up.
        if (mImeBridgeConnected && mEchoedDownKeys.remove(keyCode)) {
            sendKeyUpToBridge(keyCode, event);
        }
        if (!hasActiveEditor()) {
            return false;
        }
        InputConnection ic = getCurrentInputConnection();
        // Navigation key-ups go to the editor as well. This matches the key-downs passed to
        // sendKeyEvent in the local fallback.
        if (ic != null && isNavigationKey(keyCode)) {
            ic.sendKeyEvent(event);
            return true;
        }
        return false;
    }

    /** Write key-up data and send — only called for keys already echoed at DOWN. */
    private void sendKeyUpToBridge(int keyCode, KeyEvent event) {
        if (!mImeBridgeConnected || mImeBridge == null) return;
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            if (writeKeyEventData(data, false, keyCode, event)) {
                // Key-up is also synchronous, but its reply is not read.
                mImeBridge.transact(TRANSACTION_sendKeyEvent, data, reply, 0);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "sendKeyUpToBridge failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** True iff input has started in a field with a non-null input type. */
    private boolean hasActiveEditor() {
        // A field counts only after input has started and with a non-null input type. Keys in a
        // plain view fall through to the framework.
        if (!getCurrentInputStarted()) {
            return false;
        }
        EditorInfo info = getCurrentInputEditorInfo();
        return info != null && info.inputType != InputType.TYPE_NULL;
    }

    /**
     * ENTER/NUMPAD_ENTER semantics: perform the editor's action if it has one
     * and allows it on enter, otherwise insert a plain newline.
     */
    private boolean handleEnter(InputConnection ic) {
        EditorInfo info = getCurrentInputEditorInfo();
        if (info != null) {
            // Example: imeOptions with IME_ACTION_SEARCH runs the search action. The same option
            // plus IME_FLAG_NO_ENTER_ACTION, or an action of NONE or UNSPECIFIED, inserts "\n".
            int action = info.imeOptions & EditorInfo.IME_MASK_ACTION;
            if (action != EditorInfo.IME_ACTION_UNSPECIFIED
                && action != EditorInfo.IME_ACTION_NONE
                && (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
                ic.performEditorAction(action);
                return true;
            }
        }
        ic.commitText("\n", 1);
        return true;
    }

    /**
     * Returns the local Android character this key press would produce, or
     * {@code null} if it is not a plain printable key or Alt, Ctrl or Meta
     * is held.
     */
    private String localCharForPlainKey(int keyCode, KeyEvent event) {
        if (!isPlainPrintableKey(keyCode)) return null;
        // Shift is allowed because it still yields a single printable character. Alt, Ctrl and
        // Meta chords return null and never use the fast path.
        if ((event.getMetaState() & (KeyEvent.META_ALT_ON
                | KeyEvent.META_CTRL_ON | KeyEvent.META_META_ON)) != 0) return null;
        int ch = 0;
        if (mKeyCharMap != null) {
            ch = mKeyCharMap.get(keyCode, event.getMetaState());
        }
        if (ch == 0) {
            ch = keycodeToChar(keyCode, event.getMetaState());
        }
        // Only positive character values become a one-character string. A map value of 0 after the
        // fallback gives null.
        return ch > 0 ? String.valueOf((char) ch) : null;
    }

    /** Fallback keycode → character mapping (if KeyCharacterMap returns 0). */
    private static int keycodeToChar(int keyCode, int metaState) {
        boolean shift = (metaState & KeyEvent.META_SHIFT_ON) != 0;

        // Letters
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // Letters rely on KEYCODE_A..KEYCODE_Z being contiguous. Example: KEYCODE_C is A+2,
            // giving 'c', or 'C' with Shift.
            char c = (char) ('a' + (keyCode - KeyEvent.KEYCODE_A));
            return shift ? Character.toUpperCase(c) : c;
        }
        // Digits
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            if (shift) {
                // Shifted digits follow a US layout, indexed by the digit. Example: Shift+2 gives
                // '@'.
                return ")!@#$%^&*(".charAt(keyCode - KeyEvent.KEYCODE_0);
            }
            return '0' + (keyCode - KeyEvent.KEYCODE_0);
        }
        // Punctuation & special
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:        return ' ';
            case KeyEvent.KEYCODE_COMMA:        return shift ? '<' : ',';
            case KeyEvent.KEYCODE_PERIOD:      return shift ? '>' : '.';
            case KeyEvent.KEYCODE_GRAVE:       return shift ? '~' : '`';
            case KeyEvent.KEYCODE_MINUS:       return shift ? '_' : '-';
            case KeyEvent.KEYCODE_EQUALS:      return shift ? '+' : '=';
            case KeyEvent.KEYCODE_LEFT_BRACKET:return shift ? '{' : '[';
            case KeyEvent.KEYCODE_RIGHT_BRACKET:return shift ? '}' : ']';
            case KeyEvent.KEYCODE_BACKSLASH:   return shift ? '|' : '\\';
            case KeyEvent.KEYCODE_SEMICOLON:   return shift ? ':' : ';';
            case KeyEvent.KEYCODE_APOSTROPHE:  return shift ? '"' : '\'';
            case KeyEvent.KEYCODE_SLASH:       return shift ? '?' : '/';
            case KeyEvent.KEYCODE_AT:          return '@';
            case KeyEvent.KEYCODE_PLUS:        return '+';
            case KeyEvent.KEYCODE_STAR:        return '*';
            case KeyEvent.KEYCODE_POUND:       return '#';
            default:                            return 0;
        }
    }

    /** Modifier and lock keys, which produce no characters on their own. */
    private static boolean isModifierKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
            case KeyEvent.KEYCODE_CAPS_LOCK:
            case KeyEvent.KEYCODE_SCROLL_LOCK:
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
            case KeyEvent.KEYCODE_NUM_LOCK:
                return true;
        }
        return false;
    }

    private static boolean isSystemKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                return true;
        }
        return false;
    }

    private static boolean isPlainPrintableKey(int keyCode) {
        // AT, PLUS, STAR and POUND are mapped by keycodeToChar but are not listed here. They never
        // get a local character and so never take the fast path.
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) return true;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_COMMA:
            case KeyEvent.KEYCODE_PERIOD:
            case KeyEvent.KEYCODE_GRAVE:
            case KeyEvent.KEYCODE_MINUS:
            case KeyEvent.KEYCODE_EQUALS:
            case KeyEvent.KEYCODE_LEFT_BRACKET:
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
            case KeyEvent.KEYCODE_BACKSLASH:
            case KeyEvent.KEYCODE_SEMICOLON:
            case KeyEvent.KEYCODE_APOSTROPHE:
            case KeyEvent.KEYCODE_SLASH:
                return true;
        }
        return false;
    }

    /**
     * Navigation keys whose key-up events are forwarded to the
     * InputConnection so selection state tracks the cursor.
     */
    private static boolean isNavigationKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MOVE_END:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return true;
        }
        return false;
    }

    // ======================================================================
    // Key forwarding to native binder
    // ======================================================================

    /** Write the key-down event (transaction 4) and send it to the bridge.
     *  Returns true if the bridge reported handled.
     */
    private boolean sendKeyEventToBridge(int keyCode, KeyEvent event) {
        if (!mImeBridgeConnected || mImeBridge == null) return false;
        Parcel data  = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // handled stays false when the key has no codes or the call throws.
        boolean handled = false;
        try {
            if (writeKeyEventData(data, true, keyCode, event)) {
                // The key-down is sent synchronously (flags 0) because its reply carries the
                // handled flag. The one-way sends elsewhere return no reply.
                mImeBridge.transact(TRANSACTION_sendKeyEvent, data, reply, 0);
                handled = reply.readInt() != 0;
            }
        } catch (RemoteException e) {
            Log.w(TAG, "sendKeyEventToBridge failed", e);
            // Bridge call failed — mark disconnected and reconnect later
            mImeBridgeConnected = false;
            // After a failed call, mImeBridgeConnected is false, so all bridge sends are skipped
            // until the reconnect registers the callback again. This key falls back to local
            // handling because handled stays false.
            mMainHandler.postDelayed(this::connectToImeBridge, 2000);
        } finally {
            data.recycle();
            reply.recycle();
        }
        return handled;
    }
}
