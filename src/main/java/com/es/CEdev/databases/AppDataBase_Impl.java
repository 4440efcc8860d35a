/*
 * Concrete Room database behind AppDataBase, holding the ScanListItemEntity and Claim tables.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops and validates the version 4
 * schema, then hands it to the configured SQLite open-helper factory, which calls these hooks on
 * create, open and migration. The invalidation tracker watches the same two tables. clearAllTables
 * empties both tables in one transaction, and claimDao lazily builds one ClaimDaoImpl that all
 * callers share.
 */
package com.es.CEdev.databases;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.es.CEdev.data.database.ClaimDao;
import com.es.CEdev.data.database.ClaimDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public final class AppDataBase_Impl extends AppDataBase {
  /**
   * The field is volatile so that the unlocked read in claimDao sees a fully constructed DAO.
   */
  private volatile ClaimDao _claimDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate version 4 matches the @Database version. The two hash strings passed after the
    // delegate are compared against the identity_hash stored in room_master_table to detect a
    // schema mismatch on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These column definitions must match validateMigration exactly; for example, itemId
        // INTEGER NOT NULL as primary key corresponds to Column("itemId", "INTEGER", true, 1).
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ScanListItemEntity` (`itemId` INTEGER NOT NULL, `count_qty` INTEGER NOT NULL, `order_qty` INTEGER NOT NULL, `list_id` INTEGER NOT NULL, PRIMARY KEY(`itemId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Claim` (`idPrimaryKey` INTEGER NOT NULL, `claimId` INTEGER, `serviceDetails` TEXT, `unitDetails` TEXT, `generalDetails` TEXT, `customerDetails` TEXT, `claimDetails` TEXT, `partsDetailsList` TEXT, `furnaceDetails` TEXT, PRIMARY KEY(`idPrimaryKey`))");
        // The row with id 42 stores the identity hash that later opens check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"184061250dd620d4b12217ba5c9100e0\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `ScanListItemEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `Claim`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is checked for null because no builder callbacks may have been registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialised, so the tracker works
        // against the database that was just opened.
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
        // Column arguments are name, type affinity, notNull and primary-key position, where 0
        // means the column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsScanListItemEntity = new HashMap<String, TableInfo.Column>(4);
        _columnsScanListItemEntity.put("itemId", new TableInfo.Column("itemId", "INTEGER", true, 1));
        _columnsScanListItemEntity.put("count_qty", new TableInfo.Column("count_qty", "INTEGER", true, 0));
        _columnsScanListItemEntity.put("order_qty", new TableInfo.Column("order_qty", "INTEGER", true, 0));
        _columnsScanListItemEntity.put("list_id", new TableInfo.Column("list_id", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScanListItemEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScanListItemEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScanListItemEntity = new TableInfo("ScanListItemEntity", _columnsScanListItemEntity, _foreignKeysScanListItemEntity, _indicesScanListItemEntity);
        final TableInfo _existingScanListItemEntity = TableInfo.read(_db, "ScanListItemEntity");
        // Any difference between the expected shape and the table read from disk aborts the open
        // with an IllegalStateException that prints both shapes.
        if (! _infoScanListItemEntity.equals(_existingScanListItemEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ScanListItemEntity(com.es.CEdev.models.dbModels.ScanListItemEntity).\n"
                  + " Expected:\n" + _infoScanListItemEntity + "\n"
                  + " Found:\n" + _existingScanListItemEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsClaim = new HashMap<String, TableInfo.Column>(9);
        _columnsClaim.put("idPrimaryKey", new TableInfo.Column("idPrimaryKey", "INTEGER", true, 1));
        // Every Claim column except idPrimaryKey is nullable (notNull false), matching the CREATE
        // statement, which has no NOT NULL on those columns.
        _columnsClaim.put("claimId", new TableInfo.Column("claimId", "INTEGER", false, 0));
        _columnsClaim.put("serviceDetails", new TableInfo.Column("serviceDetails", "TEXT", false, 0));
        _columnsClaim.put("unitDetails", new TableInfo.Column("unitDetails", "TEXT", false, 0));
        _columnsClaim.put("generalDetails", new TableInfo.Column("generalDetails", "TEXT", false, 0));
        _columnsClaim.put("customerDetails", new TableInfo.Column("customerDetails", "TEXT", false, 0));
        _columnsClaim.put("claimDetails", new TableInfo.Column("claimDetails", "TEXT", false, 0));
        _columnsClaim.put("partsDetailsList", new TableInfo.Column("partsDetailsList", "TEXT", false, 0));
        _columnsClaim.put("furnaceDetails", new TableInfo.Column("furnaceDetails", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysClaim = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesClaim = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoClaim = new TableInfo("Claim", _columnsClaim, _foreignKeysClaim, _indicesClaim);
        final TableInfo _existingClaim = TableInfo.read(_db, "Claim");
        if (! _infoClaim.equals(_existingClaim)) {
          throw new IllegalStateException("Migration didn't properly handle Claim(com.es.CEdev.models.claims.Claim).\n"
                  + " Expected:\n" + _infoClaim + "\n"
                  + " Found:\n" + _existingClaim);
        }
      }
    }, "184061250dd620d4b12217ba5c9100e0", "acd6d9b0e875c2f0bda51e028a13d7a1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory taken from the configuration decides which SQLite implementation actually opens
    // the file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the tables named here produce change notifications, so a new entity table needs its
    // name added here to be observed.
    return new InvalidationTracker(this, "ScanListItemEntity","Claim");
  }

  @Override
  public void clearAllTables() {
    // Calling this from the main thread throws, because the deletes and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ScanListItemEntity`");
      _db.execSQL("DELETE FROM `Claim`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs, then VACUUM reclaims space. VACUUM
      // runs only when no enclosing transaction is active, since it cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ClaimDao claimDao() {
    // Once the DAO exists, the fast path returns it without locking. The synchronized re-check
    // ensures that concurrent first calls build only one instance.
    if (_claimDao != null) {
      return _claimDao;
    } else {
      synchronized(this) {
        if(_claimDao == null) {
          _claimDao = new ClaimDaoImpl(this);
        }
        return _claimDao;
      }
    }
  }
}
