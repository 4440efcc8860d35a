/*
 * Implements ClaimDao on a RoomDatabase by building one reusable statement adapter per write kind
 * in the constructor. Each write runs in its own transaction that is marked successful only after
 * the adapter returns, so an exception rolls it back. The nested detail objects of a Claim are
 * stored as JSON text columns, converted by ClaimConverters on write and back on read. The bind
 * positions 1-9 in the insert and update adapters must follow the column order in their SQL
 * strings.
 */
package com.es.CEdev.data.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.models.converters.ClaimConverters;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ClaimDaoImpl implements ClaimDao {
  // Shared by all adapters and by getAllClaims; transactions are opened and ended on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Claim> __insertionAdapterOfClaim;

  private final EntityDeletionOrUpdateAdapter<Claim> __deletionAdapterOfClaim;

  private final EntityDeletionOrUpdateAdapter<Claim> __updateAdapterOfClaim;

  public ClaimDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfClaim = new EntityInsertionAdapter<Claim>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict, such as an existing idPrimaryKey, fail the
        // statement with an exception instead of replacing the row.
        return "INSERT OR ABORT INTO `Claim`(`idPrimaryKey`,`claimId`,`serviceDetails`,`unitDetails`,`generalDetails`,`customerDetails`,`claimDetails`,`partsDetailsList`,`furnaceDetails`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Claim value) {
        // A null key is bound as SQL NULL rather than skipped, so the later placeholder positions
        // stay aligned.
        if (value.idPrimaryKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.idPrimaryKey);
        }
        if (value.claimId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.claimId);
        }
        // Each detail object is turned into JSON text; a null result is stored as NULL, and the
        // same pattern fills columns 3 through 9.
        final String _tmp = ClaimConverters.toServiceDetailsJson(value.serviceDetails);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1 = ClaimConverters.toUnitDetailsJson(value.unitDetails);
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2 = ClaimConverters.toGeneralDetailsJson(value.generalDetails);
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        final String _tmp_3 = ClaimConverters.toCustomerDetailsJson(value.customerDetails);
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        // claimDetails goes through toDetailsJson, whose name does not follow the column name as
        // the other converters do.
        final String _tmp_4 = ClaimConverters.toDetailsJson(value.claimDetails);
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
        final String _tmp_5 = ClaimConverters.partsListToJson(value.partsDetailsList);
        if (_tmp_5 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_5);
        }
        final String _tmp_6 = ClaimConverters.toFurnaceDetailsJson(value.furnaceDetails);
        if (_tmp_6 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_6);
        }
      }
    };
    this.__deletionAdapterOfClaim = new EntityDeletionOrUpdateAdapter<Claim>(__db) {
      @Override
      public String createQuery() {
        // Only idPrimaryKey is matched; every other field of the passed Claim is ignored. A null
        // key binds "= NULL", which matches no row, so nothing is deleted.
        return "DELETE FROM `Claim` WHERE `idPrimaryKey` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Claim value) {
        if (value.idPrimaryKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.idPrimaryKey);
        }
      }
    };
    this.__updateAdapterOfClaim = new EntityDeletionOrUpdateAdapter<Claim>(__db) {
      @Override
      public String createQuery() {
        // All columns are rewritten, including idPrimaryKey itself; because parameter 10 in the
        // WHERE clause gets the same key value, the key effectively stays the same.
        return "UPDATE OR ABORT `Claim` SET `idPrimaryKey` = ?,`claimId` = ?,`serviceDetails` = ?,`unitDetails` = ?,`generalDetails` = ?,`customerDetails` = ?,`claimDetails` = ?,`partsDetailsList` = ?,`furnaceDetails` = ? WHERE `idPrimaryKey` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Claim value) {
        if (value.idPrimaryKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.idPrimaryKey);
        }
        if (value.claimId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.claimId);
        }
        final String _tmp = ClaimConverters.toServiceDetailsJson(value.serviceDetails);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1 = ClaimConverters.toUnitDetailsJson(value.unitDetails);
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2 = ClaimConverters.toGeneralDetailsJson(value.generalDetails);
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        final String _tmp_3 = ClaimConverters.toCustomerDetailsJson(value.customerDetails);
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        final String _tmp_4 = ClaimConverters.toDetailsJson(value.claimDetails);
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
        final String _tmp_5 = ClaimConverters.partsListToJson(value.partsDetailsList);
        if (_tmp_5 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_5);
        }
        final String _tmp_6 = ClaimConverters.toFurnaceDetailsJson(value.furnaceDetails);
        if (_tmp_6 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_6);
        }
        // Parameter 10 selects the row to update; with a null key the WHERE matches nothing and
        // the update silently changes no rows.
        if (value.idPrimaryKey == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.idPrimaryKey);
        }
      }
    };
  }

  @Override
  public long insert(final Claim claim) {
    // The finally block ends the transaction either way: it commits only if
    // setTransactionSuccessful was reached, otherwise it rolls back.
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the newly inserted row.
      long _result = __insertionAdapterOfClaim.insertAndReturnId(claim);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Claim claim) {
    __db.beginTransaction();
    try {
      // handle returns the number of affected rows, which is discarded, so deleting a row that
      // does not exist is a silent no-op.
      __deletionAdapterOfClaim.handle(claim);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Claim claim) {
    __db.beginTransaction();
    try {
      // As with delete, the affected-row count is dropped, so updating a Claim whose key has no
      // row does nothing and reports nothing.
      __updateAdapterOfClaim.handle(claim);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Claim> getAllClaims() {
    final String _sql = "SELECT * FROM claim";
    // The query takes 0 bind arguments; the statement comes from a shared pool and is returned by
    // release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before the loop; a missing column throws here, before
      // any rows are read.
      final int _cursorIndexOfIdPrimaryKey = _cursor.getColumnIndexOrThrow("idPrimaryKey");
      final int _cursorIndexOfClaimId = _cursor.getColumnIndexOrThrow("claimId");
      final int _cursorIndexOfServiceDetails = _cursor.getColumnIndexOrThrow("serviceDetails");
      final int _cursorIndexOfUnitDetails = _cursor.getColumnIndexOrThrow("unitDetails");
      final int _cursorIndexOfGeneralDetails = _cursor.getColumnIndexOrThrow("generalDetails");
      final int _cursorIndexOfCustomerDetails = _cursor.getColumnIndexOrThrow("customerDetails");
      final int _cursorIndexOfClaimDetails = _cursor.getColumnIndexOrThrow("claimDetails");
      final int _cursorIndexOfPartsDetailsList = _cursor.getColumnIndexOrThrow("partsDetailsList");
      final int _cursorIndexOfFurnaceDetails = _cursor.getColumnIndexOrThrow("furnaceDetails");
      // The list is presized to the row count; an empty table yields an empty list, never null.
      final List<Claim> _result = new ArrayList<Claim>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Claim _item;
        _item = new Claim();
        // Checked with isNull first so that a NULL column stays null rather than being read as a
        // number.
        if (_cursor.isNull(_cursorIndexOfIdPrimaryKey)) {
          _item.idPrimaryKey = null;
        } else {
          _item.idPrimaryKey = _cursor.getLong(_cursorIndexOfIdPrimaryKey);
        }
        if (_cursor.isNull(_cursorIndexOfClaimId)) {
          _item.claimId = null;
        } else {
          // Read with getInt, so claimId holds an Integer even though the adapters write it with
          // bindLong.
          _item.claimId = _cursor.getInt(_cursorIndexOfClaimId);
        }
        // getString returns null for a NULL column, and that null is passed on to the converter.
        final String _tmp = _cursor.getString(_cursorIndexOfServiceDetails);
        _item.serviceDetails = ClaimConverters.fromServiceDetailsJson(_tmp);
        final String _tmp_1 = _cursor.getString(_cursorIndexOfUnitDetails);
        _item.unitDetails = ClaimConverters.fromUnitDetailsJson(_tmp_1);
        final String _tmp_2 = _cursor.getString(_cursorIndexOfGeneralDetails);
        _item.generalDetails = ClaimConverters.fromGeneralDetailsJson(_tmp_2);
        final String _tmp_3 = _cursor.getString(_cursorIndexOfCustomerDetails);
        _item.customerDetails = ClaimConverters.fromCustomerDetailsJson(_tmp_3);
        final String _tmp_4 = _cursor.getString(_cursorIndexOfClaimDetails);
        _item.claimDetails = ClaimConverters.fromDetailsJson(_tmp_4);
        final String _tmp_5 = _cursor.getString(_cursorIndexOfPartsDetailsList);
        _item.partsDetailsList = ClaimConverters.fromPartsListJson(_tmp_5);
        final String _tmp_6 = _cursor.getString(_cursorIndexOfFurnaceDetails);
        _item.furnaceDetails = ClaimConverters.fromFurnaceDetailsJson(_tmp_6);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs in finally so that the cursor is closed and the statement returned to the pool even
      // when a converter throws partway through the rows.
      _cursor.close();
      _statement.release();
    }
  }
}
