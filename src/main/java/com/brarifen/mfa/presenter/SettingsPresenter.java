package com.brarifen.mfa.presenter;

import android.content.pm.PackageManager;

import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.model.SettingsModel;

import java.util.Calendar;

/**
 * Presenter for the settings screen that follows the MVP pattern.
 * Handles communication between the Model and View to process user actions.
 */
public class SettingsPresenter {
    
    private final SettingsModel _model;
    private final SettingsView _view;
    private final PreferencesManager _preferencesManager;
    private final PackageManager _packageManager;
    private final String _packageName;
    
    /**
     * Constructor for SettingsPresenter.
     *
     * @param view Settings view interface for UI updates
     * @param preferencesManager Preferences manager for handling preferences
     * @param packageManager Package manager for app info
     * @param packageName App package name
     */
    public SettingsPresenter(SettingsView view, PreferencesManager preferencesManager,
                          PackageManager packageManager, String packageName) {
        _view = view;
        _model = new SettingsModel();
        _preferencesManager = preferencesManager;
        _packageManager = packageManager;
        _packageName = packageName;
        
        // Loading runs in the constructor, so the view must accept setter calls before the
        // presenter is created.
        loadInitialData();
    }
    
    /**
     * Load initial settings data from preferences and platform.
     */
    private void loadInitialData() {
        String appVersionName = getAppVersionName();
        // The version falls back to "n/a" when the package lookup fails, giving "ProMFA vn/a".
        _model.setAppVersion("ProMFA v" + appVersionName);
        // The year comes from the device calendar when the presenter is built and is not refreshed
        // afterwards.
        String copyrightText = "© " + Calendar.getInstance().get(Calendar.YEAR) + " Example Software Ltd.";
        _model.setCopyrightText(copyrightText);
        
        // App lock defaults to enabled when the key was never written. The other two flags default
        // to off.
        boolean appLockEnabled = _preferencesManager.getBoolean("AppLockEnabled", true);
        boolean appLockMandatory = _preferencesManager.getBoolean("mandatory_app_protection", false);
        boolean appResponseEnabled = _preferencesManager.getBoolean("NotificationResponseEnabled", false);

        // A PIN counts as set only if one was saved and app lock is on. For example, a saved PIN
        // with AppLockEnabled false hides the change-password option.
        boolean isAppLockSet = _preferencesManager.getBoolean("pinEnabled",false) && appLockEnabled;

        _model.setAppLockEnabled(appLockEnabled);
        _model.setMandatoryAppProtection(appLockMandatory);
        _model.setNotificationResponseEnabled(appResponseEnabled);
        _model.setAppLockSet(isAppLockSet);
        
        updateView();
    }
    
    /**
     * Update the view with current model data.
     */
    private void updateView() {
        _view.setAppVersion(_model.getAppVersion());
        _view.setCopyrightText(_model.getCopyrightText());
        // The mandatory flag is passed to both switch setters.
        _view.setAppLockState(_model.isAppLockEnabled(), _model.isAppProtectionMandatory());
        _view.setNotificationResponseState(_model.isNotificationResponseEnabled(), _model.isAppProtectionMandatory());
        _view.showChangePasswordOption(_model.isAppLockSet());
    }
    
    /**
     * Handle app lock switch state change.
     *
     * @param enabled Whether app lock is enabled
     */
    public void onAppLockSwitchChanged(boolean enabled) {
        // isAppLockSet follows the switch by the same rule as when the settings are loaded.
        _model.setAppLockEnabled(enabled);
        _preferencesManager.putBoolean("AppLockEnabled", enabled);
        _model.setAppLockSet(_preferencesManager.getBoolean("pinEnabled", false) && enabled);
        _view.showChangePasswordOption(_model.isAppLockSet());
    }
    
    /**
     * Handle notification response switch state change.
     *
     * @param enabled Whether notification response is enabled
     */
    public void onNotificationResponseSwitchChanged(boolean enabled) {
        _model.setNotificationResponseEnabled(enabled);
        _preferencesManager.putBoolean("NotificationResponseEnabled", enabled);
    }
    
    /**
     * Handle web URL navigation for app links.
     */
    public void onVersionTextClicked() {
        _view.openWebPage("https://app-site.example");
    }
    
    /**
     * Handle copyright text click.
     */
    public void onCopyrightTextClicked() {
        _view.openWebPage("https://company.example");
    }

    public void onChangePasswordClicked() {
        // This repeats the visibility rule, so a click cannot navigate when no PIN is set.
        if(_model.isAppLockSet()) {
            _view.navigateToChangePassword();
        }
    }
    
    /**
     * Helper method to get app version name safely.
     *
     * @return The app version name or "n/a" if not available
     */
    private String getAppVersionName() {
        try {
            // Flags 0 requests no extra package data, and only versionName is read.
            return _packageManager.getPackageInfo(_packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "n/a";
        }
    }
}
