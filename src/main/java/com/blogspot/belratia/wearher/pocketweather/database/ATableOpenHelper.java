/*
 * Creates the SQLite file atable.db with one table, ATable, keyed by an integer _id with four TEXT
 * columns. SQLiteOpenHelper runs onCreate on first open and onUpgrade when the version passed to
 * the constructor rises.
 */
package com.blogspot.belratia.wearher.pocketweather.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ATableOpenHelper extends SQLiteOpenHelper
{
    public ATableOpenHelper(Context context)
    {
        super(context, "atable.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String query = "CREATE TABLE " +
                "ATable" + " ( " +
                "_id" + " INTEGER PRIMARY KEY, " +
                "nzw" + " TEXT, " +
                "wys" + " TEXT, "  +
                "szr" + " TEXT, "  +
                "pr" + " TEXT )";

        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // An upgrade keeps no data: the table is dropped and then recreated empty by onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + "ATable");
        onCreate(db);
    }
}
