/*
 * Opens obrazo.db at version 1 and reads server-set flags from its SETTING table, one row per
 * TYPE. The first getReadableDatabase call creates the file and runs onCreate; findByType then
 * maps a row's integer columns to a Setting.
 */
package com.obrazo.alarmnew.storage.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrazo.alarmnew.storage.database.greendao.Setting;

/**
 * The SETTING table of the app's database: one row for each setting type the server has set.
 */
public class SettingRepository extends SQLiteOpenHelper {

    public SettingRepository(Context context) {
        super(context, "obrazo.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE SETTING (TYPE TEXT PRIMARY KEY NOT NULL, BOOL_VALUE INTEGER, VISIBLE INTEGER, CHANGEABLE INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * null when the server has set nothing for this type.
     */
    public Setting findByType(String type) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT BOOL_VALUE, VISIBLE, CHANGEABLE FROM SETTING WHERE TYPE = ?", new String[]{type})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // A column is true when nonzero: the row BOOL_VALUE 1, VISIBLE 0, CHANGEABLE 1 gives
            // true, false, true. The try block closes the cursor on both returns.
            return new Setting(type, cursor.getInt(0) != 0, cursor.getInt(1) != 0, cursor.getInt(2) != 0);
        }
    }
}
