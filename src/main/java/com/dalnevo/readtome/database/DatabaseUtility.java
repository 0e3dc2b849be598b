package com.dalnevo.readtome.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.database.dao.DictionaryDAO;
import com.dalnevo.readtome.database.dao.PictureDictionaryDAO;
import com.dalnevo.readtome.database.dao.SyllabifyDAO;
import com.dalnevo.readtome.database.dao.TranslationDAO;
import com.dalnevo.readtome.database.dao.WordFeatureDBVersionDAO;

/**
 * Room database for the word-feature tables. Callers share one instance per process through
 * getDatabase rather than building their own.
 */
public abstract class DatabaseUtility extends RoomDatabase {

    /**
     * Builds the shared database on the first call. Every later call returns that same object,
     * whatever context it is given. The application context is used so the instance never keeps a
     * reference to the caller's activity or service.
     */
    public static DatabaseUtility getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (DatabaseUtility.class) {
                // Second check under the lock, so two threads that both saw null cannot build two
                // instances.
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            DatabaseUtility.class,
                            context.getString(R.string.wordFeaturesDBName)
                    )
                            .addMigrations(MIGRATION_4_5)
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Closes the database and drops the reference. The next getDatabase call then builds a fresh
     * instance instead of handing back this one.
     */
    public static void disconnectDatabase() {
        if (INSTANCE != null) {
            INSTANCE.close();
        }
        INSTANCE = null;
    }

    /**
     * Upgrades schema 4 to 5. SQLite's ALTER TABLE cannot change keys or constraints, so each
     * table is rebuilt in the same way: copy to a temp table, drop it, recreate it, copy the rows
     * back, drop the temp table. In translation_data, word_id is left out of the copy-back, so
     * AUTOINCREMENT hands out new ids in read order and the old ids are not kept. The other tables
     * copy their ids explicitly, so the KEY_WORD_ID links in synonyms still point at the same
     * picture_dictionary rows.
     */
    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // Foreign keys are switched off while tables are dropped and recreated, so the
            // reference from synonyms is not checked against half-rebuilt tables.
            database.execSQL("PRAGMA foreign_keys = 0");

            //#####################################################################################
            //################# Alter table translation_data ######################################
            //#####################################################################################

            //Creating the temp table for "translation_data" table
            database.execSQL("CREATE TABLE translation_data_temp AS SELECT * FROM translation_data");

            // Dropping the table "translation_data"
            database.execSQL("DROP TABLE translation_data");

            // Create the new table
            database.execSQL("CREATE TABLE translation_data (word_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, word TEXT, translation TEXT, source TEXT, language TEXT )");

            // Copying from temp table back to the new table
            database.execSQL("INSERT INTO translation_data (word, translation, source, language) " +
                    "SELECT word, translation, source, language " +
                    "FROM translation_data_temp");

            // Dropping the temp table
            database.execSQL("DROP TABLE translation_data_temp");


            //#####################################################################################
            //################# Alter table synonyms ######################################
            //#####################################################################################
            //Creates a new temporary table and storing data in it
            database.execSQL("CREATE TABLE synonyms_temp_table AS SELECT * FROM synonyms");

            // Dropping the table synonyms
            database.execSQL("DROP TABLE synonyms");

            //Create the new table synonyms
            database.execSQL("CREATE TABLE synonyms (SYNONYMS_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, KEY_WORD_ID INTEGER NOT NULL, SYNONYMS_WORD TEXT, FOREIGN KEY (KEY_WORD_ID) REFERENCES picture_dictionary (KEY_WORD_ID) ON DELETE NO ACTION ON UPDATE NO ACTION)");

            //Copying data from the temp table back to the synonyms table
            database.execSQL("INSERT INTO synonyms (SYNONYMS_ID, KEY_WORD_ID, SYNONYMS_WORD) " +
                    "SELECT SYNONYMS_ID, KEY_WORD_ID, SYNONYMS_WORD " +
                    "FROM synonyms_temp_table");

            //Dropping the temp table
            database.execSQL("DROP TABLE synonyms_temp_table");

            //Creating the indexes for SYNONYMS_WORD and KEY_WORD_ID
            database.execSQL("CREATE INDEX index_synonyms_SYNONYMS_WORD ON synonyms (SYNONYMS_WORD)");
            // Indexes are created only after the copy-back. Their names and columns must match the
            // expected synonyms indexes, or the post-migration check throws. The version rebuild
            // relies on VERSION values being distinct, because it is the primary key and a
            // duplicate would fail the insert.
            database.execSQL("CREATE INDEX index_synonyms_KEY_WORD_ID ON synonyms (KEY_WORD_ID)");


            //#####################################################################################
            //################# Alter table dictionary ############################################
            //#####################################################################################
            //Creates a new temporary table and storing data in it
            database.execSQL("CREATE TABLE dictionary_temp_table AS SELECT * FROM dictionary");

            // Dropping the table dictionary
            database.execSQL("DROP TABLE dictionary");

            //Creating a new table dictionary
            database.execSQL("CREATE TABLE dictionary (DICTIONARY_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, DICTIONARY_WORD TEXT, VERB TEXT, NOUN TEXT, ADVERB TEXT, ADJECTIVE TEXT, DICTIONARY_SOURCE TEXT, SOURCE_LANG TEXT)");

            //Copying data from the temp table back to the dictionary table
            database.execSQL("INSERT INTO dictionary (DICTIONARY_ID, DICTIONARY_WORD, VERB, NOUN, ADVERB, ADJECTIVE, DICTIONARY_SOURCE, SOURCE_LANG ) " +
                    "SELECT DICTIONARY_ID, DICTIONARY_WORD, VERB, NOUN, ADVERB, ADJECTIVE, DICTIONARY_SOURCE, SOURCE_LANG " +
                    "FROM dictionary_temp_table");

            //Dropping the temp table
            database.execSQL("DROP TABLE dictionary_temp_table");


            //#####################################################################################
            //################# Alter table version ############################################
            //#####################################################################################
            //Creates a new temporary table and storing data in it
            database.execSQL("CREATE TABLE version_temp_table AS SELECT * FROM version");

            // Dropping the table version
            database.execSQL("DROP TABLE version");

            //Creating a new table version
            database.execSQL("CREATE TABLE version (VERSION TEXT PRIMARY KEY NOT NULL)");

            //Copying data from the temp table back to the versiontable
            database.execSQL("INSERT INTO version (VERSION) " +
                    "SELECT VERSION " +
                    "FROM version_temp_table");

            //Dropping the temp table
            database.execSQL("DROP TABLE version_temp_table");

            //Make sure we enable foreign key
            database.execSQL("PRAGMA foreign_keys = 1");


        }
    };

    public abstract DictionaryDAO dictionaryDAO();

    public abstract TranslationDAO translationDAO();

    public abstract SyllabifyDAO syllabifyDAO();

    public abstract PictureDictionaryDAO pictureDictionaryDAO();

    public abstract WordFeatureDBVersionDAO wordFeatureDBVersionDAO();

    /**
     * Null until the first getDatabase call, and null again after disconnectDatabase.
     */
    private static volatile DatabaseUtility INSTANCE;
}
