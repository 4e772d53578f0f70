/*
 * Turns a JSON configuration delivered by MDM into account changes: onStartCommand puts the
 * service in the foreground, hands the Configuration extra to configurationParse, then stops the
 * service. configurationParse unwraps Command.Settings[0].Configuration and branches on its action
 * key: remove deletes matching stored accounts, account builds an otpauth URI for
 * AuthenticatorActivity, and ReRegisterFcm renews the Firebase messaging token. Configurations
 * with no action but with displayName and tokenSecretKey take a legacy path, which shares its
 * values with startAuthActivityWithLegacyData through instance fields. Missing keys read as empty
 * strings or false, and any exception during parsing is logged and ends processing.
 */
package com.brarifen.mfa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.service.ServerConnectionManager;
import com.brarifen.mfa.testability.DependencyInjector;
import com.brarifen.mfa.util.Utilities;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This service processes the configuration sent in the MDM intent. The service is started when the
// MDM intent is received and stops itself after processing the intent.
// This service can start {@code AuthenticatorActivity} using intent when required.

public class BrarifenService extends Service {

    private static final String TAG = "BrarifenService";
    /**
     * Fetched from DependencyInjector on every start command, then queried and modified by the
     * remove and switch branches.
     */
    private AccountDb mAccountDb;
    /**
     * Created lazily on the first start command and reused while this service instance lives;
     * onDestroy shuts down its executor.
     */
    private ServerConnectionManager serverConnectionManager;

    /**
     * These fields are filled only by the legacy branch of configurationParse;
     * startAuthActivityWithLegacyData then reads mDisplayName, mTokenSecretKey and hideDomain.
     */
    String mDisplayName;
    String mTokenSecretKey;

    String mEmail;
    String hideDomain;
    String mAuthToken;
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes to the foreground before any parsing or network work, so it is shown as
        // running while it handles the command.
        startForegroundNotification(this);

        mAccountDb = DependencyInjector.getAccountDb();

        // A repeated start command on the same live instance keeps the existing manager instead of
        // creating another one.
        if (serverConnectionManager == null) {
            serverConnectionManager = new ServerConnectionManager(this);
        }

