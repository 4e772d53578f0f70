package com.brarifen.mfa.model;

import android.content.Context;

import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.presenter.AppLockSetupContract;
import com.brarifen.mfa.util.Utilities;

/**
 * Implementation of AppLockSetupContract.Model - the Model component in MVP.
 * 
 * This class implements the business logic for app lock setup management,
 * including checking security status and disabling app lock.
 */
public class AppLockSetupModel implements AppLockSetupContract.Model {
    
    private final PreferencesManager _preferencesManager;
    private final Context _context;
    
    /**
     * Creates a new AppLockSetupModel with required dependencies.
     * 
     * @param context Android context for accessing system services
     */
    public AppLockSetupModel(Context context) {
        _preferencesManager = new PreferencesManager(context);
        _context = context;
    }
    
    @Override
    public boolean isAppSecured() {
        // What counts as secured is decided in Utilities, not in this model.
        return Utilities.isAppSecured(_context);
    }
    
    @Override
    public boolean disableAppLock() {
        boolean disabled = false;
        try {
            // Only AppLockEnabled is cleared. pinHash and pinEnabled stay, so the settings screen
            // treats the lock as not set while the hash remains stored.
            _preferencesManager.putBoolean("AppLockEnabled", false);
            disabled = true;
        } catch (Exception e) {
            disabled = false;
        }
        return disabled;
    }
}
