// Stand-in for the Facebook SDK's FacebookSdk: records that the SDK was initialised; nothing
// leaves the machine.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static boolean initialized;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }
}
