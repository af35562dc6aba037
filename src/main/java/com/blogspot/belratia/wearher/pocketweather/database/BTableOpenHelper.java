/*
 * Creates the SQLite file btable.db holding one table, BTable, with an integer _id primary key and
 * three TEXT columns, built by onCreate the first time the database is opened.
 */
package com.blogspot.belratia.wearher.pocketweather.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BTableOpenHelper extends SQLiteOpenHelper
{
    public BTableOpenHelper(Context context)
    {
        super(context, "btable.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String query = "CREATE TABLE " +
                "BTable" + " ( " +
                "_id" + " INTEGER PRIMARY KEY, " +
                "nzw" + " TEXT, " +
                "ktg" + " TEXT, "  +
                "nmr" + " TEXT )";

        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Raising the version above 1 discards every BTable row, since the table is dropped before
        // onCreate rebuilds it.
        db.execSQL("DROP TABLE IF EXISTS " + "BTable");
        onCreate(db);
    }
}
