package com.brarifen.mfa.model;

import android.content.Context;

import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.presenter.AppLockCreationContract;
import com.brarifen.mfa.util.Utilities;

/**
 * Implementation of AppLockCreationContract.Model - the Model component in MVP.
 * 
 * This class implements the business logic for PIN creation and changing, 
 * including validation, security checks, and data persistence.
 */
public class AppLockCreationModel implements AppLockCreationContract.Model {
    
    /**
     * Preferences are read and written under the keys "pinHash" and "pinEnabled".
     * SettingsPresenter reads "pinEnabled" to decide whether a PIN has been set.
     */
    private final PreferencesManager _preferencesManager;
    /**
     * Matches REQUIRED_PIN_LENGTH in AppLockCreationPresenter, which checks the format on its own
     * before calling savePin.
     */
    private static final int REQUIRED_PIN_LENGTH = 4;
    
    /**
     * Creates a new AppLockCreationModel with required dependencies.
     * 
     * @param context Android context for accessing system services
     */
    public AppLockCreationModel(Context context) {
        _preferencesManager = new PreferencesManager(context);
    }
    
    @Override
    public boolean validatePin(String pin) {
        // Check if PIN is not null and has the correct length
        if (pin == null || pin.length() != REQUIRED_PIN_LENGTH) {
            return false;
        }
        
        // Check if PIN contains only digits
        try {
            // The parsed value is discarded. Only whether parsing throws matters, and whether
            // the first character is a digit, as parseInt also takes a leading sign.
            Integer.parseInt(pin);
            return Character.isDigit(pin.charAt(0));
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    @Override
    public boolean isPinCorrect(String pin) {
        if (pin == null || pin.isEmpty()) {
            return false;
        }
        // Get the stored hash and compare with hash of entered pin
        String storedHash = _preferencesManager.getString("pinHash", "");
        
        // If no PIN exists, return false
        if (storedHash.isEmpty()) {
            return false;
        }

        // Only the hash is stored, so the check compares hash strings and never the raw PIN.
        String hashedPin = Utilities.hashPin(pin);
        return storedHash.equals(hashedPin);
    }
    
    @Override
    public boolean savePin(String pin) {
        // Validate the PIN format first
        if (!validatePin(pin)) {
            return false;
        }
        
        try {
            // Hash the PIN before storing it securely
            String hashedPin = Utilities.hashPin(pin);
            // The hash is written before the enabled flag. If the second write throws, the hash
            // stays but false is returned.
            _preferencesManager.putString("pinHash", hashedPin);
            _preferencesManager.putBoolean("pinEnabled", true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
