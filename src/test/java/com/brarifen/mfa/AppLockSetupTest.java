/*
 * Checks lock setup from the main screen: with an account stored and no lock, opening the main
 * screen starts AppLockSetupActivity. On the setup screen the app-PIN button starts PIN creation
 * in create mode, and the device-PIN button starts the system's new-password screen. Once the
 * device is secure on return, the setup screen finishes itself.
 */
package com.brarifen.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.view.activity.AppLockCreationActivity;
import com.brarifen.mfa.view.activity.AppLockSetupActivity;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app-lock setup screen. */
@RunWith(RobolectricTestRunner.class)
public class AppLockSetupTest {

    @Test
    public void setupOffersAppPinAndDevicePinAndClosesWhenSecured() {
        TestSupport.reset();
        // An account exists and the lock is not turned off, so opening the main screen starts the
        // setup screen.
        TestSupport.saveAccount("alice@example.com", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", AccountDb.OtpType.TOTP, 0);
        AuthenticatorActivity main = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        Intent setupIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppLockSetupActivity.class.getName(), setupIntent.getComponent().getClassName());

        // The controller is kept so the screen can later be paused and resumed.
        ActivityController<AppLockSetupActivity> controller = Robolectric.buildActivity(AppLockSetupActivity.class, setupIntent).setup();
        AppLockSetupActivity setup = controller.get();
        assertFalse(setup.isFinishing());

        setup.findViewById(R.id.b_app_pin).performClick();
        Intent creation = shadowOf(setup).getNextStartedActivity();
        assertEquals(AppLockCreationActivity.class.getName(), creation.getComponent().getClassName());
        // Defaulting to true makes the check fail if the extra is missing, not only when it is
        // true.
        assertFalse(creation.getBooleanExtra("isChangeMode", true));

        setup.findViewById(R.id.b_device_pin).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(setup).getNextStartedActivity().getAction());

        // The user sets a device lock in the system screen and comes back.
        controller.pause();
        shadowOf(setup.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // On resume the screen sees the now-secure device and finishes.
        controller.resume();
        assertTrue(setup.isFinishing());
    }
}
