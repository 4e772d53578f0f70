/*
 * Collects PIN input and hands it to the AppLockCreationContract presenter, which answers through
 * the show*Error, clearAllErrors and finishWithSuccess callbacks. The "isChangeMode" intent extra
 * picks between creating a PIN and changing one. It decides whether the old PIN field is shown,
 * which title and button label appear, and which presenter method the button calls.
 */
package com.brarifen.mfa.view.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brarifen.mfa.R;
import com.brarifen.mfa.model.AppLockCreationModel;
import com.brarifen.mfa.presenter.AppLockCreationContract;
import com.brarifen.mfa.presenter.AppLockCreationPresenter;
import com.brarifen.mfa.util.Utilities;

/**
 * Activity to handle creation and updating of PINs.
 */
public class AppLockCreationActivity extends AppCompatActivity implements AppLockCreationContract.View {
    private AppLockCreationContract.Presenter presenter;
    private TextInputLayout _oldPinLayout;
    private TextInputEditText _oldPinEditText;
    private TextInputLayout _newPinLayout;
    private TextInputEditText _newPinEditText;
    private TextInputLayout _confirmPinLayout;
    private TextInputEditText _confirmPinEditText;
    private Button _setPinButton;
    private ImageView _pinVisibilityToggle;
    private boolean _isPinVisible = false;
    private boolean _isChangeMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_creation);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays while PINs
        // are typed.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        // Initialize presenter
        presenter = new AppLockCreationPresenter(this, new AppLockCreationModel(this));

        // Check if this is for changing PIN
        _isChangeMode = getIntent().getBooleanExtra("isChangeMode", false);

        // initViews must run first because setupListeners and configureForMode both use the fields
        // it assigns. _isChangeMode is read before all three, since configureForMode and the click
        // listener branch on it.
        initViews();
        setupListeners();
        configureForMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the back arrow that configureForMode puts in the action bar;
        // tapping it goes through the normal back handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        _oldPinLayout = findViewById(R.id.til_old_pin_layout);
        _oldPinEditText = findViewById(R.id.tiet_old_pin);
        _newPinLayout = findViewById(R.id.til_new_pin_layout);
        _newPinEditText = findViewById(R.id.tiet_new_pin);
        _confirmPinLayout = findViewById(R.id.til_confirm_pin_layout);
        _confirmPinEditText = findViewById(R.id.tiet_confirm_pin);
        _pinVisibilityToggle = findViewById(R.id.iv_pin_eye_icon);
        _setPinButton = findViewById(R.id.b_set_pin);
    }

    private void setupListeners() {
        _pinVisibilityToggle.setOnClickListener(v -> togglePinVisibility());

        // Field text is read at click time. In change mode all three entries go to the presenter;
        // in create mode the hidden old PIN field is not read at all.
        _setPinButton.setOnClickListener(v -> {
            if (_isChangeMode) {
                String oldPin = _oldPinEditText.getText().toString();
                String newPin = _newPinEditText.getText().toString();
                String confirmPin = _confirmPinEditText.getText().toString();
                presenter.onChangePinClicked(oldPin, newPin, confirmPin);
            } else {
                String pin = _newPinEditText.getText().toString();
                String confirmPin = _confirmPinEditText.getText().toString();
                presenter.onCreatePinClicked(pin, confirmPin);
            }
        });
    }

    /**
     * GONE takes the old PIN field out of the layout entirely rather than leaving a blank gap. The
     * back arrow icon and colours are the same in both modes; only the title and button label
     * differ.
     */
    private void configureForMode() {
        if (_isChangeMode) {
            _oldPinLayout.setVisibility(View.VISIBLE);
            _setPinButton.setText(R.string.change_pin);
            Utilities.setCustomActionBarCompat(this, R.string.change_pin, Color.WHITE, 24,
                    null, null, R.drawable.ic_arrow_back_ios_24, Color.WHITE, Gravity.CENTER);
        } else {
            _oldPinLayout.setVisibility(View.GONE);
            _setPinButton.setText(R.string.set_pin);
            Utilities.setCustomActionBarCompat(this, R.string.create_pin, Color.WHITE, 24,
                    null, null, R.drawable.ic_arrow_back_ios_24, Color.WHITE, Gravity.CENTER);
        }
    }

    /**
     * One toggle switches all three fields together. Masked means TYPE_CLASS_NUMBER combined with
     * TYPE_NUMBER_VARIATION_PASSWORD, and visible means plain TYPE_CLASS_NUMBER. For example, the
     * first tap turns _isPinVisible from false to true, shows the digits and sets the eye_on icon.
     */
    private void togglePinVisibility() {
        _isPinVisible = !_isPinVisible;

        int inputType = _isPinVisible ? InputType.TYPE_CLASS_NUMBER :
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

        _oldPinEditText.setInputType(inputType);
        _newPinEditText.setInputType(inputType);
        _confirmPinEditText.setInputType(inputType);

        int icon = _isPinVisible ? R.drawable.eye_on : R.drawable.eye_off;
        _pinVisibilityToggle.setImageResource(icon);

        // After the input type change, the cursor goes back to the end of each field's text, so
        // typing continues after the digits already entered; null text gives position 0.
        _oldPinEditText.setSelection(_oldPinEditText.getText() != null ? _oldPinEditText.getText().length() : 0);
        _newPinEditText.setSelection(_newPinEditText.getText() != null ? _newPinEditText.getText().length() : 0);
        _confirmPinEditText.setSelection(_confirmPinEditText.getText() != null ? _confirmPinEditText.getText().length() : 0);
    }

    /**
     * Each error setter shows the message from the given string resource under its own field. The
     * message stays until clearAllErrors or another call replaces it.
     */
    @Override
    public void showOldPinError(int errorMessageRes) {
        _oldPinLayout.setError(getString(errorMessageRes));
    }

    @Override
    public void showNewPinError(int errorMessageRes) {
        _newPinLayout.setError(getString(errorMessageRes));
    }

    @Override
    public void showConfirmPinError(int errorMessageRes) {
        _confirmPinLayout.setError(getString(errorMessageRes));
    }

    /**
     * Setting null removes the error text from each of the three layouts.
     */
    @Override
    public void clearAllErrors() {
        _oldPinLayout.setError(null);
        _newPinLayout.setError(null);
        _confirmPinLayout.setError(null);
    }

    /**
     * RESULT_OK records success for any caller that started this screen for a result. Utilities
     * then opens the authenticator screen.
     */
    @Override
    public void finishWithSuccess() {
        String message = getString(R.string.pin_set_success);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        Utilities.startNewAuthenticatorActivity(this);
    }
}
