/*
 * Stores one-time-password accounts in a private SQLite table, while each account's secret is kept
 * in the encrypted SecurePreferences store under the account name. The constructor opens the
 * database with retries and creates the table. It then migrates older tables by adding any absent
 * columns, moving secrets out of the table and filling account_name and position along the way.
 * Most getters look a row up by account_name, read one column, close the cursor and fall back to a
 * default when no row matches. update writes or inserts a row together with its secret, and
 * getSigningOracle turns a Base32 secret and an algorithm name into an HMAC signer for
 * PasscodeGenerator.
 */
package com.brarifen.mfa.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.brarifen.mfa.Constants;
import com.brarifen.mfa.util.Base32String;
import com.brarifen.mfa.util.FileUtilities;
import com.brarifen.mfa.util.PasscodeGenerator;
import com.brarifen.mfa.util.Utilities;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AccountDb {
    private static final String LOCAL_TAG = "AccountDb";

    private static final String ACCOUNTS_TABLE_NAME = "accounts";
    private static final String COL_ID = "_id";
    private static final String COL_EMAIL = "email";
    private static final String COL_MQD = "mqd";
    private static final String COL_COUNTER = "counter";
    private static final String COL_TYPE = "type";
    private static final String COL_PROVIDER = "provider";
    private static final String COL_MDM_REG_STATUS = "mdmregstatus";
    private static final String COL_FORBIDEN_REMOVAL = "forbidenremoval";
    private static final String COL_ALGORITHM = "algorithm";
    private static final String COL_DIGITS = "digits";
    private static final String COL_INTERVAL = "interval";
    /**
     * Key for every per-account lookup, update and delete, and also the key of the account's
     * secret in mSecurePreferences.
     */
    private static final String COL_ACCOUNT_NAME = "account_name";
    /**
     * Legacy column: saved and migrated rows hold an empty string here, while the real secret
     * lives in mSecurePreferences.
     */
    private static final String COL_SECRET = "secret";
    /**
     * Display order: getNames sorts by it ascending, and update gives a saved account the current
     * maximum plus one.
     */
    private static final String COL_POSITION = "position";

    SQLiteDatabase mDatabase;
    SecurePreferences mSecurePreferences;

    /**
     * Preserve the information in the enum values -- they are stored in the database so existing databases
     * will have to be migrated if you change any of these values.
     */
    public enum OtpType {
        /**
         * The stored numbers must equal the ordinals, because update writes type.ordinal() while
         * setType writes value, and getType reads both back through getEnum.
         */
        TOTP(0), HOTP(1);

        public final Integer value;

        OtpType(Integer newValue) {
            value = newValue;
        }

        // Allow reverse lookup in a clean Java-y way
        public static OtpType getEnum(Integer value) {
            // Returns null when no constant has the value, including for a null argument, so
            // getType can hand null to its callers.
            for (OtpType v : values()) {
                if (v.value.equals(value))
                    return v;
            }
            return null;
        }
    }

    /**
     * Thrown from the constructor when it fails to open the database.  (Not a checked exception.)
     */
    private static class AccountDbOpenException extends RuntimeException {
        public AccountDbOpenException(String message, Exception cause) {
            super(message, cause);
        }
    }

    /**
     * Attempts to make the database accessible and returns the SQLiteDatabase object for it.
     *
     * @param context context of callling activity
     * @return SQLiteDatabase object representing the database
     */
    private SQLiteDatabase openDatabase(Context context) {
        // numTries counts failures: the first two are retried at once with no delay and the third
        // throws, giving three attempts in total.
        int numTries = 0;
        while (true) { // retry loop
            try {
                return context.openOrCreateDatabase("databases", Context.MODE_PRIVATE, null);
            } catch (SQLiteException e) {
                if (numTries < 2) {
                    ++numTries; // retry up to two more times (then give up)
                } else {
                    // cannot create or access database even after numTries tries
                    throw new AccountDbOpenException("Failed to open AccountDb database in three tries.\n" +
                            getAccountDbOpenFailedErrorString(context), e);
                }
            }
        }
    }

    private String getAccountDbOpenFailedErrorString(Context context) {
        // The app data directory, the databases directory and the database file are each stat'ed,
        // so the error message shows the ownership of every level of the path.
        String[] directoryPaths = new String[]{
                context.getApplicationInfo().dataDir,  // e.g. /data/user/0/com.brarifen.mfa
                context.getDatabasePath("databases").getParent(),  // e.g. /data/user/0/com.brarifen.mfa/databases
                context.getDatabasePath("databases").getAbsolutePath()};  // e.g. /data/user/0/com.brarifen.mfa/databases/databases
        StringBuilder output = new StringBuilder();
        int myUid = android.os.Process.myUid();
        for (String directoryPath : directoryPaths) {
            try {
                FileUtilities.StatStruct statStruct = FileUtilities.getStat(directoryPath);
                String dirOwnerUidAsName = null;
                // Any failure while naming the owner is written into the message in place of the
                // name, so this step cannot abort the diagnostic.
                try {
                    if (statStruct.uid == 0) {
                        // UID 0 is reported as "root"
                        dirOwnerUidAsName = "root";
                    } else {
                        PackageManager packageManager = context.getPackageManager();
                        if (packageManager != null)
                            dirOwnerUidAsName = packageManager.getNameForUid(statStruct.uid);
                    }
                } catch (Exception e) {
                    dirOwnerUidAsName = e.toString();
                }
                output.append(directoryPath + " directory stat (my UID: " + myUid);
                // A null name (no PackageManager, or no name for that UID) leaves the owner part
                // out of the line.
                if (dirOwnerUidAsName == null)
                    output.append("): ");
                else
                    output.append(", dir owner UID name: " + dirOwnerUidAsName + "): ");
                output.append(statStruct.toString() + "\n");
            } catch (IOException e) {
                output.append(directoryPath + " directory stat threw an exception: " + e + "\n");
            }
        }
        return output.toString();
    }

    public void close() {
        mDatabase.close();
    }


    public AccountDb(Context context) {
        mDatabase = openDatabase(context);
        mSecurePreferences = new SecurePreferences(context);
        // Creates the full current schema on a new install. The defaults for algorithm (SHA1),
        // digits (6) and interval (30) match the fallbacks of the getters below, and counter and
        // provider default to constants.
        mDatabase.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s TEXT NOT NULL, " +  // email
                        "%s TEXT,  " +
                        "%s INTEGER DEFAULT %s, " +  // counter
                        "%s INTEGER, " +  // OtpType
                        "%s INTEGER DEFAULT %s, " + // provider
                        "%s INTEGER,  " +  // mdm registration status
                        "%s INTEGER, " +  // forbiden removal
                        "%s TEXT DEFAULT %s, " + // algorithm
                        "%s INTEGER DEFAULT %s, " + // digits
                        "%s INTEGER DEFAULT %s, " + // interval
                        "%s TEXT NOT NULL, " +
                        "%s TEXT, " +
                        "%s INTEGER)", // position
                ACCOUNTS_TABLE_NAME,
                COL_ID,
                COL_EMAIL,
                COL_MQD,
                COL_COUNTER,
                Constants.DEFAULT_HOTP_COUNTER,
                COL_TYPE,
                COL_PROVIDER,
                Constants.PROVIDER_UNKNOWN,
                COL_MDM_REG_STATUS,
                COL_FORBIDEN_REMOVAL,
                COL_ALGORITHM,
                "SHA1",
                COL_DIGITS,
                6,
                COL_INTERVAL,
                30,
                COL_ACCOUNT_NAME,
                COL_SECRET,
                COL_POSITION));


        // Add column provider to the table if it doesn't exist:
        Collection<String> columnNames = listTableColumnNamesLowerCase();
        // columnNames is read once, before any ALTER, so each check tests the table as it was
        // opened. Names are lowercased because SQLite column names ignore case.
        if (!columnNames.contains(COL_PROVIDER.toLowerCase(Locale.US))) {
            mDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %s",
                    ACCOUNTS_TABLE_NAME,
                    COL_PROVIDER,
                    Constants.PROVIDER_UNKNOWN));
        }
        // Each block adds one missing column. Existing rows get the column default, or NULL where
        // there is none.
        if (!columnNames.contains(COL_MQD.toLowerCase(Locale.US))) {
            mDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
                    ACCOUNTS_TABLE_NAME,
                    COL_MQD));
        }
        if (!columnNames.contains(COL_MDM_REG_STATUS.toLowerCase(Locale.US))) {
            mDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER",
                    ACCOUNTS_TABLE_NAME,
                    COL_MDM_REG_STATUS));
        }
        if (!columnNames.contains(COL_FORBIDEN_REMOVAL.toLowerCase(Locale.US))) {
            mDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER",
                    ACCOUNTS_TABLE_NAME,
                    COL_FORBIDEN_REMOVAL));
        }
        if (!columnNames.contains(COL_ALGORITHM.toLowerCase(Locale.US))) {
            mDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT %s",
                    ACCOUNTS_TABLE_NAME,
                    COL_ALGORITHM,
                    "SHA1"));
        }
        if (!columnNames.contains(COL_DIGITS.toLowerCase(Locale.US))) {
            mDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %s",
                    ACCOUNTS_TABLE_NAME,
                    COL_DIGITS,
                    6));
        }
        if (!columnNames.contains(COL_INTERVAL.toLowerCase(Locale.US))) {
            mDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %s",
                    ACCOUNTS_TABLE_NAME,
                    COL_INTERVAL,
                    30));
        }
        if (!columnNames.contains(COL_ACCOUNT_NAME.toLowerCase(Locale.US))) {
            mDatabase.execSQL(String.format("ALTER TABLE " + ACCOUNTS_TABLE_NAME + " ADD COLUMN " + COL_ACCOUNT_NAME + " TEXT"));
            Cursor cursor = null;
            try {
                cursor = mDatabase.query(ACCOUNTS_TABLE_NAME, new String[]{COL_ID, COL_EMAIL, COL_MQD, COL_SECRET}, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int indexOfId = cursor.getColumnIndex(COL_ID);
                        int indexOfEmail = cursor.getColumnIndex(COL_EMAIL);
                        int indexOfMQD = cursor.getColumnIndex(COL_MQD);
                        int indexOfSecret = cursor.getColumnIndex(COL_SECRET);
                        // Rows lacking an id or email column are left as they are, so their
                        // account_name stays NULL.
                        if (indexOfId >= 0 && indexOfEmail >= 0) {
                            long id = cursor.getLong(indexOfId);
                            String email = cursor.getString(indexOfEmail);
                            if (indexOfMQD >= 0) {
                                String mdmQrCodeData = cursor.getString(indexOfMQD);
                                if (mdmQrCodeData != null && !mdmQrCodeData.isEmpty()) {
                                    String serverUrl = Utilities.extractServerUrl(mdmQrCodeData);
                                    if (serverUrl != null && !serverUrl.isEmpty()) {
                                        email = email + ":" + serverUrl;
                                    }
                                }
                            }
                            if (indexOfSecret >= 0) {
                                String secret = cursor.getString(indexOfSecret);
                                if (secret != null && !secret.isEmpty()) {
                                    // The secret is copied out before the update below blanks the
                                    // column, so it is never lost in between.
                                    mSecurePreferences.saveData(email, secret);
                                }
                            }
                            ContentValues values = new ContentValues();
                            values.put(COL_ACCOUNT_NAME, email);
                            values.put(COL_SECRET, "");
                            // The row is matched by _id because account_name is the very value
                            // being filled in.
                            mDatabase.update(ACCOUNTS_TABLE_NAME, values, COL_ID + " = ?", new String[]{String.valueOf(id)});
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Runs after the account_name migration because updateAccountPosition matches rows by
        // account_name. Positions run 0, 1, 2… in _id order, which keeps the existing order. Rows
        // sharing a name all end up with the position given to the last of them.
        if (!columnNames.contains(COL_POSITION.toLowerCase(Locale.US))) {
            mDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER",
                    ACCOUNTS_TABLE_NAME,
                    COL_POSITION));
            Cursor cursor = mDatabase.query(ACCOUNTS_TABLE_NAME, new String[]{COL_ACCOUNT_NAME, COL_ID}, null, null, null, null, COL_ID + " ASC");
            int nameIndex = cursor.getColumnIndex(COL_ACCOUNT_NAME);
            int position = 0;
            while (cursor.moveToNext()) {
                String accountName = cursor.getString(nameIndex);
                updateAccountPosition(accountName, position++);
            }
            cursor.close();
        }
    }

    /**
     * Lists the names of all columns in database for the given table.
     */
    private Collection<String> listTableColumnNamesLowerCase() {
        return AccountDb.listTableColumnNamesLowerCase(this.mDatabase, ACCOUNTS_TABLE_NAME);
    }

    static Collection<String> listTableColumnNamesLowerCase(SQLiteDatabase database, String tableName) {
        Cursor cursor = database.rawQuery(String.format("PRAGMA table_info(%s)", tableName), new String[]{});
        Collection<String> columnNames = new ArrayList<>();
        try {
            if (cursor != null) {
                int columnNameIndex = cursor.getColumnIndexOrThrow("name");
                while (cursor.moveToNext()) {
                    columnNames.add(cursor.getString(columnNameIndex).toLowerCase(Locale.US));
                }
            }
        } finally {
            tryCloseCursor(cursor);
        }
        return columnNames;
    }

    /**
     * Clears the account rows only, leaving the secrets in SecurePreferences in place. The method
     * returns true whatever delete reports.
     */
    public boolean deleteAllData() {
        mDatabase.delete(ACCOUNTS_TABLE_NAME, null, null);
        return true;
    }

    @SuppressWarnings("unused")
    public boolean nameExists(String email) {
        // Matches the email column, not account_name.
        Cursor nameCursor = getAccountByEmail(email);
        try {
            return !cursorIsEmpty(nameCursor);
        } finally {
            tryCloseCursor(nameCursor);
        }
    }

    public String getDisplayNameExEmail(String accountName) {
        Cursor accountCursor = getAccountByName(accountName);
        try {
            // An unknown account gives an empty string rather than null.
            if (cursorIsEmpty(accountCursor)) return "";
            accountCursor.moveToFirst();
            int column = accountCursor.getColumnIndex(COL_EMAIL);
            return accountCursor.getString(column);
        } finally {
            tryCloseCursor(accountCursor);
        }
    }

    // Method to retrieve data using the key
    public String getSecret(String key) {
        // Any exception from the encrypted store is printed and turned into null, the same result
        // as a missing key.
        try {
            return mSecurePreferences.getData(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Method to retrieve mdm qr code data
    public String getMdmQrCodeDataColumn(String accountName) {
        Cursor accountCursor = getAccountByName(accountName);
        try {
            // Returns null both for an unknown account and for a row with no stored mqd.
            if (cursorIsEmpty(accountCursor)) return null;
            accountCursor.moveToFirst();
            int column = accountCursor.getColumnIndex(COL_MQD);
            return accountCursor.getString(column);
        } finally {
            tryCloseCursor(accountCursor);
        }
    }

    // Method to retrieve algorithm data
    public String getAlgorithmDataColumn(String accountName) {
        Cursor accountCursor = getAccountByName(accountName);
        try {
            // An unknown account falls back to SHA1, the same value as the column default.
            if (cursorIsEmpty(accountCursor)) return "SHA1";
            accountCursor.moveToFirst();
            int column = accountCursor.getColumnIndex(COL_ALGORITHM);
            return accountCursor.getString(column);
        } finally {
            tryCloseCursor(accountCursor);
        }
    }

    // Method to retrieve mdm registration status
    public Integer getMdmRegistrationStatus(String accountName) {
        Cursor accountCursor = getAccountByName(accountName);
        try {
            // Returns 0 when no account matches.
            if (!cursorIsEmpty(accountCursor)) {
                accountCursor.moveToFirst();
                int column = accountCursor.getColumnIndex(COL_MDM_REG_STATUS);
                return accountCursor.getInt(column);
            }
        } finally {
            tryCloseCursor(accountCursor);
        }
        return 0;
    }

    // Method to retrieve if account has forbidden removal
    public Integer getForbidenRemovalStatus(String accountName) {
        Cursor accountCursor = getAccountByName(accountName);
        try {
            if (!cursorIsEmpty(accountCursor)) {
                accountCursor.moveToFirst();
                int column = accountCursor.getColumnIndex(COL_FORBIDEN_REMOVAL);
                return accountCursor.getInt(column);
            }
        } finally {
            tryCloseCursor(accountCursor);
        }
        return 0;
    }

    // Method to retrieve digits data
    public Integer getDigits(String accountName) {
        Cursor accountCursor = getAccountByName(accountName);
        try {
            if (!cursorIsEmpty(accountCursor)) {
                accountCursor.moveToFirst();
                int column = accountCursor.getColumnIndex(COL_DIGITS);
                return accountCursor.getInt(column);
            }
        } finally {
            tryCloseCursor(accountCursor);
        }
        // 6 for an unknown account, matching the column default.
        return 6;
    }

    // Method to retrieve interval data
    public Integer getInterval(String accountName) {
        Cursor accountCursor = getAccountByName(accountName);
        try {
            if (!cursorIsEmpty(accountCursor)) {
                accountCursor.moveToFirst();
                int column = accountCursor.getColumnIndex(COL_INTERVAL);
                return accountCursor.getInt(column);
            }
        } finally {
            tryCloseCursor(accountCursor);
        }
        // 30 for an unknown account, matching the column default.
        return 30;
    }

    /**
     * Returns a signer that computes the HMAC of its input with the decoded key, or null when the
     * secret isn't valid Base32, the algorithm is unavailable or the key is rejected. algorithm
     * must be non-null. Names are matched case-insensitively, and any unlisted name falls back to
     * HMACSHA1; for example, "sha-256" upper-cases to "SHA-256", which matches no case.
     */
    public static PasscodeGenerator.Signer getSigningOracle(String secret, String algorithm) {
        try {
            // Decode the key from its Base32 representation.
            byte[] keyBytes = decodeKey(secret);
            String macAlgorithm;
            switch (algorithm.toUpperCase()) {
                case "MD5":
                    macAlgorithm = "HMACMD5";
                    break;
                case "SHA224":
                    macAlgorithm = "HMACSHA224";
                    break;
                case "SHA256":
                    macAlgorithm = "HMACSHA256";
                    break;
                case "SHA384":
                    macAlgorithm = "HMACSHA384";
                    break;
                case "SHA512":
                    macAlgorithm = "HMACSHA512";
                    break;
                case "SHA1":
                default:
                    macAlgorithm = "HMACSHA1";
            }
            Mac mac = Mac.getInstance(macAlgorithm);
            mac.init(new SecretKeySpec(keyBytes, macAlgorithm));
            // The method reference binds this one Mac, so each call of the signer runs doFinal on
            // it, and doFinal resets the Mac for the next call.
            return mac::doFinal;
        } catch (Base32String.DecodingException | NoSuchAlgorithmException | InvalidKeyException | IllegalArgumentException e) {
            Log.e(LOCAL_TAG, e.toString());
        }
        return null;

    }

    private static byte[] decodeKey(String secret) throws Base32String.DecodingException {
        return Base32String.decode(secret);
    }

    // Method to retrieve counter
    public Integer getCounter(String accountName) {
        Cursor accountCursor = getAccountByName(accountName);
        try {
            // null marks an unknown account, so callers that unbox the result, such as
            // incrementCounter, need the account to exist.
            if (cursorIsEmpty(accountCursor)) return null;
            accountCursor.moveToFirst();
            int column = accountCursor.getColumnIndex(COL_COUNTER);
            return accountCursor.getInt(column);
        } finally {
            tryCloseCursor(accountCursor);
        }
    }

    // Method to increment counter
    public void incrementCounter(String accountName) {
        ContentValues values = new ContentValues();
        values.put(COL_ACCOUNT_NAME, accountName);
        // The counter is read and written in two steps, and getCounter's null for a missing
        // account cannot be incremented, so the account must exist.
        values.put(COL_COUNTER, getCounter(accountName) + 1);
        mDatabase.update(ACCOUNTS_TABLE_NAME, values, whereClause(accountName), null);

    }

    // Method to retrieve type
    public OtpType getType(String accountName) {
        Cursor accountCursor = getAccountByName(accountName);
        try {
            if (!cursorIsEmpty(accountCursor)) {
                accountCursor.moveToFirst();
                int column = accountCursor.getColumnIndex(COL_TYPE);
                // An unknown stored number yields null rather than TOTP, because TOTP is only the
                // default for a missing account.
                return OtpType.getEnum(accountCursor.getInt(column));
            }
        } finally {
            tryCloseCursor(accountCursor);
        }
        return OtpType.TOTP;
    }

    // Method to set type
    void setType(String accountName, OtpType type) {
        ContentValues values = new ContentValues();
        values.put(COL_ACCOUNT_NAME, accountName);
        values.put(COL_TYPE, type.value);
        mDatabase.update(ACCOUNTS_TABLE_NAME, values, whereClause(accountName), null);

    }

    public boolean isGoogleAccount(String accountName) {
        Cursor accountCursor = getAccountByName(accountName);
        try {
            if (cursorIsEmpty(accountCursor)) return false;
            accountCursor.moveToFirst();
            int column = accountCursor.getColumnIndex(COL_PROVIDER);
            // A provider flag wins. Otherwise the name is checked case-insensitively for the two
            // domains, and exactly for the internal name.
            if (accountCursor.getInt(column) == Constants.PROVIDER_GOOGLE) return true;

            String lowerCaseName = accountName.toLowerCase(Locale.US);
            return lowerCaseName.endsWith("@gmail.com") || lowerCaseName.endsWith("@google.com") ||
                    accountName.equals("Google Internal 2Factor");
        } finally {
            tryCloseCursor(accountCursor);
        }
    }

    public String findGoogleCorpAccount() {
        String accountName = null;
        // nameExists matches the email column, so this looks for a row whose email is this text.
        if (nameExists("Google Internal 2Factor")) {
            accountName = "Google Internal 2Factor";
        }
        return accountName;
    }

    private static String whereClause(String accountName) {
        // sqlEscapeString wraps the name in single quotes and doubles any quote inside, so O'Neil
        // becomes 'O''Neil' and is matched as a literal.
        return COL_ACCOUNT_NAME + " = " + DatabaseUtils.sqlEscapeString(accountName);
    }

    // Deletes an account and its stored secret
    public void delete(String accountName) {
        // Removes the row and the secret stored under the same name.
        mDatabase.delete(ACCOUNTS_TABLE_NAME, whereClause(accountName), null);
        mSecurePreferences.deleteData(accountName);
    }

    public void update(String email,
                String secret,
                String oldAccountName,
                OtpType type,
                Integer counter,
                String mqd,
                Integer mdmRegistrationStatus,
                Integer forbiddenRemoval,
                String algorithm,
                Integer digits,
                Integer interval,
                String accountName) {
        // Passing a null provider leaves the provider column out of the write. An updated row
        // keeps its provider, and a new row gets PROVIDER_UNKNOWN from the column default.
        update(email, secret, oldAccountName, type, counter, null, mqd, mdmRegistrationStatus, forbiddenRemoval, algorithm, digits, interval, accountName);
    }

    public void update(String email,
                String secret,
                String oldAccountName,
                OtpType type,
                Integer counter,
                Boolean provider,
                String mqd,
                Integer mdmRegistrationStatus,
                Integer forbiddenRemoval,
                String algorithm,
                Integer digits,
                Integer interval,
                String accountName) {
        ContentValues values = new ContentValues();
        values.put(COL_EMAIL, email);
        // The secret is stored under the new accountName, not oldAccountName.
        mSecurePreferences.saveData(accountName, secret);
        values.put(COL_SECRET, "");
        values.put(COL_TYPE, type.ordinal());
        values.put(COL_COUNTER, counter);
        values.put(COL_MQD, mqd);
        values.put(COL_MDM_REG_STATUS, mdmRegistrationStatus);
        values.put(COL_FORBIDEN_REMOVAL, forbiddenRemoval);
        values.put(COL_ALGORITHM, algorithm);
        values.put(COL_DIGITS, digits);
        values.put(COL_INTERVAL, interval);
        values.put(COL_ACCOUNT_NAME, accountName);
        // Every save, including an edit of an existing row, moves the account to the end of the
        // order; with positions 0 to 3 present, the account gets 4.
        values.put(COL_POSITION, getMaxPosition() + 1);
        if (provider != null) {
            values.put(COL_PROVIDER, provider ? Constants.PROVIDER_GOOGLE : Constants.PROVIDER_UNKNOWN);
        }
        // Update-or-insert: the row is found by its old name, and the values rename it to
        // accountName. When no row has the old name, as for a new account, a row is inserted
        // instead.
        if (mDatabase.update(ACCOUNTS_TABLE_NAME, values, whereClause(oldAccountName), null) == 0) {
            mDatabase.insert(ACCOUNTS_TABLE_NAME, null, values);
        }

    }

    private Cursor getNames() {
        // Selects every column, ordered by position. Under SQLite ordering, rows with a NULL
        // position sort first.
        return mDatabase.query(ACCOUNTS_TABLE_NAME, null, null, null, null, null, COL_POSITION + " ASC", null);
    }

    public long getRowCount() {
        return DatabaseUtils.queryNumEntries(mDatabase, ACCOUNTS_TABLE_NAME);
    }

    private Cursor getAccountByName(String accountName) {
        // Uses a bound argument, while the mutators use whereClause's escaped literal; both match
        // account_name exactly.
        return mDatabase.query(ACCOUNTS_TABLE_NAME,
                null,
                COL_ACCOUNT_NAME + "= ?",
                new String[]{accountName},
                null,
                null,
                null);
    }

    private Cursor getAccountByEmail(String email) {
        return mDatabase.query(ACCOUNTS_TABLE_NAME,
                null,
                COL_EMAIL + "= ?",
                new String[]{email},
                null,
                null,
                null);
    }

    private static boolean cursorIsEmpty(Cursor cursor) {
        // A null cursor counts as empty, so callers return their default instead of failing.
        return cursor == null || cursor.getCount() == 0;
    }

    private static void tryCloseCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    /**
     * Appends names in position order to the caller's collection without clearing it, and returns
     * how many were added (0 for an empty table).
     */
    public int getNames(Collection<String> values) {
        Cursor cursor = getNames();
        try {
            if (cursorIsEmpty(cursor)) return 0;
            int count = cursor.getCount();
            int nameColumn = cursor.getColumnIndex(COL_ACCOUNT_NAME);
            for (int r = 0; r < count; ++r) {
                cursor.moveToPosition(r);
                String name = cursor.getString(nameColumn);
                values.add(name);
            }
            return count;
        } finally {
            tryCloseCursor(cursor);
        }
    }

    public void updateAccountPosition(String accountName, int position) {
        ContentValues values = new ContentValues();
        values.put(COL_POSITION, position);
        mDatabase.update(ACCOUNTS_TABLE_NAME, values, whereClause(accountName), null);
    }

    /**
     * Returns the largest stored position, to which update adds one to place a saved account last.
     */
    public int getMaxPosition() {
        String query = "SELECT MAX(" + COL_POSITION + ") FROM " + ACCOUNTS_TABLE_NAME;
        try (Cursor maxPositionCursor = mDatabase.rawQuery(query, null)) {
            if (!maxPositionCursor.moveToFirst()) {
                return -1;
            }
            return maxPositionCursor.getInt(0);
        }
    }

}
