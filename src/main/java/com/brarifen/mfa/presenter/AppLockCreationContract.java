package com.brarifen.mfa.presenter;

/**
 * MVP contract for the app lock creation feature.
 * 
 * Defines the contract between View, Presenter, and Model components
 * for PIN creation and changing functionality.
 */
public interface AppLockCreationContract {
    
    /**
     * View contract - defines what the View must be able to do
     */
    interface View {
        /**
         * Display error message for old PIN field
         */
        void showOldPinError(int messageResId);
        
        /**
         * Display error message for new PIN field
         */
        void showNewPinError(int messageResId);
        
        /**
         * Display error message for confirm PIN field
         */
        void showConfirmPinError(int messageResId);
        
        /**
         * Clear all error messages
         */
        void clearAllErrors();
        
        /**
         * Close the activity with success result
         */
        void finishWithSuccess();
    }
    
    /**
     * Presenter contract - defines what the Presenter must be able to do
     */
    interface Presenter {
        /**
         * Handle when user clicks create button
         */
        void onCreatePinClicked(String pin, String confirmPin);
        
        /**
         * Handle when user clicks change button
         */
        void onChangePinClicked(String oldPin, String newPin, String confirmPin);
        
    }
    
    /**
     * Model contract - defines what the Model must be able to do for PIN management
     */
    interface Model {
        /**
         * Validate if PIN is valid (correct format)
         */
        boolean validatePin(String pin);
        
        /**
         * Check if the provided PIN is correct (for changing PIN)
         */
        boolean isPinCorrect(String pin);
        
        /**
         * Save the new PIN
         */
        boolean savePin(String pin);
    }
}
