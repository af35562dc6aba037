/*
 * Creates the SQLite file dtable.db with one table, DTable, made of an integer _id primary key and
 * nine TEXT columns, so every value other than _id is stored with text affinity.
 */
package com.blogspot.belratia.wearher.pocketweather.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DTableOpenHelper extends SQLiteOpenHelper
{
    public DTableOpenHelper(Context context)
    {
        super(context, "dtable.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String query = "CREATE TABLE " +
                "DTable" + " ( " +
                "_id" + " INTEGER PRIMARY KEY, " +
                "nzw" + " TEXT, " +
                "wrt" + " TEXT, " +
                "gdz" + " TEXT, "  +
                "pzm" + " TEXT, "  +
                "pzp" + " TEXT, "  +
                "pzw" + " TEXT, "  +
                "prm" + " TEXT, "  +
                "lkl" + " TEXT, "  +
                "rp" + " TEXT )";

        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version increase drops DTable with all its rows and recreates it empty through
        // onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + "DTable");
        onCreate(db);
    }
}
