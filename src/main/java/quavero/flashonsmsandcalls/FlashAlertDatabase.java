/*
 * Stores per-app flash alert settings in a SQLite table "apps", with one row per package holding
 * its pattern text, a repeat count and an enabled state, at schema version 20. An upgrade creates
 * that table, copies each package from an older "enabled_apps" table as an enabled row on the
 * default pattern, then empties the old table, and any exception ends the migration silently.
 */
package quavero.flashonsmsandcalls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class FlashAlertDatabase extends SQLiteOpenHelper {
    Context appContext;
    final String tableApps = "apps", columnPkg = "pkg", columnAlerts = "alerts",
            columnRepeats = "repeats", columnAppState = "app_state";
    final int stateEnabled = 1, stateDisabled = 0;

    FlashAlertDatabase(Context context) {
        super(context.getApplicationContext(), "flash_alert_enabled_apps.db", null, 20);
        appContext = context.getApplicationContext();
    }

    private void createTable(SQLiteDatabase db) {
        db.execSQL("create table " + tableApps + "(_id integer primary key, " +
                columnPkg + " text not null, " +
                columnAlerts + " text not null, " +
                columnRepeats + " integer not null, " +
                columnAppState + " integer not null)");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // This runs before the copy, so if "apps" already exists the create throws and the
            // catch skips the copy and the delete as well.
            createTable(sqLiteDatabase);
            Cursor legacyApps = sqLiteDatabase.query("enabled_apps", null, null, null, null, null, null);
            if (legacyApps != null) {
                int columnIdx = legacyApps.getColumnIndex("pkg");
                ContentValues values = new ContentValues();
                while (legacyApps.moveToNext()) {
                    values.clear();
                    values.put("pkg", legacyApps.getString(columnIdx));
                    values.put("app_state", stateEnabled);
                    // Repeats of -1 with "d", the string joinPattern gives for a null pattern,
                    // give each migrated app the default pattern.
                    values.put("repeats", -1);
                    values.put("alerts", FlashUtils.joinPattern(null));
                    sqLiteDatabase.insert(tableApps, null, values);
                }
                legacyApps.close();
            }
            // Only the rows are removed; the "enabled_apps" table itself stays in the file.
            sqLiteDatabase.delete("enabled_apps", null, null);
        } catch (Exception ignored) {
        }
    }
}
