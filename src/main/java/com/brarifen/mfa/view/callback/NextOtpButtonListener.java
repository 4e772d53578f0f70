package com.brarifen.mfa.view.callback;

import android.os.Handler;
import android.view.View;

import com.brarifen.mfa.Constants;
import com.brarifen.mfa.data.Account;
import com.brarifen.mfa.util.OtpSourceException;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;
import com.brarifen.mfa.view.adapter.AccountsAdapter;

/**
 * Shows the next code, blocks another one for five seconds, and clears the code after two minutes.
 */
public class NextOtpButtonListener implements View.OnClickListener {
    private final Handler mHandler;
    private final Account mAccount;
    private final AuthenticatorActivity mActivity;
    private final AccountsAdapter mAdapter;

    public NextOtpButtonListener(Account account, AuthenticatorActivity activity,
                                 AccountsAdapter adapter) {
        // Bound to the constructing thread's Looper; the delayed tasks run there.
        mHandler = new Handler();
        mAccount = account;
        mActivity = activity;
        mAdapter = adapter;
    }

    @Override
    public void onClick(View view) {
        int position = findAccountPositionInList();
        if (position == -1) {
            // The account must still be in the adapter data; indexOf matches with Account.equals.
            throw new RuntimeException("Account not in list: " + mAccount);
        }

        try {
            mActivity.computeAndDisplayPin(mAccount.accountName, position, true);
        } catch (OtpSourceException ignored) {
            // The code could not be computed, so ignore the button click.
            return;
        }
        // The code just computed, kept to compare in the two-minute task.
        final String pin = mAccount.pin;

        // Flag the account to indicate that a new code should not be generated.
        mAccount.hotpCodeGenerationAllowed = false;
        mAdapter.notifyDataSetChanged();

        // Re-enable it after five seconds.
        mHandler.postDelayed(
                () -> {
                    mAccount.hotpCodeGenerationAllowed = true;
                    mAdapter.notifyDataSetChanged();
                },
                Constants.HOTP_MIN_TIME_INTERVAL_BETWEEN_CODES);

        // Clear the code if nothing else was generated in the meanwhile.
        mHandler.postDelayed(
                () -> {
                    // A newer code replaced this one, so leave it shown.
                    if (!pin.equals(mAccount.pin)) {
                        return;
                    }
                    mAccount.pin = "";
                    mAdapter.notifyDataSetChanged();
                },
                Constants.HOTP_DISPLAY_TIMEOUT);
    }

    /**
     * Finds the specific account in the list after the user clicks.
     *
     * @return the position of the account, or -1 if it is not in the list.
     */
    private int findAccountPositionInList() {
        return mAdapter.getData().indexOf(mAccount);
    }
}
