package com.bluetooth.lock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bluetooth.lock_vanderbilt.R;

import appcore.ble.data.listener.DeviceListCallback;
import appcore.ble.data.model.DeviceInfo;

import java.util.List;

/**
 * The nearby readers, one row each: name, signal and an open button that hands the reader to the callback.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    private final DeviceListCallback callback;
    private List<DeviceInfo> devices;

    public DeviceListAdapter(Context context, DeviceListCallback callback, List<DeviceInfo> devices) {
        this.context = context;
        this.callback = callback;
        this.devices = devices;
    }

    public void setDevices(List<DeviceInfo> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public DeviceInfo getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        DeviceInfo device = getItem(position);
        ((TextView) row.findViewById(R.id.device_name)).setText(device.name);
        ((TextView) row.findViewById(R.id.device_rssi)).setText(device.rssi + " dBm");
        row.findViewById(R.id.device_open).setOnClickListener(v -> callback.returnSelectedDevice(device));
        return row;
    }
}
