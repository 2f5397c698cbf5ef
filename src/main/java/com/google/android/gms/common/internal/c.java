package com.google.android.gms.common.internal;

// Argument and state checks.
public final class c {

    /**
     * Holds only static checks and is never instantiated.
     */
    private c() {
    }

    // Returns ref, or throws NullPointerException with the message when it is null.
    public static <T> T a(T ref, Object message) {
        if (ref == null) {
            // String.valueOf turns a null message into "null" instead of throwing a second
            // exception.
            throw new NullPointerException(String.valueOf(message));
        }
        return ref;
    }

    // Throws IllegalStateException with the message when state is false.
    public static void a(boolean state, Object message) {
        if (!state) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }
}