        // Without a Configuration extra nothing is parsed and the service simply stops.
        if (intent.hasExtra("Configuration")) { // User restrictions.
            String userRestrictions = intent.getStringExtra("Configuration");
            configurationParse(userRestrictions);
        }
        // Parsing has already finished synchronously at this point; only the FCM renewal goes on
        // in its own thread. START_NOT_STICKY keeps the system from recreating the service after
        // it is killed.
        stopSelf();
        return Service.START_NOT_STICKY;
    }


    /**
     * Every key is read through the get*FromConfig helpers, so absent keys become empty strings.
     * The action value is read before configuration.has("action") is checked, and a configuration
     * with no action falls to the legacy displayName/tokenSecretKey check.
     */
    private void configurationParse(String userRestrictions) {
        try{
            JSONObject configuration = getConfigJSON(userRestrictions);
            // These five values are read up front for all branches. For example, secretUrl later
            // decides whether the secret comes from the config or from the server.
            String secretUrl = getStringFromConfig(configuration, "url_sec_request");
            String authToken = getStringFromConfig(configuration, "auth_token");
            String key = getStringFromConfig(configuration, "secret");
            String upn = getStringFromConfig(configuration, "upn");
            String action = getStringFromConfig(configuration, "action");
            if(configuration.has("action")) {
                if (action.equals("remove")) {
                    String issuer = getStringFromConfig(configuration, "issuer");
                    ArrayList<String> accountNames = new ArrayList<>();
                    // Fills accountNames with every stored account name, so that each one can be
                    // checked against the requested issuer and upn.
                    mAccountDb.getNames(accountNames);
                    for (String accountName : accountNames) {
                        String data = mAccountDb.getMdmQrCodeDataColumn(accountName);
                        // Accounts with no stored MDM QR code data are skipped and never removed
                        // here.
                        if (data == null) {
                            continue;
                        }
                        Uri dataUri = Uri.parse(data);
                        // The stored data is parsed as a URI. An account matches only when both
                        // its issuer and upn query parameters equal the requested values; a
                        // missing parameter comes back null and never matches.
                        if(issuer.equals(dataUri.getQueryParameter("issuer")) &&
                                upn.equals(dataUri.getQueryParameter("upn"))) {
                            final String regUrl = dataUri.getQueryParameter("url_registrations");
                            String urlSecRequest = dataUri.getQueryParameter("url_sec_request");
                            // Accounts stored with a secret-request URL are deleted locally only
                            // after the server reports a successful deletion. Accounts without one
                            // are deleted locally straight away.
                            if (urlSecRequest != null) {
                                if (serverConnectionManager.deleteAccountFromProMFAServer(upn, regUrl, mAccountDb.getSecret(accountName))) {
                                    mAccountDb.delete(accountName);
                                }
                            }else
                                mAccountDb.delete(accountName);
                            // This runs once for each matched account. When nothing matches, the
                            // activity below is still opened.
                            Utilities.setIsAppProtectionMandatory(this);
                        }
                    }
                    startAuthenticatorActivity(this);
                    return;
                } else if (action.equals("account")) {
                    String secret =key;
                    Uri.Builder uriBuilder = Uri.parse("otpauth://totp/" +
                            (configuration.has("name") ?
                                    configuration.getString("name") + ":" + configuration.getString("upn") :
                                    configuration.getString("upn"))).buildUpon();
                    // A non-empty url_sec_request replaces the configured secret with one fetched
                    // from the server, using the upn and the auth token.
                    if(!secretUrl.isEmpty()){
                        secret = ServerConnectionManager.getSecretFromServer(upn,secretUrl,authToken);
                    }
                    // If the server returns no secret, no activity is launched and the method ends
                    // without doing anything more.
                    if(secret!=null) {
                        String issuer = getStringFromConfig(configuration, "issuer");
                        String registrationsUrl = getStringFromConfig(configuration, "url_registrations");
                        String authenticateRequestUrl = getStringFromConfig(configuration, "url_query");
                        String authenticateResponseUrl = getStringFromConfig(configuration, "url_response");
                        String totpTimeSteps = getStringFromConfig(configuration, "period");
                        String totpDigits = getStringFromConfig(configuration, "digits");
                        String hashFunction = getStringFromConfig(configuration, "algorithm");
                        // The boolean values default to false when absent and are appended as the
                        // strings true or false.
                        boolean delete = getBooleanFromConfig(configuration, "delete");
                        boolean hide_domain = getBooleanFromConfig(configuration, "hide_domain");
                        boolean mandatory_protection = getBooleanFromConfig(configuration, "mandatory_app_protection");
                        // Absent string fields are still appended, with empty values such as
                        // issuer=, so the URI carries every key.
                        uriBuilder.appendQueryParameter("secret", secret);
                        uriBuilder.appendQueryParameter("issuer", issuer);
                        uriBuilder.appendQueryParameter("url_registrations", registrationsUrl);
                        uriBuilder.appendQueryParameter("url_query", authenticateRequestUrl);
                        uriBuilder.appendQueryParameter("url_response", authenticateResponseUrl);
                        uriBuilder.appendQueryParameter("upn", upn);
                        uriBuilder.appendQueryParameter("period", totpTimeSteps);
                        uriBuilder.appendQueryParameter("digits", totpDigits);
                        uriBuilder.appendQueryParameter("algorithm", hashFunction);
                        uriBuilder.appendQueryParameter("delete", String.valueOf(delete));
                        uriBuilder.appendQueryParameter("hide_domain", String.valueOf(hide_domain));
                        uriBuilder.appendQueryParameter("mandatory_app_protection", String.valueOf(mandatory_protection));
                        // The auth token and the secret-request URL are added only when both are
                        // non-empty; if either is empty, neither is added.
                        if (!(authToken.isEmpty() || secretUrl.isEmpty())) {
                            uriBuilder.appendQueryParameter("auth_token", authToken);
                            uriBuilder.appendQueryParameter("url_sec_request", secretUrl);
                        }
                        // The finished URI reaches AuthenticatorActivity as the qrCodeData extra.
                        startAuthActivity(uriBuilder.build().toString());
                        return;
                    }
                }else if(action.equals("ReRegisterFcm")){
                    // The token renewal runs asynchronously, and the service stops without waiting
                    // for it.
                    reRegisterFCMToken(this);
                    return;
                }
            }else if(configuration.has("displayName") && configuration.has("tokenSecretKey")){
                // When a switch key is present, whatever its value, the account whose stored name
                // equals displayName is deleted instead of an account being added.
                if(configuration.has("switch")){
                    String displayName = getStringFromConfig(configuration, "displayName");
                    mAccountDb.delete(displayName);
                    Utilities.setIsAppProtectionMandatory(this);
                    startAuthenticatorActivity(this);
                }else{
                    mDisplayName = getStringFromConfig(configuration, "displayName");
                    Log.d("displayName", mDisplayName);
                    mEmail = getStringFromConfig(configuration, "email");
                    Log.d("email", mEmail);
                    mTokenSecretKey = getStringFromConfig(configuration, "tokenSecretKey");
                    // In this branch hide_domain is kept as a raw string, unlike the boolean read
                    // in the account branch.
                    hideDomain = getStringFromConfig(configuration, "hide_domain");
                    startAuthActivityWithLegacyData();
                    return;
                }
            }
        } catch (Exception ex) {
            // Any JSON or runtime failure ends parsing here with only a log entry; onStartCommand
            // still stops the service afterwards.
            Log.e(TAG, "Exception onCreate: " + ex.getMessage());
        }
    }



    /**
     * Passes the legacy values as separate extras rather than as a URI. NEW_TASK is needed because
     * a service has no activity task to start into.
     */
    private void startAuthActivityWithLegacyData() {
            Intent addAccountIntent = new Intent(this, AuthenticatorActivity.class);
        addAccountIntent.putExtra("tokenSecretKey", mTokenSecretKey);
        addAccountIntent.putExtra("displayName", mDisplayName);
        addAccountIntent.putExtra("hide_domain", hideDomain);
        addAccountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(addAccountIntent);
    }
    /**
     * CLEAR_TOP reuses an AuthenticatorActivity already in the task and clears the activities
     * above it. NEW_TASK is required when a service starts an activity.
     */
    private void startAuthActivity(String qrCodeUrl) {
        Intent intent = new Intent(this, AuthenticatorActivity.class);
        intent.putExtra("qrCodeData", qrCodeUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    private Cursor loadingConfigFeedback(String selection) {
        String packageName = getApplicationContext().getPackageName();
        String selectionWithPackageName = selection + packageName;
        return (getContentResolver().query(
                Constants.CONTENT_URI,
                new String[]{"xmlString"},
                selectionWithPackageName,
                null, null));
    }


    /**
     * Returns false when the configuration is null, the key is absent, or the value cannot be read
     * as a boolean; a read error is only printed.
     */
    private boolean getBooleanFromConfig(JSONObject configuration, String key) {
        boolean configValue = false;
        if (null != configuration && configuration.has(key)) {
            try {
                configValue = configuration.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return configValue;
    }

    /**
     * Follows the same contract as getBooleanFromConfig but defaults to the empty string, so
     * callers can call isEmpty() without a null check.
     */
    private String getStringFromConfig(JSONObject configuration, String key) {
        String configValue = "";
        if (null != configuration && configuration.has(key)) {
            try {
                configValue = configuration.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return configValue;
    }

    /**
     * Unwraps {Command:{Settings:[{Configuration:{...}}]}} and uses only the first Settings entry.
     * Returns null when Command is absent, and throws JSONException when the text is not JSON or
     * when Settings or Configuration is missing.
     */
    private JSONObject getConfigJSON(String jsonString) throws JSONException {
        JSONObject response = new JSONObject(jsonString);
        JSONObject commandObject;
        if (response.has("Command")) {
            commandObject = response.getJSONObject("Command");
            JSONArray settingsArray = commandObject.getJSONArray("Settings");
            return settingsArray.getJSONObject(0).getJSONObject("Configuration");
        }
        return null;
    }




    /**
     * On API 26 and later a notification must have an existing channel. The channel is therefore
     * created before startForeground, and creating it again with the same id changes nothing.
     * Earlier versions use the minimum priority set on the builder.
     */
    private void startForegroundNotification(Service context) {
        String NOTIFICATION_CHANNEL_ID = "Start foreground";
        String channelName = "Start foreground";

        // Create PendingIntent for the notification
        int PENDING_INTENT_REQUEST_CODE = 1234;
        // Tapping the notification opens AuthenticatorActivity. The request code 1234 is also
        // passed to startForeground as the notification id.
        Intent authenticatorActivityIntent = new Intent(context, AuthenticatorActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PENDING_INTENT_REQUEST_CODE, authenticatorActivityIntent, PendingIntent.FLAG_MUTABLE);

        // Build the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_authenticator)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent).build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// notification channels exist from SDK 26 on
            NotificationChannel notificationChannel = ApiModelHelper.createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Foreground service");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        context.startForeground(PENDING_INTENT_REQUEST_CODE, notificationBuilder.build());
    }
    /**
     * Deletes the current Firebase messaging token, then asks for a new one. The second call is
     * chained in the first task's listener, so it starts only after the deletion succeeds. Each
     * failure is logged and shown as a toast with the exception message. The surrounding catch
     * covers only creating and starting the thread, not the task results.
     */
    public static void reRegisterFCMToken(Context context) {
        try {
            new Thread(() -> FirebaseMessaging.getInstance().deleteToken()
                    .addOnCompleteListener(deleteTask -> {
                        if (!deleteTask.isSuccessful()) {
                            Log.w(TAG, "Failed to delete FCM token", deleteTask.getException());
                            Utilities.showToast(context,deleteTask.getException().getMessage());
                            return;
                        }
                        // Get the new token
                        FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(task -> {
                                    if (!task.isSuccessful()) {
                                        Log.w(TAG, "Failed to retrieve FCM token", task.getException());
                                        Utilities.showToast(context,task.getException().getMessage());
                                        return;
                                    }
                                    task.getResult();
                                });
                    })).start();
        } catch (Exception e) {
            Log.w(TAG, "Failed to re_register FCM token: " + e.getMessage(), e);
        }
    }
    /**
     * Used after the remove and switch branches. It sets the same flags as startAuthActivity but
     * adds no extras.
     */
    private void startAuthenticatorActivity(Context context){
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This relies on onStartCommand having already created the manager.
        serverConnectionManager.shutdownExecutorService();
    }



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
