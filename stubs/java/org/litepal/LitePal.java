/*
 * Stand-in for LitePal (library not served here): keeps LitePalSupport models in the app's own
 * SQLite database through android.database.sqlite. assets/litepal.xml names the database
 * (<dbname>), its version (<version>) and the model classes (<list><mapping class=".."/>); each
 * class gets a table named after the text behind the last '.' of its name, with an "id" key and
 * one column per String/int/long/boolean/double/float field. Only the calls the app makes exist.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.crud.LitePalSupport;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {

    private static Context appContext;
    private static SQLiteOpenHelper helper;

    private LitePal() {
    }

    public static synchronized void initialize(Context context) {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            if (appContext == null) {
                throw new IllegalStateException("LitePal.initialize(context) was not called");
            }
            String dbName = "litepal";
            int version = 1;
            List<String> classes = new ArrayList<>();
            try (InputStream in = appContext.getAssets().open("litepal.xml")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                    if (e != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("dbname".equals(parser.getName())) {
                        dbName = parser.getAttributeValue(null, "value");
                    } else if ("version".equals(parser.getName())) {
                        version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                    } else if ("mapping".equals(parser.getName())) {
                        classes.add(parser.getAttributeValue(null, "class"));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("assets/litepal.xml could not be read", e);
            }
            // Unlike LitePal, which changes table structure only when the version in litepal.xml
            // goes up and can also drop columns for removed fields, this stub does nothing in
            // onCreate and onUpgrade; onOpen adds any missing columns on every open and never
            // removes one.
            helper = new SQLiteOpenHelper(appContext, dbName + ".db", null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }

                @Override
                public void onOpen(SQLiteDatabase db) {
                    for (String name : classes) {
                        try {
                            createOrExtendTable(db, Class.forName(name));
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException("litepal.xml maps a missing class " + name, e);
                        }
                    }
                }
            };
        }
        return helper.getWritableDatabase();
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, "id", null);
    }

    public static <T> T find(Class<T> modelClass, long id) {
        return new FluentQuery(new String[]{"id = ?", String.valueOf(id)}).findFirst(modelClass);
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static int count(Class<?> modelClass) {
        return countRows(modelClass, null);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String where = conditions != null && conditions.length > 0 ? conditions[0] : null;
        return getDatabase().delete(quote(table(modelClass)), where, args(conditions));
    }

    public static <T extends LitePalSupport> boolean saveAll(Collection<T> models) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (T model : models) {
                saveRow(model);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    // ---- used by LitePalSupport and FluentQuery ----

    public static void saveRow(LitePalSupport row) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(row.getClass())) {
                Object v = f.get(row);
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Double || v instanceof Float) {
                    values.put(f.getName(), ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(f.getName(), ((Number) v).longValue());
                } else {
                    values.put(f.getName(), v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = getDatabase();
        long id = LitePalSupport.idOf(row);
        if (id > 0 && db.update(quote(table(row.getClass())), values, "id = ?", new String[]{String.valueOf(id)}) > 0) {
            return;
        }
        long newId = db.insertOrThrow(quote(table(row.getClass())), null, values);
        LitePalSupport.assignId(row, newId);
    }

    public static int deleteRow(LitePalSupport row) {
        return getDatabase().delete(quote(table(row.getClass())), "id = ?", new String[]{String.valueOf(LitePalSupport.idOf(row))});
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy, String limit) {
        String where = conditions != null && conditions.length > 0 ? conditions[0] : null;
        List<T> result = new ArrayList<>();
        try (Cursor c = getDatabase().query(quote(table(modelClass)), null, where, args(conditions),
                null, null, orderBy, limit)) {
            List<Field> fields = columns(modelClass);
            while (c.moveToNext()) {
                java.lang.reflect.Constructor<T> ctor = modelClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                T model = ctor.newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    if (i < 0 || c.isNull(i)) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    if (t == String.class) {
                        f.set(model, c.getString(i));
                    } else if (t == int.class) {
                        f.setInt(model, c.getInt(i));
                    } else if (t == long.class) {
                        f.setLong(model, c.getLong(i));
                    } else if (t == boolean.class) {
                        f.setBoolean(model, c.getInt(i) != 0);
                    } else if (t == double.class) {
                        f.setDouble(model, c.getDouble(i));
                    } else if (t == float.class) {
                        f.setFloat(model, c.getFloat(i));
                    }
                }
                LitePalSupport.assignId((LitePalSupport) model, c.getLong(c.getColumnIndexOrThrow("id")));
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    static int countRows(Class<?> modelClass, String[] conditions) {
        String where = conditions != null && conditions.length > 0 ? " WHERE " + conditions[0] : "";
        try (Cursor c = getDatabase().rawQuery("SELECT COUNT(*) FROM " + quote(table(modelClass)) + where,
                args(conditions))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static String[] args(String[] conditions) {
        if (conditions == null || conditions.length <= 1) {
            return null;
        }
        String[] a = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, a, 0, a.length);
        return a;
    }

    private static String table(Class<?> modelClass) {
        String name = modelClass.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    /**
     * Only String and the six primitive types become columns here, while LitePal also maps boxed
     * types and Date and builds association tables for model-typed fields; such fields are skipped
     * in this stub, so they are neither saved nor read back.
     */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                boolean simple = t == String.class || t == int.class || t == long.class || t == boolean.class
                        || t == double.class || t == float.class;
                if (simple && !Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()
                        && !"id".equalsIgnoreCase(f.getName())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static void createOrExtendTable(SQLiteDatabase db, Class<?> modelClass) {
        String table = quote(table(modelClass));
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> have = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                have.add(c.getString(c.getColumnIndexOrThrow("name")).toLowerCase());
            }
        }
        for (Field f : columns(modelClass)) {
            if (!have.contains(f.getName().toLowerCase())) {
                Class<?> t = f.getType();
                String type = t == String.class ? "TEXT" : t == double.class || t == float.class ? "REAL" : "INTEGER";
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + quote(f.getName()) + " " + type);
            }
        }
    }
}
