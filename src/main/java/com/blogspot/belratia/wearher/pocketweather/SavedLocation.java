/*
 * Maps rows of the ATable SQLite table (columns _id, nzw, wys, szr, pr) to objects holding an id,
 * a name and three extra strings. Static helpers read every row, count rows, and delete one row or
 * all of them. save and loadById work on a single row: save updates by id or inserts and adopts
 * the new id, and loadById copies one row's columns into the fields. Every method opens a fresh
 * ATableOpenHelper and closes the database before returning, so no connection is shared between
 * calls.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.blogspot.belratia.wearher.pocketweather.database.ATableOpenHelper;

import java.util.ArrayList;

public class SavedLocation {

    /**
     * -1 marks an object not yet stored; save replaces it with the inserted row id.
     */
    private long id = -1;
    /**
     * Text fields start as empty strings rather than null, so a new object can be saved without
     * setting all of them.
     */
    private String name = "";
    private String extraOne = "";
    private String extraTwo = "";
    private String extraThree = "";

    /**
     * Returns the rows in ascending _id order; an empty table gives an empty list, not null. _id
     * is read as text and parsed back to a number.
     */
    public static ArrayList<SavedLocation> loadAll(Context context) {
        ArrayList<SavedLocation> results = new ArrayList<>();
        ATableOpenHelper db = new ATableOpenHelper(context);
        SQLiteDatabase dBase = db.getReadableDatabase();
        Cursor cursor;
        cursor = dBase.query("ATable",
                null, null, null, null, null, "_id" + " ASC");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // moveToPosition(i) places the cursor on row i on each pass, and each pass builds a
            // new object that is added to the list.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                SavedLocation one = new SavedLocation();
                one.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("_id"))));
                one.setName(cursor.getString(cursor.getColumnIndexOrThrow("nzw")));
                one.setExtraOne(cursor.getString(cursor.getColumnIndexOrThrow("wys")));
                one.setExtraTwo(cursor.getString(cursor.getColumnIndexOrThrow("szr")));
                one.setExtraThree(cursor.getString(cursor.getColumnIndexOrThrow("pr")));
                results.add(one);
            }
        }
        cursor.close();
        dBase.close();
        return results;
    }

    /**
     * Matches _id with LIKE against the given text, so id "3" removes the row whose _id is 3; an
     * id that matches no row deletes nothing.
     */
    public static void deleteById(Context context, String id) {
        ATableOpenHelper db = new ATableOpenHelper(context);
        SQLiteDatabase dBase = db.getReadableDatabase();
        dBase.delete("ATable", "_id" + " like ?",
                new String[]{id});
        dBase.close();
    }

    /**
     * Counts by running a full query and reading the cursor size; an empty table gives 0.
     */
    public static int count(Context context) {
        ATableOpenHelper db = new ATableOpenHelper(context);
        SQLiteDatabase dBase = db.getReadableDatabase();
        Cursor cursor;
        cursor = dBase.query("ATable",
                null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        dBase.close();
        return count;
    }

    /**
     * A null where clause removes every row of ATable.
     */
    public static void deleteAll(Context context) {
        ATableOpenHelper db = new ATableOpenHelper(context);
        SQLiteDatabase dBase = db.getReadableDatabase();
        dBase.delete("ATable", null, null);
        dBase.close();

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Tries an update on the row whose _id matches the current id. When that changes nothing, as
     * for a new object with id -1, the same four columns are inserted, and the id is set from the
     * insert result unless insert returns -1.
     */
    public void save(Context context) {

        ATableOpenHelper db = new ATableOpenHelper(context);

        SQLiteDatabase dBase = db.getReadableDatabase();

        //Open the database and write to it
        ContentValues values = new ContentValues();
        values.put("nzw", getName());
        values.put("wys", getExtraOne());
        values.put("szr", getExtraTwo());
        values.put("pr", getExtraThree());
        int ret = dBase.update("ATable", values,
                "_id" + " LIKE ?", new String[]{"" + getId()});
        dBase.close();

        if (ret == 0) {
            dBase = db.getWritableDatabase();
            values = new ContentValues();
            values.put("nzw", getName());
            values.put("wys", getExtraOne());
            values.put("szr", getExtraTwo());
            values.put("pr", getExtraThree());
            long id = dBase.insert("ATable", null, values);
            dBase.close();
            if (id != -1) {
                setId(id);
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns false with the fields untouched when no row matches id; otherwise copies the first
     * match in ascending _id order.
     */
    public boolean loadById(Context context, String id) {

        ATableOpenHelper db = new ATableOpenHelper(context);

        SQLiteDatabase dBase = db.getReadableDatabase();
        Cursor cursor;
        String cond = "_id" + " like ?";
        String[] args = new String[]{id};
        cursor = dBase.query("ATable",
                null, cond, args, null, null, "_id" + " ASC");
        if (cursor.getCount() <= 0) {
            cursor.close();
            dBase.close();
            return false;
        }
        cursor.moveToFirst();
        setId(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("_id"))));
        setName(cursor.getString(cursor.getColumnIndexOrThrow("nzw")));
        setExtraOne(cursor.getString(cursor.getColumnIndexOrThrow("wys")));
        setExtraTwo(cursor.getString(cursor.getColumnIndexOrThrow("szr")));
        setExtraThree(cursor.getString(cursor.getColumnIndexOrThrow("pr")));
        cursor.close();
        dBase.close();
        return true;
    }

    public String getName() {
        return name;
    }

    public void setExtraOne(String wys) {
        this.extraOne = wys;
    }

    public String getExtraOne() {
        return extraOne;
    }

    public void setExtraTwo(String szr) {
        this.extraTwo = szr;
    }

    public String getExtraTwo() {
        return extraTwo;
    }

    public void setExtraThree(String pr) {
        this.extraThree = pr;
    }

    public String getExtraThree() {
        return extraThree;
    }
}
