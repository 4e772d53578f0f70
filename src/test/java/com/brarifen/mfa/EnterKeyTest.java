/*
 * Drives the manual account-entry screen: reaching it from the welcome button or from extras given
 * to the main activity, saving the entered fields, and rejecting bad keys. Robolectric does not
 * launch started activities by itself. So each next screen is built by hand from the intent that
 * TestSupport.nextStarted reports the previous one started. setUp empties the store and turns the
 * app lock off before each test.
 */
package com.brarifen.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.data.SecurePreferences;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;
import com.brarifen.mfa.view.activity.EnterKeyActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Entering an account by hand (EnterKeyActivity). */
@RunWith(RobolectricTestRunner.class)
public class EnterKeyTest {
    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.appLockOff();
    }

    /** Clicks the welcome screen's "enter key manually" button and opens the screen it starts. */
    private static EnterKeyActivity openFromWelcome() {
        AuthenticatorActivity main = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        main.findViewById(R.id.btn_manually_add_account).performClick();
        Intent next = TestSupport.nextStarted(EnterKeyActivity.class);
        return Robolectric.buildActivity(EnterKeyActivity.class, next).setup().get();
    }

    /**
     * setText fires the field's text watchers, which is how the key check sets its error below
     * without any click.
     */
    private static void type(EnterKeyActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static AuthenticatorActivity mainScreenStartedBy(EnterKeyActivity activity) {
        Intent next = TestSupport.nextStarted(AuthenticatorActivity.class);
        AuthenticatorActivity main = Robolectric.buildActivity(AuthenticatorActivity.class, next).setup().get();
        // The list's rows exist as children only after this layout pass.
        TestSupport.layout(main);
        return main;
    }

    @Test
    public void enteredAccountIsSavedAndMainScreenShowsItsCode() throws Exception {
        EnterKeyActivity activity = openFromWelcome();
        type(activity, R.id.account_name, "work");
        // The typed key has a zero where a letter O belongs; the store is expected to hold it with
        // the zero replaced by O and with the spaces and lower case kept.
        type(activity, R.id.key_value, "gezd gnbv gy3t qojq gezd gnbv gy3t q0jq");
        ((Spinner) activity.findViewById(R.id.algorithm_choice)).setSelection(4);
        type(activity, R.id.digits_value, "8");
        type(activity, R.id.interval_value, "60");
        activity.findViewById(R.id.btn_add_account).performClick();

        AccountDb db = TestSupport.db();
        // The secret is read from SecurePreferences, keyed by the account name.
        assertEquals("gezd gnbv gy3t qojq gezd gnbv gy3t qOjq",
                new SecurePreferences(RuntimeEnvironment.getApplication()).getData("work"));
        assertEquals(AccountDb.OtpType.TOTP, db.getType("work"));
        assertEquals("SHA512", db.getAlgorithmDataColumn("work"));
        assertEquals(8, db.getDigits("work").intValue());
        assertEquals(60, db.getInterval("work").intValue());
        // Saving finishes the entry screen; the main screen it started is built next from its
        // intent.
        assertTrue(activity.isFinishing());

        RecyclerView list = mainScreenStartedBy(activity).findViewById(R.id.user_list);
        assertEquals(1, list.getAdapter().getItemCount());
        String pin = ((TextView) list.getChildAt(0).findViewById(R.id.pin_value)).getText().toString();
        assertTrue(pin, pin.matches("\\d{8}"));
        // The code must have eight digits and be current for the account as stored, so a wrongly
        // saved algorithm, digit count or interval fails here.
        assertTrue(pin, TestSupport.isRecentCode("work", pin));
    }

    @Test
    public void extrasHandedOnByMainScreenFillAndSave() {
        // A main-activity intent carrying displayName and tokenSecretKey makes the activity pass
        // them on to the entry screen and finish.
        Intent mdm = new Intent(RuntimeEnvironment.getApplication(), AuthenticatorActivity.class)
                .putExtra("displayName", "vpn")
                .putExtra("tokenSecretKey", "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI");
        AuthenticatorActivity main = Robolectric.buildActivity(AuthenticatorActivity.class, mdm).setup().get();
        assertTrue(main.isFinishing());
        Intent next = TestSupport.nextStarted(EnterKeyActivity.class);
        assertEquals("vpn", next.getStringExtra("displayName"));

        EnterKeyActivity activity = Robolectric.buildActivity(EnterKeyActivity.class, next).setup().get();
        assertEquals("vpn", ((EditText) activity.findViewById(R.id.account_name)).getText().toString());
        // No button is clicked: with these extras, the entry screen saves during setup and
        // finishes, leaving exactly one row.
        assertEquals("JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI", TestSupport.db().getSecret("vpn"));
        assertEquals(1, TestSupport.db().getRowCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badKeysShowErrorsAndEmptyNameSavesNothing() {
        EnterKeyActivity activity = openFromWelcome();
        TextInputLayout keyLayout = activity.findViewById(R.id.key_value_layout);
        // '8' is outside the Base32 alphabet, so the error shows while typing, before any click.
        type(activity, R.id.key_value, "JBSW8");
        assertEquals(activity.getString(R.string.enter_key_illegal_char), keyLayout.getError().toString());
        type(activity, R.id.key_value, "JBSWY3DPEHPK3PXP");
        assertNull(keyLayout.getError());

        type(activity, R.id.account_name, "short");
        // Eight valid characters pass the per-character check and are rejected as too short only
        // on save.
        type(activity, R.id.key_value, "JBSWY3DP");
        assertNull(keyLayout.getError());
        activity.findViewById(R.id.btn_add_account).performClick();
        assertEquals(activity.getString(R.string.enter_key_too_short), keyLayout.getError().toString());

        // An empty name with a valid 32-character key must neither save a row nor start the main
        // screen.
        type(activity, R.id.account_name, "");
        type(activity, R.id.key_value, "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI");
        activity.findViewById(R.id.btn_add_account).performClick();
        // Runs queued main-looper work, so a deferred save or start would have happened before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, TestSupport.db().getRowCount());
        assertNull(TestSupport.nextStarted(AuthenticatorActivity.class));
    }
}
