package com.talmelio.inputmethod.stubs;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityTaskManager;

import java.lang.reflect.Proxy;

/**
 * Stand-in for ActivityTaskManager's service, whose focused root task Robolectric answers with null: its
 * getFocusedRootTaskInfo() answers a RootTaskInfo with the bounds set by {@link #setBounds}, none until set.
 * Every other call goes to Robolectric's own answer. Listed in robolectric.properties.
 */
@Implements(ActivityTaskManager.class)
public class ShadowFocusedTask extends ShadowActivityTaskManager {

    private static Rect sBounds;

    /** Sets the focused task's bounds; null for no focused task. */
    public static void setBounds(Rect bounds) {
        sBounds = bounds;
    }

    @Implementation
    protected static IActivityTaskManager getService() {
        IActivityTaskManager robolectric = ShadowActivityTaskManager.getService();
        return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                new Class<?>[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getFocusedRootTaskInfo")) {
                        if (sBounds == null) return null;
                        ActivityTaskManager.RootTaskInfo info = new ActivityTaskManager.RootTaskInfo();
                        info.bounds = new Rect(sBounds);
                        return info;
                    }
                    return method.invoke(robolectric, args);
                });
    }

    @Resetter
    public static void reset() {
        sBounds = null;
    }
}
