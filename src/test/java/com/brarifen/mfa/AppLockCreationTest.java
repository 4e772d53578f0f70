/*
 * Drives AppLockCreationActivity in create mode and in change mode, chosen by the isChangeMode
 * extra. It checks which field shows which error, when the stored PIN hash changes, and that
 * success returns to the main screen. submit fills the fields, presses the set button and returns
 * the errors of the old, new and confirm layouts in that order, so each expected list reads [old,
 * new, confirm]. Stored hashes are compared with Utilities.hashPin of the expected PIN.
 */
package com.brarifen.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.util.Utilities;
import com.brarifen.mfa.view.activity.AppLockCreationActivity;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Creating and changing the app PIN. */
@RunWith(RobolectricTestRunner.class)
public class AppLockCreationTest {
    /**
     * Arrays.asList accepts nulls, which List.of would reject; three nulls mean no field shows an
     * error.
     */
    private static final List<String> NONE = Arrays.asList(null, null, null);

    private static AppLockCreationActivity open(boolean changeMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppLockCreationActivity.class)
                .putExtra("isChangeMode", changeMode);
        return Robolectric.buildActivity(AppLockCreationActivity.class, intent).setup().get();
    }

    /** Types the PINs (old only in change mode), presses the button and returns the fields' errors. */
    private static List<String> submit(AppLockCreationActivity a, String oldPin, String pin, String confirm) {
        // A null old PIN leaves the old-PIN field untouched, as needed in create mode.
        if (oldPin != null) ((EditText) a.findViewById(R.id.tiet_old_pin)).setText(oldPin);
        ((EditText) a.findViewById(R.id.tiet_new_pin)).setText(pin);
        ((EditText) a.findViewById(R.id.tiet_confirm_pin)).setText(confirm);
        a.findViewById(R.id.b_set_pin).performClick();
        List<String> errors = new ArrayList<>();
        for (int id : new int[] {R.id.til_old_pin_layout, R.id.til_new_pin_layout, R.id.til_confirm_pin_layout}) {
            CharSequence e = ((TextInputLayout) a.findViewById(id)).getError();
            // A missing error stays null so the result can be compared with NONE.
            errors.add(e == null ? null : e.toString());
        }
        return errors;
    }

    private static String pinHash() {
        // Returns "" when no hash has been stored.
        return new PreferencesManager(RuntimeEnvironment.getApplication()).getString("pinHash", "");
    }

    @Test
    public void createPinStoresHashAndReturnsToMainScreen() {
        TestSupport.reset();
        AppLockCreationActivity activity = open(false);
        EditText pin = activity.findViewById(R.id.tiet_new_pin);
        // The eye icon toggles the field: the first tap shows digits in plain form, and the second
        // brings back the password variation.
        activity.findViewById(R.id.iv_pin_eye_icon).performClick();
        assertEquals(InputType.TYPE_CLASS_NUMBER, pin.getInputType());
        activity.findViewById(R.id.iv_pin_eye_icon).performClick();
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, pin.getInputType());

        assertEquals(NONE, submit(activity, null, "1357", "1357"));
        assertEquals(Utilities.hashPin("1357"), pinHash());
        // Success also turns the PIN lock on, shows the success toast and starts the main screen.
        assertTrue(Utilities.isAppPinEnabled(activity));
        assertEquals(activity.getString(R.string.pin_set_success), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pinRulesShowEachFailureOnItsField() {
        TestSupport.reset();
        AppLockCreationActivity create = open(false);
        String tooShort = create.getString(R.string.pin_length_error);
        String mismatch = create.getString(R.string.pin_mismatch_error);
        // Three digits is too short and flags the new field; differing PINs flag only the confirm
        // field.
        assertEquals(Arrays.asList(null, tooShort, null), submit(create, null, "123", "123"));
        assertEquals(Arrays.asList(null, null, mismatch), submit(create, null, "1234", "4321"));
        // Neither failed attempt turns the lock on.
        assertFalse(Utilities.isAppPinEnabled(create));

        // Storing a hash and the enabled flag sets up an existing PIN of "1234" for change mode.
        new PreferencesManager(create).putString("pinHash", Utilities.hashPin("1234"));
        new PreferencesManager(create).putBoolean("pinEnabled", true);
        AppLockCreationActivity change = open(true);
        // An empty current PIN is reported on the old field alone.
        assertEquals(Arrays.asList(change.getString(R.string.enter_current_pin), null, null), submit(change, "", "5678", "5678"));
        // A wrong current PIN is the only error reported, even though the new PINs are also too
        // short and differ.
        assertEquals(Arrays.asList(change.getString(R.string.incorrect_current_pin), null, null), submit(change, "9999", "56", "57"));
        assertEquals(Arrays.asList(null, tooShort, null), submit(change, "1234", "56", "56"));
        assertEquals(Arrays.asList(null, null, mismatch), submit(change, "1234", "5678", "5679"));
        // None of the failed change attempts touched the stored hash; only the fully valid submit
        // replaces it.
        assertEquals(Utilities.hashPin("1234"), pinHash());
        assertEquals(NONE, submit(change, "1234", "5678", "5678"));
        assertEquals(Utilities.hashPin("5678"), pinHash());
    }
}
