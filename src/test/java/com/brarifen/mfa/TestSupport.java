package com.brarifen.mfa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.testability.DependencyInjector;

import org.robolectric.RuntimeEnvironment;

import stubs.FakeAndroidKeyStore;

/** Shared set-up of the tests: the device keystore stand-in and a clean app state. */
final class TestSupport {
    private TestSupport() {
    }

    /** Installs the keystore stand-in and forgets what an earlier test left in static fields. */
    static void reset() {
        FakeAndroidKeyStore.install();
        FakeAndroidKeyStore.clear();
        AuthenticatorApplication.lastAuthAttemptTime = 0;
        AuthenticatorApplication.appInfoWithTimeMap.clear();
    }

    /** Turns the app lock off in the settings, so that the list shows without a PIN. */
    static void appLockOff() {
        new PreferencesManager(RuntimeEnvironment.getApplication()).putBoolean("AppLockEnabled", false);
    }

    static AccountDb db() {
        return DependencyInjector.getAccountDb();
    }

    /** Saves an account as the manual entry does: the account name is also the email. */
    static void saveAccount(String name, String secret, AccountDb.OtpType type, int counter) {
        saveAccount(name, secret, type, counter, "SHA1", 6, 30, null);
    }

    /** Runs the main looper and lays the activity's views out so that list rows exist. */
    static void layout(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest started activity intent for the given class, skipping others started
     * after it (such as the permission request), or null if none was started.
     */
    static Intent nextStarted(Class<? extends Activity> activityClass) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(activityClass.getName())));
        return intent;
    }

    /** Saves an account with its algorithm, digits, interval and server URI (mqd, null for none). */
    static void saveAccount(String name, String secret, AccountDb.OtpType type, int counter,
                            String algorithm, int digits, int interval, String mqd) {
        db().update(name, secret, name, type, counter, mqd, 0, 0, algorithm, digits, interval, name);
    }

    /** The laid-out row of the main screen's list at an adapter position. */
    static View row(Activity activity, int position) {
        layout(activity);
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.user_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The app's code source over the accounts database, with its clock fixed at a time. */
    static com.brarifen.mfa.util.OtpSource codesAt(long millis) {
        return new com.brarifen.mfa.util.OtpProvider(db(), new com.brarifen.mfa.util.TotpClock() {
            @Override
            public long currentTimeMillis() {
                return millis;
            }
        });
    }

    /** Whether a TOTP account shows its code of now or of the step before (codes use the real clock). */
    static boolean isRecentCode(String name, String pin) throws Exception {
        long now = System.currentTimeMillis();
        return pin.equals(codesAt(now).getNextCode(name, null))
                || pin.equals(codesAt(now - db().getInterval(name) * 1000L).getNextCode(name, null));
    }

    static final String SECRET = "JBSWY3DPEHPK3PXP";
    static final String UPN = "alice@example.com";

    /**
     * Starts the MFA server stand-in with the HOTP user UPN (as the app answers for accounts with
     * url_sec_request), after reset(), appLockOff() and with no device token known.
     */
    static stubs.MfaServer startServer() throws java.io.IOException {
        reset();
        appLockOff();
        AuthenticatorApplication.deviceToken = "";
        stubs.MfaServer server = new stubs.MfaServer(0).start();
        server.addUser(UPN, SECRET, "auth-1", true, "SHA1", 6, 30);
        return server;
    }

    /** The otpauth URI of an account of the server stand-in whose secret comes from url_sec_request. */
    static String serverUri(stubs.MfaServer server, String label, String upn) {
        return android.net.Uri.parse("otpauth://totp/" + label).buildUpon()
                .appendQueryParameter("url_sec_request", server.secRequestUrl()).appendQueryParameter("auth_token", "auth-1")
                .appendQueryParameter("issuer", "Brarifen").appendQueryParameter("upn", upn)
                .appendQueryParameter("url_registrations", server.registrationsUrl())
                .appendQueryParameter("url_query", server.queryUrl())
                .appendQueryParameter("url_response", server.responseUrl())
                .appendQueryParameter("period", "30").build().toString();
    }

    /** Saves a not yet registered account as the scan of serverUri does; returns its account name. */
    static String saveServerAccount(stubs.MfaServer server, String label, String upn) {
        String account = label + ":127.0.0.1:" + server.getPort();
        db().update(label, SECRET, account, AccountDb.OtpType.TOTP, 0, serverUri(server, label, upn), 0, 0, "SHA1", 6, 30, account);
        return account;
    }

    /** Runs the main looper until the condition holds, for up to 5 s (network replies come from other threads). */
    static void poll(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        poll(what, 0, condition);
    }

    /**
     * Runs the main looper, moving its clock on by the given milliseconds a round, until the
     * condition holds, for up to 5 s of real time (the countdown's clock is real).
     */
    static void poll(String what, long advanceMillis, java.util.function.BooleanSupplier condition)
            throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(advanceMillis));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /**
     * Waits, if less than 10 s are left, for the next 30 s time step: the main screen refreshes its
     * list (dropping and asking again for pending requests) when a step begins.
     */
    static void awaitFreshTimeStep() throws InterruptedException {
        long left = 30_000 - System.currentTimeMillis() % 30_000;
        if (left < 10_000) {
            Thread.sleep(left + 100);
        }
    }
}
