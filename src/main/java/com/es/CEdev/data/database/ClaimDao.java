/*
 * Room contract for Claim rows: insert returning the row id, update and delete by primary key, and
 * loading every row.
 */
package com.es.CEdev.data.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.es.CEdev.models.claims.Claim;

import java.util.List;

@Dao
public interface ClaimDao {
    @Insert
    long insert(Claim claim);

    @Update
    void update(Claim claim);

    @Delete
    void delete(Claim claim);

    @Query("SELECT * FROM claim")
    List<Claim> getAllClaims();

}
