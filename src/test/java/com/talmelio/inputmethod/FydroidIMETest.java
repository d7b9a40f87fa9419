/*
 * Checks FydroidIME end to end through InputMethodHost, which binds the service the manifest
 * declares and starts input on an EditText, while ArcImeBridge and WaylandService take the place
 * of the native services under "arc_ime" and Wayland. Each test registers those services (or
 * leaves them out), binds, starts input, then copies, types or sends cursor info. It then checks
 * what the services recorded or what the field holds. Much of the IME's work is posted to the main
 * looper, so assertions follow InputMethodHost.idle or a timed idleFor.
 */
package com.talmelio.inputmethod;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.talmelio.inputmethod.stubs.ArcImeBridge;
import com.talmelio.inputmethod.stubs.InputMethodHost;
import com.talmelio.inputmethod.stubs.ShadowFocusedTask;
import com.talmelio.inputmethod.stubs.WaylandService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * JUnit builds a new instance for each test, so host, wayland and bridge start fresh every time.
 */
@RunWith(RobolectricTestRunner.class)
public class FydroidIMETest {

    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    /**
     * In a multi-line field, Enter and Tab insert characters instead of running an editor action.
     */
    private static final int MULTI_LINE = TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

    private final InputMethodHost host = new InputMethodHost();
    /**
     * Set by start or by the test itself; stays null in tests that register no such service.
     */
    private WaylandService wayland;
    private ArcImeBridge bridge;

    /** Registers the native stand-ins, binds FydroidIME and starts input on a field of this type. */
    private EditText start(int inputType, int imeOptions) throws Exception {
        // The services are registered before bind so the IME finds them at once; otherwise it only
        // finds them on a later retry, as the retry test shows.
        wayland = WaylandService.register();
        bridge = ArcImeBridge.register();
        host.bind();
        return host.startInput(inputType, imeOptions);
    }

    /**
     * Sends a down then an up and returns only the down's result; host.key idles and relays the
     * selection after each event.
     */
    private boolean press(int keyCode, int metaState) {
        boolean handled = host.key(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        host.key(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaState));
        return handled;
    }

    /**
     * Element 0 of each recorded event is 1 for a key-down and 0 for a key-up, so the sum counts
     * downs: typing "a" records two events but adds 1.
     */
    private int keyDownsAtBridge() {
        int downs = 0;
        for (int[] event : bridge.keyEvents) downs += event[0];
        return downs;
    }

    /**
     * Taken from the IME's own context, so clips set here reach the listener the IME added.
     */
    private ClipboardManager clipboard() {
        return host.ime.getSystemService(ClipboardManager.class);
    }

    // Job 1
    @Test
    public void loadsThroughTheManifestAndConnectsToBothNativeServices() throws Exception {
        start(TEXT, 0);
        // The name comes from resolving InputMethod.SERVICE_INTERFACE in the manifest, not from
        // the class used here.
        assertEquals(FydroidIME.class.getName(), host.info.getServiceName());
        assertTrue(host.ime instanceof FydroidIME);
        assertNotNull(wayland.clipboardCallback);
        assertNotNull(bridge.callback);
    }

