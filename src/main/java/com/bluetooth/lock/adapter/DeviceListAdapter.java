/*
 * A ListView adapter over any list of DeviceNameEntry: plain entries show only a name, while
 * DeviceInfo entries also show their signal strength.
 */
package com.bluetooth.lock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bluetooth.lock_vanderbilt.R;

import app.ble.core.model.DeviceNameEntry;
import app.callback.Marker;
import appcore.ble.data.model.DeviceInfo;

import java.util.List;

/**
 * The nearby readers of a reader list, one row each: the name, and the signal where the list has it. The
 * screen that owns the list handles the taps.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    private List<? extends DeviceNameEntry> devices;

    public DeviceListAdapter(Context context, Marker owner, List<? extends DeviceNameEntry> devices) {
        this.context = context;
        this.devices = devices;
    }

    /**
     * Only the reference is swapped; the list on screen changes once the caller calls
     * notifyDataSetChanged.
     */
    public void setDevices(List<? extends DeviceNameEntry> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public DeviceNameEntry getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so both fields below are set on every call to clear the
        // previous row's text.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        DeviceNameEntry device = getItem(position);
        ((TextView) row.findViewById(R.id.device_name)).setText(device.name);
        ((TextView) row.findViewById(R.id.device_rssi)).setText(device instanceof DeviceInfo ? ((DeviceInfo) device).rssi + " dBm" : "");
        return row;
    }
}
