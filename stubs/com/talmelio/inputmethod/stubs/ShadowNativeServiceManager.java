package com.talmelio.inputmethod.stubs;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's service manager, as seen by native daemons: Robolectric's own shadow ignores
 * addService and serves only Android's system services. This one keeps what addService registers ("Wayland",
 * "arc_ime") and answers getService with it, else as Robolectric does. Listed in robolectric.properties.
 */
@Implements(ServiceManager.class)
public class ShadowNativeServiceManager extends ShadowServiceManager {

    private static final Map<String, IBinder> sNativeServices = new HashMap<>();

    @Implementation
    protected static synchronized IBinder getService(String name) {
        IBinder service = sNativeServices.get(name);
        return service != null ? service : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static synchronized void addService(String name, IBinder service) {
        sNativeServices.put(name, service);
    }

    @Resetter
    public static synchronized void reset() {
        sNativeServices.clear();
        ShadowServiceManager.reset();
    }
}
