package com.brarifen.mfa;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;

import com.brarifen.mfa.view.activity.AuthenticatorActivity;

/**
 * Hooks through which a build can add features to the main screen. DependencyInjector supplies
 * the implementation.
 */
public interface OptionalFeatures {
    /** Called when AuthenticatorActivity is created for the first time (not on re-creation). */
    void onAuthenticatorActivityCreated(AuthenticatorActivity activity);

    /**
     * Called after an account has been saved.
     *
     * @param context the context the account was saved from
     * @param accountName the name the account was saved under
     */
    void onAuthenticatorActivityAccountSaved(Context context, String accountName);

    /**
     * Offers a scanned or received URI before the main screen interprets it.
     *
     * @return {@code true} if the URI was handled here and the main screen must skip it
     */
    boolean interpretScanResult(Context context, Uri scanResult);

    /**
     * Creates a dialog with an id the main screen does not know.
     *
     * @return the dialog, or {@code null} if the id is not handled here either
     */
    Dialog onAuthenticatorActivityCreateDialog(AuthenticatorActivity activity, int id);
}
