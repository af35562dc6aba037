/*
 * Supplies a spinner with one row per string of a fixed label array, inflating spinner_label for
 * each row and setting its label text to the string at that position; a null array gives an empty
 * spinner.
 */
package com.blogspot.belratia.wearher.pocketweather.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.R;

public class LabelSpinnerAdapter extends BaseAdapter {
    public static String TAG = "devCode" + LabelSpinnerAdapter.class.getSimpleName();

    private String[] labels;

    public LabelSpinnerAdapter(String[] labels) {
        super();
        this.labels = labels;
    }

    @Override
    public int getCount() {
        // A null array reports zero rows.
        return labels != null ? labels.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end of the array gives null instead of throwing.
        if (labels != null && position < labels.length) {
            return labels[position];
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so the third label has id 2.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused as it is; only a fresh row is inflated, using the parent's
        // layout params without being added to it.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_label, parent, false);
        }
        TextView textView = view.findViewById(R.id.label);
        // The same bound check as getItem keeps an out-of-range position from throwing; such a row
        // keeps whatever text it had.
        if (labels != null && position < labels.length) {
            textView.setText(labels[position]);
        }

        return view;
    }
}
