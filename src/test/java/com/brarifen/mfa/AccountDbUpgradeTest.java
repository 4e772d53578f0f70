/*
 * Tests AccountDb against the SQLite file under Robolectric, each test calling TestSupport.reset()
 * first. The first test writes an older six-column accounts table by hand, then reopens it through
 * DependencyInjector and the main screen. It checks that names, secrets, types, counters and
 * columns match a fresh database and that a code shows. The second checks that updating an
 * existing name replaces its row and what each getter returns once the row is deleted. The third
 * checks that reading the secret of a key lost from the keystore gives null while new secrets
 * still work.
 */
package com.brarifen.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.data.SecurePreferences;
import com.brarifen.mfa.testability.DependencyInjector;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stubs.FakeAndroidKeyStore;

/** AccountDb creates its table and upgrades a database of an older version. */
@RunWith(RobolectricTestRunner.class)
public class AccountDbUpgradeTest {
    private static final String SECRET_A = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    private static final String SECRET_B = "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI";

    /**
     * Opens the file by name, outside AccountDb, so the test can replace its table and read the
     * raw secret and position columns that AccountDb's getters do not show.
     */
    private static SQLiteDatabase open() {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("databases", Context.MODE_PRIVATE, null);
    }

    /**
     * The TreeSet makes two schemas compare equal whatever order their columns were created in.
     */
    private static Set<String> columns(SQLiteDatabase db) {
        Set<String> names = new TreeSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(accounts)", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    @Test
    public void olderDatabaseIsUpgradedAndItsCodesShow() throws Exception {
        TestSupport.reset();
        TestSupport.appLockOff();
        Context app = RuntimeEnvironment.getApplication();
        // Creating the database here gives the current schema to compare against after the
        // upgrade.
        DependencyInjector.getAccountDb();  // a fresh database, with every column
        // close releases the file for the raw rewrite and also forgets the context, which is why
        // configure is called again once the old table is written.
        DependencyInjector.close();
        SQLiteDatabase db = open();
        Set<String> freshColumns = columns(db);
        db.execSQL("DROP TABLE accounts");
        // The older schema: the HOTP row's mqd holds an otpauth URI whose url_response parameter
        // feeds the account name checked below.
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, email TEXT NOT NULL, "
                + "secret TEXT NOT NULL, counter INTEGER DEFAULT 0, type INTEGER, mqd TEXT)");
        db.execSQL("INSERT INTO accounts (_id, email, secret, counter, type, mqd) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{7, "zed@example.com", SECRET_A, 0, 0, null});
        db.execSQL("INSERT INTO accounts (_id, email, secret, counter, type, mqd) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{9, "amy@example.com", SECRET_B, 3, 1,
                        "otpauth://hotp/amy@example.com?secret=" + SECRET_B
                                + "&url_response=https%3A%2F%2Fmfa.example.com%2Fapi%2Fresponse"});
        db.close();
        DependencyInjector.configure(app);

        AuthenticatorActivity main = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        TestSupport.layout(main);
        List<String> names = new ArrayList<>();
        TestSupport.db().getNames(names);
        assertEquals(Arrays.asList("zed@example.com", "amy@example.com:mfa.example.com"), names);
        SecurePreferences prefs = new SecurePreferences(app);
        // Each secret must now be readable from SecurePreferences under the account's new name.
        assertEquals(SECRET_A, prefs.getData("zed@example.com"));
        assertEquals(SECRET_B, prefs.getData("amy@example.com:mfa.example.com"));
        assertEquals(AccountDb.OtpType.HOTP, TestSupport.db().getType(names.get(1)));
        assertEquals(3, TestSupport.db().getCounter(names.get(1)).intValue());
        // The old rows had no algorithm, so the getter must give SHA1.
        assertEquals("SHA1", TestSupport.db().getAlgorithmDataColumn(names.get(0)));

        db = open();
        assertEquals(freshColumns, columns(db));
        try (Cursor c = db.rawQuery("SELECT secret, position FROM accounts ORDER BY _id", null)) {
            assertEquals(2, c.getCount());
            for (int position = 0; c.moveToNext(); position++) {
                // The upgrade empties the secret column and numbers the rows 0 and 1 in _id order.
                assertEquals("", c.getString(0));
                assertEquals(position, c.getInt(1));
            }
        }
        db.close();

        RecyclerView list = main.findViewById(R.id.user_list);
        assertEquals(2, list.getAdapter().getItemCount());
        String pin = ((TextView) list.getChildAt(0).findViewById(R.id.pin_value)).getText().toString();
        // The first list row must show a six-digit code that matches a recent code for the zed
        // account.
        assertTrue(pin, pin.matches("\\d{6}"));
        assertTrue(pin, TestSupport.isRecentCode("zed@example.com", pin));
    }

    @Test
    public void upsertUpdatesItsRowDeleteDropsTheSecretAndMissingRowsReadFallbacks() {
        TestSupport.reset();
        AccountDb db = DependencyInjector.getAccountDb();
        db.update("amy", SECRET_A, "amy", AccountDb.OtpType.HOTP, 3, null, 0, 0, "SHA256", 8, 60, "amy");
        // Same name again, so the row count stays 1 and every field takes the second call's
        // values.
        db.update("amy", SECRET_B, "amy", AccountDb.OtpType.HOTP, 4, null, 1, 1, "SHA512", 7, 45, "amy");
        assertEquals(1, db.getRowCount());
        assertEquals(SECRET_B, db.getSecret("amy"));
        assertEquals(Arrays.asList(4, 1, 1, 7, 45), Arrays.asList(db.getCounter("amy"),
                db.getMdmRegistrationStatus("amy"), db.getForbidenRemovalStatus("amy"), db.getDigits("amy"),
                db.getInterval("amy")));
        assertEquals("SHA512", db.getAlgorithmDataColumn("amy"));
        assertEquals(AccountDb.OtpType.HOTP, db.getType("amy"));

        db.delete("amy");
        assertEquals(0, db.getRowCount());
        assertEquals(null, db.getSecret("amy"));
        // With no row, the getters read fallbacks: counter null, both flags 0, digits 6 and
        // interval 30.
        assertEquals(Arrays.asList(null, 0, 0, 6, 30), Arrays.asList(db.getCounter("amy"),
                db.getMdmRegistrationStatus("amy"), db.getForbidenRemovalStatus("amy"), db.getDigits("amy"),
                db.getInterval("amy")));
        assertEquals("SHA1", db.getAlgorithmDataColumn("amy"));
        assertEquals(AccountDb.OtpType.TOTP, db.getType("amy"));
        assertEquals("", db.getDisplayNameExEmail("amy"));
    }

    @Test
    public void secretsStartAfreshWhenTheKeystoreLostTheirKey() {
        TestSupport.reset();
        DependencyInjector.getAccountDb().update("amy", SECRET_A, "amy", AccountDb.OtpType.TOTP, 0, null, 0, 0, "SHA1", 6, 30, "amy");
        // A new AccountDb over the same file but an empty keystore must read the old secret as
        // null instead of failing, and still store and read a new one.
        FakeAndroidKeyStore.clear(); // as on a new device that got the app's files from a backup
        AccountDb db = new AccountDb(RuntimeEnvironment.getApplication());
        assertEquals(null, db.getSecret("amy"));
        db.update("bob", SECRET_B, "bob", AccountDb.OtpType.TOTP, 0, null, 0, 0, "SHA1", 6, 30, "bob");
        assertEquals(SECRET_B, db.getSecret("bob"));
    }
}
