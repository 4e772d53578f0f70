/*
 * Shared static helpers for an authenticator app: toasts, action-bar styling, dialogs and activity
 * launches on the UI side; push-token storage and approve/deny notifications on the messaging
 * side; and parsing of the query string each account keeps in its getMdmQrCodeDataColumn value
 * (server hosts, periods, the mandatory-protection flag). Two static fields on
 * AuthenticatorApplication are shared state: deviceToken, which the token methods set, and
 * appInfoWithTimeMap, which notification building stamps and shouldShowNotification reads. Account
 * data always comes from DependencyInjector.getAccountDb() or a passed-in AccountDb. App-lock
 * checks read flags from PreferencesManager, and setIsAppProtectionMandatory must run before
 * isAppProtectionMandatory can report true.
 */
package com.brarifen.mfa.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.brarifen.mfa.AuthenticatorApplication;
import com.brarifen.mfa.Constants;
import com.brarifen.mfa.R;
import com.brarifen.mfa.data.Account;
import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.service.NotificationActionReceiver;
import com.brarifen.mfa.service.ServerConnectionManager;
import com.brarifen.mfa.testability.DependencyInjector;
import com.brarifen.mfa.testability.TestableActivity;
import com.brarifen.mfa.view.activity.AppLockCreationActivity;
import com.brarifen.mfa.view.activity.AppLockSetupActivity;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;
import com.brarifen.mfa.view.activity.EnterKeyActivity;
import com.brarifen.mfa.view.activity.SettingsActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Utilities {
    /**
     * Log tag used by every Log.e call in this class.
     */
    public static final String TAG = "Utilities";

    /**
     * Lets requestAuth report one of three outcomes to its caller; each BiometricPrompt callback
     * and each failure path in requestAuth maps onto exactly one of these methods.
     */
    public interface AuthenticationCallback {
        void onAuthenticationSuccess();
        void onAuthenticationFailed();
        void onAuthenticationError(String errorMessage);
    }

    /**
     * Private so the class is used only through its static members.
     */
    private Utilities() {
    }

    /**
     * A null base URL and null history URL load the HTML as data with no origin, so relative links
     * in the markup have nothing to resolve against.
     */
    public static void setWebViewHtml(WebView view, String html) {
        view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo is queried twice; true only when an active network exists and
        // reports itself connected.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo()
                .isConnected());
    }

    /**
     * Integer division truncates, so any remainder smaller than one SECOND_IN_MILLIS is dropped
     * rather than rounded.
     */
    public static final long millisToSeconds(long millis) {
        return millis / Constants.SECOND_IN_MILLIS;
    }


    public static final long secondsToMillis(long seconds) {
        return seconds * Constants.SECOND_IN_MILLIS;
    }

    /**
     * Toasts must be shown on the UI thread: an Activity context uses runOnUiThread, which runs at
     * once when already on that thread, while any other context posts to the main looper. Any
     * exception is logged and swallowed, so callers never see a failure.
     */
    public static void showToast(final Context context, final int message) {
        if (context instanceof Activity) {
            try {
                ((Activity) context).runOnUiThread(() -> {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception showing toast on Activity: " + e.getMessage());
            }
        } else {
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception showing toast with Handler: " + e.getMessage());
            }
        }
    }
    /**
     * Same routing as the resource-id overload, but shows literal text instead of a string
     * resource.
     */
    public static void showToast(final Context context, final String message) {
        if (context instanceof Activity) {
            try {
                ((Activity) context).runOnUiThread(() -> {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception showing toast on Activity: " + e.getMessage());
            }
        } else {
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception showing toast with Handler: " + e.getMessage());
            }
        }
    }


    private static final String TOKEN_KEY = "token"; // Clave para el valor del token
    private static final String TOKEN_PREFS = "tokenPrefs"; // Nombre archivo de preferencias

    /**
     * Returns the empty string when no token has been stored yet; setDeviceToken treats that empty
     * value as "fetch a new token".
     */
    public static String getDeviceToken(Context context) {
        return context
                .getSharedPreferences(TOKEN_PREFS, Context.MODE_PRIVATE)
                .getString(TOKEN_KEY, "");
    }

    /**
     * Updates the in-memory static copy first, then persists it. commit writes synchronously, so
     * the value is on disk before this method returns; its boolean result is not checked.
     */
    public static void saveDeviceToken(
            Context context, String token) {
        AuthenticatorApplication.deviceToken = token;
        SharedPreferences.Editor sharedPreferences =
                context.getSharedPreferences(TOKEN_PREFS, Context.MODE_PRIVATE).edit();
        sharedPreferences.putString(TOKEN_KEY, token);
        sharedPreferences.commit(); // Guarda cambios
    }

    /**
     * The token request is asynchronous: this method returns before the listener runs, and a
     * failed task is dropped with no retry or log. Because it only fetches when nothing is stored,
     * a token already saved is not refreshed by this path.
     */
    public static void setDeviceToken(Context context) {
        if (getDeviceToken(context).isEmpty()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    return;
                }
                AuthenticatorApplication.deviceToken = task.getResult();
                saveDeviceToken(context, AuthenticatorApplication.deviceToken);
            });
        }
    }

    /**
     * getNames fills the passed list in place; only accounts whose getMdmQrCodeDataColumn value is
     * non-null get the token registered, one server call per such account.
     */
    public static void registerFCMTokenOnMFAServer(ServerConnectionManager serverConnectionManager,
                                                   String fcmToken) {
        List<String> list = new ArrayList<String>();

        AccountDb accountDb = DependencyInjector.getAccountDb();

        accountDb.getNames(list);

        for (String name : list) {
            String uriString = accountDb.getMdmQrCodeDataColumn(name);
            if (uriString != null) {
                serverConnectionManager.registerFCMTokenOnMFAServer(name, fcmToken);
            }
        }
    }


    public static String replaceLastPathSegment(String originalUrl, String newSegment) {
        try {
            URI uri = new URI(originalUrl);

            String path = uri.getPath();
            if (path == null || path.isEmpty()) {
                return new URI(uri.getScheme(), uri.getAuthority(), "/" + newSegment,
                        uri.getQuery(), uri.getFragment()).toString();
            }

            int lastSlashIndex = path.lastIndexOf('/');

            String newPath;
            // A relative path with no slash, such as "b", is replaced outright and made absolute
            // as "/c".
            if (lastSlashIndex == -1) {
                newPath = "/" + newSegment;
            } else {
                newPath = path.substring(0, lastSlashIndex + 1) + newSegment;
            }

            return new URI(uri.getScheme(), uri.getAuthority(), newPath,
                    uri.getQuery(), uri.getFragment()).toString();

        } catch (URISyntaxException e) {
            // Any unparsable input yields an empty string, not an exception.
            return "";
        }
    }


    /**
     * Posts a high-priority notification on the "Authentication" channel that opens
     * AuthenticatorActivity for accountName; when withActions is true it also adds Deny and
     * Approve buttons that broadcast to NotificationActionReceiver with the request data.
     */
    public static void buildNotificationWithResponse(Context context,
                                                     String user,
                                                     String appInfo,
                                                     String messageText,
                                                     String accountName,
                                                     boolean withActions) {

        // Stamped before posting so shouldShowNotification can suppress a repeat of the same
        // appInfo within its time window.
        Utilities.addAppInfoWithCurrentTime(appInfo);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative;
        // two calls in the same millisecond share an id and the second notification replaces the
        // first.
        int notificationId = (int) System.currentTimeMillis();

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_authenticator);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Authentication")
                .setContentTitle(context.getString(R.string.autentication_request))
                .setLargeIcon(largeIcon)
                .setContentText(appInfo)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setSmallIcon(R.drawable.ic_launcher_authenticator)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        // VISIBILITY_SECRET keeps the notification off a secure lock screen entirely.
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        Intent activityIntent = new Intent(context, AuthenticatorActivity.class);
        activityIntent.putExtra("accountName", accountName);
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP reuses
        // an existing AuthenticatorActivity by removing any activities above it.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Uses notificationId as request code so intents from different notifications stay
        // separate PendingIntents and do not hand back stale extras.
        PendingIntent pendingIntentActivity = PendingIntent
                .getActivity(context, notificationId, activityIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntentActivity);


        if (withActions) {
            // Intent for the action "Approve"
            Intent approvedIntent = new Intent(context, NotificationActionReceiver.class);
            // The action string is what lets NotificationActionReceiver tell approve from deny;
            // both intents carry identical extras, including requestCode so the receiver can
            // cancel this notification.
            approvedIntent.setAction("ACTION_APPROVED");
            approvedIntent.putExtra("requestCode", notificationId);
            approvedIntent.putExtra("responseString", messageText);
            approvedIntent.putExtra("user", user);
            approvedIntent.putExtra("accountName", accountName);
            approvedIntent.putExtra("appInfo", appInfo);

            // Offsets +1 and +2 give the two broadcasts distinct request codes per notification;
            // with FLAG_IMMUTABLE and no update flag, a matching existing PendingIntent would
            // otherwise be returned with its old extras.
            PendingIntent approvedPendingIntent = PendingIntent
                    .getBroadcast(
                            context,
                            notificationId + 1,
                            approvedIntent,
                            PendingIntent.FLAG_IMMUTABLE
                    );

            // Intent for the action "No"
            Intent deniedIntent = new Intent(context, NotificationActionReceiver.class);
            deniedIntent.setAction("ACTION_DENIED");
            deniedIntent.putExtra("requestCode", notificationId);
            deniedIntent.putExtra("responseString", messageText);
            deniedIntent.putExtra("user", user);
            deniedIntent.putExtra("accountName", accountName);
            deniedIntent.putExtra("appInfo", appInfo);

            PendingIntent deniedPendingIntent = PendingIntent
                    .getBroadcast(
                            context,
                            notificationId + 2,
                            deniedIntent,
                            PendingIntent.FLAG_IMMUTABLE
                    );


            // Actions appear in the order added, so Deny sits before Approve.
            builder.addAction(android.R.drawable.ic_delete, context.getString(R.string.deny), deniedPendingIntent)
                    .addAction(android.R.drawable.checkbox_on_background,
                            context.getString(R.string.approve), approvedPendingIntent);
        }

        // Channels exist only from API 26; re-creating an existing channel with the same id is
        // allowed, so calling this on every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Authentication", "Authentication", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Authentication notifications with Yes and No actions");

            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = builder.build();

        // notify with the same id replaces a notification rather than stacking a second one.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Overwrites any earlier time for the same appInfo, so the suppression window restarts with
     * each new notification.
     */
    public static void addAppInfoWithCurrentTime(String appInfo) {
        AuthenticatorApplication.appInfoWithTimeMap.put(appInfo, System.currentTimeMillis());
    }

    /**
     * Removing the entry lets the next request with this appInfo be shown immediately.
     */
    public static void removeAppInfoWithCurrentTime(String appInfo) {
        AuthenticatorApplication.appInfoWithTimeMap.remove(appInfo);
    }

    /**
     * Returns true when appInfo was never stamped or was last stamped more than 10000 ms ago.
     */
    public static boolean shouldShowNotification(String appInfo) {
        long currentTimeMillis = System.currentTimeMillis();
        Long lastShownTime = AuthenticatorApplication.appInfoWithTimeMap.get(appInfo);

        // Example: stamped at 50000, checked at 60000 gives a difference of 10000, which is not
        // greater than 10000, so false; checked at 60001 gives true.
        if (lastShownTime == null) {
            // Si no hay un tiempo registrado para esta info de app, mostrar la notificación
            return true;
        }

        // Si ha pasado más de 10 segundos desde la última notificación, mostrarla
        return (currentTimeMillis - lastShownTime) > 10000;
    }

    /**
     * Starts AuthenticatorActivity only when isAuthenticatorActivityInForeground returns true,
     * including the case where that check threw; SINGLE_TOP and REORDER_TO_FRONT bring the
     * existing instance forward rather than stacking a new one.
     */
    public static void startAuthenticatorActivity(Context context) {
        if (isAuthenticatorActivityInForeground(context)) {
            try {
                Intent intent = new Intent(context, AuthenticatorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Unlike startAuthenticatorActivity, always launches, and CLEAR_TOP drops any activities above
     * an existing instance; exceptions propagate to the caller.
     */
    public static void startNewAuthenticatorActivity(Context context) {
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Compares the class name of the top activity in the most recent task against
     * AuthenticatorActivity.
     */
    public static boolean isAuthenticatorActivityInForeground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asking for one task gives only the most recent; an empty list or a null topActivity
            // yields false.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (!taskInfo.isEmpty()) {
                ComponentName topActivity = taskInfo.get(0).topActivity;
                if (topActivity != null) {
                    return topActivity.getClassName().equals(AuthenticatorActivity.class.getName());
                }
            }
            return false;
        } catch (Exception e) {
            // Any exception during the lookup is reported as true.
            return true;
        }
    }


    /**
     * -1 is treated as "no notification id" and skipped.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationId != -1 && notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }


    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        // Clearing the map resets all notification suppression windows along with the
        // notifications themselves.
        AuthenticatorApplication.appInfoWithTimeMap.clear();
    }

    /**
     * Returns 30 when no account qualifies. Only accounts whose stored URI has a url_sec_request
     * parameter count, and each one overwrites interval, so the last qualifying account in
     * getNames order wins.
     */
    public static int getIntervalFromServerAccount(AccountDb account) {
        List<String> list = new ArrayList<String>();
        account.getNames(list);

        int interval = 30;

        if (list.isEmpty()) {
            return interval;
        }

        for (String name : list) {
            String uriString = account.getMdmQrCodeDataColumn(name);
            if (uriString != null) {
                Uri uri = Uri.parse(uriString);

                if (uri.getQueryParameter("url_sec_request") != null) {
                    try {
                        // A missing period makes parseInt(null) throw NumberFormatException too;
                        // it is ignored and the previous interval is kept.
                        interval = Integer.parseInt(uri.getQueryParameter("period"));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return interval;
    }

    /**
     * Per-account variant: returns that account's period when its stored URI has url_sec_request,
     * else 30. Any parse error, including a missing period, is caught and also gives 30.
     */
    public static int getIntervalForAccount(AccountDb accountDb, String accountName) {
        try {
            String uriString = accountDb.getMdmQrCodeDataColumn(accountName);
            if (uriString != null) {
                Uri uri = Uri.parse(uriString);

                if (uri.getQueryParameter("url_sec_request") != null) {
                    return Integer.parseInt(uri.getQueryParameter("period"));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return 30;
    }


    /**
     * Runs the platform BiometricPrompt with title and subtitle from resources and forwards its
     * callbacks to the given AuthenticationCallback; every path ends in exactly one callback call,
     * including thrown exceptions.
     */
    public static void requestAuth(Activity activity, AuthenticationCallback callback) {
        try {
            String title = activity.getResources().getString(R.string.confirm_identity);
            String subtitle = activity.getResources().getString(R.string.enter_credentials);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                callback.onAuthenticationSuccess();
                return;
            }

            // isBiometricAvailable is only true above API 29, so on API 28 and 29 this goes
            // straight to the device_lock_not_set error.
            if (isBiometricAvailable(activity)) {
                BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                        .setTitle(title)
                        .setSubtitle(subtitle);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setDeviceCredentialAllowed(true);
                }

                BiometricPrompt biometricPrompt = builder.build();

                // Adapter from BiometricPrompt's callback to AuthenticationCallback;
                // onAuthenticationFailed marks a single rejected attempt while the prompt stays
                // open, and onAuthenticationError ends it.
                BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onAuthenticationSuccess();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errString.toString());
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }
                };

                // The signal is kept only locally, so the prompt is never cancelled from code; it
                // ends through the user or the system.
                CancellationSignal cancellationSignal = new CancellationSignal();
                biometricPrompt.authenticate(cancellationSignal, activity.getMainExecutor(), authCallback);
            } else {
                // No biometric or device credential is enrolled, so the caller gets an error
                // message rather than a prompt.
                callback.onAuthenticationError(activity.getString(R.string.device_lock_not_set));
            }
        } catch (Exception e) {
            // String.valueOf guards against a null exception message by turning it into the text
            // "null".
            callback.onAuthenticationError(String.valueOf(e.getMessage()));
        }
    }

    /**
     * True only above API 29 when weak biometrics or a device PIN, pattern or password can
     * authenticate; older versions and any exception give false.
     */
    public static boolean isBiometricAvailable(Context context) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) { // Only checked from Android 11 on
                BiometricManager biometricManager = context.getSystemService(BiometricManager.class);
                // canAuthenticate returns a status code; anything other than BIOMETRIC_SUCCESS,
                // such as no enrollment or no hardware, counts as unavailable.
                int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
            } else {
                return false;
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Replaces the platform action bar title with a custom TextView; every null style argument
     * keeps the TextView's default, and a null customTitle falls back to R.string.app_name.
     */
    public static void setCustomActionBar(Activity activity,
                                          Integer customTitle,
                                          Integer titleColor,
                                          Integer titleSize,
                                          String typeface,
                                          Integer typefaceStyle,
                                          Integer homeIcon,
                                          Integer homeIconColor,
                                          Integer gravity
    ) {
        try {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {

                // Background color is fixed here and not configurable through the arguments.
                actionBar.setBackgroundDrawable(new ColorDrawable(
                        ContextCompat.getColor(activity, R.color.promfa_blue)));

                // The up indicator is shown only when both icon and color are given; a missing
                // icon resource hides it instead of failing.
                if (homeIcon != null && homeIconColor != null) {
                    try {

                        Drawable icon = DrawableCompat.wrap(
                                activity.getResources().getDrawable(homeIcon, null));

                        DrawableCompat.setTint(icon, homeIconColor);

                        actionBar.setHomeAsUpIndicator(icon);
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    } catch (Resources.NotFoundException e) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }

                // Custom view on and built-in title off, otherwise the app name would be drawn
                // twice.
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);

                TextView titleTextView = new TextView(activity);

                if (customTitle != null) {
                    titleTextView.setText(customTitle);
                } else {
                    titleTextView.setText(R.string.app_name);
                }

                if (titleSize != null) {
                    titleTextView.setTextSize(titleSize);
                }

                if (titleColor != null) {
                    titleTextView.setTextColor(titleColor);
                }

                if (typeface != null) {
                    // typefaceStyle is used only together with a family name; without one it has
                    // no effect.
                    titleTextView.setTypeface(Typeface.create(typeface, typefaceStyle != null ? typefaceStyle : Typeface.NORMAL));
                }

                if (gravity != null) {
                    titleTextView.setGravity(gravity);
                }

                // WRAP_CONTENT with CENTER gravity centres the title view inside the action bar.
                ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                );

                actionBar.setCustomView(titleTextView, layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AppCompat counterpart of setCustomActionBar with the same argument rules, but the title is
     * centred by default, padded horizontally and wrapped in a centring LinearLayout.
     */
    public static void setCustomActionBarCompat(AppCompatActivity activity,
                                                Integer customTitle,
                                                Integer titleColor,
                                                Integer titleSize,
                                                String typeface,
                                                Integer typefaceStyle,
                                                Integer homeIcon,
                                                Integer homeIconColor,
                                                Integer gravity
    ) {
        try {
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(
                        ContextCompat.getColor(activity, R.color.promfa_blue)));

                // Home display is enabled here, which the platform variant does not do.
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);

                if (homeIcon != null && homeIconColor != null) {
                    try {
                        // AppCompatResources.getDrawable can return null; in that case the
                        // up-indicator settings are left unchanged.
                        Drawable icon = AppCompatResources.getDrawable(activity, homeIcon);
                        if (icon != null) {
                            Drawable wrappedDrawable = DrawableCompat.wrap(icon);
                            // mutate gives this drawable its own state, so tinting does not
                            // recolor other users of the same resource.
                            DrawableCompat.setTint(wrappedDrawable.mutate(), homeIconColor);
                            actionBar.setHomeAsUpIndicator(wrappedDrawable);
                            actionBar.setDisplayHomeAsUpEnabled(true);
                        }
                    } catch (Resources.NotFoundException e) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }

                TextView titleTextView = new TextView(activity);

                if (customTitle != null) {
                    titleTextView.setText(customTitle);
                } else {
                    titleTextView.setText(R.string.app_name);
                }

                if (titleSize != null) {
                    titleTextView.setTextSize(titleSize);
                }

                if (titleColor != null) {
                    titleTextView.setTextColor(titleColor);
                }

                if (typeface != null) {
                    titleTextView.setTypeface(Typeface.create(typeface,
                            typefaceStyle != null ? typefaceStyle : Typeface.NORMAL));
                }

                // When no gravity is passed, the text is centred, unlike the platform variant,
                // which keeps the TextView default.
                if (gravity != null) {
                    titleTextView.setGravity(gravity);
                } else {
                    titleTextView.setGravity(Gravity.CENTER);
                }

                // 16 dp converted to pixels; for example a density of 2.0 gives 32 px on each
                // side.
                int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
                titleTextView.setPadding(padding, 0, padding, 0);

                // The container centres the title; with WRAP_CONTENT it sizes to the text.
                LinearLayout container = new LinearLayout(activity);
                container.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                container.setGravity(Gravity.CENTER);
                container.addView(titleTextView);

                // Configurar ActionBar.LayoutParams con gravity center
                androidx.appcompat.app.ActionBar.LayoutParams layoutParams =
                        new androidx.appcompat.app.ActionBar.LayoutParams(
                                androidx.appcompat.app.ActionBar.LayoutParams.WRAP_CONTENT,
                                androidx.appcompat.app.ActionBar.LayoutParams.WRAP_CONTENT);
                // Set on the field because this constructor takes only width and height.
                layoutParams.gravity = Gravity.CENTER;

                actionBar.setCustomView(container, layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the host of the first server URL found after one of four parameter keys, checked in
     * list order, or null when none is present, none starts with https, or input is null or empty.
     */
    public static String extractServerUrl(String urlWithQueryParams) {
        if (urlWithQueryParams == null || urlWithQueryParams.isEmpty()) {
            return null;
        }

        try {
            String[] possibleKeys = {
                    "url_query=",
                    "url_registrations=",
                    "url_response=",
                    "url_sec_request="
            };

            // The value runs from just after the key to the end of the string, so later parameters
            // stay attached unless a slash cuts them off.
            for (String key : possibleKeys) {
                int keyIndex = urlWithQueryParams.indexOf(key);
                if (keyIndex >= 0) {
                    String encodedUrl = urlWithQueryParams.substring(keyIndex + key.length());

                    // Only the colon and slash escapes are decoded; other percent escapes stay as
                    // they are.
                    encodedUrl = encodedUrl.replace("%3A", ":")
                            .replace("%2F", "/");

                    if (encodedUrl.startsWith("https://")) {
                        encodedUrl = encodedUrl.substring(8);

                        int firstSlashIndex = encodedUrl.indexOf("/");
                        // A value with no slash after the host is returned whole; a slash at index
                        // 0 also leaves the value untouched.
                        if (firstSlashIndex > 0) {
                            encodedUrl = encodedUrl.substring(0, firstSlashIndex);
                        }

                        return encodedUrl;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error extracting server URL: " + e.getMessage());
        }

        return null;
    }

    /**
     * Host part of an http or https URL, with a port kept if present; null, empty or other input
     * comes back unchanged.
     */
    public static String getServerUrl(String urlWithQueryParams) {
        if (urlWithQueryParams == null || urlWithQueryParams.isEmpty()) {
            return urlWithQueryParams;
        }

        try {
            String url = urlWithQueryParams.replace("%3A", ":")
                    .replace("%2F", "/");

            if (url.startsWith("https://")) {
                String withoutProtocol = url.substring(8);

                int firstSlashIndex = withoutProtocol.indexOf("/");
                if (firstSlashIndex > 0) {
                    return withoutProtocol.substring(0, firstSlashIndex);
                } else {
                    return withoutProtocol;
                }
            } else if (url.startsWith("http://")) {
                String withoutProtocol = url.substring(7);

                int firstSlashIndex = withoutProtocol.indexOf("/");
                if (firstSlashIndex > 0) {
                    return withoutProtocol.substring(0, firstSlashIndex);
                } else {
                    return withoutProtocol;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error extracting server URL: " + e.getMessage());
        }

        // Reached for inputs without either scheme and after a logged exception.
        return urlWithQueryParams;
    }

    /**
     * Cuts at the last colon, so "srv:8443" gives "srv"; input with no colon, null or empty is
     * returned as is.
     */
    public static String removeLastColonAndAfter(String input) {
        try {
            if (input == null || input.isEmpty()) {
                return input;
            }

            int lastColonIndex = input.lastIndexOf(':');
            if (lastColonIndex != -1) {
                return input.substring(0, lastColonIndex);
            } else {
                return input;
            }
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * Sets the stored flag to true if any account's URI has mandatory_app_protection equal to
     * "true", ignoring case, and to false otherwise, so a previous true is overwritten once no
     * account demands it.
     */
    public static void setIsAppProtectionMandatory(Context context) {
        boolean mandatory_app_protection = false;

        AccountDb accountDb = DependencyInjector.getAccountDb();

        List<String> list = new ArrayList<>();

        accountDb.getNames(list);

        for (String name : list) {
            String uriString = accountDb.getMdmQrCodeDataColumn(name);
            if (uriString != null) {
                Uri uri = Uri.parse(uriString);
                String mandatory = uri.getQueryParameter("mandatory_app_protection");
                // Stops at the first account that demands protection; later accounts cannot change
                // the result.
                if (mandatory != null && Boolean.parseBoolean(mandatory)) {
                    mandatory_app_protection = true;
                    break;
                }
            }
        }

        // Stored under the same key that isAppProtectionMandatory reads.
        PreferencesManager preferencesManager = new PreferencesManager(context);
        preferencesManager.putBoolean("mandatory_app_protection", mandatory_app_protection);
    }

    /**
     * Opens this app's notification settings: the per-app notification screen from API 26, the app
     * details screen before that.
     */
    public static void openNotificationSettings(TestableActivity activity) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            // Para versiones anteriores (O < API 26)
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Needed with the package URI so the app details screen resolves for this package.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
        }
        // Lets the settings screen start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Falls back to the general settings screen; the same intent is reused with only its
            // action changed, so earlier extras, category and data stay on it.
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
                activity.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(activity, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds, without showing, a dialog offering to install a barcode scanner app; the caller
     * decides when to show it.
     */
    public static AlertDialog.Builder getInstallZxingBuilder(final TestableActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.install_dialog_title);
        builder.setMessage(R.string.install_dialog_message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Tries a store search first; if no store app handles it, opens a direct download page in
        // the browser instead.
        builder.setPositiveButton(R.string.install_button, (dialog, i) -> {
            Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) { // if no Market app
                intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://zxing.googlecode.com/files/BarcodeScanner3.1.apk"));
                activity.startActivity(intent);
            }
        });
        return builder;
    }

    /**
     * When launchApplock is true, app lock is on in settings and neither the device nor an app PIN
     * secures the app, the user goes to app lock setup instead of key entry.
     */
    public static void manuallyEnterAccountDetails(TestableActivity activity, boolean launchApplock) {
        if (launchApplock && Utilities.isAppLockInSettingsEnabled(activity) &&
            !Utilities.isAppSecured(activity)) {
            startAppLockSetupActivity(activity);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(activity, EnterKeyActivity.class);
            activity.startActivity(intent);
        }
    }

    public static void startAppInfoActivity(TestableActivity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity,SettingsActivity.class);
        activity.startActivity(intent);
    }

    public static void startAppLockSetupActivity(TestableActivity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity, AppLockSetupActivity.class);
        activity.startActivity(intent);
    }

    /**
     * isChangeMode tells AppLockCreationActivity whether an existing lock is being changed; no
     * task flag is added, so the context must be able to start activities.
     */
    public static void startAppLockCreationActivity(Context context, boolean isChangeMode) {
        Intent intent = new Intent(context, AppLockCreationActivity.class);
        intent.putExtra("isChangeMode", isChangeMode);
        context.startActivity(intent);
    }

    /**
     * Saves the given secret key. If the secret is null, logs an error and shows a toast.
     * Otherwise stores the account and vibrates briefly.
     */
    public static boolean saveSecret(Context context,
                                     String email,
                                     String otpSecret,
                                     String oldAccountName,
                                     AccountDb.OtpType type,
                                     Integer counter,
                                     String mqd,
                                     Integer mdmRegistrationStatus,
                                     Integer forbiddenRemoval,
                                     String algorithm,
                                     Integer digits,
                                     Integer interval,
                                     String accountName) {

        // The account is looked up under oldAccountName when one is given, so renaming keeps the
        // same record; otherwise email serves as the name.
        String name = oldAccountName != null ? oldAccountName : email;

        if (otpSecret != null) {
            AccountDb accountDb = DependencyInjector.getAccountDb();
            accountDb.update(email, otpSecret, name, type, counter, mqd, mdmRegistrationStatus,
                    forbiddenRemoval, algorithm, digits, interval, accountName);

            DependencyInjector.getOptionalFeatures().onAuthenticatorActivityAccountSaved(context, email);

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(Constants.VIBRATE_DURATION);

            return true;
        } else {
            Log.e(TAG, "Trying to save an empty secret key");
            Toast.makeText(context, R.string.error_empty_secret, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Takes the text after a leading slash, trimmed; "/u1 " gives "u1", while "/", a path without
     * the leading slash, or null give null.
     */
    public static String validateAndGetUserInPath(String path) {
        if (path != null && path.startsWith("/")) {
            String user = path.substring(1).trim();
            return user.isEmpty() ? null : user;
        }
        return null;
    }


    /**
     * A new ServerConnectionManager is built per call, so no connection state carries between
     * calls.
     */
    public static void queryPendingAuthRequest(Activity activity, String accountName) {
        new ServerConnectionManager(activity)
                .queryPendingAuthRequest(activity, accountName);
    }

    public static void removePendingRequest(Account account) {
        if (account != null) {
            account.hasPendingRequest = false;
            // A new empty set replaces the old one instead of clearing it, so anyone still holding
            // the old set keeps its contents.
            account.authResponses = new LinkedHashSet<>();
        }
    }

    /**
     * The OK button has no listener; pressing it just dismisses the dialog.
     */
    public static Dialog createOkAlertDialog(
            Context context, int title, int message, int icon) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setPositiveButton(com.brarifen.mfa.R.string.ok, null)
                .create();
    }

    /**
     * True only for a LinearLayoutManager whose first visible item is position 0; an empty list
     * reports NO_POSITION (-1) and gives false, as does any other layout manager.
     */
    public static boolean isFirstRecyclerViewItemVisible(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager =
                recyclerView.getLayoutManager();

        if (layoutManager instanceof LinearLayoutManager) {
            int firstVisibleItemPosition =
                    ((LinearLayoutManager) layoutManager)
                            .findFirstVisibleItemPosition();
            return firstVisibleItemPosition == 0;
        }
        return false;
    }

    /**
     * A new ServerConnectionManager per call, as in queryPendingAuthRequest;
     * fromServerNotification is passed through unchanged.
     */
    public static void registerAccount(Context context, boolean fromServerNotification) {
        new ServerConnectionManager(context).registerAccountsIfNeeded(fromServerNotification);
    }

    /**
     * True when a PIN, pattern or password protects the device, as reported by KeyguardManager.
     */
    public static boolean isDeviceSecured(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceSecure();
    }
    public static boolean isAppSecured(Context context) {
        // Device credentials only count above API 29
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // Either the device lock or the app's own PIN is enough from API 30; at API 29 and
            // below only the app PIN counts.
            return isDeviceSecured(context) || isAppPinEnabled(context);
        }
        return isAppPinEnabled(context);
    }

    /**
     * Reads the flag written by setIsAppProtectionMandatory; false when it has never been written.
     */
    public static boolean isAppProtectionMandatory(Context context) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        return preferencesManager.getBoolean("mandatory_app_protection", false);
    }

    /**
     * The "pinEnabled" flag defaults to false, so an app with no stored preference counts as
     * having no app PIN.
     */
    public static boolean isAppPinEnabled(Context context) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        return preferencesManager.getBoolean("pinEnabled", false);
    }
    public static boolean isAppLockInSettingsEnabled(Context context) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        // Defaults to true, so app lock counts as enabled until the user turns it off.
        return preferencesManager.getBoolean("AppLockEnabled", true);
    }

    /**
     * Returns the SHA-256 digest of the PIN's bytes as lowercase hex, always 64 characters when
     * the algorithm is present.
     */
    public static String hashPin(String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashedBytes = md.digest(pin.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : hashedBytes) {
                // Masking with 0xff turns a negative byte such as -1 into 255 ("ff"); a value like
                // 10 gives "a" and is padded to "0a" so each byte takes two characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(pin.hashCode());
        }
    }

    /**
     * A null activity returns at once.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        // Hides the keyboard from the focused view first, when there is one.
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), 0);
        }

        // Clears focus from the root decor view and hides again through its window token, which
        // also covers the case where no view held focus.
        View view = activity.getWindow().getDecorView().getRootView();

        view.clearFocus();

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
