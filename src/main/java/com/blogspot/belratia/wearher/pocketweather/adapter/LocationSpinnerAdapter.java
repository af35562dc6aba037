/*
 * Feeds a spinner with saved locations from ATable, in ascending _id order, through a readable
 * database and a cursor that the adapter owns. getItemId reports each row's _id, getView shows the
 * row's name and coordinates, and notifyDataSetChanged reloads the cursor. finalize closes both
 * the cursor and the database when the adapter is collected.
 */
package com.blogspot.belratia.wearher.pocketweather.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.database.ATableOpenHelper;

import java.util.Locale;

public class LocationSpinnerAdapter extends BaseAdapter {
    public static String TAG = "devCode" + LocationSpinnerAdapter.class.getSimpleName();

    private SQLiteDatabase database;
    private Cursor cursor;

    public LocationSpinnerAdapter(Context context) {
        // This database belongs to the adapter alone and is closed only in finalize.
        database = new ATableOpenHelper(context).getReadableDatabase();
        requery();
    }

    private void requery() {
        if (cursor != null) {
            cursor.close();
        }
        // Closing the previous cursor before the new query keeps only one open. The _id ordering
        // fixes which row sits at each spinner position.
        cursor = database.query("ATable", null, null, null, null, null, "_id ASC");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            cursor = null;
        }
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }


    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Every position gives null, so callers must identify the selection through getItemId.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // A row whose _id is "7" yields id 7. An _id that is not an integer makes parseInt throw
        // NumberFormatException.
        cursor.moveToPosition(position);
        return Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_row_locations, parent, false);
        }
        cursor.moveToPosition(position);
        TextView nameView = view.findViewById(R.id.location_name);
        TextView detailsView = view.findViewById(R.id.location_details);
        String name = cursor.getString(cursor.getColumnIndexOrThrow("nzw"));
        String longitude = cursor.getString(cursor.getColumnIndexOrThrow("szr"));
        String latitude = cursor.getString(cursor.getColumnIndexOrThrow("wys"));
        nameView.setText(name);
        // The text shows szr first, then wys, each divided by 1e6, so "21012229" shows as "21.01".
        // With no try block here, a null or non-numeric value throws during getView.
        detailsView.setText(String.format(Locale.getDefault(), "(%.2f; %.2f)",
                Float.parseFloat(longitude) / 1e6F, Float.parseFloat(latitude) / 1e6F)
        );

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The cursor is reloaded so that rows added or removed since the last query show up in the
        // spinner.
        requery();
    }
}
