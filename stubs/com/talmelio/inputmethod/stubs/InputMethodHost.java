package com.talmelio.inputmethod.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.widget.EditText;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethod;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's input method manager and an app with a text field: it binds the input method that the
 * manifest declares, starts input on an EditText, shows the input method, delivers key events and relays the
 * field's selection, as Android does. Its one test is the start: it types standard input, line by line, through
 * FydroidIME with the native stand-ins registered, and prints the field and what the native side holds.
 */
@RunWith(RobolectricTestRunner.class)
public class InputMethodHost {

    public InputMethodInfo info;
    public InputMethodService ime;
    public EditText field;
    /** How often the IME asked to hide itself. */
    public int hideRequests;
    private InputMethodService.InputMethodImpl mInputMethod;
    private int mSelStart;
    private int mSelEnd;

    /** Resolves the input method for android.view.InputMethod from the manifest, creates and initializes it. */
    public InputMethodService bind() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = context.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        info = new InputMethodInfo(context, resolved);
        ime = Robolectric.buildService(Class.forName(info.getServiceName())
                .asSubclass(InputMethodService.class)).create().get();
        mInputMethod = (InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface();
        IInputMethod.InitParams params = new IInputMethod.InitParams();
        params.token = new Binder();
        params.privilegedOperations = (IInputMethodPrivilegedOperations) Proxy.newProxyInstance(
                IInputMethodPrivilegedOperations.class.getClassLoader(),
                new Class<?>[]{IInputMethodPrivilegedOperations.class}, (proxy, method, args) -> {
                    // The system's side: each request is done at once; the IME's own hide request hides it.
                    for (Object arg : args != null ? args : new Object[0]) {
                        if (arg instanceof AndroidFuture) ((AndroidFuture<?>) arg).complete(null);
                    }
                    if (method.getName().equals("hideMySoftInput")) {
                        hideRequests++;
                        mInputMethod.hideSoftInputWithToken(0, null, new Binder(), null);
                    }
                    return null;
                });
        mInputMethod.initializeInternal(params);
        return ime;
    }

    /** Opens an activity with an EditText of this type and options, focused in the focused task, and starts input. */
    public EditText startInput(int inputType, int imeOptions) {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(app);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        app.setContentView(field);
        field.requestFocus();
        ShadowFocusedTask.setBounds(app.getWindowManager().getCurrentWindowMetrics().getBounds());
        EditorInfo editorInfo = new EditorInfo();
        mInputMethod.startInput(field.onCreateInputConnection(editorInfo), editorInfo);
        mSelStart = editorInfo.initialSelStart;
        mSelEnd = editorInfo.initialSelEnd;
        idle();
        return field;
    }

    /** Shows the input method, as Android does when the field asks for the keyboard. */
    public void show() {
        mInputMethod.showSoftInputWithToken(0, null, new Binder(), null);
        idle();
    }

    /** Delivers a key event to the IME, then runs what it posted and relays the field's selection. */
    public boolean key(KeyEvent event) {
        boolean handled = event.getAction() == KeyEvent.ACTION_DOWN
                ? ime.onKeyDown(event.getKeyCode(), event) : ime.onKeyUp(event.getKeyCode(), event);
        idle();
        relaySelection();
        return handled;
    }

    /** Types the text's key events, as a virtual keyboard's character map gives them. */
    public void type(String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            key(event);
        }
    }

    /** Tells the IME of a changed selection in the field, as Android does after every edit. */
    public void relaySelection() {
        int start = field.getSelectionStart();
        int end = field.getSelectionEnd();
        if (start == mSelStart && end == mSelEnd) return;
        ime.onUpdateSelection(mSelStart, mSelEnd, start, end,
                BaseInputConnection.getComposingSpanStart(field.getText()),
                BaseInputConnection.getComposingSpanEnd(field.getText()));
        mSelStart = start;
        mSelEnd = end;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typeStandardInput() throws Exception {
        WaylandService wayland = WaylandService.register();
        ArcImeBridge bridge = ArcImeBridge.register();
        bind();
        startInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("field: " + printable(field.getText()));
        for (String line; (line = in.readLine()) != null; ) {
            type(line + "\n");
            System.out.println("field: " + printable(field.getText()));
        }
        // The app copies the field's text, which the IME hands to the native clipboard.
        ime.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("field", field.getText()));
        idle();
        InputMethodService.Insets insets = new InputMethodService.Insets();
        ime.onComputeInsets(insets);
        View decor = ime.getWindow().getWindow().getDecorView();
        System.out.println("native key events " + bridge.keyEvents.size() + ", field type " + bridge.type
                + ", flags " + bridge.typeFlags);
        System.out.println("native surrounding text \"" + printable(bridge.surroundingText) + "\", selection "
                + bridge.selectionStart + "-" + bridge.selectionEnd);
        System.out.println("native clipboard \"" + printable(wayland.clipboard) + "\"");
        System.out.println("keyboard space reserved " + (decor.getHeight() - insets.contentTopInsets) + " px");
    }

    private static String printable(CharSequence text) {
        return String.valueOf(text).replace("\n", "\\n");
    }
}
