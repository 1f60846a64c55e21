/*
 * Feeds a ListView from a list of label and value pairs held by reference, so changes to that list
 * show once the adapter is notified.
 */
package com.bluetooth.lock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bluetooth.lock.model.AboutItem;
import com.bluetooth.lock_vanderbilt.R;

import java.util.List;

/**
 * The About screen's rows, each inflated from the given layout with its label and value.
 */
public class AboutAdapter extends BaseAdapter {
    private final List<AboutItem> items;
    private final Context context;
    private final int layoutRes;

    public AboutAdapter(List<AboutItem> items, Context context, int layoutRes) {
        this.items = items;
        this.context = context;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; the given layout must hold about_title and
        // about_value, or the setText calls below fail on a missing view.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutRes, parent, false);
        AboutItem item = items.get(position);
        ((TextView) view.findViewById(R.id.about_title)).setText(item.title);
        ((TextView) view.findViewById(R.id.about_value)).setText(item.value);
        return view;
    }
}
