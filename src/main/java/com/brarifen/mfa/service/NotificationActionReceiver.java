/*
 * Handles the approve and deny buttons of an authentication notification. The broadcast's extras
 * are sent to the server as an approval or denial, and the matching app info is cleared. The
 * notification is then cancelled and the authenticator screen opened.
 */
package com.brarifen.mfa.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarifen.mfa.util.Utilities;

public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            // An intent with no action is ignored and leaves its notification showing.
            return;
        }

        ServerConnectionManager serverConnectionManager = new ServerConnectionManager(context);
        // -1 is used when the intent carries no request code.
        int mfaRequestCode = intent.getIntExtra("requestCode", -1);
        String responseString = intent.getStringExtra("responseString");
        String appInfo = intent.getStringExtra("appInfo");
        String accountName = intent.getStringExtra("accountName");

        if ("ACTION_APPROVED".equals(action)) {
            handleApprovedAction(serverConnectionManager, responseString, appInfo, accountName);
        } else if ("ACTION_DENIED".equals(action)) {
            handleDeniedAction(serverConnectionManager, responseString, appInfo, accountName);
        }

        // Any non-null action, even one that is neither approve nor deny, still cancels the
        // notification and opens the app.
        Utilities.cancelNotification(context, mfaRequestCode);
        Utilities.startAuthenticatorActivity(context);
    }

    private void handleApprovedAction(ServerConnectionManager serverConnectionManager, String responseString, String appInfo, String accountName) {
        serverConnectionManager.sendAuthenticationResponse(true, responseString, accountName);
        Utilities.removeAppInfoWithCurrentTime(appInfo);
    }

    private void handleDeniedAction(ServerConnectionManager serverConnectionManager, String responseString, String appInfo, String accountName) {
        serverConnectionManager.sendAuthenticationResponse(false, responseString, accountName);
        Utilities.removeAppInfoWithCurrentTime(appInfo);
    }
}
