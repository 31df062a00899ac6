// Stand-in for ActiveAndroid (not served by any registry): the table part of a Select or Delete.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Values in where clauses are always bound as "?" arguments. A Delete returns the rows it
 * removed.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private final List<String> mArgs = new ArrayList<>();

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /**
     * Adds a condition with "?" placeholders; several calls are joined with AND. Arguments are
     * bound as text (booleans as 1 and 0, null as "null").
     */
    public From where(String clause, Object... args) {
        mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
        if (args != null) {
            for (Object arg : args) {
                mArgs.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
            }
        }
        return this;
    }

    public <T extends Model> List<T> execute() {
        return run(null);
    }

    /**
     * The first matching row, or null when there is none.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = run("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T extends Model> List<T> run(String limit) {
        TableInfo info = ActiveAndroid.getTableInfo(mType);
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String[] args = mArgs.toArray(new String[0]);
        if (!mDelete) {
            return query(db, info, args, limit);
        }
        db.beginTransaction();
        try {
            List<T> rows = query(db, info, args, limit);
            for (T row : rows) {
                db.delete(info.getName(), TableInfo.ID + "=?", new String[]{String.valueOf(row.getId())});
            }
            db.setTransactionSuccessful();
            return rows;
        } finally {
            db.endTransaction();
        }
    }

    private <T extends Model> List<T> query(SQLiteDatabase db, TableInfo info, String[] args, String limit) {
        List<T> rows = new ArrayList<>();
        Cursor cursor = db.query(info.getName(), null, mWhere, args, null, null, null, limit);
        try {
            while (cursor.moveToNext()) {
                rows.add(info.<T>load(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
