// Stand-in for ActiveAndroid (not served by any registry): maps a Model class onto its table.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Table name from @Table (else the class name), columns from the @Column fields of the class and
 * its superclasses up to Model. String fields are TEXT columns, int fields INTEGER ones, the
 * types the app's models use.
 */
public final class TableInfo {
    public static final String ID = "Id";

    private final Class<? extends Model> mType;
    private final String mName;
    private final List<Field> mFields = new ArrayList<>();
    private final List<String> mColumns = new ArrayList<>();

    TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    sqlType(field.getType());
                    field.setAccessible(true);
                    mFields.add(field);
                    mColumns.add(column.name());
                }
            }
        }
    }

    public String getName() {
        return mName;
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(mName))
                .append(" (").append(quote(ID)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < mFields.size(); i++) {
            sql.append(", ").append(quote(mColumns.get(i))).append(' ')
                    .append(sqlType(mFields.get(i).getType()));
        }
        return sql.append(')').toString();
    }

    ContentValues toContentValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < mFields.size(); i++) {
                String column = mColumns.get(i);
                Object value = mFields.get(i).get(model);
                if (value instanceof Integer) {
                    values.put(column, (Integer) value);
                } else {
                    values.put(column, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Makes a model from the cursor's current row.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T load(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            for (int i = 0; i < mFields.size(); i++) {
                Field field = mFields.get(i);
                int index = cursor.getColumnIndex(mColumns.get(i));
                if (index < 0) {
                    continue;
                }
                if (field.getType() == int.class) {
                    field.set(model, cursor.getInt(index));
                } else {
                    field.set(model, cursor.getString(index));
                }
            }
            return (T) model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + mType.getName(), e);
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class) {
            return "INTEGER";
        }
        // This stub maps only String and int fields, so any other @Column type throws here when
        // the class is first mapped. ActiveAndroid itself also stores other field types, such as
        // long, boolean, Date and fields that hold another Model, which it keeps as that row's id.
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
