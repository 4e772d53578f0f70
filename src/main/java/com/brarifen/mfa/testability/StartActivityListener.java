package com.brarifen.mfa.testability;

import android.content.Context;
import android.content.Intent;

/** Callback interface for when a new activity is started. */
public interface StartActivityListener {
    /**
     * Notifies us when a call to startActivity has been invoked.
     *
     * @return Whether the activity should actually be started, true to start the activity.
     */
    boolean onStartActivityInvoked(Context context, Intent intent);
}
