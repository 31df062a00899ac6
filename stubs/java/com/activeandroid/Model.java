// Stand-in for ActiveAndroid (not served by any registry): base of the classes stored as rows.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * A row of the table named by the subclass's @Table, keyed by the "Id" column.
 */
public abstract class Model {
    // transient: Gson, which also builds these models from JSON, leaves the row id alone.
    private transient Long mId;

    public final Long getId() {
        return mId;
    }

    void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row the first time, updates it afterwards (re-inserting it under the same id if
     * it was deleted meanwhile). Returns the row id, or -1 if the insert failed.
     */
    public final Long save() {
        TableInfo info = ActiveAndroid.getTableInfo(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = info.toContentValues(this);
        if (mId != null && db.update(info.getName(), values, TableInfo.ID + "=?",
                new String[]{String.valueOf(mId)}) > 0) {
            return mId;
        }
        if (mId != null) {
            values.put(TableInfo.ID, mId);
        }
        long id = db.insert(info.getName(), null, values);
        mId = id == -1 ? null : id;
        return id;
    }
}
