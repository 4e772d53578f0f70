package com.brarifen.mfa.presenter;

/**
 * View interface for the settings screen.
 * Defines the methods that the UI component must implement.
 */
public interface SettingsView {

    /**
     * Update the app version display.
     *
     * @param version App version text
     */
    void setAppVersion(String version);

    /**
     * Update the copyright text display.
     *
     * @param copyright Copyright text
     */
    void setCopyrightText(String copyright);

    /**
     * Navigate to the URL specified.
     *
     * @param url Web page URL to open
     */
    void openWebPage(String url);
    /**
     * Update the application lock switch state.
     *
     * @param enabled Whether app lock is enabled
     * @param isAppProtectionMandatory either mandatory or not
     */
    void setAppLockState(boolean enabled, boolean isAppProtectionMandatory);

    /**
     * Update the notification response switch state.
     *
     * @param enabled Whether notification response is enabled
     * @param isAppProtectionMandatory either mandatory or not
     */
    void setNotificationResponseState(boolean enabled, boolean isAppProtectionMandatory);

    /**
     * Show or Hide change password option
     * @param isAppLockSet whether an app lock PIN is set
     */
    void showChangePasswordOption(boolean isAppLockSet);

    /**
     * Open change password screen
     */
    void navigateToChangePassword();
}
