/*
 * Drives the main screen under Robolectric and checks the account list as a user handles it:
 * tapping to copy codes, leaving out accounts with no usable key, search filtering, drag
 * reordering that is stored, swipe-to-remove behind a confirmation, menu navigation and the
 * notification hint. Each test first builds its data through TestSupport, either with prepare or
 * reset, then opens AuthenticatorActivity with open. It reads the rows back through shown, which
 * lays the list out again and reads the adapter's items, so filtering and moves count as soon as
 * the adapter holds them. Drags and swipes call the list's ItemTouchHelper callback directly
 * instead of faking touch events, and swipeLeft hands the resulting confirmation dialog to click.
 */
package com.brarifen.mfa;

import static com.brarifen.mfa.data.AccountDb.OtpType.HOTP;
import static com.brarifen.mfa.data.AccountDb.OtpType.TOTP;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.mfa.view.activity.AppLockSetupActivity;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;
import com.brarifen.mfa.view.activity.EnterKeyActivity;
import com.brarifen.mfa.view.activity.SettingsActivity;
import com.brarifen.mfa.view.adapter.AccountsAdapter;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;


/** What the user does with the main screen's account list. */
@RunWith(RobolectricTestRunner.class)
public class AccountListTest {
    /**
     * One Base32 key shared by every account these tests save, so each row can produce a code; the
     * counter-based code pinned in tapOnRowCopiesItsCode depends on this exact key.
     */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    /** A clean app with the app lock off and these time-based accounts. */
    private static void prepare(String... names) {
        TestSupport.reset();
        // Without the lock turned off, a reset app routes adding accounts to lock setup, as
        // menuAndAddButtonOpenTheirScreens shows, so tests that use the list itself call this.
        TestSupport.appLockOff();
        // Accounts are saved in argument order, which is the starting row order later tests rely
        // on, for example "a", "b", "c" before the drag.
        for (String name : names) {
            TestSupport.saveAccount(name, SECRET, TOTP, 0);
        }
    }

    private static AuthenticatorActivity open() {
        // setup() takes the activity through create, start and resume; the extra layout pass binds
        // the RecyclerView's rows so that row() and view holders can be found afterwards.
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        TestSupport.layout(activity);
        return activity;
    }

