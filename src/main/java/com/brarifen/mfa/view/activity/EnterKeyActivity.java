/*
 * Collects an account key, account name, OTP type, algorithm, digit count and interval from a
 * form, and hands validation and saving to a presenter, which reads the fields back through the
 * View getters and answers through showKeyValidationError, clearKeyValidationError and exitWizard.
 * onCreate works out the default digits and interval first, because the presenter is built with
 * them and the two fields are prefilled with the same values. Each edit of the key field calls the
 * presenter's onKeyTextChanged, and the add button calls its saveAccount. onResume passes any
 * tokenSecretKey and displayName extras to the presenter, and onDestroy calls the presenter's
 * onDestroy.
 */
package com.brarifen.mfa.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brarifen.mfa.R;
import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.presenter.EnterKeyActivityContract;
import com.brarifen.mfa.presenter.EnterKeyActivityPresenter;
import com.brarifen.mfa.testability.DependencyInjector;
import com.brarifen.mfa.util.Utilities;

import java.util.ArrayList;

/**
 * Activity which displays a screen for the user to enter an account key into the authenticator.
 */
public class EnterKeyActivity extends AppCompatActivity implements EnterKeyActivityContract.View {

    /**
     * Shows the key error under the key field, while the key text itself is read from
     * _keyEntryField.
     */
    private TextInputLayout _keyEntryLayout;
    private TextInputEditText _keyEntryField;
    private TextInputEditText _accountNameField;
    private TextInputEditText _digitsField;
    private TextInputEditText _intervalField;
    private Spinner _type;
    private Spinner _algorithm;
    /**
     * Set in onCreate before the text watcher and button listener are registered, so those
     * callbacks and onResume find it already built.
     */
    private EnterKeyActivityContract.Presenter _presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_key);

        // Set FLAG_SECURE to prevent OS from saving activity state (including screen contents) when backgrounding
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Utilities.setCustomActionBarCompat(this, R.string.enter_key_title, Color.WHITE, 24, null, null, R.drawable.ic_arrow_back_ios_24, Color.WHITE, Gravity.CENTER);

        // Initialize views
        _keyEntryLayout = findViewById(R.id.key_value_layout);
        _keyEntryField = findViewById(R.id.key_value);
        _accountNameField = findViewById(R.id.account_name);
        _digitsField = findViewById(R.id.digits_value);
        _intervalField = findViewById(R.id.interval_value);
        _type = findViewById(R.id.type_choice);
        _algorithm = findViewById(R.id.algorithm_choice);
        Button btnAddAccount = findViewById(R.id.btn_add_account);

        //  initialize the presenter
        int[] digitAndPeriod = getDigitAndPeriod();
        // Index 0 is the digit count and index 1 the period. Passing the same pair to the
        // presenter and to the fields below keeps both on the same defaults.
        _presenter = new EnterKeyActivityPresenter(this, this, digitAndPeriod[0], digitAndPeriod[1]);

        // Prepopulate digits and interval
        _digitsField.setText(String.valueOf(digitAndPeriod[0]));
        _intervalField.setText(String.valueOf(digitAndPeriod[1]));

        // Setup spinners
        // Type
        ArrayAdapter<CharSequence> type_adapter = ArrayAdapter.createFromResource(this, R.array.type, android.R.layout.simple_spinner_item);
        type_adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        _type.setAdapter(type_adapter);
        // Algorithm
        ArrayAdapter<CharSequence> algorithm_adapter = ArrayAdapter.createFromResource(this, R.array.algorithm, android.R.layout.simple_spinner_item);
        algorithm_adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        _algorithm.setAdapter(algorithm_adapter);

        // Register a listener for key text changes
        _keyEntryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                EnterKeyActivity.this._presenter.onKeyTextChanged();
            }
        });

        // Add button
        btnAddAccount.setText(R.string.enter_key_page_add_button);
        btnAddAccount.setOnClickListener(view -> _presenter.saveAccount());

    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Extras are read on every resume, not only the first, so the presenter gets the same
        // values again each time the screen comes back. Either string is null when its extra is
        // absent.
        if (null != extras) {
            String tokenSecretKey = extras.getString("tokenSecretKey");
            String displayName = extras.getString("displayName");
            _presenter.handleIntentExtras(tokenSecretKey, displayName);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter run its own teardown when the activity is destroyed.
        _presenter.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getEnteredKey() {
        return _keyEntryField.getText().toString()
                .replace('1', 'I')
                .replace('0', 'O');
    }

    @Override
    public String getAccountName() {
        return _accountNameField.getText().toString();
    }

    @Override
    public AccountDb.OtpType getSelectedOtpType() {
        // Compares the spinner position with TOTP.value. Any other position gives HOTP, so the
        // order of R.array.type must match the enum's values.
        boolean selectedItemIsTotp = (_type.getSelectedItemPosition() == AccountDb.OtpType.TOTP.value);
        return selectedItemIsTotp ? AccountDb.OtpType.TOTP : AccountDb.OtpType.HOTP;
    }

    @Override
    public void setKeyValue(String value) {
        _keyEntryField.setText(value);
    }

    @Override
    public void setAccountName(String value) {
        _accountNameField.setText(value);
    }

    @Override
    public String getSelectedAlgorithm() {
        // Returns the label of the selected entry from R.array.algorithm, as text.
        return _algorithm.getSelectedItem().toString();
    }

    @Override
    public int getDigits() {
        try {
            // Empty or non-numeric text, such as "" or "6a", falls back to 6. Zero or negative
            // numbers parse and are returned as they are.
            return Integer.parseInt(_digitsField.getText().toString());

        } catch (NumberFormatException e) {
            return 6;
        }
    }

    @Override
    public int getInterval() {
        try {
            // Same rule as getDigits, with a fallback of 30 for empty or non-numeric text.
            return Integer.parseInt(_intervalField.getText().toString());
        } catch (NumberFormatException e) {
            return 30;
        }
    }

    @Override
    public void showKeyValidationError(String errorMessage) {
        _keyEntryLayout.setError(errorMessage);
    }

    @Override
    public void clearKeyValidationError() {
        // Passing null to setError removes the message that showKeyValidationError set.
        _keyEntryLayout.setError(null);
    }

    @Override
    public void exitWizard() {
        // Opens the main screen, then finishes this one so that back does not return to the form.
        Utilities.startNewAuthenticatorActivity(this);
        finish();
    }

    //MDM implementation to check if an account has URL Scheme Request,
    //reading the Digits and interval for that account and use it as defaults for new accounts
    private int[] getDigitAndPeriod() {
        // These values are kept when no stored account qualifies, or when there are no accounts at
        // all.
        int digits = 6; // Default digits value
        int period = 30; // Default period value

        ArrayList<String> accountNames = new ArrayList<>();
        AccountDb accountDb = DependencyInjector.getAccountDb();
        // getNames fills the list that is passed in, rather than returning one.
        accountDb.getNames(accountNames);

        for (String account : accountNames) {
            String mdm = accountDb.getMdmQrCodeDataColumn(account);
            // An account qualifies when its MDM QR data is present and parses to a URI that has a
            // url_sec_request query parameter. Only the presence of that parameter counts, not its
            // value. The first match in getNames order wins, because of the break.
            if (mdm != null) {
                Uri uri = Uri.parse(mdm);
                String url_sec_request = uri.getQueryParameter("url_sec_request");
                if (url_sec_request != null) {
                    digits = accountDb.getDigits(account);
                    period = accountDb.getInterval(account);
                    break;
                }
            }
        }
        return new int[]{digits, period};
    }
}
