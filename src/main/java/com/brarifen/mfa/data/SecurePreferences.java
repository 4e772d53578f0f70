package com.brarifen.mfa.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/*
    Class that uses EncryptedSharedPreferences to store and retrieve data securely.
 */
public class SecurePreferences {
    private static final String TAG = "SecurePreferences";

    private static final String PREFS_NAME = "secure_prefs";

    private SharedPreferences mSharedPreferences;

    /**
     * The master key is kept in the Android Keystore. Keys are encrypted with AES256-SIV, which
     * always gives the same output for the same input, so getString lookups by key work. Values
     * use AES256-GCM. If creation fails, the error is logged and the store, which can't be opened
     * (for example its key is gone after the app's files were restored onto another device), is
     * cleared and made again once.
     */
    public SecurePreferences(Context context) {
        for (int attempt = 0; mSharedPreferences == null && attempt < 2; attempt++) {
            try {
                MasterKey masterKey = new MasterKey.Builder(context)

                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)

                        .build();

                mSharedPreferences = EncryptedSharedPreferences.create(context,
                        PREFS_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (GeneralSecurityException | IOException e) {
                Log.e(TAG, "Exception SecurePreferences: " + e.getMessage());
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
            }
        }
    }

    /**
     * apply() writes to disk in the background, but a getData call right after this already sees
     * the new value.
     */
    public void saveData(String key, String data) {
        mSharedPreferences.edit().putString(key, data).apply();

    }

    public String getData(String key) {
        return mSharedPreferences.getString(key, null);

    }

    public void deleteData(String key) {
        mSharedPreferences.edit().remove(key).apply();

    }
}
