/*
 * A RecyclerView adapter over its own copy of DeviceConfig entries, filled by setData and shown in
 * the platform's two-line list row; taps reach one listener as a position into that copy.
 */
package com.bluetooth.lock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.DeviceConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The readers of SettingFirmwareListActivity: one row each, its name without "BR#" over its address;
 * a tap reports the row's position.
 */
public class ReaderListAdapter extends RecyclerView.Adapter<ReaderListAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    private final List<DeviceConfig> readers = new ArrayList<>();
    private OnItemClickListener listener;

    public ReaderListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows a copy of the list, so the caller may keep changing its own. */
    public void setData(List<DeviceConfig> data) {
        readers.clear();
        readers.addAll(data);
        // notifyDataSetChanged redraws every row, since the whole list may differ.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // android.R.layout.simple_list_item_2 holds text1 and text2, which Holder fills with the
        // name and the address.
        return new Holder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DeviceConfig reader = readers.get(position);
        // Only a leading "BR#" is dropped: "BR#A1" shows as "A1", and a name without the prefix is
        // shown whole.
        holder.name.setText(reader.name.startsWith("BR#") ? reader.name.substring(3) : reader.name);
        holder.address.setText(reader.address);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // Read when tapped, so the position tracks moves after binding; it is -1
                // (NO_POSITION) if the row has been removed.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return readers.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
            address = itemView.findViewById(android.R.id.text2);
        }
    }
}
