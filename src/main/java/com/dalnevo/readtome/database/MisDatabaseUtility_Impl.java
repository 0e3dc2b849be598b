/*
 * Implements MisDatabaseUtility: it builds the SQLite open helper whose callback creates, drops,
 * opens and checks the four tables, and it lazily creates one DAO object per accessor. On open,
 * RoomOpenHelper compares the identity hash stored in the file with the expected one. On a version
 * change it runs the registered migrations and then validateMigration, which reads each table's
 * real schema and throws if it differs from the entity definition. onOpen keeps the database
 * handle and starts the invalidation tracker on the four tables named in
 * createInvalidationTracker. clearAllTables empties every table in one transaction, then compacts
 * the file.
 */
package com.dalnevo.readtome.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.dalnevo.readtome.database.dao.MisSyncEventDAO;
import com.dalnevo.readtome.database.dao.MisSyncEventDAO_Impl;
import com.dalnevo.readtome.database.dao.MisUserActivityDAO;
import com.dalnevo.readtome.database.dao.MisUserActivityDAO_Impl;
import com.dalnevo.readtome.database.dao.ModulePageDAO;
import com.dalnevo.readtome.database.dao.ModulePageDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class MisDatabaseUtility_Impl extends MisDatabaseUtility {
  // Each DAO field is volatile so the unlocked read in its accessor sees a fully constructed
  // object.
  private volatile MisUserActivityDAO _misUserActivityDAO;

  private volatile ModulePageDAO _modulePageDAO;

  private volatile MisSyncEventDAO _misSyncEventDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 6 here must equal the @Database version. The two strings after the delegate are the
    // identity hash this schema expects and a second hash that RoomOpenHelper also accepts from
    // files written earlier.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // ID is a nullable INTEGER primary key, so inserting a row with a null ID lets SQLite
        // assign the next rowid.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `USER_ACTIVITY` (`ID` INTEGER, `APPL_SEQ_ID` INTEGER NOT NULL, `USERNAME_SEQ_ID` TEXT, `SESSIONID` TEXT, `USERNAME` TEXT, `TIMESTAMP` TEXT, `OS` TEXT, `BROWSER` TEXT, `IPADDRESS` TEXT, `ACTIVITY` TEXT, `DETAILS` TEXT, `OTHER` TEXT, PRIMARY KEY(`ID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `module_page_questions` (`PAGE_TEST_ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `BOOK_NAME` TEXT, `SYSTEM_PATH` TEXT, `QUESTION_JSON` TEXT, `PAGE_NUMBER` INTEGER NOT NULL, `BUTTON_EVENT_TYPE` TEXT, `RESULTS_PAGES` TEXT, `ENTRY_TIME` TEXT, `IS_GATED` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `module_page_user_response` (`RESPONSE_ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `USER_SEQ_ID` INTEGER NOT NULL, `APP_SEQ_ID` INTEGER NOT NULL, `ANSWER_JSON` TEXT, `PAGE_TEST_ID` INTEGER NOT NULL, `SESSION_ID` TEXT, `PAGE_RESULT` INTEGER NOT NULL, `ENTRY_TIME` TEXT, `IS_DELETED` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mis_sync_event` (`SYNC_EVENT_ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ENTRY_TIME` TEXT)");
        // The row with id 42 holds the identity hash that RoomOpenHelper reads back on later
        // opens. It must match the first hash passed to the constructor below, or opening fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0e6dd93756174bf16e31cfbe0c292d16\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room calls this only when it must rebuild the schema from scratch; room_master_table is
        // left in place.
        _db.execSQL("DROP TABLE IF EXISTS `USER_ACTIVITY`");
        _db.execSQL("DROP TABLE IF EXISTS `module_page_questions`");
        _db.execSQL("DROP TABLE IF EXISTS `module_page_user_response`");
        _db.execSQL("DROP TABLE IF EXISTS `mis_sync_event`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds callbacks added on the builder; it stays null when none were added,
        // hence the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the tracker starts and before user callbacks run, so that
        // anything they trigger through the database already has an open connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Column arguments are name, declared type, not-null flag and primary key position, where
        // 0 means not part of the key. For example, ID is INTEGER, nullable, at key position 1,
        // and APPL_SEQ_ID is INTEGER NOT NULL at position 0.
        final HashMap<String, TableInfo.Column> _columnsUSERACTIVITY = new HashMap<String, TableInfo.Column>(12);
        _columnsUSERACTIVITY.put("ID", new TableInfo.Column("ID", "INTEGER", false, 1));
        _columnsUSERACTIVITY.put("APPL_SEQ_ID", new TableInfo.Column("APPL_SEQ_ID", "INTEGER", true, 0));
        _columnsUSERACTIVITY.put("USERNAME_SEQ_ID", new TableInfo.Column("USERNAME_SEQ_ID", "TEXT", false, 0));
        _columnsUSERACTIVITY.put("SESSIONID", new TableInfo.Column("SESSIONID", "TEXT", false, 0));
        _columnsUSERACTIVITY.put("USERNAME", new TableInfo.Column("USERNAME", "TEXT", false, 0));
        _columnsUSERACTIVITY.put("TIMESTAMP", new TableInfo.Column("TIMESTAMP", "TEXT", false, 0));
        _columnsUSERACTIVITY.put("OS", new TableInfo.Column("OS", "TEXT", false, 0));
        _columnsUSERACTIVITY.put("BROWSER", new TableInfo.Column("BROWSER", "TEXT", false, 0));
        _columnsUSERACTIVITY.put("IPADDRESS", new TableInfo.Column("IPADDRESS", "TEXT", false, 0));
        _columnsUSERACTIVITY.put("ACTIVITY", new TableInfo.Column("ACTIVITY", "TEXT", false, 0));
        _columnsUSERACTIVITY.put("DETAILS", new TableInfo.Column("DETAILS", "TEXT", false, 0));
        _columnsUSERACTIVITY.put("OTHER", new TableInfo.Column("OTHER", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUSERACTIVITY = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUSERACTIVITY = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUSERACTIVITY = new TableInfo("USER_ACTIVITY", _columnsUSERACTIVITY, _foreignKeysUSERACTIVITY, _indicesUSERACTIVITY);
        final TableInfo _existingUSERACTIVITY = TableInfo.read(_db, "USER_ACTIVITY");
        if (! _infoUSERACTIVITY.equals(_existingUSERACTIVITY)) {
          throw new IllegalStateException("Migration didn't properly handle USER_ACTIVITY(com.dalnevo.readtome.database.entities.MisUserActivity).\n"
                  + " Expected:\n" + _infoUSERACTIVITY + "\n"
                  + " Found:\n" + _existingUSERACTIVITY);
        }
        // Here PAGE_TEST_ID is the not-null key at position 1, matching the AUTOINCREMENT key in
        // createAllTables.
        final HashMap<String, TableInfo.Column> _columnsModulePageQuestions = new HashMap<String, TableInfo.Column>(9);
        _columnsModulePageQuestions.put("PAGE_TEST_ID", new TableInfo.Column("PAGE_TEST_ID", "INTEGER", true, 1));
        _columnsModulePageQuestions.put("BOOK_NAME", new TableInfo.Column("BOOK_NAME", "TEXT", false, 0));
        _columnsModulePageQuestions.put("SYSTEM_PATH", new TableInfo.Column("SYSTEM_PATH", "TEXT", false, 0));
        _columnsModulePageQuestions.put("QUESTION_JSON", new TableInfo.Column("QUESTION_JSON", "TEXT", false, 0));
        _columnsModulePageQuestions.put("PAGE_NUMBER", new TableInfo.Column("PAGE_NUMBER", "INTEGER", true, 0));
        _columnsModulePageQuestions.put("BUTTON_EVENT_TYPE", new TableInfo.Column("BUTTON_EVENT_TYPE", "TEXT", false, 0));
        _columnsModulePageQuestions.put("RESULTS_PAGES", new TableInfo.Column("RESULTS_PAGES", "TEXT", false, 0));
        _columnsModulePageQuestions.put("ENTRY_TIME", new TableInfo.Column("ENTRY_TIME", "TEXT", false, 0));
        _columnsModulePageQuestions.put("IS_GATED", new TableInfo.Column("IS_GATED", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysModulePageQuestions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesModulePageQuestions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoModulePageQuestions = new TableInfo("module_page_questions", _columnsModulePageQuestions, _foreignKeysModulePageQuestions, _indicesModulePageQuestions);
        final TableInfo _existingModulePageQuestions = TableInfo.read(_db, "module_page_questions");
        if (! _infoModulePageQuestions.equals(_existingModulePageQuestions)) {
          throw new IllegalStateException("Migration didn't properly handle module_page_questions(com.dalnevo.readtome.database.entities.ModulePageQuestions).\n"
                  + " Expected:\n" + _infoModulePageQuestions + "\n"
                  + " Found:\n" + _existingModulePageQuestions);
        }
        // PAGE_TEST_ID appears here as a plain NOT NULL integer, with no foreign key declared to
        // module_page_questions, so the expected foreign key set is empty.
        final HashMap<String, TableInfo.Column> _columnsModulePageUserResponse = new HashMap<String, TableInfo.Column>(9);
        _columnsModulePageUserResponse.put("RESPONSE_ID", new TableInfo.Column("RESPONSE_ID", "INTEGER", true, 1));
        _columnsModulePageUserResponse.put("USER_SEQ_ID", new TableInfo.Column("USER_SEQ_ID", "INTEGER", true, 0));
        _columnsModulePageUserResponse.put("APP_SEQ_ID", new TableInfo.Column("APP_SEQ_ID", "INTEGER", true, 0));
        _columnsModulePageUserResponse.put("ANSWER_JSON", new TableInfo.Column("ANSWER_JSON", "TEXT", false, 0));
        _columnsModulePageUserResponse.put("PAGE_TEST_ID", new TableInfo.Column("PAGE_TEST_ID", "INTEGER", true, 0));
        _columnsModulePageUserResponse.put("SESSION_ID", new TableInfo.Column("SESSION_ID", "TEXT", false, 0));
        _columnsModulePageUserResponse.put("PAGE_RESULT", new TableInfo.Column("PAGE_RESULT", "INTEGER", true, 0));
        _columnsModulePageUserResponse.put("ENTRY_TIME", new TableInfo.Column("ENTRY_TIME", "TEXT", false, 0));
        _columnsModulePageUserResponse.put("IS_DELETED", new TableInfo.Column("IS_DELETED", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysModulePageUserResponse = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesModulePageUserResponse = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoModulePageUserResponse = new TableInfo("module_page_user_response", _columnsModulePageUserResponse, _foreignKeysModulePageUserResponse, _indicesModulePageUserResponse);
        final TableInfo _existingModulePageUserResponse = TableInfo.read(_db, "module_page_user_response");
        if (! _infoModulePageUserResponse.equals(_existingModulePageUserResponse)) {
          throw new IllegalStateException("Migration didn't properly handle module_page_user_response(com.dalnevo.readtome.database.entities.ModulePageUserResponse).\n"
                  + " Expected:\n" + _infoModulePageUserResponse + "\n"
                  + " Found:\n" + _existingModulePageUserResponse);
        }
        // The mis_sync_event definition must match both createAllTables and the table built in
        // MIGRATION_5_6, since either can have produced the file.
        final HashMap<String, TableInfo.Column> _columnsMisSyncEvent = new HashMap<String, TableInfo.Column>(2);
        _columnsMisSyncEvent.put("SYNC_EVENT_ID", new TableInfo.Column("SYNC_EVENT_ID", "INTEGER", true, 1));
        _columnsMisSyncEvent.put("ENTRY_TIME", new TableInfo.Column("ENTRY_TIME", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMisSyncEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMisSyncEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMisSyncEvent = new TableInfo("mis_sync_event", _columnsMisSyncEvent, _foreignKeysMisSyncEvent, _indicesMisSyncEvent);
        final TableInfo _existingMisSyncEvent = TableInfo.read(_db, "mis_sync_event");
        if (! _infoMisSyncEvent.equals(_existingMisSyncEvent)) {
          throw new IllegalStateException("Migration didn't properly handle mis_sync_event(com.dalnevo.readtome.database.entities.MisSyncEvent).\n"
                  + " Expected:\n" + _infoMisSyncEvent + "\n"
                  + " Found:\n" + _existingMisSyncEvent);
        }
      }
    }, "0e6dd93756174bf16e31cfbe0c292d16", "8f269f817fb3e003147c9ec054b13ea8");
    // The helper factory from the configuration opens the database file named in the builder and
    // routes create, upgrade and open events to the callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers get change notifications only for the tables listed here. A new entity table must
    // be added to this list too.
    return new InvalidationTracker(this, "USER_ACTIVITY","module_page_questions","module_page_user_response","mis_sync_event");
  }

  @Override
  public void clearAllTables() {
    // This throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes run in one transaction, so a failure part-way leaves every table as it
      // was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `USER_ACTIVITY`");
      _db.execSQL("DELETE FROM `module_page_questions`");
      _db.execSQL("DELETE FROM `module_page_user_response`");
      _db.execSQL("DELETE FROM `mis_sync_event`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction ends, so rows already written to the write-ahead
      // log move into the main file before VACUUM. The returned cursor is closed at once because
      // only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped when an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked creation gives each database instance exactly one DAO object. The locked block
  // rechecks because another thread may have created it while this one waited.
  @Override
  public MisUserActivityDAO misUserActivityDAO() {
    if (_misUserActivityDAO != null) {
      return _misUserActivityDAO;
    } else {
      synchronized(this) {
        if(_misUserActivityDAO == null) {
          _misUserActivityDAO = new MisUserActivityDAO_Impl(this);
        }
        return _misUserActivityDAO;
      }
    }
  }

  @Override
  public ModulePageDAO modulePageDAO() {
    if (_modulePageDAO != null) {
      return _modulePageDAO;
    } else {
      synchronized(this) {
        if(_modulePageDAO == null) {
          _modulePageDAO = new ModulePageDAO_Impl(this);
        }
        return _modulePageDAO;
      }
    }
  }

  @Override
  public MisSyncEventDAO misSyncEventDAO() {
    if (_misSyncEventDAO != null) {
      return _misSyncEventDAO;
    } else {
      synchronized(this) {
        if(_misSyncEventDAO == null) {
          _misSyncEventDAO = new MisSyncEventDAO_Impl(this);
        }
        return _misSyncEventDAO;
      }
    }
  }
}
