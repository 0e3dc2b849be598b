/*
 * Supplies the concrete database behind DatabaseUtility: it builds the SQLite open helper for the
 * version 5 schema of six tables, and it hands out one lazily built DAO per type. When the file is
 * opened, RoomOpenHelper runs createAllTables for a new file, or runs the registered migrations
 * and then validateMigration, which compares each table read from disk against the expected
 * columns, foreign keys and indices. onOpen turns on foreign key enforcement and starts the
 * invalidation tracker, which watches the same six tables named in createInvalidationTracker.
 * clearAllTables empties all six tables in one transaction and then checkpoints and vacuums the
 * file.
 */
package com.dalnevo.readtome.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.dalnevo.readtome.database.dao.DictionaryDAO;
import com.dalnevo.readtome.database.dao.DictionaryDAO_Impl;
import com.dalnevo.readtome.database.dao.PictureDictionaryDAO;
import com.dalnevo.readtome.database.dao.PictureDictionaryDAO_Impl;
import com.dalnevo.readtome.database.dao.SyllabifyDAO;
import com.dalnevo.readtome.database.dao.SyllabifyDAO_Impl;
import com.dalnevo.readtome.database.dao.TranslationDAO;
import com.dalnevo.readtome.database.dao.TranslationDAO_Impl;
import com.dalnevo.readtome.database.dao.WordFeatureDBVersionDAO;
import com.dalnevo.readtome.database.dao.WordFeatureDBVersionDAO_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class DatabaseUtility_Impl extends DatabaseUtility {
  // Each DAO field starts null and is filled at most once by its getter below; volatile lets the
  // unsynchronized first check see an instance published under the lock.
  private volatile DictionaryDAO _dictionaryDAO;

  private volatile TranslationDAO _translationDAO;

  private volatile SyllabifyDAO _syllabifyDAO;

  private volatile PictureDictionaryDAO _pictureDictionaryDAO;

  private volatile WordFeatureDBVersionDAO _wordFeatureDBVersionDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 5 passed to the delegate is the schema version this helper opens at; an older file must
    // be brought up to it by a migration such as MIGRATION_4_5 before validateMigration runs.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Statements run only for a brand new file; IF NOT EXISTS keeps a table that is already
        // present from causing an error.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Dictionary` (`DICTIONARY_ID` INTEGER NOT NULL, `DICTIONARY_WORD` TEXT, `VERB` TEXT, `NOUN` TEXT, `ADVERB` TEXT, `ADJECTIVE` TEXT, `DICTIONARY_SOURCE` TEXT, `SOURCE_LANG` TEXT, PRIMARY KEY(`DICTIONARY_ID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `translation_data` (`word_id` INTEGER NOT NULL, `word` TEXT, `translation` TEXT, `source` TEXT, `language` TEXT, PRIMARY KEY(`word_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `syllabify` (`SYLLABLIFY_ID` INTEGER NOT NULL, `WORD` TEXT, `SYLLABLE` TEXT, `SOURCE` TEXT, PRIMARY KEY(`SYLLABLIFY_ID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `picture_dictionary` (`KEY_WORD_ID` INTEGER NOT NULL, `IMG_DATA` TEXT, `KEY_WORD` TEXT, `SOURCE` TEXT, PRIMARY KEY(`KEY_WORD_ID`))");
        // The index names here must equal the names expected in validateMigration and created by
        // MIGRATION_4_5, because validation compares indices by name as well as by columns.
        _db.execSQL("CREATE  INDEX `index_picture_dictionary_KEY_WORD` ON `picture_dictionary` (`KEY_WORD`)");
        // synonyms.KEY_WORD_ID must match an existing picture_dictionary.KEY_WORD_ID once foreign
        // keys are on, so picture_dictionary is created first.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `synonyms` (`SYNONYMS_ID` INTEGER NOT NULL, `KEY_WORD_ID` INTEGER NOT NULL, `SYNONYMS_WORD` TEXT, PRIMARY KEY(`SYNONYMS_ID`), FOREIGN KEY(`KEY_WORD_ID`) REFERENCES `picture_dictionary`(`KEY_WORD_ID`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE  INDEX `index_synonyms_SYNONYMS_WORD` ON `synonyms` (`SYNONYMS_WORD`)");
        _db.execSQL("CREATE  INDEX `index_synonyms_KEY_WORD_ID` ON `synonyms` (`KEY_WORD_ID`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `version` (`VERSION` TEXT NOT NULL, PRIMARY KEY(`VERSION`))");
        // room_master_table holds a single row with id 42; its identity_hash is the same string
        // passed to RoomOpenHelper below, so a later open can tell whether the stored schema
        // matches this code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3931c1017cf45ffdb6371590517090da\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Removes the six entity tables but leaves room_master_table in place.
        _db.execSQL("DROP TABLE IF EXISTS `Dictionary`");
        _db.execSQL("DROP TABLE IF EXISTS `translation_data`");
        _db.execSQL("DROP TABLE IF EXISTS `syllabify`");
        _db.execSQL("DROP TABLE IF EXISTS `picture_dictionary`");
        _db.execSQL("DROP TABLE IF EXISTS `synonyms`");
        _db.execSQL("DROP TABLE IF EXISTS `version`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks registered on the database builder and is null when none
        // were added, hence the check before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the live connection in the inherited mDatabase field before anything else runs,
        // so later calls on this database use this connection.
        mDatabase = _db;
        // SQLite enforces foreign keys per connection and leaves them off by default, so this runs
        // on every open, not only on create.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracking that the invalidation tracker uses to report writes to the six
        // watched tables; it needs the open connection, so it runs after mDatabase is set.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Column(name, type, notNull, primaryKeyPosition): DICTIONARY_ID is INTEGER, NOT NULL and
        // the first and only key column (position 1), while the other columns are nullable TEXT
        // with position 0, meaning they are not part of the key.
        final HashMap<String, TableInfo.Column> _columnsDictionary = new HashMap<String, TableInfo.Column>(8);
        _columnsDictionary.put("DICTIONARY_ID", new TableInfo.Column("DICTIONARY_ID", "INTEGER", true, 1));
        _columnsDictionary.put("DICTIONARY_WORD", new TableInfo.Column("DICTIONARY_WORD", "TEXT", false, 0));
        _columnsDictionary.put("VERB", new TableInfo.Column("VERB", "TEXT", false, 0));
        _columnsDictionary.put("NOUN", new TableInfo.Column("NOUN", "TEXT", false, 0));
        _columnsDictionary.put("ADVERB", new TableInfo.Column("ADVERB", "TEXT", false, 0));
        _columnsDictionary.put("ADJECTIVE", new TableInfo.Column("ADJECTIVE", "TEXT", false, 0));
        _columnsDictionary.put("DICTIONARY_SOURCE", new TableInfo.Column("DICTIONARY_SOURCE", "TEXT", false, 0));
        _columnsDictionary.put("SOURCE_LANG", new TableInfo.Column("SOURCE_LANG", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDictionary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDictionary = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDictionary = new TableInfo("Dictionary", _columnsDictionary, _foreignKeysDictionary, _indicesDictionary);
        // TableInfo.read describes the table as it exists in the file; equals then compares name,
        // columns, foreign keys and indices with the expected description.
        final TableInfo _existingDictionary = TableInfo.read(_db, "Dictionary");
        if (! _infoDictionary.equals(_existingDictionary)) {
          // Throwing here stops the open, so a migration that leaves any table in the wrong shape
          // fails at startup rather than when that table is later queried.
          throw new IllegalStateException("Migration didn't properly handle Dictionary(com.dalnevo.readtome.database.entities.Dictionary).\n"
                  + " Expected:\n" + _infoDictionary + "\n"
                  + " Found:\n" + _existingDictionary);
        }
        final HashMap<String, TableInfo.Column> _columnsTranslationData = new HashMap<String, TableInfo.Column>(5);
        _columnsTranslationData.put("word_id", new TableInfo.Column("word_id", "INTEGER", true, 1));
        _columnsTranslationData.put("word", new TableInfo.Column("word", "TEXT", false, 0));
        _columnsTranslationData.put("translation", new TableInfo.Column("translation", "TEXT", false, 0));
        _columnsTranslationData.put("source", new TableInfo.Column("source", "TEXT", false, 0));
        _columnsTranslationData.put("language", new TableInfo.Column("language", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTranslationData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTranslationData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTranslationData = new TableInfo("translation_data", _columnsTranslationData, _foreignKeysTranslationData, _indicesTranslationData);
        final TableInfo _existingTranslationData = TableInfo.read(_db, "translation_data");
        if (! _infoTranslationData.equals(_existingTranslationData)) {
          throw new IllegalStateException("Migration didn't properly handle translation_data(com.dalnevo.readtome.database.entities.TranslationData).\n"
                  + " Expected:\n" + _infoTranslationData + "\n"
                  + " Found:\n" + _existingTranslationData);
        }
        final HashMap<String, TableInfo.Column> _columnsSyllabify = new HashMap<String, TableInfo.Column>(4);
        _columnsSyllabify.put("SYLLABLIFY_ID", new TableInfo.Column("SYLLABLIFY_ID", "INTEGER", true, 1));
        _columnsSyllabify.put("WORD", new TableInfo.Column("WORD", "TEXT", false, 0));
        _columnsSyllabify.put("SYLLABLE", new TableInfo.Column("SYLLABLE", "TEXT", false, 0));
        _columnsSyllabify.put("SOURCE", new TableInfo.Column("SOURCE", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyllabify = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyllabify = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyllabify = new TableInfo("syllabify", _columnsSyllabify, _foreignKeysSyllabify, _indicesSyllabify);
        final TableInfo _existingSyllabify = TableInfo.read(_db, "syllabify");
        if (! _infoSyllabify.equals(_existingSyllabify)) {
          throw new IllegalStateException("Migration didn't properly handle syllabify(com.dalnevo.readtome.database.entities.Syllabify).\n"
                  + " Expected:\n" + _infoSyllabify + "\n"
                  + " Found:\n" + _existingSyllabify);
        }
        final HashMap<String, TableInfo.Column> _columnsPictureDictionary = new HashMap<String, TableInfo.Column>(4);
        _columnsPictureDictionary.put("KEY_WORD_ID", new TableInfo.Column("KEY_WORD_ID", "INTEGER", true, 1));
        _columnsPictureDictionary.put("IMG_DATA", new TableInfo.Column("IMG_DATA", "TEXT", false, 0));
        _columnsPictureDictionary.put("KEY_WORD", new TableInfo.Column("KEY_WORD", "TEXT", false, 0));
        _columnsPictureDictionary.put("SOURCE", new TableInfo.Column("SOURCE", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPictureDictionary = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPictureDictionary = new HashSet<TableInfo.Index>(1);
        _indicesPictureDictionary.add(new TableInfo.Index("index_picture_dictionary_KEY_WORD", false, Arrays.asList("KEY_WORD")));
        final TableInfo _infoPictureDictionary = new TableInfo("picture_dictionary", _columnsPictureDictionary, _foreignKeysPictureDictionary, _indicesPictureDictionary);
        final TableInfo _existingPictureDictionary = TableInfo.read(_db, "picture_dictionary");
        if (! _infoPictureDictionary.equals(_existingPictureDictionary)) {
          throw new IllegalStateException("Migration didn't properly handle picture_dictionary(com.dalnevo.readtome.database.entities.PictureDictionary).\n"
                  + " Expected:\n" + _infoPictureDictionary + "\n"
                  + " Found:\n" + _existingPictureDictionary);
        }
        final HashMap<String, TableInfo.Column> _columnsSynonyms = new HashMap<String, TableInfo.Column>(3);
        _columnsSynonyms.put("SYNONYMS_ID", new TableInfo.Column("SYNONYMS_ID", "INTEGER", true, 1));
        // KEY_WORD_ID is NOT NULL but position 0, so it is an ordinary required column and not
        // part of the primary key.
        _columnsSynonyms.put("KEY_WORD_ID", new TableInfo.Column("KEY_WORD_ID", "INTEGER", true, 0));
        _columnsSynonyms.put("SYNONYMS_WORD", new TableInfo.Column("SYNONYMS_WORD", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSynonyms = new HashSet<TableInfo.ForeignKey>(1);
        // Expects exactly one foreign key from synonyms.KEY_WORD_ID to
        // picture_dictionary.KEY_WORD_ID, with NO ACTION for both update and delete, which is what
        // MIGRATION_4_5 creates.
        _foreignKeysSynonyms.add(new TableInfo.ForeignKey("picture_dictionary", "NO ACTION", "NO ACTION", Arrays.asList("KEY_WORD_ID"), Arrays.asList("KEY_WORD_ID")));
        final HashSet<TableInfo.Index> _indicesSynonyms = new HashSet<TableInfo.Index>(2);
        _indicesSynonyms.add(new TableInfo.Index("index_synonyms_SYNONYMS_WORD", false, Arrays.asList("SYNONYMS_WORD")));
        _indicesSynonyms.add(new TableInfo.Index("index_synonyms_KEY_WORD_ID", false, Arrays.asList("KEY_WORD_ID")));
        final TableInfo _infoSynonyms = new TableInfo("synonyms", _columnsSynonyms, _foreignKeysSynonyms, _indicesSynonyms);
        final TableInfo _existingSynonyms = TableInfo.read(_db, "synonyms");
        if (! _infoSynonyms.equals(_existingSynonyms)) {
          throw new IllegalStateException("Migration didn't properly handle synonyms(com.dalnevo.readtome.database.entities.Synonyms).\n"
                  + " Expected:\n" + _infoSynonyms + "\n"
                  + " Found:\n" + _existingSynonyms);
        }
        final HashMap<String, TableInfo.Column> _columnsVersion = new HashMap<String, TableInfo.Column>(1);
        // VERSION is TEXT, NOT NULL and the sole primary key column, matching the version table
        // that MIGRATION_4_5 rebuilds.
        _columnsVersion.put("VERSION", new TableInfo.Column("VERSION", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVersion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVersion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVersion = new TableInfo("version", _columnsVersion, _foreignKeysVersion, _indicesVersion);
        final TableInfo _existingVersion = TableInfo.read(_db, "version");
        if (! _infoVersion.equals(_existingVersion)) {
          throw new IllegalStateException("Migration didn't properly handle version(com.dalnevo.readtome.database.entities.WordFeatureDBVersion).\n"
                  + " Expected:\n" + _infoVersion + "\n"
                  + " Found:\n" + _existingVersion);
        }
      }
    }, "3931c1017cf45ffdb6371590517090da", "ebfbb7f4e2c24f17c80cf85b938a9666");
    // Wraps the RoomOpenHelper callback together with the configured file name and context; the
    // factory from the configuration then creates the actual helper that opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only writes to these six table names are reported to observers; the names must match the
    // tables created above.
    return new InvalidationTracker(this, "Dictionary","translation_data","syllabify","picture_dictionary","synonyms","version");
  }

  @Override
  public void clearAllTables() {
    // Clearing runs blocking SQL on a writable connection, so it is rejected on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // With checks deferred, the deletes may break the synonyms to picture_dictionary link
        // partway through, as long as no broken rows remain at commit.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `Dictionary`");
      _db.execSQL("DELETE FROM `translation_data`");
      _db.execSQL("DELETE FROM `syllabify`");
      // synonyms is emptied before picture_dictionary, so child rows are gone before the rows they
      // point at.
      _db.execSQL("DELETE FROM `synonyms`");
      _db.execSQL("DELETE FROM `picture_dictionary`");
      _db.execSQL("DELETE FROM `version`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even if a delete throws; without setTransactionSuccessful having run,
      // the deletes roll back.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Restores enforcement that was switched off for pre-API 21 devices once the transaction
        // has ended.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full checkpoint moves write-ahead log contents into the main file; the returned cursor
      // is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DictionaryDAO dictionaryDAO() {
    // Fast path without locking once the DAO exists.
    if (_dictionaryDAO != null) {
      return _dictionaryDAO;
    } else {
      // Locking on this database and checking again means two threads racing on the first call
      // still end up with one shared DictionaryDAO_Impl.
      synchronized(this) {
        if(_dictionaryDAO == null) {
          _dictionaryDAO = new DictionaryDAO_Impl(this);
        }
        return _dictionaryDAO;
      }
    }
  }

  @Override
  public TranslationDAO translationDAO() {
    // Same lazy, double checked creation as dictionaryDAO, producing one TranslationDAO_Impl per
    // database instance.
    if (_translationDAO != null) {
      return _translationDAO;
    } else {
      synchronized(this) {
        if(_translationDAO == null) {
          _translationDAO = new TranslationDAO_Impl(this);
        }
        return _translationDAO;
      }
    }
  }

  @Override
  public SyllabifyDAO syllabifyDAO() {
    // Same lazy, double checked creation, producing one SyllabifyDAO_Impl per database instance.
    if (_syllabifyDAO != null) {
      return _syllabifyDAO;
    } else {
      synchronized(this) {
        if(_syllabifyDAO == null) {
          _syllabifyDAO = new SyllabifyDAO_Impl(this);
        }
        return _syllabifyDAO;
      }
    }
  }

  @Override
  public PictureDictionaryDAO pictureDictionaryDAO() {
    // Same lazy, double checked creation, producing one PictureDictionaryDAO_Impl per database
    // instance.
    if (_pictureDictionaryDAO != null) {
      return _pictureDictionaryDAO;
    } else {
      synchronized(this) {
        if(_pictureDictionaryDAO == null) {
          _pictureDictionaryDAO = new PictureDictionaryDAO_Impl(this);
        }
        return _pictureDictionaryDAO;
      }
    }
  }

  @Override
  public WordFeatureDBVersionDAO wordFeatureDBVersionDAO() {
    // Same lazy, double checked creation, producing one WordFeatureDBVersionDAO_Impl per database
    // instance.
    if (_wordFeatureDBVersionDAO != null) {
      return _wordFeatureDBVersionDAO;
    } else {
      synchronized(this) {
        if(_wordFeatureDBVersionDAO == null) {
          _wordFeatureDBVersionDAO = new WordFeatureDBVersionDAO_Impl(this);
        }
        return _wordFeatureDBVersionDAO;
      }
    }
  }
}
