// Stand-in for the VK SDK's sign-in, which no registry here serves: no network. authorize grants a
// token at once and hands it to the listener on the main thread; the session lasts while the process does.
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

public class VKSdk {
    private static VKSdkListener listener;
    private static VKAccessToken token;

    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
    }

    public static boolean wakeUpSession() {
        return token != null;
    }

    /**
     * Scope is ignored, and access is always granted.
     */
    public static void authorize(String... scope) {
        final VKAccessToken granted = new VKAccessToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                token = granted;
                listener.onReceiveNewToken(granted);
            }
        });
    }
}