    @Test
    public void retriesNativeServicesEveryTwoSecondsUntilTheyAppear() throws Exception {
        host.bind();
        // Nothing is registered yet, so the first two-second attempt finds neither service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        wayland = WaylandService.register();
        bridge = ArcImeBridge.register();
        // Registering alone connects nothing; the bridge gets its callback only at the IME's next
        // timed retry.
        assertNull(bridge.callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(wayland.clipboardCallback);
        assertNotNull(bridge.callback);
        // The clipboard listener is added once Wayland is found.
        clipboard().setPrimaryClip(ClipData.newPlainText("app", "late"));
        assertEquals("late", wayland.clipboard);
    }

    // Job 2
    @Test
    public void sendsCopiedTextToNativeButNotEmptyNonTextOrRepeatedClips() throws Exception {
        start(TEXT, 0);
        clipboard().setPrimaryClip(ClipData.newPlainText("app", "copied"));
        assertEquals("copied", wayland.clipboard);

        // Overwriting the native value shows whether any later clip is forwarded: a repeat of the
        // same text, empty text and an Intent clip all leave "native".
        wayland.clipboard = "native";
        clipboard().setPrimaryClip(ClipData.newPlainText("app", "copied"));
        clipboard().setPrimaryClip(ClipData.newPlainText("app", ""));
        clipboard().setPrimaryClip(ClipData.newIntent("app", new Intent("x")));
        assertEquals("native", wayland.clipboard);
    }

    // Job 3
    @Test
    public void setsNativeClipboardTextAsPrimaryClipExceptEmptyOrEchoedText() throws Exception {
        start(TEXT, 0);
        clipboard().setPrimaryClip(ClipData.newPlainText("app", "mine"));
        wayland.nativeCopy("mine");
        wayland.nativeCopy("");
        // The IME posts clipboard updates, so the check needs an idle first; the label still being
        // "app" shows neither the echo of "mine" nor the empty text replaced the clip.
        InputMethodHost.idle();
        assertEquals("app", clipboard().getPrimaryClip().getDescription().getLabel().toString());

        wayland.nativeCopy("from linux");
        InputMethodHost.idle();
        assertEquals("from linux", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    }

    // Job 4
    @Test
    public void tellsTheBridgeTheFieldTypeOnStartShowFinishAndHide() throws Exception {
        start(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0);
        // Email maps to type 4 with flags 64, the value every uncapitalised case in the mapping
        // test also gets.
        assertEquals(4, bridge.type);
        assertEquals(64, bridge.typeFlags);
        assertEquals(new Rect(0, 0, 1, 1), bridge.cursorRect);

        host.startInput(TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 0);
        assertEquals(1, bridge.type);
        assertEquals(256, bridge.typeFlags);
        host.startInput(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0);
        assertEquals(2, bridge.type);

        // Resetting to -1 makes any type 0 sent by hideWindow visible.
        bridge.type = -1;
        host.ime.hideWindow();
        assertEquals("no NONE while no window was shown", -1, bridge.type);
        // Showing sends the current field's type again (2, from the password field) and makes one
        // show request.
        host.show();
        assertEquals(2, bridge.type);
        assertEquals(1, bridge.showRequests);

        // The IME's own hide request sends type 0 at once; the idle lets the hide finish before
        // the next show.
        host.ime.requestHideSelf(0);
        assertEquals(0, bridge.type);
        InputMethodHost.idle();
        host.show();
        host.ime.onFinishInput();
        assertEquals(0, bridge.type);
    }

    // Job 5
    @Test
    public void typesThroughTheBridgeWithVkeyAndScanCode() throws Exception {
        EditText field = start(TEXT, 0);
        host.type("Hi");
        assertEquals("Hi", field.getText().toString());
        // Fields are pressed, vkey, shift, ctrl, alt, caps, scan code, 0, repeat; scan codes 35
        // and 23 are where the bridge's US table holds h and i, and Shift is set only for the
        // capital H.
        assertArrayEquals(new int[]{1, 72, 1, 0, 0, 0, 35, 0, 0}, bridge.keyEvents.get(0));
        assertArrayEquals("the echoed key-up", new int[]{0, 72, 1, 0, 0, 0, 35, 0, 0}, bridge.keyEvents.get(1));
        assertArrayEquals(new int[]{1, 73, 0, 0, 0, 0, 23, 0, 0}, bridge.keyEvents.get(2));
    }

    @Test
    public void handlesKeysThatTheBridgeDoesNotLocally() throws Exception {
        // The bridge's US table types nothing for Enter, so it declines. The IME then performs the
        // field's search action itself, after the bridge has received both the down and the up.
        EditText field = start(TEXT, EditorInfo.IME_ACTION_SEARCH);
        List<Integer> actions = new ArrayList<>();
        field.setOnEditorActionListener((view, action, event) -> actions.add(action));
        assertTrue(press(KeyEvent.KEYCODE_ENTER, 0));
        assertEquals(List.of(EditorInfo.IME_ACTION_SEARCH), actions);
        assertEquals("the bridge was asked first", 2, bridge.keyEvents.size());

        field = host.startInput(MULTI_LINE, 0);
        press(KeyEvent.KEYCODE_A, 0);
        press(KeyEvent.KEYCODE_ENTER, 0);
        press(KeyEvent.KEYCODE_TAB, 0);
        assertEquals("a\n\t", field.getText().toString());

        assertFalse("Ctrl chord", press(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON));
        assertFalse("system key", press(KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertFalse("modifier", press(KeyEvent.KEYCODE_SHIFT_LEFT, 0));
        // The search Enter and the a, Enter and Tab presses make eight events, so the Ctrl chord,
        // the system key and the modifier sent nothing to the bridge.
        assertEquals(8, bridge.keyEvents.size());
    }

    @Test
    public void typesLocallyWithoutABridgeAndWithoutAField() throws Exception {
        // Only Wayland is registered, so typing must commit without any bridge.
        wayland = WaylandService.register();
        host.bind();
        EditText field = host.startInput(TEXT, 0);
        host.type("ok");
        assertEquals("ok", field.getText().toString());

        // A TYPE_NULL field takes no text, so the IME leaves the key unhandled.
        host.startInput(InputType.TYPE_NULL, 0);
        assertFalse(press(KeyEvent.KEYCODE_A, 0));
    }

    // Job 6
    @Test
    public void commitsAKeyLocallyOnceTheBridgeCommittedItUnchanged() throws Exception {
        EditText field = start(TEXT, 0);
        host.type("aa");
        assertEquals("aa", field.getText().toString());
        // The bridge committed the first a unchanged, so the second is committed locally without
        // reaching the bridge.
        assertEquals("the second a takes the fast path", 1, keyDownsAtBridge());

        // Calling onKeyDown twice without an idle keeps b's commit pending, so the a must be
        // ordered after it.
        host.ime.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        host.ime.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        InputMethodHost.idle();
        assertEquals("an a pressed while b awaits its commit comes after it", "aaba", field.getText().toString());

        // With three downs at the bridge so far (a, b, a), just over half a second without keys
        // makes the next a go to the bridge again: four.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        host.type("a");
        assertEquals("a pause ends it", 4, keyDownsAtBridge());

        // A composition finished by the bridge also ends local commits, so the next a is the fifth
        // down; the field reads aaba, a, x, a.
        bridge.setComposingText("x", new int[0], null);
        bridge.finishComposingText();
        InputMethodHost.idle();
        host.type("a");
        assertEquals("a composition ends it", 5, keyDownsAtBridge());
        assertEquals("aabaaxa", field.getText().toString());
    }

    @Test
    public void learnsNothingWhileTwoKeysAreInFlight() throws Exception {
        start(TEXT, 0);
        // Two b downs sent before any idle are both waiting when the bridge commits them, so
        // neither commit is learned and the third b still reaches the bridge.
        host.ime.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        host.ime.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        InputMethodHost.idle();
        host.type("b");
        assertEquals(3, keyDownsAtBridge());
    }

    // Job 7
    @Test
    public void appliesTheBridgesEditsToTheField() throws Exception {
        EditText field = start(TEXT, 0);
        bridge.commitText("hello world", 1);
        // Spans are one triple and the range is {0, 2}; the composing span starts at 11, right
        // after "hello world".
        bridge.setComposingText("ab", new int[]{0, 1, 2}, new int[]{0, 2});
        InputMethodHost.idle();
        assertEquals("hello worldab", field.getText().toString());
        assertEquals(11, BaseInputConnection.getComposingSpanStart(field.getText()));

        bridge.finishComposingText();
        // Deleting two characters before the cursor removes the finished "ab"; the composing
        // region 6 to 11 then covers "world".
        bridge.deleteSurroundingText(2, 0);
        bridge.setSelection(0, 5);
        bridge.setComposingRegion(6, 11);
        InputMethodHost.idle();
        assertEquals("hello world", field.getText().toString());
        assertEquals(0, field.getSelectionStart());
        assertEquals(5, field.getSelectionEnd());
        assertEquals(6, BaseInputConnection.getComposingSpanStart(field.getText()));
        assertEquals(11, BaseInputConnection.getComposingSpanEnd(field.getText()));
    }

    // Job 8
    @Test
    public void sendsTheCaretRectWithSurroundingTextToTheBridge() throws Exception {
        EditText field = start(TEXT, 0);
        field.setText("Hello world");
        field.setSelection(5);
        // The IME must see the selection 5-5 before it can send surrounding text with it.
        host.relaySelection();
        wayland.offsetX = 10;
        wayland.offsetY = 5;
        Matrix matrix = new Matrix();
        matrix.setTranslate(100, 200);
        host.ime.onUpdateCursorAnchorInfo(new CursorAnchorInfo.Builder().setMatrix(matrix)
                .setInsertionMarkerLocation(20, 40, 55, 60, 0).build());
        // The marker's left 20 and top 40, the matrix's 100 and 200 and Wayland's 10 and 5 give
        // 130 and 245. The bottom 60 gives 265, and the rect is one pixel wide.
        assertEquals(new Rect(130, 245, 131, 265), bridge.cursorRect);
        assertEquals("Hello world", bridge.surroundingText);
        assertArrayEquals(new int[]{0, 11, 5, 5},
                new int[]{bridge.rangeStart, bridge.rangeEnd, bridge.selectionStart, bridge.selectionEnd});

        CursorAnchorInfo unknownMarker = new CursorAnchorInfo.Builder().setMatrix(new Matrix()).build();
        ShadowFocusedTask.setBounds(new Rect(40, 30, 400, 600));
        host.ime.onUpdateCursorAnchorInfo(unknownMarker);
        // With no insertion marker the task's top-left 40,30 plus the offset 10,5 gives a 1x1 rect
        // at 50,35.
        assertEquals("the task's top-left", new Rect(50, 35, 51, 36), bridge.cursorRect);

        ShadowFocusedTask.setBounds(null);
        // Clearing first means any rect sent for the missing task would show.
        bridge.cursorRect.setEmpty();
        host.ime.onUpdateCursorAnchorInfo(unknownMarker);
        assertTrue("no task, no rect", bridge.cursorRect.isEmpty());

        // After input finishes there is no field, so only the rect is sent and the surrounding
        // text stays null.
        host.ime.onFinishInput();
        bridge.surroundingText = null;
        host.ime.onUpdateCursorAnchorInfo(new CursorAnchorInfo.Builder().setMatrix(matrix)
                .setInsertionMarkerLocation(20, 40, 55, 60, 0).build());
        assertEquals("the rect alone", new Rect(130, 245, 131, 265), bridge.cursorRect);
        assertNull(bridge.surroundingText);
    }

    @Test
    public void sendsAHundredCharactersEachSideOfANormalisedSelection() throws Exception {
        EditText field = start(TEXT, 0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) text.append(i % 10).append("bcdefghij");
        field.setText(text);
        // The selection 250,240 is sent as 240-250. The range runs 100 before to 140 and would run
        // 100 after to 350, but stops at the 300-character end.
        field.setSelection(250, 240);
        host.relaySelection();
        assertEquals(text.substring(140, 300), bridge.surroundingText);
        assertArrayEquals(new int[]{140, 300, 240, 250},
                new int[]{bridge.rangeStart, bridge.rangeEnd, bridge.selectionStart, bridge.selectionEnd});
    }

    // Job 9
    @Test
    public void reservesTheNativeKeyboardsHeightAndPassesTouchesThrough() throws Exception {
        start(TEXT, 0);
        host.show();
        ViewGroup inputArea = host.ime.getWindow().findViewById(android.R.id.inputArea);
        // The bridge answers the show with its default 300-pixel keyboard, and the IME reserves
        // that height in its input area.
        assertEquals(300, inputArea.getChildAt(0).getLayoutParams().height);
        InputMethodService.Insets insets = new InputMethodService.Insets();
        insets.touchableRegion.set(0, 0, 10, 10);
        host.ime.onComputeInsets(insets);
        int decorHeight = host.ime.getWindow().getWindow().getDecorView().getHeight();
        assertEquals(decorHeight - 300, insets.contentTopInsets);
        assertEquals(InputMethodService.Insets.TOUCHABLE_INSETS_REGION, insets.touchableInsets);
        // The touchable region is emptied, so touches over the reserved space fall through to the
        // native keyboard.
        assertTrue(insets.touchableRegion.isEmpty());
        assertFalse(host.ime.isFullscreenMode());

        // An unavailable keyboard drops the reserved height to 0, hides the input view and sends
        // one hide request.
        bridge.keyboardAppearance(new Rect(0, 700, 320, 1000), false);
        InputMethodHost.idle();
        assertEquals(0, inputArea.getChildAt(0).getLayoutParams().height);
        assertFalse(host.ime.isInputViewShown());
        assertEquals(1, host.hideRequests);
    }

    // Rules the jobs rest on
    @Test
    public void mapsInputTypesToMojomTypesAndOneCapitalisationFlag() throws Exception {
        start(TEXT, 0);
        int[][] cases = {
                {TEXT | InputType.TYPE_TEXT_VARIATION_URI, 7, 64},
                {InputType.TYPE_CLASS_NUMBER, 5, 64},
                {InputType.TYPE_CLASS_PHONE, 6, 64},
                {InputType.TYPE_CLASS_DATETIME, 10, 64},
                {TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, 2, 64},
                {TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 1, 128},
                {TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 1, 256},
                {TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 1, 512},
        };
        for (int[] c : cases) {
            host.startInput(c[0], 0);
            assertArrayEquals(new int[]{c[1], c[2]}, new int[]{bridge.type, bridge.typeFlags});
        }
    }

    @Test
    public void deletesLocallyOutsideACompositionAndSendsUnmappedKeysNowhere() throws Exception {
        EditText field = start(TEXT, 0);
        field.setText("xy");
        field.setSelection(1);
        // Outside a composition, forward delete removes the y after the caret and the AT key types
        // @, both locally and with nothing sent to the bridge.
        press(KeyEvent.KEYCODE_FORWARD_DEL, 0);
        press(KeyEvent.KEYCODE_AT, 0);
        assertEquals("x@", field.getText().toString());
        assertEquals("the AT key has no codes to send", 0, bridge.keyEvents.size());

        bridge.setComposingText("ab", new int[0], null);
        InputMethodHost.idle();
        press(KeyEvent.KEYCODE_DEL, 0);
        // Inside a composition, Backspace goes to the bridge with scan code 14, a key the bridge's
        // table types nothing for.
        assertEquals("a composition's Backspace goes to the bridge", 14, bridge.keyEvents.get(0)[6]);
    }

    @Test
    public void fallsBackToLocalKeysAndReconnectsWhenTheBridgeFails() throws Exception {
        int[] registrations = {0};
        // This service counts registrations and throws a RemoteException for every key event.
        ServiceManager.addService("arc_ime", new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code == IBinder.FIRST_CALL_TRANSACTION + 3) throw new RemoteException("gone");
                if (code == IBinder.FIRST_CALL_TRANSACTION) registrations[0]++;
                return true;
            }
        });
        host.bind();
        EditText field = host.startInput(TEXT, 0);
        host.type("q");
        assertEquals("q", field.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The key event's failure leaves the q to be committed locally, and two seconds later the
        // IME registers its callback a second time.
        assertEquals(2, registrations[0]);
    }
}
