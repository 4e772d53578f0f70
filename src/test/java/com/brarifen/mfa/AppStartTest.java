/*
 * Robolectric tests that launch the main activity on an emptied store and check what it shows.
 * With no accounts it shows the welcome panel with its scan and manual-entry buttons. With one
 * saved TOTP account and the app lock off, it shows a single list row with the account's name and
 * a code that TestSupport accepts as current. Each test calls TestSupport.reset first so that
 * accounts saved by earlier tests do not carry over.
 */
package com.brarifen.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsWelcomeWithoutAccounts() {
        TestSupport.reset();
        // Confirms the test runs under the app's own application class, so the activity below
        // starts as it would on a device.
        assertEquals(AuthenticatorApplication.class, RuntimeEnvironment.getApplication().getClass());
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_no_accounts).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_scan_barcode).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_manually_add_account).getVisibility());
    }

    @Test
    public void savedAccountShowsItsCode() throws Exception {
        TestSupport.reset();
        TestSupport.appLockOff();
        TestSupport.saveAccount("alice@example.com", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", AccountDb.OtpType.TOTP, 0);
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        // The rows are read from the list's children, and those exist only after a layout pass.
        TestSupport.layout(activity);
        RecyclerView list = activity.findViewById(R.id.user_list);
        assertEquals(View.GONE, activity.findViewById(R.id.content_no_accounts).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.displayName);
        assertEquals("alice@example.com", name.getText().toString());
        String pin = ((TextView) list.getChildAt(0).findViewById(R.id.pin_value)).getText().toString();
        // The code depends on the wall clock, so it is checked for being current rather than
        // against a fixed value; the pin is the failure message so a mismatch shows it.
        assertTrue(pin, TestSupport.isRecentCode("alice@example.com", pin));
    }
}
