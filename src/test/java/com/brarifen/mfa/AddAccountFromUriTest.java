/*
 * Checks the three ways an otpauth URI becomes a stored account: a VIEW intent asks the user
 * first, while a scan result and a qrCodeData extra save at once. Before each test the store is
 * reset and the app lock is turned off; names() returns stored account names in database order, so
 * get(0) and get(1) are the first and second accounts added. Malformed URIs must leave the store
 * empty and show an error dialog with a message that depends on the fault, and a URI for an
 * account already on the device is turned away with a toast.
 */
package com.brarifen.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.data.SecurePreferences;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Adding an account from an otpauth:// URI (VIEW intent, scan result, MDM qrCodeData). */
@RunWith(RobolectricTestRunner.class)
public class AddAccountFromUriTest {
    /**
     * Base32 key placed in every test URI; each stored secret is compared against it.
     */
    private static final String SECRET = "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI";

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.appLockOff();
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        TestSupport.db().getNames(names);
        return names;
    }

    private static Intent scanResult(String contents) {
        // Builds a result intent in the form zxing returns, with the scanned text under
        // Intents.Scan.RESULT, which the activity reads in onActivityResult.
        return new Intent().putExtra(Intents.Scan.RESULT, contents);
    }

    @Test
    public void viewIntentAsksThenSavesAndListShowsCode() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("otpauth://totp/alice@example.com?secret=" + SECRET + "&algorithm=SHA256&digits=8"));
        // Starting the screen with the VIEW intent brings up a confirmation naming the account,
        // and nothing is stored until it is accepted.
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, view).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alice@example.com", shadowOf(dialog).getMessage().toString());
        assertTrue(names().isEmpty());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save runs on the main looper after the click, so the looper is idled before the
        // store is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The stored key is read back rather than assumed, and its display name without email is
        // checked separately.
        String name = names().get(0);
        assertEquals("alice@example.com", TestSupport.db().getDisplayNameExEmail(name));
        // The secret is read back through SecurePreferences under the stored name, and the URI's
        // algorithm parameter is kept as "SHA256".
        assertEquals(SECRET, new SecurePreferences(RuntimeEnvironment.getApplication()).getData(name));
        assertEquals("SHA256", TestSupport.db().getAlgorithmDataColumn(name));

        // Idling two seconds lets the main screen's delayed restart fire, and its intent is used
        // to build a fresh screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent restart = TestSupport.nextStarted(AuthenticatorActivity.class);
        AuthenticatorActivity main = Robolectric.buildActivity(AuthenticatorActivity.class, restart).setup().get();
        TestSupport.layout(main);
        RecyclerView list = main.findViewById(R.id.user_list);
        assertEquals(1, list.getAdapter().getItemCount());
        String pin = ((TextView) list.getChildAt(0).findViewById(R.id.pin_value)).getText().toString();
        // digits=8 must give an eight-digit code, and TestSupport.isRecentCode checks it against
        // the stored key.
        assertTrue(pin, pin.matches("\\d{8}"));
        assertTrue(pin, TestSupport.isRecentCode(name, pin));
    }

    @Test
    public void scanResultAndMdmQrCodeDataSaveAtOnce() {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        // clickMenuItem returns true when the item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.scan_barcode));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scan result goes to the pending for-result request, just as the scanner would send
        // it.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                scanResult("otpauth://hotp/bob@example.com?secret=" + SECRET + "&counter=5"));
        String bob = names().get(0);
        assertEquals(AccountDb.OtpType.HOTP, TestSupport.db().getType(bob));
        // The URI's counter=5 becomes the stored counter.
        assertEquals(5, TestSupport.db().getCounter(bob).intValue());
        // A scanned account gets removal status 0, while the qrCodeData account below gets 1.
        assertEquals(0, TestSupport.db().getForbidenRemovalStatus(bob).intValue());
        assertEquals(SECRET, TestSupport.db().getSecret(bob));

        Intent mdm = new Intent(RuntimeEnvironment.getApplication(), AuthenticatorActivity.class)
                .putExtra("qrCodeData", "otpauth://totp/carol@example.com?secret=" + SECRET + "&period=60");
        Robolectric.buildActivity(AuthenticatorActivity.class, mdm).setup();
        String carol = names().get(1);
        assertEquals("carol@example.com", TestSupport.db().getDisplayNameExEmail(carol));
        assertEquals(1, TestSupport.db().getForbidenRemovalStatus(carol).intValue());
        // period=60 is stored as the account's interval.
        assertEquals(60, TestSupport.db().getInterval(carol).intValue());
        assertEquals(SECRET, TestSupport.db().getSecret(carol));
    }

    @Test
    public void badUrisShowErrorDialogsAndExistingUserIsRefused() {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        String qrError = activity.getString(R.string.error_qr);
        String secretError = activity.getString(R.string.error_uri);
        // Each case pairs a URI with the expected message: wrong scheme, unknown type, empty name
        // and non-numeric counter give error_qr, while a missing secret, one containing "!" (not
        // Base32) and a single-character secret give error_uri.
        String[][] cases = {
                {"http://totp/dan@example.com?secret=" + SECRET, qrError},
                {"otpauth://motp/dan@example.com?secret=" + SECRET, qrError},
                {"otpauth://totp/?secret=" + SECRET, qrError},
                {"otpauth://hotp/dan@example.com?secret=" + SECRET + "&counter=x", qrError},
                {"otpauth://totp/dan@example.com", secretError},
                {"otpauth://totp/dan@example.com?secret=JBSW!3DP", secretError},
                {"otpauth://totp/dan@example.com?secret=A", secretError},
        };
        for (String[] c : cases) {
            // onActivityResult is called directly with zxing's request code, so each case skips
            // the scanner.
            activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanResult(c[0]));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(c[0], dialog.isShowing());
            assertEquals(c[0], c[1], shadowOf(dialog).getMessage().toString());
            // Dismissing makes sure the next case's dialog is the one checked as showing.
            dialog.dismiss();
        }
        assertTrue(names().isEmpty());

        TestSupport.saveAccount("erin@example.com", SECRET, AccountDb.OtpType.TOTP, 0);
        // Same account name but a different key: the refusal depends on the account already being
        // present, not on the secret.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                scanResult("otpauth://totp/erin@example.com?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"));
        assertEquals("This account is already on the device. Can't set identical accounts.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, names().size());
        // The refusal shows only a toast; the latest dialog is still the last one dismissed in the
        // loop.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
