package com.brarifen.mfa.presenter;

import com.brarifen.mfa.data.AccountDb;

/**
 * Contract interface for the Enter Key screen following MVP pattern.
 * Defines the contract between View and Presenter layers.
 */
public interface EnterKeyActivityContract {

    /**
     * View contract - defines what the View must be able to do
     */
    interface View {
        /**
         * Set the account name field text
         */
        void setAccountName(String accountName);

        /**
         * Set the key field text (without triggering validation)
         */
        void setKeyValue(String keyValue);

        /**
         * Get the current account name from UI
         */
        String getAccountName();

        /**
         * Get the current entered key from UI
         */
        String getEnteredKey();

        /**
         * Get the selected OTP type from UI
         */
        AccountDb.OtpType getSelectedOtpType();

        /**
         * Get the selected algorithm from UI
         */
        String getSelectedAlgorithm();

        /**
         * Get the selected digits from UI
         */
        int getDigits();

        /**
         * Get the selected interval from UI
         */
        int getInterval();

        /**
         * Show error message for key validation
         */
        void showKeyValidationError(String message);

        /**
         * Clear key validation error
         */
        void clearKeyValidationError();

        /**
         * Exit the wizard with success result
         */
        void exitWizard();
    }

    /**
     * Presenter contract - defines what the Presenter must be able to do
     */
    interface Presenter {
        /**
         * Handle key validation
         * @param showTooShortError whether to show "too short" error immediately
         */
        void validateKey(boolean showTooShortError);

        /**
         * Handle account save button press
         */
        void saveAccount();

        /**
         * Handle key text field changes
         */
        void onKeyTextChanged();

        /**
         * Handle intent extras for pre-filling data
         */
        void handleIntentExtras(String keyValue, String accountValue);

        /**
         * Handle activity destruction
         */
        void onDestroy();
    }
}
