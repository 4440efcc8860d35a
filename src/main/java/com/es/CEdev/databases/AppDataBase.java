package com.es.CEdev.databases;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.es.CEdev.data.database.ClaimDao;
import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.models.dbModels.ScanListItemEntity;

/*
To define a database, create an abstract class that extends RoomDatabase. This class should use the
@Database annotation and include the entities associated with the database and the version number.
Each entity corresponds to a table that will be created in the database .The underlying implementation
of this class is generated as part of the annotation processing.
 */

@Database(entities = {ScanListItemEntity.class, Claim.class},exportSchema = false, version = 4)
public abstract class AppDataBase extends RoomDatabase {

    /*
    Room uses DAOs to issue queries to the database so we need to provide getter for DAOs in the main class.
    */
    public abstract ClaimDao claimDao();

}
