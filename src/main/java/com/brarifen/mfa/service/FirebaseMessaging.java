/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved and registered with the MFA
 * server. Every incoming message fetches pending authentication requests and opens the
 * authenticator, and its collapse key may add more work: closing the shared approval dialog, or
 * deleting matching accounts on the server and then locally. One ServerConnectionManager, made in
 * onCreate and shut down in onDestroy, serves every callback.
 */
package com.brarifen.mfa.service;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.testability.DependencyInjector;
import com.brarifen.mfa.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

public class FirebaseMessaging extends FirebaseMessagingService {
    private ServerConnectionManager serverConnectionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        serverConnectionManager = new ServerConnectionManager(this);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // The token is saved before the server call, so the local copy is stored even if
        // registration throws.
        Utilities.saveDeviceToken(this, token);
        Utilities.registerFCMTokenOnMFAServer(serverConnectionManager, token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            // These two steps run for every message, whatever its collapse key; an exception below
            // is only printed, so a bad message does not stop the service.
            serverConnectionManager.queryPendingAuthRequests();
            Utilities.startAuthenticatorActivity(this);
            if(remoteMessage.getCollapseKey().contains("answered_elsewhere")){
                // The static dialog and the static flag are reset together so
                // ServerConnectionManager's record of a showing dialog matches the screen.
                ServerConnectionManager.dialog.dismiss();
                ServerConnectionManager._isDialogShowing = false;
            }
            if(remoteMessage.getCollapseKey().contains("Delete")){
                deleteAccount(remoteMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serverConnectionManager.shutdownExecutorService();
    }

    private void deleteAccount(RemoteMessage remoteMessage){
        // For example, if the key after its first 11 characters is "user:host", Arrays.toString
        // gives "[user:host]". userName becomes "user", domain becomes "host" (everything after
        // the first colon up to the bracket), and upnToDelete becomes "host:user".
        String s = remoteMessage.getCollapseKey().substring(11);
        String[] stringArray = new String[1];
        stringArray[0] = s;
        s = Arrays.toString(stringArray);
        String userName = s.substring(1, s.indexOf(":"));
        String domain = s.substring(s.indexOf(":") + 1, s.indexOf("]"));
        String upnToDelete = domain.concat(":" + userName);
        AccountDb accountDb = DependencyInjector.getAccountDb();
        ArrayList<String> accountsInDb = new ArrayList<>();
        accountDb.getNames(accountsInDb);
        for(String account : accountsInDb){
            String dbMdmQrCodeData = accountDb.getMdmQrCodeDataColumn(account);
            // Accounts without MDM QR data have no registration URL or upn to send, so they are
            // skipped.
            if (dbMdmQrCodeData == null) {
               continue;
            }
            Uri uriOfMDMQrData = Uri.parse(dbMdmQrCodeData);
            String urlRegistrations = uriOfMDMQrData.getQueryParameter("url_registrations");
            String upnOfAccount = uriOfMDMQrData.getQueryParameter("upn");
            // Account names are the URI's label and then ":" and the server, so the match is on
            // that label; each matching account gets its own server call.
            if(!account.startsWith(upnToDelete + ":")){
                continue;
            }
            else {
                    boolean deleted = serverConnectionManager.deleteAccountFromProMFAServer(upnOfAccount, urlRegistrations, accountDb.getSecret(account));
                    // The local entry goes only when the server reports the delete, but app
                    // protection and the new activity run for each matching account either way.
                    if(deleted){
                        accountDb.delete(account);
                    }
                Utilities.setIsAppProtectionMandatory(this);
                Utilities.startNewAuthenticatorActivity(this);
            }
        }

    }

}
