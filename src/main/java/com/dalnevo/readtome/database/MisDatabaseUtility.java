/*
 * Declares the Room database over four entity tables at schema version 6 and hands out one shared
 * instance per process. getMISDatabase builds it lazily with double-checked locking on the class,
 * using the application context and a file name taken from string resources. It registers two
 * migrations, so a file at version 4 reaches version 6 by running both in order, and a file at
 * version 5 runs only the second. Callers reach the tables through the three abstract DAO
 * accessors, which MisDatabaseUtility_Impl implements.
 */
package com.dalnevo.readtome.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.database.dao.MisSyncEventDAO;
import com.dalnevo.readtome.database.dao.MisUserActivityDAO;
import com.dalnevo.readtome.database.dao.ModulePageDAO;
import com.dalnevo.readtome.database.entities.MisSyncEvent;
import com.dalnevo.readtome.database.entities.MisUserActivity;
import com.dalnevo.readtome.database.entities.ModulePageQuestions;
import com.dalnevo.readtome.database.entities.ModulePageUserResponse;

/**
 * Raising version requires adding a matching Migration to the builder, because no destructive
 * fallback is configured and Room refuses to open an older file without a migration path.
 */
@Database(entities = {MisUserActivity.class, ModulePageQuestions.class, ModulePageUserResponse.class, MisSyncEvent.class}, version = 6, exportSchema = false)
public abstract class MisDatabaseUtility extends RoomDatabase {

    public abstract MisUserActivityDAO misUserActivityDAO();
    public abstract ModulePageDAO modulePageDAO();
    public abstract MisSyncEventDAO misSyncEventDAO();

    // Volatile, so a thread that sees a non-null value in the unlocked first check also sees a
    // fully built instance.
    private static volatile MisDatabaseUtility MISINSTANCE ;

    public static MisDatabaseUtility getMISDatabase(Context context) {
        if (MISINSTANCE == null) {
            synchronized (MisDatabaseUtility.class) {
                if (MISINSTANCE == null) {
                    // Only the first call's context and name matter, and later calls get the
                    // cached instance whatever they pass. Using the application context keeps the
                    // long-lived singleton from holding a caller's Activity.
                    MISINSTANCE = Room.databaseBuilder(context.getApplicationContext(), MisDatabaseUtility.class, context.getString(R.string.misDBName))
                            .addMigrations(MIGRATION_4_5, MIGRATION_5_6)
                            .build();
                }
            }
        }

        return MISINSTANCE;
    }


    // The body runs no SQL, so a version 4 file is only relabelled as version 5 on its way to 6.
    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
        }
    };

    static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // Foreign key checks are off while USER_ACTIVITY is dropped and rebuilt, and they are
            // turned back on as the last step.
            database.execSQL("PRAGMA foreign_keys = 0");

            // SQLite cannot change a column's key constraints in place, so the rows are first
            // copied aside. CREATE TABLE AS copies data but no keys or constraints.
            database.execSQL("CREATE TABLE ua_temp_table AS SELECT * FROM USER_ACTIVITY");

            database.execSQL("DROP TABLE USER_ACTIVITY");

            database.execSQL("CREATE TABLE USER_ACTIVITY " +  "(ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                    "APPL_SEQ_ID INTEGER NOT NULL, " +
                    "USERNAME_SEQ_ID TEXT, " +  "SESSIONID TEXT, " + "USERNAME TEXT, " + "TIMESTAMP TEXT, " +
                    "OS TEXT, " + "BROWSER TEXT, " + "IPADDRESS TEXT, " + "ACTIVITY TEXT, " + "DETAILS TEXT, " +  "OTHER TEXT)");

            // The named column lists map values by name, not position. Copying ID keeps every
            // existing row's id, and AUTOINCREMENT then continues above the largest copied value.
            database.execSQL("INSERT INTO USER_ACTIVITY (ID, APPL_SEQ_ID," +
                    " USERNAME_SEQ_ID," +  " SESSIONID," + " USERNAME," + " TIMESTAMP, OS," +
                    " BROWSER," + " IPADDRESS," + " ACTIVITY," +
                    " DETAILS," + " OTHER )" + " SELECT " + "ID, APPL_SEQ_ID," + " USERNAME_SEQ_ID," +
                    " SESSIONID," + " USERNAME," + " TIMESTAMP, OS," + " BROWSER," +
                    " IPADDRESS," + " ACTIVITY," + " DETAILS," + " OTHER" + " FROM ua_temp_table");

            database.execSQL("DROP TABLE ua_temp_table");

            // IF NOT EXISTS keeps this statement from failing on a file that already has the sync
            // table.
            database.execSQL("CREATE TABLE IF NOT EXISTS mis_sync_event (SYNC_EVENT_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ENTRY_TIME TEXT)");

            database.execSQL("PRAGMA foreign_keys = 1");
        }
    };

}
