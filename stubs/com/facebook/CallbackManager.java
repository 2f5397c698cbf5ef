// Stand-in for the Facebook SDK's CallbackManager: routes an activity result to the callback
// registered for its request code (see CallbackManagerImpl, LoginManager).
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** False when no callback is registered for the request code. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
