/*
 * Lists the stored OTP accounts with their current codes and adds new accounts from scanned,
 * linked or passed-in otpauth URIs, removes accounts, and gates the list behind a PIN or biometric
 * check. A URI goes from handleIntent, onActivityResult or the qrCodeData extra to
 * interpretScanResult, then parseSecret, then saveSecretAndRefreshUserList, which saves through
 * Utilities and restarts the activity two seconds later. onResume starts a TotpCountdownTask. Its
 * counter callback rebuilds _accountsList through refreshAccountsList and computeAndDisplayPin,
 * and its countdown callback sends the phase to the visible indicators; onStop stops the task.
 * _accountsList is shared by the adapter, the rebuild loop and the pending-request reordering, and
 * it is kept across configuration changes. AuthenticatorApplication.lastAuthAttemptTime decides
 * when the lock screen has to be passed again.
 */
package com.brarifen.mfa.view.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brarifen.mfa.AuthenticatorApplication;
import com.brarifen.mfa.Constants;
import com.brarifen.mfa.R;
import com.brarifen.mfa.data.Account;
import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.data.PreferencesManager;
import com.brarifen.mfa.data.SaveKeyDialogParams;
import com.brarifen.mfa.service.ServerConnectionManager;
import com.brarifen.mfa.testability.DependencyInjector;
import com.brarifen.mfa.testability.TestableActivity;
import com.brarifen.mfa.util.OtpSource;
import com.brarifen.mfa.util.OtpSourceException;
import com.brarifen.mfa.util.PermissionsManager;
import com.brarifen.mfa.util.TotpClock;
import com.brarifen.mfa.util.TotpCountdownTask;
import com.brarifen.mfa.util.TotpCounter;
import com.brarifen.mfa.util.Utilities;
import com.brarifen.mfa.view.CountdownIndicator;
import com.brarifen.mfa.view.CustomSwipeRefreshLayout;
import com.brarifen.mfa.view.adapter.AccountsAdapter;
import com.brarifen.mfa.view.adapter.AppResponseAdapter;
import com.brarifen.mfa.view.callback.ItemTouchHelperCallback;
import com.brarifen.mfa.view.callback.NextOtpButtonListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Implements the pull-to-refresh listener, which reruns the onResume work, and the drag-state
 * listener, which switches pull-to-refresh off while a row is being dragged.
 */
public class AuthenticatorActivity extends TestableActivity implements CustomSwipeRefreshLayout.OnRefreshListener, ItemTouchHelperCallback.OnDragStateChangedListener {

    private static final String TAG = "AuthenticatorActivity";

    /**
     * Replaced by a new empty sorted set each time onCreate runs. Because it is static, it belongs
     * to the class, not to one activity instance.
     */
    public static TreeSet<String> _reqUuids;
    /**
     * Contains information about the key to be stored. It is used when displaying confirmation
     * dialog before saving the key obtained via a QR code scan.
     */
    private SaveKeyDialogParams _saveKeyDialogParams;
    /** {@code true} while the user has not yet confirmed a previously received save-key Intent. */
    private boolean _saveKeyIntentConfirmationInProgress;
    /** List of accounts in the UI. */
    private ArrayList<Account> _accountsList = new ArrayList<>();
    /**
     * Source of the codes for the user's accounts.
     */
    private OtpSource _otpProvider;
    /** Accounts database. */
    private AccountDb _accountDb;
    /**
     * Stays null until refreshAccountsList finds at least one account and calls
     * setAccountsAdapter, so the search filter and the list reuse check both test it for null
     * first.
     */
    private AccountsAdapter _accountsAdapter;
    private RecyclerView _recycleViewAccounts;
    /**
     * The clock and counter come from _otpProvider in onCreate. parseSecret fetches them again
     * after it changes the provider's interval.
     */
    private TotpClock _totpClock;
    private TotpCounter _totpCounter;
    /**
     * Non-null only between updateCodesAndStartTotpCountdownTask and stopTotpCountdownTask.
     */
    private TotpCountdownTask _totpCountdownTask;
    /**
     * Phase of the current TOTP countdown. The phase is in {@code [0, 1]} with {@code 1} meaning
     * full time step remaining, and {@code 0} almost no time remaining.
     */
    private double _totpCountdownPhase;
    private SearchView _searchView;
    private CustomSwipeRefreshLayout _swipeRefreshLayout;
    private TextView _tvNotificationsInfo;
    private PreferencesManager _preferencesManager;
    private RelativeLayout _rlAuth;
    private EditText _etEnterPin;
    private Button _btnAuth;
    private LinearLayout _llContent;
    private ImageView _ivBackground;
    private View _contentNoAccounts;
    /**
     * True for camera scans, which scanBarcode sets. False when the account arrives in the
     * qrCodeData extra. parseSecret fetches the secret from the server only when this is true, and
     * onResume passes it to Utilities.registerAccount.
     */
    private boolean _isQrRegistration = true;
    /**
     * Taken from the accountName extra in handleIntent. The next refreshAccountsList moves that
     * account to the top and then sets this field to null, so it takes effect only once.
     */
    private String _accountWithPendingAuthRequest = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // _accountsList is always empty at this point, so setActionBar takes its no-accounts
        // branch: app name as title and no home icon.
        setActionBar(R.string.accounts, Color.WHITE, 24, null, null, android.R.drawable.ic_input_add, Color.WHITE, Gravity.CENTER);

