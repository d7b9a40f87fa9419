package com.talmelio.inputmethod.stubs;

import android.os.IBinder;
import android.window.WindowProviderService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the window manager's side of an input method's window token: Robolectric's window manager gives a
 * service no display area, so attaching the IME window's context to the token the host hands in would fail. Here
 * the attach is accepted; the IME keeps the token for its window as usual. Listed in robolectric.properties.
 */
@Implements(value = WindowProviderService.class, isInAndroidSdk = false)
public class ShadowWindowToken {

    @Implementation
    protected void attachToWindowToken(IBinder windowToken) {
    }
}
