/*
 * Maps one row of the CTable SQLite table (columns _id, nzw, tp) to an object with an id, a name
 * and a type. save updates the row whose _id matches the id or inserts a new row and takes its id.
 * load fills the object from the first row matching its name, or its type when the name is empty.
 * Each call opens its own CTableOpenHelper and closes the database before returning.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.blogspot.belratia.wearher.pocketweather.database.CTableOpenHelper;

public class LocationRecord {

    /**
     * -1 marks a record that has not been stored yet; a successful insert in save replaces it with
     * the new row id.
     */
    private long id = -1;
    private String name = "";
    private String type = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Updates first and inserts only when no row changed, so a record whose id matches no row is
     * inserted. Its id then becomes the new row id, unless insert reports failure with -1.
     */
    void save(Context context) {

        CTableOpenHelper db = new CTableOpenHelper(context);

        SQLiteDatabase dBase = db.getReadableDatabase();

        //Open the database and write to it
        ContentValues values = new ContentValues();
        values.put("nzw", getName());
        values.put("tp", getType());
        int ret = dBase.update("CTable", values,
                "_id" + " LIKE ?", new String[]{"" + getId()});
        dBase.close();

        if (ret == 0) {
            dBase = db.getWritableDatabase();
            values = new ContentValues();
            values.put("nzw", getName());
            values.put("tp", getType());
            long id = dBase.insert("CTable", null, values);
            dBase.close();
            if (id != -1) {
                setId(id);
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * When several rows match, the lowest _id wins because of the ASC order; LIKE makes % and _ in
     * the name or type act as wildcards. Returns false and leaves every field unchanged when
     * nothing matches.
     */
    public boolean load(Context context) {

        CTableOpenHelper db = new CTableOpenHelper(context);

        SQLiteDatabase dBase = db.getReadableDatabase();
        Cursor cursor;
        // look up by name, or by type when no name is set
        String cond = "nzw" + " like ?";
        String[] args = new String[]{name};
        if (name.equals("")) {
            cond = "tp" + " like ?";
            args = new String[]{type};
        }
        cursor = dBase.query("CTable",
                null, cond, args, null, null, "_id" + " ASC");
        if (cursor.getCount() <= 0) {
            cursor.close();
            dBase.close();
            return false;
        }
        cursor.moveToFirst();
        setId(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("_id"))));
        setName(cursor.getString(cursor.getColumnIndexOrThrow("nzw")));
        setType(cursor.getString(cursor.getColumnIndexOrThrow("tp")));
        cursor.close();
        dBase.close();
        return true;
    }

    public String getType() {
        return type;
    }
}
