/*
 * Holds one location record (a row id, a name and two coordinate strings) and moves it to and from
 * rows of the "BTable" table opened through BTableOpenHelper, keeping name, latitude and longitude
 * in the columns "nzw", "ktg" and "nmr". saveLocation updates the row whose _ID equals rowId and
 * inserts a new row when none matches. loadLocation fills every field from the first matching row.
 * A fresh object holds rowId -1 and empty strings, so its row id only means something after a save
 * or load.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.blogspot.belratia.wearher.pocketweather.database.BTableOpenHelper;

public class SavedLocation2 {

    /**
     * -1 marks an object not yet tied to a row; a successful insert in saveLocation replaces it
     * with the new row id.
     */
    private long rowId = -1;
    private String name = "";
    private String latitude = "";
    private String longitude = "";

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    void saveLocation(Context context) {
        BTableOpenHelper bt = new BTableOpenHelper(context);
        SQLiteDatabase db = bt.getReadableDatabase();

        ContentValues val = new ContentValues();
        val.put("nzw", getName());
        val.put("ktg", getLatitude());
        val.put("nmr", getLongitude());
        // Compares _ID with LIKE against the id written as text. A count of 0 means no row carries
        // this id, and that sends control to the insert branch below.
        int nRow = db.update("BTable", val, BaseColumns._ID + " LIKE ?", new String[]{getRowId() + ""});
        db.close();
        if (nRow == 0) {
            db = bt.getWritableDatabase();
            val = new ContentValues();
            val.put("nzw", getName());
            val.put("ktg", getLatitude());
            val.put("nmr", getLongitude());
            long newRowId = db.insert("BTable", null, val);
            db.close();
            // insert returns -1 on failure, and in that case rowId keeps its old value.
            if (newRowId != -1) setRowId(newRowId);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public boolean loadLocation(Context context) {
        BTableOpenHelper bt = new BTableOpenHelper(context);
        SQLiteDatabase db;
        db = bt.getReadableDatabase();
        String selection = "nzw like ?";
        String[] args = {name};
        // An empty name switches the lookup to the coordinate pair, so a caller searching by
        // position must leave name as "".
        if (name.equals("")) {
            selection = "ktg like ? AND nmr like ?";
            args = new String[]{latitude, longitude};
        }
        // Sorting by ascending _ID makes the lowest matching id the row that is read when several
        // rows match.
        Cursor cursor = db.query("BTable", null,
                selection, args, null, null,
                BaseColumns._ID + " ASC");

        if (cursor.getCount() <= 0) {
            cursor.close();
            db.close();
            return false;
        }
        cursor.moveToFirst();

        int idColIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        // The id is read as a string and parsed as an int, then widened to the long rowId.
        setRowId(Integer.parseInt(cursor.getString(idColIndex)));
        setName(cursor.getString(cursor.getColumnIndexOrThrow("nzw")));
        setLatitude(cursor.getString(cursor.getColumnIndexOrThrow("ktg")));
        setLongitude(cursor.getString(cursor.getColumnIndexOrThrow("nmr")));
        cursor.close();
        db.close();
        return true;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