    /** The account names of the shown rows, in order. */
    private static List<String> shown(AuthenticatorActivity activity) {
        // Laying out again first applies pending adapter changes from a search or a move before
        // the items are counted.
        TestSupport.layout(activity);
        // Names come from the adapter's items rather than from child views, so the list holds
        // exactly what the adapter currently shows after filtering.
        AccountsAdapter adapter = (AccountsAdapter) ((RecyclerView) activity.findViewById(R.id.user_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).accountName);
        }
        return names;
    }

    /** The callback the list's ItemTouchHelper drives on drags and swipes. */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // ItemTouchHelper exposes no getter for its callback, so the private field is read by
        // reflection.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // An attached ItemTouchHelper registers itself as an item decoration of the list, so
        // scanning the decorations finds it; the first match is used.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                return (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
            }
        }
        // Failing here names the cause directly, instead of a null callback failing later in the
        // test.
        throw new AssertionError("no ItemTouchHelper on the list");
    }

    private static RecyclerView.ViewHolder holder(AuthenticatorActivity activity, int position) {
        // Binding the row first makes sure a view holder exists for that position; otherwise the
        // lookup can return null.
        TestSupport.row(activity, position);
        return ((RecyclerView) activity.findViewById(R.id.user_list)).findViewHolderForAdapterPosition(position);
    }

    private static AlertDialog swipeLeft(AuthenticatorActivity activity, String name) throws Exception {
        // The position is looked up by name so the swipe hits the intended row even when other
        // rows come before it.
        RecyclerView.ViewHolder row = holder(activity, shown(activity).indexOf(name));
        // Calling onSwiped stands for a finished left swipe; the app answers it with a
        // confirmation dialog, which is read on the next line.
        touchCallback(activity.findViewById(R.id.user_list)).onSwiped(row, ItemTouchHelper.LEFT);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The button's work, such as dismissing, deleting and refreshing the list, runs on the
        // main looper, so it is idled before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextStarted(AuthenticatorActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents are compared by class name and implicit ones by action, so a single
        // string covers both kinds.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    /** zxing's scan screen, started for its result. */
    private static void assertScanStarted(AuthenticatorActivity activity) {
        // The scan is started for a result, so it sits in the for-result queue; it must carry
        // zxing's scan action and also name CaptureActivity as its component.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
    }

    @Test
    public void tapOnRowCopiesItsCode() {
        prepare("alice");
        TestSupport.saveAccount("counter", SECRET, HOTP, 0);
        AuthenticatorActivity activity = open();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);

        // Row 0 is the time-based "alice"; the clipboard must hold exactly the code the row is
        // showing.
        TestSupport.row(activity, 0).performClick();
        TextView pin = TestSupport.row(activity, 0).findViewById(R.id.pin_value);
        assertEquals(pin.getText().toString(), clipboard.getText().toString());

        // On a counter-based row the tap first makes the next code, as its next button does.
        TestSupport.row(activity, 1).performClick();
        // Expected code for SECRET once the counter has moved on; 131 then checks that one tap
        // advanced the stored counter by exactly one, from 0 to 1.
        assertEquals("287082", clipboard.getText().toString());
        assertEquals(1, TestSupport.db().getCounter("counter").intValue());
    }

    @Test
    public void accountWithoutCodeIsLeftOutAndUserWithoutDomainShowsWhole() {
        prepare("amy");
        TestSupport.saveAccount("broken", "1", TOTP, 0); // no Base32 key: its code can't be made
        // The longer overload also stores algorithm, digits, period and the source URI, which here
        // carries hide_domain=true.
        TestSupport.saveAccount("carol", SECRET, TOTP, 0, "SHA1", 6, 30,
                "otpauth://totp/carol?secret=" + SECRET + "&hide_domain=true");
        AuthenticatorActivity activity = open();
        // "broken" is dropped from the list while the remaining rows keep their saved order.
        assertEquals(asList("amy", "carol"), shown(activity));
        // The user text is "carol" unchanged, because there is no domain part to strip even though
        // hiding is requested.
        assertEquals("carol", ((TextView) TestSupport.row(activity, 1).findViewById(R.id.current_user)).getText().toString());
    }

    @Test
    public void searchFiltersRowsByAccountName() throws Exception {
        prepare("alice@example.com", "bob@example.org", "Alina");
        AuthenticatorActivity activity = open();
        SearchView search = activity.findViewById(R.id.searchView);

        search.setQuery("ALI", false);
        // The filtered rows may only arrive after the query changes, so the check is retried
        // through TestSupport.poll rather than asserted once.
        TestSupport.poll("filtered rows", 100, () -> shown(activity).equals(asList("alice@example.com", "Alina")));
        // Clearing the query has to bring back all three rows.
        search.setQuery("", false);
        TestSupport.poll("all rows", 100, () -> shown(activity).size() == 3);
    }

    @Test
    public void dragMovesRowAndRestartKeepsOrder() throws Exception {
        prepare("a", "b", "c");
        AuthenticatorActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.user_list);
        ItemTouchHelper.Callback callback = touchCallback(list);

        // Row "a" dragged to the bottom passes "b", then "c".
        callback.onMove(list, holder(activity, 0), holder(activity, 1));
        // After the first move the order is [b, a, c], so "a" now sits at position 1 and the
        // second move swaps positions 1 and 2, giving [b, c, a].
        callback.onMove(list, holder(activity, 1), holder(activity, 2));
        assertEquals(asList("b", "c", "a"), shown(activity));
        List<String> stored = new ArrayList<>();
        // getNames fills the list in stored order, which proves the drag was written to the
        // database and not only to the adapter.
        TestSupport.db().getNames(stored);
        assertEquals(asList("b", "c", "a"), stored);
        // A freshly opened screen reads the list from the database and must show the same order.
        assertEquals(asList("b", "c", "a"), shown(open()));
    }

    @Test
    public void swipeLeftAsksThenRemovesAccountAndSecret() throws Exception {
        prepare("alice");
        String bob = "Corp:bob@example.com:example.org";
        TestSupport.saveAccount(bob, SECRET, TOTP, 0, "SHA1", 6, 30,
                "otpauth://totp/Corp:bob@example.com?secret=" + SECRET + "&hide_domain=true");
        AuthenticatorActivity activity = open();

        // The account asks for its domain to be hidden: the message names only the user.
        AlertDialog dialog = swipeLeft(activity, bob);
        assertEquals(activity.getString(R.string.remove_account_dialog_button_remove) + ": bob",
                shadowOf(dialog).getMessage().toString());
        // Cancelling removes nothing and keeps both rows in their order.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(asList("alice", bob), shown(activity));

        // A second swipe is confirmed this time.
        click(swipeLeft(activity, bob), AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("alice"), shown(activity));
        // With the account gone, both its counter and its secret read back as null.
        assertNull(TestSupport.db().getCounter(bob));
        assertNull(TestSupport.db().getSecret(bob));
        // After removing an account the main screen starts itself again.
        assertEquals(AuthenticatorActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void serverAccountStaysWhenTheServerDoesNotDeleteIt() throws Exception {
        // Called with no names: a clean store with the lock off and no accounts.
        prepare();
        // Registered (status 1) earlier with a server that no longer answers.
        TestSupport.db().update("dave", SECRET, "dave", HOTP, 0, "otpauth://hotp/dave?upn=dave&period=30"
                + "&url_sec_request=http://127.0.0.1:1/x&url_registrations=http://127.0.0.1:1/r",
                1, 0, "SHA1", 6, 30, "dave");
        AuthenticatorActivity activity = open();
        // The removal is confirmed, but the account is expected to stay because the server it was
        // registered with does not delete it.
        click(swipeLeft(activity, "dave"), AlertDialog.BUTTON_POSITIVE);
        // The database row remains and the list still shows "dave".
        assertNotNull(TestSupport.db().getCounter("dave"));
        assertEquals(asList("dave"), shown(activity));
    }

    @Test
    public void menuAndAddButtonOpenTheirScreens() {
        // No accounts, app lock on and the app not secured: adding an account sets up the lock first.
        TestSupport.reset();
        AuthenticatorActivity empty = open();
        // Activities started while opening the screen are cleared, so nextStarted sees only what
        // each menu item starts.
        shadowOf(empty).clearNextStartedActivities();
        shadowOf(empty).clickMenuItem(R.id.scan_barcode);
        assertEquals(AppLockSetupActivity.class.getName(), nextStarted(empty));
        shadowOf(empty).clickMenuItem(R.id.manually_add_account);
        // Both ways of adding an account lead to the lock setup screen while the app is unsecured.
        assertEquals(AppLockSetupActivity.class.getName(), nextStarted(empty));

        // With the lock off and one account, each menu item opens its own screen.
        prepare("alice");
        AuthenticatorActivity activity = open();
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.scan_barcode);
        assertScanStarted(activity);
        shadowOf(activity).clickMenuItem(R.id.manually_add_account);
        assertEquals(EnterKeyActivity.class.getName(), nextStarted(activity));
        shadowOf(activity).clickMenuItem(R.id.app_info);
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity));
        // The action bar shows the up affordance, and pressing home, like the scan menu item,
        // starts the scanner.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertScanStarted(activity);

        // Check requests reloads the list from the database.
        TestSupport.saveAccount("bob", SECRET, TOTP, 0);
        shadowOf(activity).clickMenuItem(R.id.check_requests);
        // "bob" was written straight to the database behind the open screen, so only a reload can
        // make it appear.
        assertEquals(asList("alice", "bob"), shown(activity));
    }

    @Test
    public void notificationInfoShowsWithoutPermissionAndOpensSettings() {
        TestSupport.reset();
        // With the notification permission denied, the hint row must be visible.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AuthenticatorActivity activity = open();
        View info = activity.findViewById(R.id.tv_notification_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        shadowOf(activity).clearNextStartedActivities();
        // Tapping the hint opens the system's notification settings for this app's own package.
        info.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, a freshly opened screen hides the hint.
        assertEquals(View.GONE, open().findViewById(R.id.tv_notification_info).getVisibility());
    }
}
