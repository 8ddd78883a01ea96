/*
 * Declares an object that stores and returns an Android Context, marked non-null both when set and
 * when read.
 */
package app.leak;

import android.content.Context;

import annotations.NonNull;

public interface ContextHolder {
    void setContext(final @NonNull Context context);

    @NonNull
    Context getContext();
}
