/*
 * Checks a Base32 secret key typed into the view and saves it as an account. validateKey decodes
 * the key and accepts it once it reaches MIN_KEY_BYTES decoded bytes, and onKeyTextChanged runs
 * that check while the user types. saveAccount reads every field from the view, repeats the
 * checks, stores the secret and exits the wizard. handleIntentExtras pre-fills both fields and
 * then saves straight away.
 */
package com.brarifen.mfa.presenter;

import android.content.Context;

import com.brarifen.mfa.Constants;
import com.brarifen.mfa.R;
import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.util.Base32String;
import com.brarifen.mfa.util.Utilities;

/**
 * Presenter for the Enter Key screen following MVP pattern.
 * Handles user interactions and coordinates between View and Model.
 */
public class EnterKeyActivityPresenter implements EnterKeyActivityContract.Presenter {

    /**
     * Compared against the decoded byte count, not the length of the typed text.
     */
    private static final int MIN_KEY_BYTES = 10; // 80 bits / 8 bits per byte

    private final EnterKeyActivityContract.View _view;

    private final Context _context;
    private int _digits;
    private int _period;


    /**
     * Constructor for EnterKeyActivityPresenter.
     *
     * @param view The view interface for UI interactions
     * @param context Android context for accessing resources and system services
     */
    public EnterKeyActivityPresenter(EnterKeyActivityContract.View view,
                                     Context context,
                                     int digits,
                                     int period) {
        _view = view;
        _context = context;
        _digits = digits;
        _period = period;
    }

    @Override
    public void validateKey(boolean showTooShortError) {
        String enteredKey = _view.getEnteredKey();

        try {
            byte[] keyBytes = Base32String.decode(enteredKey);
            if (keyBytes.length >= MIN_KEY_BYTES) {
                _view.clearKeyValidationError();
            } else {
                // When the flag is false, a short key neither shows nor clears an error, so any
                // message already shown stays on screen.
                if (showTooShortError) {
                    _view.showKeyValidationError(_context.getString(R.string.enter_key_too_short));
                }
            }
        } catch (Base32String.DecodingException e) {
            // Shown whatever the flag, so a bad character is reported at once while typing.
            _view.showKeyValidationError(_context.getString(R.string.enter_key_illegal_char));
        }
    }

    @Override
    public void saveAccount() {
        final String account = _view.getAccountName();

        // Validate account name
        if (account == null || account.isEmpty()) {
            // An empty or missing account name ends the save quietly, with no error shown.
            return;
        }

        final AccountDb.OtpType type = _view.getSelectedOtpType();
        final String secret = _view.getEnteredKey();
        final String algo = _view.getSelectedAlgorithm();
        final int digits = _view.getDigits();
        final int interval = _view.getInterval();

        try {
            final byte[] keyBytes = Base32String.decode(secret);
            // Checked again here because saveAccount can run without a prior validateKey call, as
            // it does from handleIntentExtras.
            if (keyBytes.length < MIN_KEY_BYTES) {
                _view.showKeyValidationError(_context.getString(R.string.enter_key_too_short));
                return;
            }

            // The typed Base32 text is stored, not the decoded bytes, and the account name is
            // passed in two argument positions.
            Utilities.saveSecret(_context, account, secret, null, type,
                    Constants.DEFAULT_HOTP_COUNTER, null, 0, 0, algo, digits, interval, account);
            _view.exitWizard();
        } catch (Base32String.DecodingException e) {
            _view.showKeyValidationError(_context.getString(R.string.enter_key_illegal_char));
        }
    }

    @Override
    public void handleIntentExtras(String keyValue, String accountValue) {
        if (keyValue != null && accountValue != null) {
            _view.setKeyValue(keyValue);
            _view.setAccountName(accountValue);

            // Saves only when both values are present; the user never presses save, and failures
            // appear only as key errors.
            saveAccount();
        }
    }

    @Override
    public void onKeyTextChanged() {
        // Real-time validation without showing "too short" error
        validateKey(false);
    }

    @Override
    public void onDestroy() {
        // Nothing to do here for now

    }
}
