package com.brarifen.mfa.presenter;

import com.brarifen.mfa.R;

/**
 * Presenter for the app lock creation feature in MVP architecture.
 * 
 * Handles user interactions from the View and coordinates with the Model
 * to create and change PINs for app security.
 */
public class AppLockCreationPresenter implements AppLockCreationContract.Presenter {
    
    private final AppLockCreationContract.View view;
    private final AppLockCreationContract.Model model;
    /**
     * This duplicates the model's length. The presenter checks the format first so it can show a
     * field-specific error, and savePin checks it again.
     */
    private static final int REQUIRED_PIN_LENGTH = 4;
    
    public AppLockCreationPresenter(AppLockCreationContract.View view, AppLockCreationContract.Model model) {
        this.view = view;
        this.model = model;
    }
    
    @Override
    public void onCreatePinClicked(String pin, String confirmPin) {
        // Each attempt starts with no errors shown and ends with at most one error, from the first
        // check that fails.
        view.clearAllErrors();
        
        if (!validatePinFormat(pin)) {
            view.showNewPinError(R.string.pin_length_error);
            return;
        }
        
        // The format check has passed, so pin is non-null here. A null confirmPin simply compares
        // unequal.
        if (!pin.equals(confirmPin)) {
            view.showConfirmPinError(R.string.pin_mismatch_error);
            return;
        }
        
        if (model.savePin(pin)) {
            view.finishWithSuccess();
        } else {
            // savePin fails on a bad format or a storage exception. The format was already
            // checked, so this branch means storing failed.
            view.showNewPinError(R.string.failed_to_save_pin);
        }
    }
    
    @Override
    public void onChangePinClicked(String oldPin, String newPin, String confirmPin) {
        view.clearAllErrors();
        
        // An empty old PIN gets its own message instead of "incorrect", although isPinCorrect
        // would also return false for it.
        if (oldPin == null || oldPin.isEmpty()) {
            view.showOldPinError(R.string.enter_current_pin);
            return;
        }
        
        // The current PIN is verified before the new one's format, so a wrong old PIN is reported
        // even when the new PIN is also invalid.
        if (!model.isPinCorrect(oldPin)) {
            view.showOldPinError(R.string.incorrect_current_pin);
            return;
        }
        
        if (!validatePinFormat(newPin)) {
            view.showNewPinError(R.string.pin_length_error);
            return;
        }
        
        if (!newPin.equals(confirmPin)) {
            view.showConfirmPinError(R.string.pin_mismatch_error);
            return;
        }
        
        if (model.savePin(newPin)) {
            view.finishWithSuccess();
        } else {
            view.showNewPinError(R.string.failed_to_save_pin);
        }
    }
    private boolean validatePinFormat(String pin) {
        // Check if PIN is not null and has the correct format (4 digits)
        if (pin == null || pin.length() != REQUIRED_PIN_LENGTH) {
            return false;
        }
        
        // Check if PIN contains only digits (parseInt also takes a leading sign)
        try {
            Integer.parseInt(pin);
            return Character.isDigit(pin.charAt(0));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
