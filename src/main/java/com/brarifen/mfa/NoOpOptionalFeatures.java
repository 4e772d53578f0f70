package com.brarifen.mfa;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;

import com.brarifen.mfa.view.activity.AuthenticatorActivity;

/**
 * This build has no optional features: the hooks do nothing, no scan result is intercepted and no
 * dialog is created.
 */
public class NoOpOptionalFeatures implements OptionalFeatures {
    @Override
    public void onAuthenticatorActivityCreated(AuthenticatorActivity activity) {
    }

    @Override
    public void onAuthenticatorActivityAccountSaved(Context context, String accountName) {
    }

    @Override
    public boolean interpretScanResult(Context context, Uri scanResult) {
        return false;
    }

    @Override
    public Dialog onAuthenticatorActivityCreateDialog(AuthenticatorActivity activity, int id) {
        return null;
    }
}
