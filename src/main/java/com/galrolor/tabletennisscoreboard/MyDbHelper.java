/*
 * Opens the app's SQLite database and keeps one table, scoreList, with an autoincrement id, a
 * title and a score text. Any version change drops that table and recreates it empty, so stored
 * scores do not survive an upgrade.
 */
package com.galrolor.tabletennisscoreboard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class MyDbHelper extends SQLiteOpenHelper {


    public MyDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table scoreList(id integer primary key autoincrement,title1 varchar(60),scoreList varchar(80))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            String sql="DROP TABLE IF EXISTS scoreList";
            db.execSQL(sql);
            // Reusing onCreate gives the rebuilt table the same schema as a new install.
            onCreate(db);
        }
            catch (Exception e)
            {
                Log.i("e",e.toString());
            }

    }


}
