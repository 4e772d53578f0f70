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
        db().update(name, secret, name, type, counter, null, 0, 0, "SHA1", 6, 30, name);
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

    /**
     * Runs the main looper 100 ms at a time until the condition holds, for up to 5 s of real time
     * (network callbacks and the countdown's real clock need real time to pass).
     */
    static boolean runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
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
}