        // FLAG_SECURE stops screenshots and screen recording of the codes, and blanks the window
        // in the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Utilities.setDeviceToken(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A displayName extra hands the name and secret to EnterKeyActivity. finish() does not
            // return from onCreate, so the setup below still runs for this instance before it
            // closes.
            if (extras.containsKey("displayName")) {
                String secret = extras.getString("tokenSecretKey");
                String userName = extras.getString("displayName");

                Intent intent = new Intent(this, EnterKeyActivity.class);
                intent.putExtra("displayName", userName);
                intent.putExtra("tokenSecretKey", secret);
                startActivity(intent);
                finish();
            }
        }
        _accountDb = DependencyInjector.getAccountDb();
        _preferencesManager = new PreferencesManager(this);

        _otpProvider = DependencyInjector.getOtpProvider();
        // The interval comes from the server account before the counter and clock are read, so
        // both use that time step.
        _otpProvider.setInterval(Utilities.getIntervalFromServerAccount(_accountDb));
        _totpCounter = _otpProvider.getTotpCounter();
        _totpClock = _otpProvider.getTotpClock();
        setContentView(R.layout.main);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Check to see if we're recreating from a previous session.
        final Object previousState = getLastNonConfigurationInstance();
        // A list kept across a configuration change comes back here. HOTP rows get code generation
        // re-enabled so their next-code button works again.
        if (previousState != null) {
            _accountsList = (ArrayList<Account>) previousState;
            for (Account account : _accountsList) {
                if (account.isHotp) {
                    account.hotpCodeGenerationAllowed = true;
                }
            }
        }

        // Restore the pending save-key dialog parameters.
        if (savedInstanceState != null) {
            // Restores the pending confirmation data so the DIALOG_ID_SAVE_KEY dialog can be
            // rebuilt after the activity is recreated.
            _saveKeyDialogParams = (SaveKeyDialogParams) savedInstanceState
                    .getSerializable("saveKeyDialogParams");
        }

        _swipeRefreshLayout = findViewById(R.id.swiperefresh);
        _recycleViewAccounts = findViewById(R.id.user_list);
        _llContent = findViewById(R.id.ll_content);
        _rlAuth = findViewById(R.id.rl_auth);
        _btnAuth = findViewById(R.id.btn_auth);
        _etEnterPin = findViewById(R.id.et_enter_pin);
        _ivBackground = findViewById(R.id.iv_background);
        _contentNoAccounts = findViewById(R.id.content_no_accounts);
        _tvNotificationsInfo = findViewById(R.id.tv_notification_info);
        setupSearchView();
        setupEnterPinActionListener();
        // Runs before any account is loaded, so the empty-state view shows until a refresh fills
        // _accountsList.
        setContentNoAccountsVisibility();
        TextView details = findViewById(R.id.details);
        _swipeRefreshLayout.setOnRefreshListener(this);

        details.setText(Html.fromHtml(getString(R.string.welcome_page_details)));

        findViewById(R.id.btn_manually_add_account).setOnClickListener((v) ->
                Utilities.manuallyEnterAccountDetails(this, _accountsList.isEmpty()));
        findViewById(R.id.btn_scan_barcode).setOnClickListener((v) -> scanBarcode());
        setupEditTextPasswordEyeToggle(this, _etEnterPin);
        _btnAuth.setOnClickListener((v) -> requestAuthWithTimeConstraint());

        // Runs only on first creation, so the launching intent is not handled again after a
        // rotation.
        if (savedInstanceState == null) {
            DependencyInjector.getOptionalFeatures().onAuthenticatorActivityCreated(this);
            handleIntent(getIntent());
        }

        if (extras != null) {
            // A qrCodeData extra is treated as not coming from the camera: the secret must be in
            // the URI itself, no confirmation dialog is shown, and the removal flag is set to 1.
            if (extras.containsKey("qrCodeData")) {
                String qrCodeData = extras.getString("qrCodeData");
                _isQrRegistration = false;
                try {
                    interpretScanResult(Uri.parse(qrCodeData), false, 1);
                } catch (Exception e) {
                    Log.e(TAG, "Exception onCreate: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        _swipeRefreshLayout = findViewById(R.id.swiperefresh);
        _swipeRefreshLayout.setOnRefreshListener(this);

        // Replaced with a fresh empty set on every creation of the activity.
        _reqUuids = new TreeSet<>();
        // If this permission is refused, onResume shows _tvNotificationsInfo, and tapping it opens
        // the notification settings.
        PermissionsManager.checkAndRequestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS});
        _tvNotificationsInfo.setOnClickListener(v -> Utilities.openNotificationSettings(this));
    }

    /**
     * Uses the given title and home icon only when accounts exist. Otherwise it shows the app name
     * with no home icon, so the result depends on _accountsList at the moment of the call.
     */
    private void setActionBar(Integer titleId, Integer titleColor, Integer titleTextSize, String typeface, Integer typefaceStyle, Integer homeIcon, Integer homeIconColor, Integer gravity) {
        if (!_accountsList.isEmpty()) {
            Utilities.setCustomActionBar(this, titleId, titleColor, titleTextSize, typeface, typefaceStyle, homeIcon, homeIconColor, gravity);
        } else {
            Utilities.setCustomActionBar(this, R.string.app_name, titleColor, titleTextSize, typeface, typefaceStyle, null, null, gravity);
        }

    }

    /**
     * Handle an intent that this activity was launched with.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            // No intent to handle
            return;
        }

        // Read before the action check, so an intent that has no action can still mark an account
        // as having a pending request.
        if (intent.hasExtra("accountName")) {
            _accountWithPendingAuthRequest = intent.getStringExtra("accountName");
        }

        String action = intent.getAction();
        if (action == null) {
            // No action to handle
            return;
        }

        if (Constants.ACTION_SCAN_BARCODE.equals(action)) {
            scanBarcode();
        } else if (intent.getData() != null) {
            // Links opened with a data URI need the user's confirmation before anything is saved.
            // Scans from the camera do not.
            interpretScanResult(intent.getData(), true, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // So that the pending dialog params can be retrieved when the activity is recreated
        outState.putSerializable("saveKeyDialogParams", _saveKeyDialogParams);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // onCreate reads this list back through getLastNonConfigurationInstance, so codes and
        // order survive a rotation without going to the database.
        return _accountsList;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Scrolls to the top so the row that handleIntent may move there is visible.
        if (_recycleViewAccounts != null) {
            if (!Utilities.isFirstRecyclerViewItemVisible(_recycleViewAccounts)) {
                _recycleViewAccounts.scrollToPosition(0);
            }
        }
        Log.i(getString(R.string.app_name), "AuthenticatorActivity: onNewIntent");

        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the hint goes away once the user grants the permission in
        // settings.
        if (!PermissionsManager.hasPermissions(this, Manifest.permission.POST_NOTIFICATIONS)) {
            _tvNotificationsInfo.setVisibility(View.VISIBLE);

        } else {
            _tvNotificationsInfo.setVisibility(View.GONE);
        }

        // Stops any running countdown and starts a new one. This refreshes the codes and resets
        // the countdown phase.
        updateCodesAndStartTotpCountdownTask();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Opening the list clears all of the app's notifications, including those for pending
        // requests.
        notificationManager.cancelAll();
        // Registration is attempted only after a device token has been stored. An empty token
        // skips it.
        if (AuthenticatorApplication.deviceToken != null && !AuthenticatorApplication.deviceToken.isEmpty()) {
            Utilities.registerAccount(this, _isQrRegistration);
        }

        // Runs after the codes are refreshed, so the lock screen can still cover the list that was
        // just filled.
        checkIfAppLockSetupNeeded();
    }

    /**
     * If accounts exist and app lock is on in settings but the device has no lock set up, it opens
     * the lock setup and keeps the list hidden. Otherwise it asks for authentication. With no
     * accounts, it clears the mandatory_app_protection flag instead.
     */
    private void checkIfAppLockSetupNeeded() {
        if (!_accountsList.isEmpty()) {
            if (Utilities.isAppLockInSettingsEnabled(this) && !Utilities.isAppSecured(this)) {
                Utilities.startAppLockSetupActivity(this);
                setAuthenticationUI();
            } else {
                requestAuthWithTimeConstraint();
            }
        } else {
            _preferencesManager.putBoolean("mandatory_app_protection", false);
        }
    }

    /**
     * Builds a new adapter over the current _accountsList each time, and replaces the touch helper
     * with it. The list is hidden here, and refreshAccountsList shows it again after notifying.
     */
    private void setAccountsAdapter() {
        _accountsAdapter = new AccountsAdapter(this, _accountsList, _accountDb);
        _recycleViewAccounts.setVisibility(View.GONE);
        _recycleViewAccounts.setLayoutManager(new LinearLayoutManager(this));
        // Tapping a row first runs that row's next-code listener, which is stored in the item
        // view's tag, when its button is enabled. It then announces the selection and copies the
        // row's code to the clipboard.
        _accountsAdapter.setOnItemClickListener((itemView, position) -> {
            View nextOtpButton = itemView.findViewById(R.id.next_otp);
            if (nextOtpButton != null && nextOtpButton.isEnabled()) {
                // Generating a new OTP value for counter-based accounts
                NextOtpButtonListener nextOtpButtonListener =
                        (NextOtpButtonListener) itemView.getTag();
                if (nextOtpButtonListener != null) {
                    nextOtpButtonListener.onClick(nextOtpButton);
                }
            }
            _recycleViewAccounts.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);

            // Copy the code of the clicked account to the clipboard
            Account account = _accountsAdapter.getItem(position);
            ClipboardManager clipboard = ((ClipboardManager) getSystemService(AuthenticatorActivity.CLIPBOARD_SERVICE));
            clipboard.setText(account.pin);
        });
        // Drags reorder rows through the adapter. A swipe opens the removal confirmation for that
        // row.
        ItemTouchHelperCallback callback = new ItemTouchHelperCallback(this, this) {
            @Override
            public boolean onItemMove(int fromPosition, int toPosition) {
                return _accountsAdapter.onItemMove(fromPosition, toPosition);
            }

            @Override
            public void onShowDeleteDialog(int position) {
                Account account = _accountsAdapter.getItem(position);
                // If stored QR data exists, it is parsed to a URI and passed on, so removeAccount
                // can read hide_domain from it. Accounts without stored data pass null and show
                // the full name.
                String data = _accountDb.getMdmQrCodeDataColumn(account.accountName);
                if (data != null) {
                    Uri qrCodeUri = Uri.parse(data);
                    String deleteParameter = qrCodeUri.getQueryParameter("delete");

                    if (deleteParameter != null) {
                        removeAccount(position, account, qrCodeUri);
                    } else {
                        removeAccount(position, account, qrCodeUri);
                    }
                } else {
                    removeAccount(position, account, null);
                }
            }
        };
        _recycleViewAccounts.setAdapter(_accountsAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(_recycleViewAccounts);
    }

    /**
     * Asks the user to confirm removal, showing a shortened account name. Deletion happens only
     * from the dialog's positive button.
     */
    private void removeAccount(int position, Account account, Uri qrCodeUri) {
        Boolean hideDomain = null;
        if (qrCodeUri != null) {
            hideDomain = Boolean.valueOf(qrCodeUri.getQueryParameter("hide_domain"));
        }

        String cleanAccountName = Utilities.removeLastColonAndAfter(account.accountName);
        // Boolean.valueOf is false for a missing or non-"true" value. For example, with
        // "svc:bob@corp", the first colon is at 3 and the at sign at 7, so substring(4, 7) shows
        // "bob". A name without an at sign stays unchanged.
        if (Boolean.TRUE.equals(hideDomain)) {
            int firstColonIndex = cleanAccountName.indexOf(":");
            int atIndex = cleanAccountName.indexOf("@");
            if (atIndex > firstColonIndex) {
                cleanAccountName = cleanAccountName.substring(firstColonIndex + 1, atIndex);
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.remove_account_dialog_button_remove)
                .setMessage(getString(R.string.remove_account_dialog_button_remove) + ": " + cleanAccountName)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.remove_account_dialog_button_remove, (dialog, which) -> {
                    // Accounts with stored QR data need a network. Without url_sec_request they
                    // are deleted only on the device. With it, the server is asked first using
                    // upn, url_registrations and the secret, and the local row is deleted only if
                    // the server reports success.
                    String data = _accountDb.getMdmQrCodeDataColumn(account.accountName);
                    if (data != null) {
                        // Check if there is network
                        if (Utilities.isNetworkAvailable(this)) {
                            ServerConnectionManager manager = new ServerConnectionManager(this);

                            String urlSecRequest = Uri.parse(data).getQueryParameter("url_sec_request");
                            if (urlSecRequest == null) {
                                _accountDb.delete(account.accountName);
                            } else {
                                boolean isDeletedSuccessful = manager.deleteAccountFromProMFAServer(
                                        Uri.parse(data).getQueryParameter("upn"),
                                        Uri.parse(data).getQueryParameter("url_registrations"),
                                        _accountDb.getSecret(account.accountName));
                                if (isDeletedSuccessful) {
                                    _accountDb.delete(account.accountName);
                                }
                            }

                            Utilities.setIsAppProtectionMandatory(this);
                            refreshUserList();
                        } else {
                            // When offline, nothing is deleted. The activity is still restarted
                            // below.
                            Utilities.showToast(this, R.string.connect_to_network_for_account_registration);
                        }
                    } else {
                        _accountDb.delete(account.accountName);
                        Utilities.setIsAppProtectionMandatory(this);
                        refreshUserList();
                    }
                    // Every confirmed removal ends by restarting the activity, whether the
                    // deletion succeeded or not.
                    Utilities.startNewAuthenticatorActivity(this);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void setupSearchView() {
        _searchView = findViewById(R.id.searchView);
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Adapter filtering data
                if (_accountsAdapter != null) {
                    // Every keystroke filters the adapter. Submitting the query returns false, so
                    // the search view's default handling runs.
                    _accountsAdapter.getFilter().filter(newText);
                }
                return true;
            }
        });
    }

    /**
     * Requests authentication when at least 3 minutes have passed since the last one
     */
    private void requestAuthWithTimeConstraint() {
        // The current time is read once. It is used both for the elapsed-time check and as the
        // time recorded after a successful unlock.
        ActionBar actionBar = getActionBar();
        long lastAuthAttemptTime = System.currentTimeMillis();

        // With app lock off, or below Android P, the list is shown straight away and the current
        // time is recorded.
        if (!Utilities.isAppLockInSettingsEnabled(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setAccountsUIAfterAuthentication(actionBar, lastAuthAttemptTime);
            return;
        }

        // Elapsed time is compared with Constants.DEFAULT_AUTH_INTERVAL. If less time has passed,
        // the method returns and leaves whatever is showing unchanged.
        long timeSinceLastAuth = lastAuthAttemptTime - AuthenticatorApplication.lastAuthAttemptTime;
        boolean isAuthenticationMinutesPassed = timeSinceLastAuth >= Constants.DEFAULT_AUTH_INTERVAL;

        if (!isAuthenticationMinutesPassed) {
            return;
        }

        setAuthenticationUI();

        // In PIN mode, the first call usually finds the field empty, so it only shows the field
        // with no error. A failed check never records a time, so when the user presses the button
        // or an IME action, the interval check passes again and the typed PIN is tested.
        boolean isPinEnabled = _preferencesManager.getBoolean("pinEnabled", false);
        if (isPinEnabled) {
            _etEnterPin.setVisibility(View.VISIBLE);
            _etEnterPin.requestFocus();

            if (isPinCorrect()) {
                _etEnterPin.setTextColor(Color.BLACK);
                Utilities.hideKeyboard(this);
                setAccountsUIAfterAuthentication(actionBar, lastAuthAttemptTime);
            } else if (!_etEnterPin.getText().toString().isEmpty()) {
                _etEnterPin.setError(getString(R.string.wrong_pin));
            }
            // The field is cleared after every check, so a wrong PIN has to be typed again in
            // full.
            _etEnterPin.setText("");
        } else {
            // If no biometric is available and no PIN is set, the lock panel stays up and no
            // prompt appears.
            if (Utilities.isBiometricAvailable(this)) {
                Utilities.requestAuth(this, new Utilities.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSuccess() {
                        setAccountsUIAfterAuthentication(actionBar, lastAuthAttemptTime);
                    }

                    // On an error or failure, the lock panel stays up with the action bar hidden,
                    // so the auth button can start another attempt.
                    @Override
                    public void onAuthenticationError(String errorMessage) {
                        _rlAuth.setVisibility(View.VISIBLE);

                        if (actionBar != null) {
                            actionBar.hide();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        _rlAuth.setVisibility(View.VISIBLE);

                        if (actionBar != null) {
                            actionBar.hide();
                        }
                    }
                });
            }
        }
    }

    private void setupEnterPinActionListener() {
        // Done, Go, Next and the Enter key-down all submit the PIN. Returning true consumes the
        // action so the keyboard does not move focus.
        _etEnterPin.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_GO
                            || actionId == EditorInfo.IME_ACTION_NEXT
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN)) {

                        requestAuthWithTimeConstraint();
                        return true;
                    }

                    return false;
                }
        );
    }

    /**
     * Recording the unlock time here is what delays the next prompt until DEFAULT_AUTH_INTERVAL
     * has passed.
     */
    private void setAccountsUIAfterAuthentication(ActionBar actionBar, long currentTime) {
        if (actionBar != null) {
            actionBar.show();
        }
        _rlAuth.setVisibility(View.GONE);
        _llContent.setVisibility(View.VISIBLE);
        _ivBackground.setVisibility(View.VISIBLE);
        // Set last authentication time
        AuthenticatorApplication.lastAuthAttemptTime = currentTime;
    }

    /**
     * Hides the list, the background and the action bar, and shows the PIN/biometric panel.
     */
    private void setAuthenticationUI() {
        ActionBar actionBar = getActionBar();
        _llContent.setVisibility(View.GONE);
        _rlAuth.setVisibility(View.VISIBLE);
        if (actionBar != null) {
            actionBar.hide();
        }
        _ivBackground.setVisibility(View.GONE);
    }

    /**
     * Returns false for an empty field or when no pinHash is stored, so without a configured PIN
     * this check can never succeed.
     */
    private boolean isPinCorrect() {
        String enteredPinValue = _etEnterPin.getText().toString().trim();
        if (enteredPinValue.isEmpty()) {
            return false;
        }

        String pinHash = _preferencesManager.getString("pinHash", "");
        if (pinHash.isEmpty()) {
            return false;
        }
        // Only hashes are compared: the typed PIN is hashed with Utilities.hashPin and must equal
        // the stored pinHash exactly.
        String enteredPinHashed = Utilities.hashPin(enteredPinValue);

        return pinHash.equals(enteredPinHashed);
    }

    /**
     * Shared helper that makes the right-hand icon of a numeric field switch between hidden and
     * visible digits.
     */
    public static void setupEditTextPasswordEyeToggle(Context context, EditText editText) {
        Drawable eyeOffDrawable = ContextCompat.getDrawable(context, R.drawable.eye_off);
        Drawable eyeOnDrawable = ContextCompat.getDrawable(context, R.drawable.eye_on);

        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, eyeOffDrawable, null);
        editText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Drawable drawable = editText.getCompoundDrawables()[2];
                // Counts only a release over the trailing icon's area. For example, with right
                // edge 1000, icon width 64 and end padding 16, the x position must be at least
                // 920. Any other touch returns false and gets normal cursor handling.
                if (event.getRawX() >= (editText.getRight() - drawable.getBounds().width() - editText.getPaddingEnd())) {
                    if (editText.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, eyeOnDrawable, null);
                    } else {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, eyeOffDrawable, null);
                    }
                    // Changing the input type can move the cursor, so it is put back at the end of
                    // the text.
                    editText.setSelection(editText.getText().length());
                    return true;
                }
            }
            return false;
        });
    }


    @Override
    public void onRefresh() {
        // Reruns all of the onResume work, including code refresh, registration and the lock
        // check, then stops the refresh spinner.
        onResume();
        _swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onStop() {
        // Stops code updates while the screen is not visible. onResume starts them again.
        stopTotpCountdownTask();
        super.onStop();
    }

    /**
     * Enables the TOTP counter and the TOTP countdown task, and starts scheduling the TOTP countdown
     * task periodic execution.
     *
     * <p>The task fires immediately, and then at fixed intervals until it is stopped via
     * {@link #stopTotpCountdownTask()}.
     *
     * <p>This method must be invoked when there is a need to display fresh TOTP values and
     * countdown indicators. This method must not be invoked if these elements of the UI are not
     * needed. This approach to TOTP updates helps to save battery when the app's UI is not shown to
     * the user.
     */
    private void updateCodesAndStartTotpCountdownTask() {
        stopTotpCountdownTask();

        // The task uses the current _totpCounter and _totpClock, so a clock or counter that
        // parseSecret replaces is used only from the next restart.
        _totpCountdownTask = new TotpCountdownTask(_totpCounter, _totpClock, Constants.TOTP_COUNTDOWN_REFRESH_PERIOD);
        _totpCountdownTask.setListener(new TotpCountdownTask.Listener() {
            @Override
            public void onTotpCountdown(long millisRemaining) {
                // Callbacks that arrive while the activity is finishing are ignored, so the views
                // are not updated during teardown.
                if (isFinishing()) {
                    // No need to reach to this event when the activity is about to be closed anyway
                    return;
                }
                setTotpCountdownPhaseFromTimeTillNextValue(millisRemaining);
            }

            @Override
            public void onTotpCounterValueChanged() {
                if (isFinishing()) {
                    // No need to reach to this event when the activity is about to be closed anyway
                    return;
                }
                refreshVerificationCodes();
            }
        });
        _totpCountdownTask.startAndNotifyListener();
    }

    /**
     * Cancels the scheduled TOTP countdown task execution. Has no effect if the task is not
     * scheduled for execution.
     *
     * <p>This method rarely needs to be invoked directly because
     * {@link #updateCodesAndStartTotpCountdownTask()} stops the task whenever it is invoked and
     * {@link #onStop()} does the same whenever the activity's UI is about to not
     * be used by the user.
     */
    private void stopTotpCountdownTask() {
        // Setting the field to null lets the next start create a fresh task.
        if (_totpCountdownTask != null) {
            _totpCountdownTask.stop();
            _totpCountdownTask = null;
        }
    }

    /**
     * Refreshes the displayed list of accounts.
     */
    protected void refreshUserList() {
        // A non-forced refresh reuses existing rows when the account count is unchanged.
        refreshAccountsList(false);
    }

    private void setTotpCountdownPhase(double phase) {
        _totpCountdownPhase = phase;
        updateCountdownIndicators();
    }

    public double getTotpCountdownPhase() {
        return _totpCountdownPhase;
    }

    /**
     * Divides by the counter's time step in milliseconds. For example, 7500 ms left with a 30 s
     * step, which is 30000 ms, gives a phase of 0.25.
     */
    private void setTotpCountdownPhaseFromTimeTillNextValue(long millisRemaining) {
        // Convert the milliseconds remaining to a number in the  [0, 1] interval where 1 means
        // full time step remaining, and 0 means almost no time remaining.
        double phase = ((double) millisRemaining) / Utilities.secondsToMillis(
                _totpCounter.getTimeStep());
        setTotpCountdownPhase(phase);
    }

    private void refreshVerificationCodes() {
        refreshUserList();
        // A new counter value means a full time step is ahead, so the phase goes back to 1.0 after
        // the codes are rebuilt.
        setTotpCountdownPhase(1.0);
    }

    private void updateCountdownIndicators() {
        // Updates only the rows currently attached to the RecyclerView. Rows without a countdown
        // icon are skipped.
        final int childCount = _recycleViewAccounts.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = _recycleViewAccounts.getChildAt(i);
            CountdownIndicator indicator = child.findViewById(R.id.countdown_icon);
            if (indicator != null) {
                indicator.setPhase(_totpCountdownPhase);
            }
        }
    }

    /**
     * Popping up the new notification to the top of the list and change color when new required authentication
     * is come
     *
     * @param accountName  Name of the account that has pending authentication
     * @param pendingRequest the pending request, as the server's JSON text
     */
    public void setAccountPendingRequest(String accountName, String pendingRequest) {
        // Marks the named account as having a request and moves it to the top. getItem(0) needs an
        // adapter with at least one item.
        int foundIndex = -1;

        // If the first adapter item already matches, index 0 is used. Otherwise _accountsList is
        // searched in order and only the first match gets the request.
        if (!_accountsAdapter.getItem(0).accountName.equals(accountName)) {
            for (int i = 0; i < _accountsList.size(); i++) {
                Account account = _accountsList.get(i);
                if (account.accountName.equals(accountName)) {
                    foundIndex = i;
                    account.authResponses.add(pendingRequest);
                    account.hasPendingRequest = true;
                    break;
                }
            }
            _accountsAdapter.notifyDataSetChanged();
        } else {
            foundIndex = 0;
            Account account = _accountsList.get(0);
            account.authResponses.add(pendingRequest);
            account.hasPendingRequest = true;
            _accountsAdapter.notifyDataSetChanged();
        }

        // The move runs 100 ms later on the main thread. An account already at index 0 stays where
        // it is. If no name matched, nothing moves.
        if (foundIndex >= 0) {
            int finalFoundIndex = foundIndex;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Account account = _accountsList.remove(finalFoundIndex);
                _accountsList.add(0, account);
                _accountsAdapter.notifyItemMoved(finalFoundIndex, 0);
                _recycleViewAccounts.smoothScrollToPosition(0);
                _accountsAdapter.notifyDataSetChanged();
            }, 100);


        }
    }

    /**
     * Builds the ordered list of names, computes a code for each name, and rebuilds the adapter
     * only when rows were added, removed or forceRefresh is set.
     */
    public void refreshAccountsList(boolean forceRefresh) {
        ArrayList<String> accountNames = new ArrayList<>();

        // When the in-memory count equals the database row count, the adapter's current order is
        // kept, which includes any drag reordering. Otherwise the names are read from the
        // database.
        if (_accountsAdapter != null && _accountsList.size() == _accountDb.getRowCount()) {
            _accountsList = (ArrayList<Account>) _accountsAdapter.getData();
            for (Account account : _accountsList) {
                accountNames.add(account.accountName);
            }
        } else {
            _accountDb.getNames(accountNames);
        }

        // Removes the first occurrence of the pending account and inserts it at the front, even if
        // it was not in the list. The field is then set to null so the next refresh keeps the
        // normal order.
        if (_accountWithPendingAuthRequest != null && !_accountWithPendingAuthRequest.isEmpty()) {
            accountNames.remove(_accountWithPendingAuthRequest);
            accountNames.add(0, _accountWithPendingAuthRequest);
            _accountWithPendingAuthRequest = null;
        }

        final int count = accountNames.size();
        if (count > 0) {
            // For example, 3 rows on screen and 4 names gives a count mismatch, so a new list and
            // adapter are built. With equal counts, the existing Account objects are updated in
            // place and HOTP codes are kept.
            final boolean shouldAnimateAccountRemoval = forceRefresh || (_accountsList.size() != count);

            if (shouldAnimateAccountRemoval) {
                _accountsList = new ArrayList<>();
            }

            for (int i = 0; i < count; i++) {
                final String account = accountNames.get(i);
                // A code that cannot be computed leaves that position unfilled, or keeps the old
                // object when the list is reused.
                try {
                    computeAndDisplayPin(account, i, false);
                } catch (OtpSourceException ignored) {
                }
            }
            // An account whose code can't be made leaves a hole; it is not listed.
            _accountsList.removeAll(Collections.singleton(null));

            if (shouldAnimateAccountRemoval || _accountsAdapter == null) {
                setAccountsAdapter();
            }

            // Each listed account goes through Utilities.removePendingRequest and then
            // queryPendingAuthRequest, so pending-request state is fetched again on every refresh.
            for (Account account : _accountsList) {
                Utilities.removePendingRequest(account);
                Utilities.queryPendingAuthRequest(this, account.accountName);
            }
            _accountsAdapter.notifyDataSetChanged();

            // setAccountsAdapter hides the list, so it is shown again once data is in place.
            if (_recycleViewAccounts.getVisibility() != View.VISIBLE) {
                _recycleViewAccounts.setVisibility(View.VISIBLE);
            }
        } else {
            // The database is empty. Clean up the UI.
            _accountsList = new ArrayList<>();
            // No names: the list is emptied and hidden, and the calls below switch to the
            // no-accounts title and the empty-state view.
            _recycleViewAccounts.setVisibility(View.GONE);
        }

        // Runs after _accountsList is final, so the title and home icon match whether any accounts
        // are left.
        setActionBar(R.string.accounts, Color.WHITE, 24, null, null, android.R.drawable.ic_input_add, Color.WHITE, Gravity.CENTER);
        setContentNoAccountsVisibility();
    }

    /**
     * Computes the PIN and saves it in the list of accounts.
     *
     * @param user accountName of the account for which to compute the PIN
     * @param position position of the account in the list
     * @param computeHotp {@code true} if codes for HOTP accounts should be computed,
     *     {@code false} to use the current value.
     */
    public void computeAndDisplayPin(String user, int position, boolean computeHotp)
            throws OtpSourceException {
        Account account;


        // Reuses the row object at this position when there is one. Otherwise it creates a
        // placeholder showing empty_pin that is allowed to generate a code.
        if (position < _accountsList.size() && _accountsList.get(position) != null) {
            account = _accountsList.get(position);
        } else {
            // make sure the pin is generated below.
            account = new Account();
            account.pin = getString(R.string.empty_pin);
            account.hotpCodeGenerationAllowed = true;

        }
        // An interval of 0 means not loaded yet, so it is read from the database once per Account
        // object.
        if (account.interval == 0) {
            account.interval = Utilities.getIntervalForAccount(_accountDb, user);
        }
        // The OTP type and name are read again on each call, so a reused row follows the stored
        // account at this position.
        account.isHotp = (_accountDb.getType(user) == AccountDb.OtpType.HOTP);
        account.accountName = user;

        // Always set the interval before generating the OTP because we don't know what it was when
        // this OTP was last displayed.
        _otpProvider.setInterval(account.interval);

        // TOTP codes are always regenerated. HOTP codes are generated only when computeHotp is
        // true. refreshAccountsList passes false, so HOTP rows keep their shown value until the
        // next-code action.
        if (!account.isHotp || computeHotp) {
            account.pin = _otpProvider.getNextCode(user, null);
            account.hotpCodeGenerationAllowed = true;
        }

        // We must replace the entire object to ensure that the updating thread sees that we have
        // changed the value.
        if (position < _accountsList.size()) {
            _accountsList.set(position, account);
        } else {
            // For example, position 3 with a list of size 1 adds nulls at indices 1 and 2 and then
            // the account at index 3.
            while (_accountsList.size() < position) {
                // Fill any holes that were missed by out of order arrival of pin computation results.
                _accountsList.add(null);
            }
            _accountsList.add(account);
        }
    }

    /**
     * Validates an otpauth URI, works out type, counter, algorithm, digits and period, gets the
     * secret, and then saves it, asks for confirmation, or rejects a duplicate.
     */
    private void parseSecret(Uri uri, boolean confirmBeforeSave, int isForbiddenRemoval) {
        // interpretScanResult only calls this for an otpauth scheme, so the scheme is never null
        // here. It is lower-cased before comparing with OTP_SCHEME.
        String scheme = Objects.requireNonNull(uri.getScheme()).toLowerCase();
        String path = uri.getPath();
        String authority = uri.getAuthority();

        if (!Constants.OTP_SCHEME.equals(scheme)) {
            Log.e(getString(R.string.app_name), "AuthenticatorActivity: Invalid or missing scheme in uri");
            showDialog(Constants.INVALID_QR_CODE);
            return;
        }

        AccountDb.OtpType type;
        int counter;

        // The authority picks the type. Only HOTP reads the counter parameter. A non-numeric
        // counter shows the invalid-QR dialog, and a missing one uses DEFAULT_HOTP_COUNTER.
        if (Constants.TOTP.equals(authority)) {
            type = AccountDb.OtpType.TOTP;
            counter = Constants.DEFAULT_HOTP_COUNTER;
        } else if (Constants.HOTP.equals(authority)) {
            type = AccountDb.OtpType.HOTP;
            String counterParameter = uri.getQueryParameter("counter");
            if (counterParameter != null) {
                try {
                    counter = Integer.parseInt(counterParameter);
                } catch (NumberFormatException e) {
                    Log.e(getString(R.string.app_name), "AuthenticatorActivity: Invalid counter in uri");
                    showDialog(Constants.INVALID_QR_CODE);
                    return;
                }
            } else {
                counter = Constants.DEFAULT_HOTP_COUNTER;
            }
        } else {
            Log.e(getString(R.string.app_name), "AuthenticatorActivity: Invalid or missing authority in uri");
            showDialog(Constants.INVALID_QR_CODE);
            return;
        }

        // The user id comes from the URI path. A null result rejects the URI.
        String user = Utilities.validateAndGetUserInPath(path);
        if (user == null) {
            Log.e(getString(R.string.app_name), "AuthenticatorActivity: Missing user id in uri");
            showDialog(Constants.INVALID_QR_CODE);
            return;
        }

        String upn = uri.getQueryParameter("upn");
        String authToken = uri.getQueryParameter("auth_token");
        String urlSecRequest = uri.getQueryParameter("url_sec_request");
        String algorithm = uri.getQueryParameter("algorithm");
        // A missing or empty algorithm falls back to SHA_1.
        algorithm = algorithm == null || algorithm.isEmpty() ? Constants.SHA_1 : algorithm;
        String digitsStr = uri.getQueryParameter("digits");
        String urlResponse = Utilities.getServerUrl(uri.getQueryParameter("url_response"));
        String isMandatoryAppProtection = uri.getQueryParameter("mandatory_app_protection");
        int digits = 6;
        // The stored account key joins the user and the server URL with a colon, so the same user
        // on two servers counts as two accounts.
        String accountUnique = user + ":" + urlResponse;

        // Non-numeric digits or period values are ignored and the defaults are kept. For example,
        // period=abc leaves 30.
        if (digitsStr != null) {
            try {
                digits = Integer.parseInt(digitsStr);
            } catch (NumberFormatException ignored) {
            }
        }
        int period = 30;

        String interval = uri.getQueryParameter("period");
        if (interval != null) {
            try {
                period = Integer.parseInt(interval);
            } catch (NumberFormatException ignored) {
            }
        }

        // Server-issued accounts switch the shared provider to their own period and fetch its
        // counter and clock again.
        if (urlSecRequest != null) {
            _otpProvider.setInterval(period);
            _totpCounter = _otpProvider.getTotpCounter();
            _totpClock = _otpProvider.getTotpClock();
        }

        // Check if this qr code is from secretRequest url then will need to make a call to get the secret
        String secret;
        // The secret is fetched from the server only for camera scans that carry url_sec_request.
        // All other URIs must contain a secret parameter.
        if (_isQrRegistration && urlSecRequest != null) {
            secret = ServerConnectionManager.getSecretFromServer(upn, urlSecRequest, authToken);
        } else {
            secret = uri.getQueryParameter("secret");
        }

        // A missing secret while offline shows a network toast and clears the confirmation flag
        // directly. While online it shows the invalid-secret dialog, whose dismissal clears the
        // flag.
        if (secret == null || secret.isEmpty()) {
            // check if the network is available
            if (!Utilities.isNetworkAvailable(this)) {
                Utilities.showToast(this, R.string.connect_to_network_for_account_registration);
                onSaveKeyIntentConfirmationPromptDismissed(); // no dialog to dismiss
                return;
            }

            showDialog(Constants.INVALID_SECRET_IN_QR_CODE);
            Log.e(getString(R.string.app_name), "AuthenticatorActivity: Secret key not found in URI");
            return;
        }

        // Got the secret key, check if it's valid. If not, then show error dialog.
        if (AccountDb.getSigningOracle(secret, algorithm) == null) {
            // getSigningOracle returns null for a secret and algorithm pair it cannot use, so the
            // key is rejected before anything is stored.
            Log.e(getString(R.string.app_name), "AuthenticatorActivity: Invalid secret key");
            showDialog(Constants.INVALID_SECRET_IN_QR_CODE);
            return;
        }

        /* Only proceed when the secret, counter or OTP type differs from the stored account;
         * a user name that already exists on the device is rejected.
         * */
        if (!secret.equals(_accountDb.getSecret(accountUnique)) ||
                counter != _accountDb.getCounter(accountUnique).intValue() ||
                type != _accountDb.getType(accountUnique)) {

            // The duplicate check uses the bare user name, not accountUnique.
            if (!_accountDb.nameExists(user)) {
                // With confirmation on, the values wait in _saveKeyDialogParams, which is also
                // saved in the instance state, until the dialog's OK button saves them.
                if (confirmBeforeSave) {
                    _saveKeyDialogParams = new SaveKeyDialogParams(
                            user, secret, type, counter, uri.toString(), 0, 0, algorithm, digits, period,
                            accountUnique);

                    showDialog(Constants.DIALOG_ID_SAVE_KEY);
                } else {
                    saveSecretAndRefreshUserList(user, secret, null, type, counter, uri.toString(), 0, isForbiddenRemoval, algorithm, digits, period, accountUnique);
                    // Boolean.parseBoolean is false for a missing value. A value of "true" turns
                    // on both mandatory protection and app lock.
                    if (Boolean.parseBoolean(isMandatoryAppProtection)) {
                        _preferencesManager.putBoolean("mandatory_app_protection", true);
                        _preferencesManager.putBoolean("AppLockEnabled", true);
                    }
                }
            } else {
                Toast.makeText(this,
                        "This account is already on the device. Can't set identical accounts.",
                        Toast.LENGTH_LONG
                ).show();
                onSaveKeyIntentConfirmationPromptDismissed(); // no dialog to dismiss
            }
        } else {
            // Same secret, counter and type as the stored account: nothing is saved and the flag
            // is cleared.
            onSaveKeyIntentConfirmationPromptDismissed(); // unchanged account: no dialog to dismiss
        }
    }

    public void saveSecretAndRefreshUserList(
            String user, String secret, String oldAccountName, AccountDb.OtpType type,
            Integer counter, String mqd, Integer mdmRegistrationStatus, Integer isForbiddenRemoval, String algorithm,
            Integer digits, Integer interval, String accountUnique
    ) {
        // Only a successful save schedules the restart. When the save fails, the screen stays as
        // it is.
        if (Utilities.saveSecret(
                this, user, secret, oldAccountName, type, counter, mqd, mdmRegistrationStatus, isForbiddenRemoval, algorithm,
                digits, interval, accountUnique
        )) {
            // Handler() uses the calling thread's looper. The 2000 ms delay happens before the
            // activity restarts.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                // Recording the time just before the restart makes the new activity's interval
                // check see a recent unlock, so the lock is not shown again straight away.
                AuthenticatorApplication.lastAuthAttemptTime = System.currentTimeMillis();
                Utilities.startNewAuthenticatorActivity(this);
            }, 2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home icon is the add icon set in setActionBar. With no accounts and an unsecured
        // device, it goes to lock setup instead of scanning.
        if (item.getItemId() == android.R.id.home) {
            if (_accountsList.isEmpty()
                    && Utilities.isAppLockInSettingsEnabled(this)
                    && !Utilities.isAppSecured(this)) {
                Utilities.startAppLockSetupActivity(this);
            } else {
                scanBarcode();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.scan_barcode) {
            scanBarcode();
            return true;
        } else if (item.getItemId() == R.id.manually_add_account) {
            Utilities.manuallyEnterAccountDetails(this, _accountsList.isEmpty());
            return true;
        } else if (item.getItemId() == R.id.check_requests) {
            // Rebuilds the list, which also queries every account for pending requests again.
            refreshVerificationCodes();
            return true;
        } else if (item.getItemId() == R.id.app_info) {
            Utilities.startAppInfoActivity(this);
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Processes the code scanned by the user.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from a scan, and those go to
        // super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            // Null contents means the user cancelled the scanner.
            if (result.getContents() == null) {
                Log.e(TAG, "Cancelled scan");
            } else {
                try {
                    // Camera results are saved without confirmation and can be removed. Any
                    // exception is printed and the result is dropped.
                    interpretScanResult(Uri.parse(result.getContents()), false, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // Initiate a barcode scan
    private void scanBarcode() {
        // Same gate as the home button: with no accounts and app lock required but not set up,
        // lock setup opens instead of the camera.
        if (_accountsList.isEmpty()
                && Utilities.isAppLockInSettingsEnabled(this)
                && !Utilities.isAppSecured(this)) {
            Utilities.startAppLockSetupActivity(this);
            return;
        }

        // Marks this registration as coming from the camera, so parseSecret may fetch the secret
        // from the server.
        _isQrRegistration = true;

        // Opens the ZXing scanner on camera 0, accepting every code format, with the orientation
        // unlocked, a beep, and no copy of the image kept.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    /**
     * Interprets the QR code that was scanned, and act on it, such as saving the secret key.
     *
     * @param uri The URI obtained by scanning a QR code.
     * @param isDialogBeforeSave if true, will show a dialog before saving the key
     * @param isForbiddenRemoval non-zero if the account may not be removed
     */
    private void interpretScanResult(Uri uri, boolean isDialogBeforeSave, int isForbiddenRemoval) {
        // Give optional features a chance to intercept processing of the scan result
        if (DependencyInjector.getOptionalFeatures().interpretScanResult(this, uri)) {
            // Optional features can take over the URI. Returning true skips all processing below.
            return;
        }

        // Only one confirmation can be pending. Another link that arrives while it is open is
        // dropped until the dialog is dismissed or parseSecret clears the flag.
        if (isDialogBeforeSave) {
            if (_saveKeyIntentConfirmationInProgress) {
                Log.w(TAG,
                        "Ignoring save key Intent: previous Intent not yet confirmed by user");
                return;
            }
            // Record that we're waiting for confirmation from the user. If there's an incoming Intent
            // while we're waiting, we'll ignore it instead of prompting the user multiple times about
            // adding a key.
            _saveKeyIntentConfirmationInProgress = true;
        }

        /*
         * The URI is presumed to be a seed value if it has an otpauth scheme, and contains an
         * authority.
         */
        if (uri != null) {
            // The scheme must be exactly lower-case otpauth and there must be an authority. A null
            // URI, any other URI, or one without an authority shows the invalid-QR dialog.
            if ("otpauth".equals(uri.getScheme())) {
                if (uri.getAuthority() != null) {
                    parseSecret(uri, isDialogBeforeSave, isForbiddenRemoval);
                    return;
                }
            }
        }

        // If we got to this point, there's something wrong with the scan result
        showDialog(Constants.INVALID_QR_CODE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog caches dialogs by id, so the error dialogs are built once and keep their
        // dismiss listener.
        if (id == Constants.DOWNLOAD_DIALOG) {
            AlertDialog.Builder downloadDialog = Utilities.getInstallZxingBuilder(this);
            downloadDialog.setNegativeButton(R.string.cancel, null);
            return downloadDialog.create();
        } else if (id == Constants.INVALID_QR_CODE) {
            Dialog invalidQrDialog = Utilities.createOkAlertDialog(this, R.string.error_title,
                    R.string.error_qr, android.R.drawable.ic_dialog_alert);
            // Dismissing either error dialog clears the pending confirmation flag, so a later link
            // can be handled.
            markDialogAsResultOfSaveKeyIntent(invalidQrDialog);
            return invalidQrDialog;
        } else if (id == Constants.INVALID_SECRET_IN_QR_CODE) {
            Dialog invalidQrDialog = Utilities.createOkAlertDialog(this, R.string.error_title,
                    R.string.error_uri, android.R.drawable.ic_dialog_alert);
            markDialogAsResultOfSaveKeyIntent(invalidQrDialog);
            return invalidQrDialog;
        } else if (id == Constants.DIALOG_ID_SAVE_KEY) {
            // Reads the params at creation time. Because the dismiss listener removes the dialog,
            // the next showDialog builds it again with fresh values.
            final SaveKeyDialogParams params = _saveKeyDialogParams;
            Dialog confirmAddSecretDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.save_key_message)
                    .setMessage(params.user)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok,
                            (dialog, which) -> saveSecretAndRefreshUserList(
                                    params.user, params.secret, null, params.type, params.counter, params.mqd,
                                    params.mdmregstatus, params.forbidenremoval, params.algorithm, params.digits, params.interval,
                                    params.accountName
                            )
                    )
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            // Dismissal happens after OK as well as after Cancel, so the cached dialog is always
            // removed and the flag is always cleared.
            confirmAddSecretDialog.setOnDismissListener((dialog) -> {
                removeDialog(id);
                onSaveKeyIntentConfirmationPromptDismissed();
            });
            return confirmAddSecretDialog;
        } else {
            // Any other id goes first to the optional features, then to the default handling.
            Dialog dialog = DependencyInjector.getOptionalFeatures()
                    .onAuthenticatorActivityCreateDialog(this, id);
            return (dialog != null) ? dialog : super.onCreateDialog(id);
        }
    }

    /**
     * Clears the pending save-key confirmation state when the provided {@code dialog} is
     * dismissed. This is used for dialogs which are shown due to receiving a {@link Intent}
     * requesting that a key be saved.
     */
    private void markDialogAsResultOfSaveKeyIntent(Dialog dialog) {
        // Needed for each error dialog because the confirmation flag is set before the URI is
        // checked.
        dialog.setOnDismissListener((dlg) -> onSaveKeyIntentConfirmationPromptDismissed());
    }

    private void onSaveKeyIntentConfirmationPromptDismissed() {
        _saveKeyIntentConfirmationInProgress = false;
    }

    public AppResponseAdapter getAppResponseAdapter(Account account) {
        // Approve and deny send the user's answer for the request data through one connection
        // manager per adapter, then clear all notifications.
        AppResponseAdapter.OnActionListener listener = new AppResponseAdapter.OnActionListener() {
            final ServerConnectionManager _serverConnectionManager = new ServerConnectionManager(AuthenticatorActivity.this);

            @Override
            public void onApprove(int position, String requestData, String accountName) {
                _serverConnectionManager.sendAuthenticationResponse(true, requestData, accountName);
                Utilities.cancelAllNotifications(AuthenticatorActivity.this);
            }

            @Override
            public void onDeny(int position, String requestData, String accountName) {
                _serverConnectionManager.sendAuthenticationResponse(false, requestData, accountName);
                Utilities.cancelAllNotifications(AuthenticatorActivity.this);
            }
        };
        // Starts with an empty ordered set, then loads the account's collected request texts.
        AppResponseAdapter adapter = new AppResponseAdapter(AuthenticatorActivity.this, account.accountName, new LinkedHashSet<>(), listener);
        adapter.setAuthResponses(account.authResponses);
        return adapter;
    }

    @Override
    public void onDragStarted() {
        // While a row is being dragged, the swipe-refresh layout is told to stay inactive, so a
        // downward drag reorders instead of refreshing.
        _swipeRefreshLayout.setDragDropActive(true);
    }

    @Override
    public void onDragEnded() {
        _swipeRefreshLayout.setDragDropActive(false);
    }

    private void setContentNoAccountsVisibility() {
        // The empty-state view is visible only when _accountsList is empty. The search view is
        // hidden on every call.
        int visibility = !_accountsList.isEmpty() ? View.GONE : View.VISIBLE;
        _contentNoAccounts.setVisibility(visibility);
        _searchView.setVisibility(View.GONE);
    }
}
