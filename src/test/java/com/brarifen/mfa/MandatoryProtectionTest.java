/*
 * Checks that a scanned URI with mandatory_app_protection=true stores its account and sets both
 * the mandatory flag and the app-lock preference. It then checks that the flag stays while the
 * mandatory account remains and is cleared once that account is removed. Removal calls the list's
 * swipe callback directly and confirms the dialog, and a fresh main activity is built before the
 * second removal.
 */
package com.brarifen.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** Mandatory app protection follows the accounts that ask for it. */
@RunWith(RobolectricTestRunner.class)
public class MandatoryProtectionTest {

    @Test
    public void mandatoryAccountTurnsProtectionOnAndItsRemovalLiftsIt() throws Exception {
        TestSupport.reset();
        PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
        TestSupport.appLockOff();
        TestSupport.saveAccount("alice@example.com", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", AccountDb.OtpType.TOTP, 0);
        // The URI reaches the main activity as a qrCodeData extra, the path scanned data takes
        // here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticatorActivity.class)
                .putExtra("qrCodeData", "otpauth://totp/bob@example.com?secret=JBFHX9CSUMMI2IFV&mandatory_app_protection=true");
        AuthenticatorActivity first = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        // Gives queued and delayed main-looper work up to 3 s to run before the store and
        // preferences are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(TestSupport.db().nameExists("bob@example.com"));
        assertTrue(prefs.getBoolean("mandatory_app_protection", false));
        assertTrue(prefs.getBoolean("AppLockEnabled", false));

        // The user secures the device; the restarted main screen lists both accounts.
        shadowOf(first.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AuthenticatorActivity main = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        // Removing the other account keeps protection mandatory; removing bob's lifts it.
        swipeLeftAndConfirm(main, "alice");
        assertEquals(1, TestSupport.db().getRowCount());
        assertTrue(prefs.getBoolean("mandatory_app_protection", false));
        // Rebuilt so the helper searches the children of a list that reflects the first removal.
        main = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        swipeLeftAndConfirm(main, "bob");
        assertEquals(0, TestSupport.db().getRowCount());
        assertFalse(prefs.getBoolean("mandatory_app_protection", true));
    }

    /** Swipes the row whose name starts with the prefix (the ItemTouchHelper's callback, as a
     * finished swipe calls it) and confirms the removal dialog. */
    private static void swipeLeftAndConfirm(AuthenticatorActivity main, String prefix) throws Exception {
        RecyclerView list = main.findViewById(R.id.user_list);
        // The loop does not break, so the last row whose name starts with the prefix is the one
        // used.
        RecyclerView.ViewHolder row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.displayName);
            if (name.getText().toString().startsWith(prefix)) row = list.getChildViewHolder(list.getChildAt(i));
        }
        // The ItemTouchHelper is the list's first item decoration; its private mCallback is read
        // so that onSwiped can be called as a finished swipe would call it, without simulating
        // touches.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(row, ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the confirmation before the caller checks the store.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
