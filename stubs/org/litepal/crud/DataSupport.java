// Stand-in for LitePal 1.x/2.x (org.litepal.crud.DataSupport), which no Maven registry serves: a small
// working object store over Android's SQLite with only the members the app calls. One table per model
// class (named like the class) with an auto "id" column and one column per non-static, non-transient
// field of type String, Date (millis) or a primitive/boxed number or boolean; @Column(ignore = true)
// fields are skipped. A List<X extends DataSupport> field is a one-to-many association: saving the
// owner saves the items with a "<owner>_id" foreign key column in X's table, an eager find loads them
// back, and deleting the owner deletes them. Values always go to SQL as parameters. The database
// ("litepal.db") is opened with com.prilaren.utils.SharedContext.context.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prilaren.utils.SharedContext;

import org.litepal.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DataSupport {

    private static final String TAG = "LitePal";
    private static final String DB_NAME = "litepal.db";
    private static final String ID = "id";

    /** Guards the database and the column cache; every read and write runs under it. */
    private static final Object LOCK = new Object();
    private static SQLiteDatabase database;
    private static Context databaseContext;
    /** Table name to the columns known to exist in it. */
    private static final Map<String, Set<String>> tableColumns = new HashMap<>();

    /** The row id, 0 while the object is not saved. */
    private long baseObjId;

    public long getBaseObjId() {
        return baseObjId;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /** Makes the object unsaved, so the next save() inserts a new row. */
    public void clearSavedState() {
        baseObjId = 0;
    }

    /**
     * Inserts the object, or updates its row if it is saved, together with the items of its
     * associated lists. Returns false (and changes nothing) if the database refuses.
     */
    public synchronized boolean save() {
        synchronized (LOCK) {
            Map<DataSupport, Long> previousIds = new IdentityHashMap<>();
            SQLiteDatabase db = null;
            try {
                db = database();
                db.beginTransaction();
                try {
                    saveRow(db, null, 0, previousIds);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (RuntimeException e) {
                for (Map.Entry<DataSupport, Long> entry : previousIds.entrySet()) {
                    entry.getKey().baseObjId = entry.getValue();
                }
                Log.e(TAG, "save failed: " + getClass().getSimpleName(), e);
                return false;
            }
        }
    }

    /**
     * Deletes the object's row and the rows of its associated lists, and makes it unsaved.
     * Returns the number of rows deleted.
     */
    public synchronized int delete() {
        synchronized (LOCK) {
            if (!isSaved()) {
                return 0;
            }
            int rows = deleteRows(getClass(), quote(ID) + " = ?", new String[]{String.valueOf(baseObjId)});
            clearSavedState();
            return rows;
        }
    }

    public static <T> T findLast(Class<T> modelClass) {
        return findLast(modelClass, false);
    }

    /**
     * The row with the highest id, or null if the table is empty. When isEager is true, the
     * associated lists are loaded too.
     */
    public static <T> T findLast(Class<T> modelClass, boolean isEager) {
        synchronized (LOCK) {
            SQLiteDatabase db = database();
            String table = ensureTable(db, modelClass);
            Cursor cursor = db.rawQuery("SELECT * FROM " + quote(table) + " ORDER BY " + quote(ID) + " DESC LIMIT 1", null);
            T model = null;
            try {
                if (cursor.moveToFirst()) {
                    model = fromCursor(modelClass, cursor);
                }
            } finally {
                cursor.close();
            }
            if (model != null && isEager) {
                loadAssociations(db, (DataSupport) model);
            }
            return model;
        }
    }

    /**
     * The rows with the given ids, or every row when no id is given, in id order; associated
     * lists are not loaded.
     */
    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        synchronized (LOCK) {
            SQLiteDatabase db = database();
            String table = ensureTable(db, modelClass);
            List<T> models = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT * FROM " + quote(table));
            String[] args = null;
            if (ids != null && ids.length > 0) {
                args = new String[ids.length];
                sql.append(" WHERE ").append(quote(ID)).append(" IN (");
                for (int i = 0; i < ids.length; i++) {
                    sql.append(i == 0 ? "?" : ",?");
                    args[i] = String.valueOf(ids[i]);
                }
                sql.append(")");
            }
            sql.append(" ORDER BY ").append(quote(ID)).append(" ASC");
            Cursor cursor = db.rawQuery(sql.toString(), args);
            try {
                while (cursor.moveToNext()) {
                    models.add(fromCursor(modelClass, cursor));
                }
            } finally {
                cursor.close();
            }
            return models;
        }
    }

    /**
     * Deletes the rows matching conditions (conditions[0] is the where clause with "?" marks, the
     * rest are its arguments; none means all rows), and the rows of their associated lists.
     * Returns the number of rows deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        synchronized (LOCK) {
            String where = conditions != null && conditions.length > 0 ? conditions[0] : null;
            String[] args = conditions != null && conditions.length > 1
                    ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
            return deleteRows(modelClass, where, args);
        }
    }

    // ---------------------------------------------------------------------------------------

    private void saveRow(SQLiteDatabase db, String foreignKey, long ownerId, Map<DataSupport, Long> previousIds) {
        Class<?> type = getClass();
        String table = ensureTable(db, type);
        ContentValues values = new ContentValues();
        for (Field field : columnFields(type)) {
            putValue(values, quote(field.getName()), field.getType(), get(field, this));
        }
        if (foreignKey != null) {
            ensureColumn(db, table, foreignKey, "INTEGER");
            values.put(quote(foreignKey), ownerId);
        }
        if (!previousIds.containsKey(this)) {
            previousIds.put(this, baseObjId);
        }
        if (isSaved()) {
            db.update(quote(table), values, quote(ID) + " = ?", new String[]{String.valueOf(baseObjId)});
        } else {
            baseObjId = db.insertOrThrow(quote(table), null, values);
        }

        for (Field field : associationFields(type)) {
            List<?> items = (List<?>) get(field, this);
            if (items == null) {
                continue;
            }
            String itemForeignKey = foreignKeyColumn(type);
            for (Object item : items) {
                if (item != null) {
                    ((DataSupport) item).saveRow(db, itemForeignKey, baseObjId, previousIds);
                }
            }
        }
    }

    private static int deleteRows(Class<?> modelClass, String where, String[] args) {
        SQLiteDatabase db = database();
        String table = ensureTable(db, modelClass);
        int rows = 0;
        db.beginTransaction();
        try {
            String owners = "SELECT " + quote(ID) + " FROM " + quote(table) + (where != null ? " WHERE " + where : "");
            String foreignKey = foreignKeyColumn(modelClass);
            for (Field field : associationFields(modelClass)) {
                String itemTable = ensureTable(db, itemClass(field));
                ensureColumn(db, itemTable, foreignKey, "INTEGER");
                rows += db.delete(quote(itemTable), quote(foreignKey) + " IN (" + owners + ")", args);
            }
            rows += db.delete(quote(table), where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return rows;
    }

    private static void loadAssociations(SQLiteDatabase db, DataSupport owner) {
        String foreignKey = foreignKeyColumn(owner.getClass());
        for (Field field : associationFields(owner.getClass())) {
            Class<?> itemClass = itemClass(field);
            String itemTable = ensureTable(db, itemClass);
            ensureColumn(db, itemTable, foreignKey, "INTEGER");
            List<Object> items = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT * FROM " + quote(itemTable) + " WHERE " + quote(foreignKey)
                    + " = ? ORDER BY " + quote(ID), new String[]{String.valueOf(owner.baseObjId)});
            try {
                while (cursor.moveToNext()) {
                    items.add(fromCursor(itemClass, cursor));
                }
            } finally {
                cursor.close();
            }
            set(field, owner, items);
        }
    }

    private static <T> T fromCursor(Class<T> modelClass, Cursor cursor) {
        T model;
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LitePal needs a no-argument constructor in " + modelClass.getName(), e);
        }
        ((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        for (Field field : columnFields(modelClass)) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            if (cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    set(field, model, null);
                }
                continue;
            }
            Object value;
            if (type == String.class) {
                value = cursor.getString(index);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == short.class || type == Short.class) {
                value = cursor.getShort(index);
            } else if (type == byte.class || type == Byte.class) {
                value = (byte) cursor.getInt(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else {
                value = new Date(cursor.getLong(index));
            }
            set(field, model, value);
        }
        return model;
    }

    private static void putValue(ContentValues values, String key, Class<?> type, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (type == String.class) {
            values.put(key, (String) value);
        } else if (type == boolean.class || type == Boolean.class) {
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            values.put(key, ((Number) value).doubleValue());
        } else if (value instanceof Date) {
            values.put(key, ((Date) value).getTime());
        } else {
            values.put(key, ((Number) value).longValue());
        }
    }

    /** The SQL type of a supported field type, or null if the type is not stored. */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || type == Date.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return null;
    }

    private static boolean persistent(Field field) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
            return false;
        }
        Column column = field.getAnnotation(Column.class);
        return column == null || !column.ignore();
    }

    /** The stored fields of the model class and its superclasses below DataSupport. */
    private static List<Field> columnFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (persistent(field) && sqlType(field.getType()) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The List fields whose items are models: the one-to-many associations. */
    private static List<Field> associationFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (persistent(field) && List.class.isAssignableFrom(field.getType()) && itemClass(field) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Class<?> itemClass(Field listField) {
        Type generic = listField.getGenericType();
        if (generic instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
            if (args.length == 1 && args[0] instanceof Class && DataSupport.class.isAssignableFrom((Class<?>) args[0])) {
                return (Class<?>) args[0];
            }
        }
        return null;
    }

    private static String foreignKeyColumn(Class<?> ownerClass) {
        return ownerClass.getSimpleName().toLowerCase(Locale.US) + "_" + ID;
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    private static SQLiteDatabase database() {
        Context context = SharedContext.context;
        if (context == null) {
            throw new IllegalStateException("LitePal: com.prilaren.utils.SharedContext.context is not set");
        }
        if (database == null || !database.isOpen() || databaseContext != context) {
            if (database != null && database.isOpen()) {
                database.close();
            }
            database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            databaseContext = context;
            tableColumns.clear();
        }
        return database;
    }

    /** Creates the model's table or adds its missing columns, once per database; returns its name. */
    private static String ensureTable(SQLiteDatabase db, Class<?> modelClass) {
        String table = modelClass.getSimpleName();
        if (tableColumns.containsKey(table)) {
            return table;
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + quote(ID) + " INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex).toLowerCase(Locale.US));
            }
        } finally {
            cursor.close();
        }
        tableColumns.put(table, columns);
        for (Field field : columnFields(modelClass)) {
            ensureColumn(db, table, field.getName(), sqlType(field.getType()));
        }
        return table;
    }

    private static void ensureColumn(SQLiteDatabase db, String table, String column, String sqlType) {
        Set<String> columns = tableColumns.get(table);
        if (columns.contains(column.toLowerCase(Locale.US))) {
            return;
        }
        db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " " + sqlType);
        columns.add(column.toLowerCase(Locale.US));
    }
}
