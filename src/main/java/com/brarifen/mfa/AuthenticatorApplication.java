package com.brarifen.mfa;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.brarifen.mfa.testability.DependencyInjector;
import com.brarifen.mfa.util.Utilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's Application: sets up the app-wide objects at start and holds the state shared by the
 * screens, services and receivers of one process.
 */
public class AuthenticatorApplication extends Application {
    /** FCM token of this device; null or empty while unknown. */
    public static String deviceToken;
    /**
     * When each notification text was last shown (milliseconds), to suppress repeats. Written from
     * network threads and the main thread, and null keys are allowed, hence a synchronized HashMap.
     */
    public static final Map<String, Long> appInfoWithTimeMap =
            Collections.synchronizedMap(new HashMap<>());
    /** When the user last passed the app lock (milliseconds); 0 means not yet in this process. */
    public static long lastAuthAttemptTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // One AccountDb and one OtpSource for the whole app, created from the application context.
        DependencyInjector.configure(this);
        // FirebaseMessaging needs the default FirebaseApp; a provider may already have made it.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        // The token saved by an earlier run, so server requests have it before FCM answers.
        deviceToken = Utilities.getDeviceToken(this);
    }
}
