/*
 * Room entity whose only column is an integer primary key id, with compareTo ordering keys by id.
 */
package com.es.CEdev.models.dbModels;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class RecordKey
{
    @NonNull
    @PrimaryKey
    private int id;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int compareTo(@NonNull Object o)
    {
        return compareTo((RecordKey) o);
    }

    public int compareTo(@NonNull RecordKey other)
    {
        // Subtracts the ids, so the result is negative, zero or positive as this id is below,
        // equal to or above the other; for example, 3 versus 7 gives -4.
        return (this.id - other.id);
    }

}
