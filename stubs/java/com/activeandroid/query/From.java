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
 * Values in where clauses are always bound as "?" arguments.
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
     * The condition, with "?" placeholders for the arguments, which are bound as text.
     */
    public From where(String clause, Object... args) {
        mWhere = clause;
        for (Object arg : args) {
            mArgs.add(String.valueOf(arg));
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
        if (mDelete) {
            db.delete(info.getName(), mWhere, args);
            return new ArrayList<>();
        }
        return query(db, info, args, limit);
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
