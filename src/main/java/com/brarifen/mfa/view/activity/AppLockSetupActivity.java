/*
 * Lets the user choose how the app is locked: with an app PIN, set in AppLockCreationActivity in
 * create mode, or with the device screen lock, set in the system settings. Button taps go to the
 * AppLockSetupContract presenter, which answers through the navigate*, showLockOffOption and
 * closeScreen callbacks. The lock status is checked again in onResume, so returning from either
 * setup path refreshes this screen.
 */
package com.brarifen.mfa.view.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarifen.mfa.R;
import com.brarifen.mfa.model.AppLockSetupModel;
import com.brarifen.mfa.presenter.AppLockSetupContract;
import com.brarifen.mfa.presenter.AppLockSetupPresenter;
import com.brarifen.mfa.util.Utilities;

/**
 * Activity to allow the user to set up app locking using the app's PIN or the device's.
 */

public class AppLockSetupActivity extends Activity implements AppLockSetupContract.View {

    private AppLockSetupContract.Presenter presenter;
    private LinearLayout lockOffContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_setup);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        Button setAppPinButton = findViewById(R.id.b_app_pin);
        Button setDevicePinButton = findViewById(R.id.b_device_pin);
        TextView textPinRequired = findViewById(R.id.tv_text_pin_required);

        // On API 29 and below, the device PIN button is hidden and the info text replaced, so only
        // the app PIN path is offered.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            textPinRequired.setText(R.string.set_no_app_pin_info);
            setDevicePinButton.setVisibility(View.GONE);
        }

        lockOffContainer = findViewById(R.id.ll_lock_off_container);

        // The presenter is created before the click listeners are attached and before onResume
        // calls it, so those calls never see a null field.
        presenter = new AppLockSetupPresenter(this, new AppLockSetupModel(this));

        setAppPinButton.setOnClickListener(v -> presenter.onAppLockSetupButtonClicked());
        setDevicePinButton.setOnClickListener(v -> presenter.onDevicePinSetupButtonClicked());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-check app lock status
        presenter.checkAppLockStatus();
    }

    @Override
    public void navigateToAppPinSetup() {
        Utilities.startAppLockCreationActivity(this, false);
    }

    @Override
    public void navigateToDevicePinSettings() {
        // ACTION_SET_NEW_PASSWORD opens the system screen for setting a device lock. This activity
        // stays underneath, and its onResume rechecks the status on return.
        startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
    }

    @Override
    public void showLockOffOption(boolean show) {
        lockOffContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void closeScreen() {
        // This screen is finished before the authenticator screen is started, so back does not
        // return here.
        finish();
        Utilities.startAuthenticatorActivity(this);
    }
}
