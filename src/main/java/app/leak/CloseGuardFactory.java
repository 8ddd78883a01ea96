/*
 * Hands out a new Android CloseGuard through a single static factory method.
 */
package app.leak;

import android.util.CloseGuard;

public final class CloseGuardFactory {
    /**
     * Builds a separate guard on every call, so no guard is cached or shared between callers.
     */
    public static CloseGuard createCloseGuard() {
        return new CloseGuard();
    }
}
