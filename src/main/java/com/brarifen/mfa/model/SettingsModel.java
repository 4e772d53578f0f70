package com.brarifen.mfa.model;

/**
 * Model class that represents the settings data.
 * This follows the MVP pattern where Model holds the business logic and data.
 */
public class SettingsModel {
    // Settings data
    private boolean _appLockEnabled;
    /**
     * This is a plain holder with no persistence. SettingsPresenter copies preference values in
     * and writes switch changes back itself.
     */
    private boolean appProtectionMandatory;
    /**
     * The presenter derives this as pinEnabled AND AppLockEnabled when it loads. A later
     * setAppLockEnabled does not update it.
     */
    private boolean isAppLockSet;
    private boolean notificationResponseEnabled;
    /**
     * This holds the full display strings built by the presenter, not the raw version name or
     * year. It is null until set.
     */
    private String appVersion;
    private String copyrightText;
    
    /**
     * Gets whether app lock is enabled.
     */
    public boolean isAppLockEnabled() {
        return _appLockEnabled;
    }

    /**
     * Sets whether app lock is enabled.
     */
    public void setAppLockEnabled(boolean appLockEnabled) {
        _appLockEnabled = appLockEnabled;
    }

    /**
     * Gets whether app protection is mandatory.
     */
    public boolean isAppProtectionMandatory() {
        return appProtectionMandatory;
    }

    /**
     * Sets whether app protection is mandatory.
     */
    public void setMandatoryAppProtection(boolean appProtectionMandatory) {
        // The setter name differs from the getter isAppProtectionMandatory, but both use the same
        // field.
        this.appProtectionMandatory = appProtectionMandatory;
    }
    
    /**
     * Gets whether app lock is set
     */
    public boolean isAppLockSet() {
        return isAppLockSet;
    }

    /**
     * Sets whether app lock is set.
     */
    public void setAppLockSet(boolean isAppLockSet) {
        this.isAppLockSet = isAppLockSet;
    }
    
    /**
     * Gets whether notification response is enabled.
     */
    public boolean isNotificationResponseEnabled() {
        return notificationResponseEnabled;
    }
    
    /**
     * Sets whether notification response is enabled.
     */
    public void setNotificationResponseEnabled(boolean notificationResponseEnabled) {
        this.notificationResponseEnabled = notificationResponseEnabled;
    }
    
    /**
     * Gets the app version text.
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Sets the app version.
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
    
    /**
     * Gets the copyright text.
     */
    public String getCopyrightText() {
        return copyrightText;
    }
    
    /**
     * Sets the copyright text.
     */
    public void setCopyrightText(String copyrightText) {
        this.copyrightText = copyrightText;
    }
}
