/*
 * Binds a list of DeviceRecord objects, kept by reference, to item_auth rows in a RecyclerView;
 * the screen sets one click listener, and each bound row forwards its taps to it.
 */
package com.bluetooth.lock.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bluetooth.lock_vanderbilt.R;

import java.util.List;

import app.model.DeviceRecord;

/**
 * Rows of AuthMangerActivity: one authorization record each (label, status, count); a tap goes to the listener.
 */
public class AuthListAdapter extends RecyclerView.Adapter<AuthListAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<DeviceRecord> records;
    private OnItemClickListener listener;

    public AuthListAdapter(List<DeviceRecord> records) {
        this.records = records;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auth, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DeviceRecord record = records.get(position);
        holder.label.setText(record.label);
        holder.status.setText(record.status);
        holder.count.setText(record.count);
        // The click handler is replaced on each bind, and the field listener is read at tap time,
        // so a listener set after binding still gets the taps.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read at tap time, not at bind time, so it follows moves since
                // the bind; it is RecyclerView.NO_POSITION (-1) if the row has left the adapter.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Looks up the three text views of item_auth once per inflated row, so each bind only sets
     * text.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView status;
        final TextView count;

        Holder(View view) {
            super(view);
            label = view.findViewById(R.id.auth_item_label);
            status = view.findViewById(R.id.auth_item_status);
            count = view.findViewById(R.id.auth_item_count);
        }
    }
}
