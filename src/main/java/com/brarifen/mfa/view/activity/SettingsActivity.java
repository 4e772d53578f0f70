/*
 * Shows the settings screen and sends every tap and switch change to a SettingsPresenter, which
 * fills the screen back in through the SettingsView setters. onCreate runs in a fixed order:
 * action bar, layout, FLAG_SECURE, view binding, presenter creation, then listeners. Listeners are
 * attached only after the presenter exists, so their lambdas never reach a null presenter. The
 * presenter is given this view, a PreferencesManager, the package manager and the package name.
 */
package com.brarifen.mfa.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brarifen.mfa.R;
import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.presenter.SettingsPresenter;
import com.brarifen.mfa.presenter.SettingsView;
import com.brarifen.mfa.util.Utilities;

public class SettingsActivity extends Activity implements SettingsView {

    private TextView _tvVersion;
    private TextView _tvCopyright;
    private Switch _appLockSwitch;
    private Switch _notificationResponseSwitch;
    private LinearLayout _changePasswordLayout;

    private SettingsPresenter _presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utilities.setCustomActionBar(this, R.string.settings, Color.WHITE, 24, null, null, R.drawable.ic_arrow_back_ios_24, Color.WHITE, Gravity.CENTER);
        setContentView(R.layout.activity_settings);

        // Set FLAG_SECURE to prevent OS from saving activity state (including screen contents) when backgrounding
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        initializeViews();

        // Initialize presenter
        PreferencesManager preferencesManager = new PreferencesManager(this);
        // The views are already bound here, but no listener is attached yet.
        _presenter = new SettingsPresenter(this, preferencesManager, getPackageManager(), getPackageName());

        // Attaching listeners last means a switch change can only arrive once _presenter is set.
        setupClickListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private void initializeViews() {
        _tvVersion = findViewById(R.id.tv_version);
        _tvCopyright = findViewById(R.id.tv_copyright);
        _appLockSwitch = findViewById(R.id.switch_app_lock);
        _notificationResponseSwitch = findViewById(R.id.switch_notification_response);
        _changePasswordLayout = findViewById(R.id.ll_change_pin_settings);
    }

    private void setupClickListeners() {
        _tvVersion.setOnClickListener(v -> _presenter.onVersionTextClicked());
        _tvCopyright.setOnClickListener(v -> _presenter.onCopyrightTextClicked());
        _appLockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> _presenter.onAppLockSwitchChanged(isChecked));
        _notificationResponseSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> _presenter.onNotificationResponseSwitchChanged(isChecked));
        _changePasswordLayout.setOnClickListener(v -> _presenter.onChangePasswordClicked());
    }

    @Override
    public void setAppVersion(String version) {
        _tvVersion.setText(version);
    }

    @Override
    public void setCopyrightText(String text) {
        _tvCopyright.setText(text);
    }

    @Override
    public void setAppLockState(boolean enabled, boolean isMdmEnabled) {
        // Under MDM the app-lock switch is forced on and greyed out, and the enabled argument is
        // ignored. Because a checked-change listener is attached, a setChecked that changes the
        // state here also reaches the presenter's onAppLockSwitchChanged.
        if (isMdmEnabled){
            _appLockSwitch.setChecked(true);
            _appLockSwitch.setEnabled(false);
        }
        else {
            // The switch is enabled again before setting its state, undoing an earlier MDM lock.
            _appLockSwitch.setEnabled(true);
            _appLockSwitch.setChecked(enabled);
        }
    }

    @Override
    public void setNotificationResponseState(boolean enabled, boolean isMdmEnabled) {
        // Under MDM the notification-response switch is forced off and greyed out. As with app
        // lock, a change made by setChecked also reaches the presenter's handler.
        if (isMdmEnabled){
            _notificationResponseSwitch.setChecked(false);
            _notificationResponseSwitch.setEnabled(false);
        }
        else {
            _notificationResponseSwitch.setEnabled(true);
            _notificationResponseSwitch.setChecked(enabled);
        }
    }

    @Override
    public void showChangePasswordOption(boolean show) {
        // GONE hides the row and also frees its space in the layout, unlike INVISIBLE.
        _changePasswordLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void openWebPage(String url) {
        try {
            Uri uri = Uri.parse(url);
            // Any failure while parsing the URL or starting the activity is caught and printed,
            // for example ActivityNotFoundException when no app handles ACTION_VIEW. The tap then
            // has no visible effect.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void navigateToChangePassword() {
        Utilities.startAppLockCreationActivity(this, true);
    }
}
