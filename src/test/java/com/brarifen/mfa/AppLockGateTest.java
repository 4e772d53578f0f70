/*
 * Checks the gate AuthenticatorActivity puts in front of the account list: entering an app PIN,
 * unlocking with the device lock through BiometricPrompt, and the error returned when neither is
 * available. setUp stores one account, so the list has content, and listShown treats the list as
 * shown only when the content is visible and the auth panel is gone. The three-minute pass after a
 * successful unlock is tested by moving the static AuthenticatorApplication.lastAuthAttemptTime
 * back.
 */
package com.brarifen.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.util.Utilities;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The app lock gate of the main screen (the setup screen it opens: AppLockSetupTest). */
@RunWith(RobolectricTestRunner.class)
public class AppLockGateTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // No appLockOff here, so each test decides which lock is active.
        TestSupport.saveAccount("alice@example.com", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", AccountDb.OtpType.TOTP, 0);
    }

    private static boolean listShown(AuthenticatorActivity a) {
        // Both views are checked, so a state where the list shows while the auth panel is still up
        // does not count.
        return a.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.rl_auth).getVisibility() == View.GONE;
    }

    @Test
    public void appPinGuardsListForThreeMinutes() {
        PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
        // The app PIN lock needs both the hash and the enabled flag; the PIN is "2468".
        prefs.putString("pinHash", Utilities.hashPin("2468"));
        prefs.putBoolean("pinEnabled", true);
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        EditText pin = activity.findViewById(R.id.et_enter_pin);
        assertEquals(View.VISIBLE, pin.getVisibility());
        assertFalse(listShown(activity));
        // No error is shown before any attempt.
        assertNull(pin.getError());

        pin.setText("1111");
        activity.findViewById(R.id.btn_auth).performClick();
        // getError returns a CharSequence, so it is turned into a String before comparing.
        assertEquals(activity.getString(R.string.wrong_pin), String.valueOf(pin.getError()));
        assertFalse(listShown(activity));

        pin.setText("2468");
        activity.findViewById(R.id.btn_auth).performClick();
        assertTrue(listShown(activity));

        // Within 3 minutes a new start shows the list at once; after them the PIN is asked again.
        assertTrue(listShown(Robolectric.buildActivity(AuthenticatorActivity.class).setup().get()));
        // 180_000 ms is three minutes, so moving the last time back by that amount puts the next
        // start outside the window.
        AuthenticatorApplication.lastAuthAttemptTime -= 180_000;
        assertFalse(listShown(Robolectric.buildActivity(AuthenticatorActivity.class).setup().get()));
    }

    @Test
    public void deviceLockUsesBiometricPrompt() {
        Context app = RuntimeEnvironment.getApplication();
        // A secure device whose biometrics can authenticate takes the prompt route instead of the
        // PIN field.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(listShown(activity));
        // Prompt results arrive through the main looper, so it is idled after each one; a cancel
        // leaves the gate closed.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(listShown(activity));
        // The auth button opens the prompt again; one failed try keeps the list hidden and a
        // success reveals it.
        activity.findViewById(R.id.btn_auth).performClick();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(listShown(activity));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listShown(activity));
    }

    @Test
    public void authRequestWithoutBiometricsOrScreenLockAnswersWithAnError() {
        Context app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        // A one-element array lets the anonymous callback record its answer.
        String[] answer = new String[1];
        Utilities.requestAuth(activity, new Utilities.AuthenticationCallback() {
            @Override
            public void onAuthenticationSuccess() {
                answer[0] = "success";
            }

            @Override
            public void onAuthenticationFailed() {
                answer[0] = "failed";
            }

            @Override
            public void onAuthenticationError(String errorMessage) {
                answer[0] = "error: " + errorMessage;
            }
        });
        // The error is already recorded without idling the looper, and no prompt was opened.
        assertEquals("error: " + activity.getString(R.string.device_lock_not_set), answer[0]);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
