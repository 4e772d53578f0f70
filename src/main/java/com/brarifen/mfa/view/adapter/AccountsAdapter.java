package com.brarifen.mfa.view.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.mfa.R;
import com.brarifen.mfa.data.Account;
import com.brarifen.mfa.data.AccountDb;
import com.brarifen.mfa.util.Utilities;
import com.brarifen.mfa.view.CountdownIndicator;
import com.brarifen.mfa.view.activity.AuthenticatorActivity;
import com.brarifen.mfa.view.callback.ItemMoveCallback;
import com.brarifen.mfa.view.callback.NextOtpButtonListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows come from filteredData. originalData is the caller's list, kept by reference, and the
 * filter reads a copy of it taken when the filter is made.
 */
public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.PinViewHolder> implements Filterable, ItemMoveCallback {
    private List<Account> filteredData; // The data set
    private final List<Account> originalData; // Original data set
    private final LayoutInflater inflater; // Layout inflater to inflate the row layout
    private final AccountDb mAccountDb;
    private final AuthenticatorActivity mActivity;


    // Click listener (set externally)
    private OnItemClickListener listener;

    // Interface for handling click events
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    // Constructor to initialize the data and layout inflater
    public AccountsAdapter(AuthenticatorActivity activity, ArrayList<Account> data, AccountDb accountDb) {
        this.originalData = data; // Set the entire data set
        // This is a copy at first, but an empty filter later assigns originalData itself here.
        // After that, removals and swaps also change the caller's list.
        this.filteredData = new ArrayList<>(data); // Initialize the filtered data with the full data set
        this.inflater = LayoutInflater.from(activity); // Inflater from the context
        this.mAccountDb = accountDb;
        this.mActivity = activity;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
            // Positions are indices in the currently shown list, which may be a filtered subset.
            Collections.swap(filteredData, fromPosition, toPosition); // Swap items in your list
            notifyItemMoved(fromPosition, toPosition);
            savePositionsToDatabase(); // Update positions
            return true;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    private void savePositionsToDatabase() {
        // Every shown account is written with its current index, keyed by accountName. For
        // example, after a swap of rows 0 and 1, two accounts get new values and the rest are
        // rewritten unchanged.
        for (int i = 0; i < filteredData.size(); i++) {
            Account account = filteredData.get(i);
            mAccountDb.updateAccountPosition(account.accountName, i);
        }
    }
    public void removeItem(int position) {
        // Only the adapter list changes here, and the database is not touched.
        filteredData.remove(position); // Remove the item
        notifyItemRemoved(position); // Notify the adapter that an item was removed
    }

    // Method to set the click listener
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public PinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.user_row, parent, false); // Inflate the layout
        return new PinViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PinViewHolder holder, int position) {
        Account item = filteredData.get(position); // Get the item at this position

        if (null != item && item.hasPendingRequest) {
            holder.rvAppResponse.setVisibility(View.VISIBLE);
        }
        else {
            holder.rvAppResponse.setVisibility(View.GONE);
        }

        // The response adapter comes from the activity per account. The layout manager is replaced
        // on every bind.
        AppResponseAdapter responseAdapter = item != null ? mActivity.getAppResponseAdapter(item) : null;
        if (null != responseAdapter) {
            holder.rvAppResponse.setAdapter(responseAdapter);
            holder.rvAppResponse.setLayoutManager(new LinearLayoutManager(mActivity));
        }


        if ((null != item) && item.isHotp) {
            holder.buttonView.setVisibility(View.VISIBLE);
            holder.buttonView.setEnabled(item.hotpCodeGenerationAllowed);

            // A new listener is created on each bind. The itemView tag lets holders of the row
            // reach it, and the tag is cleared for non-HOTP rows.
            NextOtpButtonListener buttonListener = new NextOtpButtonListener(item, mActivity, this);
            holder.buttonView.setOnClickListener(buttonListener);
            holder.itemView.setTag(buttonListener);
            holder.countdownIndicator.setVisibility(View.GONE);
        } else {
            holder.buttonView.setVisibility(View.GONE);
            holder.buttonView.setOnClickListener(null);
            holder.itemView.setTag(null);
            holder.countdownIndicator.setVisibility(View.VISIBLE);
            // All TOTP rows take the same phase from the activity.
            holder.countdownIndicator.setPhase(mActivity.getTotpCountdownPhase());
        }

        if (null != item) {
            holder.pinView.setText(item.pin);
        }
        String mdm = (null != item) ? mAccountDb.getMdmQrCodeDataColumn(item.accountName) : null;
        String issuer = null;
        Boolean hideDomainFlag = null;
        if (null != mdm) {
            Uri uri = Uri.parse(mdm);
            //Check if hide_domain query is True
            hideDomainFlag = Boolean.valueOf(uri.getQueryParameter("hide_domain"));
            issuer = uri.getQueryParameter("issuer");
        }

        String displayName = (null != item) ? Utilities.removeLastColonAndAfter(item.accountName) : null;

        // A non-empty issuer takes the first row and shows the user row. Otherwise the display
        // name takes the first row and the user row is hidden, though its text is still set below.
        if (null != issuer && !issuer.isEmpty()) {
            holder.userView.setVisibility(View.VISIBLE);
            holder.displayNameView.setText(issuer);
        } else {
            holder.userView.setVisibility(View.GONE);
            //hide or bind display name
            if (null != item) {
                holder.displayNameView.setText(displayName); // Set display name
            }
        }

        //hide domain for Email Account only
        if (Boolean.TRUE.equals(hideDomainFlag)) {
            // The text shown is between the first ':' and the first '@' of the display name, or
            // all after the ':' when there is no '@'.
            String user = displayName.substring(displayName.indexOf(":") + 1);
            String userName = user.split("@", 2)[0];
            holder.userView.setText(userName); // Username
        } else {
            if (null != displayName)
                holder.userView.setText(displayName.substring(displayName.indexOf(":") + 1)); // Username
        }
    }

    @Override
    public int getItemCount() {
        return filteredData.size(); // Return the size of the data set
    }

    /**
     * ViewHolder class to hold references to the views for each item
     */
    class PinViewHolder extends RecyclerView.ViewHolder {
        TextView displayNameView; // Display name view (first row)
        TextView pinView; // PIN view (second row)
        TextView userView; // Username view (third row)
        RecyclerView rvAppResponse; // App response view
        View buttonView;
        CountdownIndicator countdownIndicator;

        PinViewHolder(View itemView) {
            super(itemView);

            // Initialize the views from the row layout
            displayNameView = itemView.findViewById(R.id.displayName);
            pinView = itemView.findViewById(R.id.pin_value); // Second row
            userView = itemView.findViewById(R.id.current_user); // Third row
            rvAppResponse = itemView.findViewById(R.id.rv_app_response);
            buttonView = itemView.findViewById(R.id.next_otp);
            countdownIndicator = itemView.findViewById(R.id.countdown_icon);

            // Set the click listener for the item
            itemView.setOnClickListener(v -> {
                // NO_POSITION occurs while the row is being removed or rebound, so clicks in that
                // window are dropped.
                int position = getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, position);
                }
            });

            itemView.setOnLongClickListener(view -> {
                // Returning true consumes the long press, so the normal click listener does not
                // also fire.
                view.showContextMenu();
                return true;
            });
        }
    }

    @Override
    public Filter getFilter() {
        return new ItemFilter();
    }

    private class ItemFilter extends Filter {
        // Taken on the UI thread, where the rows are swapped and removed, for the worker to read.
        private final List<Account> snapshot = new ArrayList<>(originalData);

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint shows every account. Otherwise the match is a
            // case-insensitive substring test on accountName.
            if (constraint == null || constraint.length() == 0) {
                results.values = originalData;
                results.count = originalData.size();
            } else {
                String filterString = constraint.toString().toLowerCase();
                List<Account> filteredList = new ArrayList<>();
                for (Account item : snapshot) {
                    if (item.accountName.toLowerCase().contains(filterString)) {
                        filteredList.add(item);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // performFiltering runs on a worker thread and this method runs on the UI thread.
            // results.values is always a List<Account> built above.
            filteredData = (List<Account>) results.values;
            notifyDataSetChanged();
        }
    }

    // Optional method to get an item from the adapter
    public Account getItem(int position) {
        // The position indexes the filtered list, not originalData.
        return filteredData.get(position);
    }

    public List<Account> getData() {
        // Returns the live list, so changes made by the caller affect what the adapter shows.
        return filteredData;
    }
}
