/*
 * Creates the SQLite file ctable.db with one table, CTable, made of an integer _id primary key
 * plus two TEXT columns.
 */
package com.blogspot.belratia.wearher.pocketweather.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CTableOpenHelper extends SQLiteOpenHelper
{
    public CTableOpenHelper(Context context)
    {
        super(context, "ctable.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String query = "CREATE TABLE " +
                "CTable" + " ( " +
                "_id" + " INTEGER PRIMARY KEY, " +
                "nzw" + " TEXT, " +
                "tp" + " TEXT )";

        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // An upgrade rebuilds the table through onCreate, so existing rows are lost; IF EXISTS
        // keeps the drop from failing when the table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + "CTable");
        onCreate(db);
    }
}
