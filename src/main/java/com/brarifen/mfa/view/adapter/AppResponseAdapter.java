/*
 * Lists the pending authentication responses for one account, each a string that is shown with its
 * JSON app_name when present and offered with approve and reject buttons. The constructor and
 * setAuthResponses copy a LinkedHashSet into a list, which keeps insertion order and has no
 * duplicates. Pressing either button reports the position, response and account name to the
 * OnActionListener, then removes that row by its string value. setAuthResponses replaces the whole
 * list and redraws every row.
 */
package com.brarifen.mfa.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.mfa.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppResponseAdapter extends RecyclerView.Adapter<AppResponseAdapter.ViewHolder> {
    private Context _context;
    private List<String> _authResponses;
    private String _accountName;
    private OnActionListener _actionListener;

    public interface OnActionListener {
        void onApprove(int position, String response, String accountName);
        void onDeny(int position, String response, String accountName);
    }

    public AppResponseAdapter(Context context, String accountName, LinkedHashSet<String> authResponses,
                            OnActionListener actionListener) {
        this._context = context;
        this._accountName = accountName;
        // Copying to an ArrayList gives positional access, and it means removeItem never touches
        // the caller's set.
        this._authResponses = new ArrayList<>(authResponses);
        this._actionListener = actionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(_context).inflate(R.layout.app_response_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String response = _authResponses.get(position);

        // A recycled row may hold an earlier response's name or visibility: start as a new row.
        holder.tvAppName.setVisibility(View.VISIBLE);
        holder.tvAppName.setText("");
        try {
            JSONObject obj = new JSONObject(response);
            // Valid JSON without app_name leaves the text empty and visible. Only a parse
            // failure hides the view.
            if (obj.has("app_name")) {
                holder.tvAppName.setText(obj.getString("app_name"));
            }
        } catch (JSONException e) {
            holder.tvAppName.setVisibility(View.GONE);
        }

        // The position is the one captured at bind time, while removal goes by the response
        // string, so the right row is removed even after earlier rows have gone.
        holder.btnApprove.setOnClickListener(v -> {
            // With no listener, a click does nothing and the row stays.
            if (_actionListener != null) {
                _actionListener.onApprove(position, response, _accountName);
                removeItem(response);
            }
        });

        holder.btnReject.setOnClickListener(v -> {
            if (_actionListener != null) {
                _actionListener.onDeny(position, response, _accountName);
                removeItem(response);
            }
        });
    }

    @Override
    public int getItemCount() {
        return _authResponses.size();
    }

    public void setAuthResponses(LinkedHashSet<String> authResponses) {
        _authResponses = new ArrayList<>(authResponses);
        notifyDataSetChanged();
    }

    public void removeItem(String response) {
        // indexOf returns -1 when the response is already gone, for example after a second tap on
        // the same row, and then nothing happens.
        int index = _authResponses.indexOf(response);
        if (index != -1) {
            _authResponses.remove(index);
            notifyItemRemoved(index);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAppName;
        Button btnApprove;
        Button btnReject;

        ViewHolder(View view) {
            super(view);
            tvAppName = view.findViewById(R.id.tv_app_name);
            btnApprove = view.findViewById(R.id.btn_approve);
            btnReject = view.findViewById(R.id.btn_reject);
        }
    }
}
