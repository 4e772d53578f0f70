package com.brarifen.mfa.presenter;

/**
 * MVP contract for the app lock setup feature.
 * 
 * Defines the contract between View, Presenter, and Model components
 * for app security management and setup functionality.
 */
public interface AppLockSetupContract {
    
    interface View {

        /**
         * Called both when the app is already secured and after app lock has been disabled.
         */
        void closeScreen();
        
        /**
         * Navigate to app PIN setup screen
         */
        void navigateToAppPinSetup();
        
        /**
         * Navigate to device PIN settings
         */
        void navigateToDevicePinSettings();
        
        /**
         * Show or hide the disable button
         */
        void showLockOffOption(boolean show);
    }

    interface Presenter {
        /**
         * Check if app is secured and close screen if it is
         */
        void checkAppLockStatus();
        
        /**
         * Handle when user clicks AppLock set up button
         */
        void onAppLockSetupButtonClicked();
        
        /**
         * Handle when user clicks Device PIN set up button
         */
        void onDevicePinSetupButtonClicked();
        
        /**
         * Handle when user clicks disable app lock button
         */
        void onDisableAppLockButtonClicked();
    }

    /**
     * The meaning of "secured" is defined in Utilities. disableAppLock reports false only if
     * writing the preference throws.
     */
    interface Model {
        /**
         * Check if app is secured
         * 
         * @return true if secured, false otherwise
         */
        boolean isAppSecured();
        
        /**
         * Disable app lock by updating preferences
         * 
         * @return true if successful, false on error
         */
        boolean disableAppLock();
    }
}
