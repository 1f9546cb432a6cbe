/*
 * Keeps one shared SQLite database for the app and stores status rows for POIs and paths in tables
 * named per language and per user. Each status row holds an id, a last-updated stamp and an
 * outdated flag. POI and PATH table names get the language and, if present, the user id appended,
 * and those tables are created on demand with CREATE TABLE IF NOT EXISTS. Most reads first check
 * sqlite_master so that a missing table gives null, and writes go through a read-write handle from
 * getDB. The two listeners recreate tables when the language or user changes, and
 * updateAllInTransaction merges a batch, writing only new or newer rows.
 */
package it.jalritix.navigli.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.util.Log;

import it.jalritix.navigli.listeners.LanguageChangeListener;
import it.jalritix.navigli.listeners.UserChangeListener;
import it.jalritix.navigli.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBProvider {
    public static final String TAG = DBProvider.class.getName();

    /**
     * These hold the last pair delivered by the listeners or setUser; the query methods below take
     * language and user as parameters instead of reading these fields.
     */
    private String userId;
    private String language;
    public void setUser(String userId) {
        this.userId=userId;
    }
    /**
     * Selects a readable or a writable handle in getDB and which helper open call openDB makes.
     */
    public enum AccessMode {
        OPEN_READONLY,
        OPEN_READWRITE
    }

    public static final String POI_TABLE_NAME = "POI";
    public static final String PATH_TABLE_NAME = "PATH";
    public static final String NAVIGLIO_TABLE_NAME = "naviglio";
    public static final String USER_TABLE_NAME = "USER";
    public static final String IMAGE_TABLE_NAME = "IMAGE";
    public static final String TRANSLATION_TABLE_NAME = "TRANSLATION";

    /**
     * The POI and PATH tables share the first three column names, so one reader and one
     * ContentValues builder serve both kinds.
     */
    public static final String POI_ID = "poiId";
    public static final String POI_LAST_UPDATED = "lastUpdated";
    public static final String POI_OUTADED = "outdated";
    public static final String POI_IMAGE_NAME = "imageName";
    public static final String POI_LATITUDE = "latitude";
    public static final String POI_LONGITUDE = "longitude";

    /**
     * This is the same column name as POI_ID, which is why the path methods pass POI_ID as their
     * id column.
     */
    public static final String PATH_ID = "poiId";
    public static final String PATH_LAST_UPDATED = "lastUpdated";
    public static final String PATH_OUTADED = "outdated";
    public static final String PATH_USER_ID = "userId";
    public static final String PATH_FAVOURITE = "favourite";
    public static final String PATH_VOTED = "voted";
    public static final String PATH_LEONARDO = "leonardo";
    public static final String PATH_PATH_TYPE = "pathType";
    public static final String PATH_IMAGE_NAME = "imageName";

    public static final String NAVIGLIO_PATH_ID = "pathId";
    public static final String NAVIGLIO_NAVIGLIO = "naviglio";

    public static final String USER_ID = "userId";
    public static final String USER_THUMB_URL = "thumb_url";
    public static final String USER_FULL_NAME = "full_name";
    public static final String USER_JOB = "job";

    public static final String IMAGE_ID = "imageId";
    public static final String IMAGE_USER_ID = "userId";
    public static final String IMAGE_POI_ID = "poiId";
    public static final String IMAGE_BASE_URL = "base_url";
    public static final String IMAGE_THUMB_NAME = "thumb_name";
    public static final String IMAGE_FULL_NAME = "full_name";

    public static final String TRANSLATION_ITEM_ID = "itemId";
    public static final String TRANSLATION_LANG = "lang";
    public static final String TRANSLATION_TITLE = "title";
    public static final String TRANSLATION_DESCRIPTION = "description";

    /**
     * The %s is filled with the localized table name, for example POI_en_7. Because poiId is the
     * primary key, a second plain insert with the same id fails.
     */
    public static final String POI_TABLE_CREATION_QUERY = "CREATE TABLE IF NOT EXISTS %s(" +
            POI_ID + " INTEGER PRIMARY KEY, " +
            POI_LAST_UPDATED + " NUMERIC NOT NULL, " +
            POI_OUTADED + " NUMERIC NOT NULL" +
            ");";

    /**
     * This is also a %s template. Here poiId is UNIQUE rather than the key.
     * getPoiStatusContentValues fills only the first three columns, so the other columns stay NULL
     * on rows written by this class.
     */
    public static final String PATH_TABLE_CREATION_QUERY = "CREATE TABLE IF NOT EXISTS %s(" +
            PATH_ID + " INTEGER UNIQUE, " +
            PATH_LAST_UPDATED + " INTEGER NOT NULL, " +
            PATH_OUTADED + " INTEGER NOT NULL, " +
            PATH_USER_ID + " INTEGER, " +
            PATH_FAVOURITE + " INTEGER, " +
            PATH_VOTED + " INTEGER, " +
            PATH_LEONARDO + " INTEGER, " +
            PATH_PATH_TYPE + " TEXT, " +
            PATH_IMAGE_NAME + " TEXT" +
            ");";

    /**
     * Unlike the POI and PATH templates, these tables have fixed names with no language or user
     * suffix, and their rows get an autoincrement _ID.
     */
    public static final String NAVIGLIO_TABLE_CREATION_QUERY = "CREATE TABLE IF NOT EXISTS " + NAVIGLIO_TABLE_NAME + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            NAVIGLIO_PATH_ID + " INTEGER NOT NULL, " +
            NAVIGLIO_NAVIGLIO + " TEXT NOT NULL" +
            ");";

    public static final String USER_TABLE_CREATION_QUERY = "CREATE TABLE IF NOT EXISTS " + USER_TABLE_NAME + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            USER_ID + " INTEGER UNIQUE, " +
            USER_THUMB_URL + " TEXT NOT NULL, " +
            USER_FULL_NAME + " TEXT NOT NULL, " +
            USER_JOB + " TEXT" +
            ");";

    public static final String IMAGE_TABLE_CREATION_QUERY = "CREATE TABLE IF NOT EXISTS " + IMAGE_TABLE_NAME + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            IMAGE_ID + " INTEGER UNIQUE, " +
            IMAGE_USER_ID + " INTEGER NOT NULL, " +
            IMAGE_POI_ID + " INTEGER NOT NULL, " +
            IMAGE_BASE_URL + " TEXT NOT NULL, " +
            IMAGE_THUMB_NAME + " TEXT NOT NULL, " +
            IMAGE_FULL_NAME + " TEXT NOT NULL" +
            ");";

    public static final String TRANSLATION_TABLE_CREATION_QUERY = "CREATE TABLE IF NOT EXISTS " + TRANSLATION_TABLE_NAME + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            TRANSLATION_ITEM_ID + " INTEGER NOT NULL, " +
            TRANSLATION_LANG + " TEXT NOT NULL, " +
            TRANSLATION_TITLE + " TEXT NOT NULL, " +
            TRANSLATION_DESCRIPTION + " TEXT" +
            ");";

    /**
     * Returns one row when a table with the bound name exists and no rows otherwise.
     */
    private static final String QUERY_CHECK_EXISTENCE = "SELECT name FROM sqlite_master WHERE type='table' AND name=?;";

    /**
     * Projection order matters: createPoiStatusFromCursor reads columns 0, 1 and 2 as id, last
     * update and flag, and updateAllInTransaction binds values in POI_COLUMN_NAMES order.
     */
    public static final String[] POI_COLUMN_NAMES = new String[]{POI_ID, POI_LAST_UPDATED, POI_OUTADED};
    public static final String[] PATH_COLUMN_NAMES = new String[]{PATH_ID, PATH_LAST_UPDATED, PATH_OUTADED, PATH_USER_ID, PATH_FAVOURITE, PATH_VOTED, PATH_LEONARDO, PATH_PATH_TYPE, PATH_IMAGE_NAME};
    public static final String[] NAVIGLIO_COLUMN_NAMES = new String[]{BaseColumns._ID, NAVIGLIO_PATH_ID, NAVIGLIO_NAVIGLIO};
    public static final String[] USER_COLUMN_NAMES = new String[]{BaseColumns._ID, USER_ID, USER_THUMB_URL, USER_FULL_NAME, USER_JOB};
    public static final String[] IMAGE_COLUMN_NAMES = new String[]{BaseColumns._ID, IMAGE_ID, IMAGE_USER_ID, IMAGE_POI_ID, IMAGE_BASE_URL, IMAGE_THUMB_NAME, IMAGE_FULL_NAME};
    public static final String[] TRANSLATION_COLUMN_NAMES = new String[]{BaseColumns._ID, TRANSLATION_ITEM_ID, TRANSLATION_LANG, TRANSLATION_TITLE, TRANSLATION_DESCRIPTION};
    /**
     * These are the same names as POI_ID and POI_LAST_UPDATED. The id readers and the MAX query
     * use them for both table kinds.
     */
    public static final String COLUMN_POI_ID = "poiId";
    public static final String COLUMN_LAST_UPDATED = "lastUpdated";

    /**
     * The process-wide instance, set by the first getInstance call.
     */
    private static DBProvider dbProvider = null;
    /**
     * Stores the new pair and makes sure both status tables for it exist. The CREATE statements
     * use IF NOT EXISTS, so a pair seen before keeps its rows.
     */
    private UserChangeListener userChangeListener = new UserChangeListener() {
        @Override
        public void onUserChange(String language, String userId) {
            DBProvider.this.userId = userId;
            DBProvider.this.language = language;
            createPoiTable(language, userId);
            createPathTable(language, userId);
        }
    };

    public UserChangeListener getUserChangeListener() {
        return userChangeListener;
    }

    public void setLang(String language) {
    }

    /**
     * Same effect as the user listener: it replaces the stored pair and creates both localized
     * tables if they are absent.
     */
    private LanguageChangeListener languageChangeListener = new LanguageChangeListener() {

        @Override
        public void onLanguageChange(String language, String userId) {
            DBProvider.this.language = language;
            DBProvider.this.userId = userId;
            createPoiTable(language, userId);
            createPathTable(language, userId);
        }
    };

    public LanguageChangeListener getLanguageChangeListener() {
        return languageChangeListener;
    }

    private NavigliOpenHelper navigliOpenHelper = null;

    private DBProvider(Context context) {

        navigliOpenHelper = new NavigliOpenHelper(context);
    }

    /**
     * The first call builds the instance from its context; later calls return that same instance
     * and ignore the context they pass.
     */
    public static DBProvider getInstance(Context context) {

        if (dbProvider == null) {

            dbProvider = new DBProvider(context);

        }

        return dbProvider;
    }

    /**
     * Turns an IOException from the helper into false after logging it.
     */
    public boolean createDB() {

        boolean success;

        try {

            navigliOpenHelper.createDataBase();

            success = true;

        } catch (IOException ex) {

            Log.e(TAG, ex.getMessage());

            success = false;
        }

        return success;
    }

    /**
     * Any exception from the helper's open call is logged and reported as false.
     */
    public boolean openDB(AccessMode accessMode) {

        boolean success;

        try {

            switch (accessMode) {

                case OPEN_READONLY:
                    navigliOpenHelper.openReadOnlyDataBase();
                    break;

                case OPEN_READWRITE:
                default:
                    navigliOpenHelper.openDataBase();
                    break;
            }

            success = true;

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());

            success = false;
        }

        return success;
    }

    public boolean closeDB() {

        boolean success;

        try {

            navigliOpenHelper.closeDataBase();

            success = true;

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());

            success = false;
        }

        return success;
    }

    /**
     * If the fetched handle is not open, this calls openDB in the same mode and returns null only
     * when that fails. Otherwise it returns the handle fetched first. Most callers here treat null
     * as "database unavailable".
     */
    public SQLiteDatabase getDB(AccessMode accessMode) {

        SQLiteDatabase sqLiteDatabase;

        switch (accessMode) {

            case OPEN_READONLY:
                sqLiteDatabase = navigliOpenHelper.getReadableDatabase();
                break;

            case OPEN_READWRITE:
            default:
                sqLiteDatabase = navigliOpenHelper.getWritableDatabase();
                break;
        }

        if (!sqLiteDatabase.isOpen()) {

            if (!openDB(accessMode)) {

                sqLiteDatabase = null;
            }
        }

        return sqLiteDatabase;
    }

    /**
     * An id that Long.parseLong rejects, such as "12a" or null, is logged and gives null instead
     * of an exception.
     */
    public PoiStatus getPoiStatus(String poiId, String language, String userId) {

        PoiStatus poiStatus = null;

        try {

            long poiIdAsLong = Long.parseLong(poiId);

            poiStatus = getPoiStatus(poiIdAsLong, language, userId);

        } catch (NumberFormatException ex) {

            ex.printStackTrace();
        }

        return poiStatus;

    }

    /**
     * Same parsing rule as the POI overload: an unparsable id gives null.
     */
    public PoiStatus getPathStatus(String pathId, String language, String userId) {

        PoiStatus poiStatus = null;

        try {

            long pathIdAsLong = Long.parseLong(pathId);

            poiStatus = getPathStatus(pathIdAsLong, language, userId);

        } catch (NumberFormatException ex) {

            ex.printStackTrace();
        }

        return poiStatus;

    }



    /**
     * PATH_COLUMN_NAMES starts with the three columns that createPoiStatusFromCursor expects, so a
     * path row maps to the same PoiStatus type.
     */
    public PoiStatus getPathStatus(long pathId, String language, String userId) {

        return getStatus(pathId, getLocalizedPathTableName(language, userId), POI_ID, PATH_COLUMN_NAMES);
    }

    public PoiStatus getPoiStatus(long poiId, String language, String userId) {

        return getStatus(poiId, getLocalizedPoiTableName(language, userId), POI_ID, POI_COLUMN_NAMES);
    }

    /**
     * Returns null when the database is unavailable, when the table lookup throws or finds no
     * table, or when no row matches. If several rows match, only the first is used.
     */
    private PoiStatus getStatus(long poiId, String tableName, String idColumn, String[] columnNames) {

        PoiStatus poiStatus = null;

        SQLiteDatabase sqLiteDatabase = getDB(AccessMode.OPEN_READONLY);

        if (sqLiteDatabase == null) {

            return null;
        }

        Cursor tableExistenceCheckCursor = null;

        try {

            // The existence check comes first because querying a table that was never created
            // throws an SQLite exception instead of returning no rows.
            tableExistenceCheckCursor = sqLiteDatabase.rawQuery(QUERY_CHECK_EXISTENCE, new String[]{tableName});

            // A lookup with no row means the table does not exist yet.
            if (tableExistenceCheckCursor == null || tableExistenceCheckCursor.getCount() == 0) {

                return null;
            }

        } catch (Throwable ex) {

            return null;
        } finally {

            if (tableExistenceCheckCursor != null) {

                tableExistenceCheckCursor.close();
            }
        }

        Cursor cursor = null;
        // The id is bound as text and compared against the integer column.
        String selection = idColumn + "=?";
        String[] selectionArgs = new String[]{String.valueOf(poiId)};

        try {

            cursor = sqLiteDatabase.query(tableName, columnNames, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst() == true) {

                poiStatus = createPoiStatusFromCursor(cursor);
            }

        } finally {

            if (cursor != null) {

                cursor.close();
            }

        }

        return poiStatus;
    }


    /**
     * Returns null when the database or the localized POI table is unavailable, an empty list for
     * an empty table, and otherwise one PoiStatus per row.
     */
    public List<PoiStatus> selectPois(String language, String userId) {

        List<PoiStatus> pois = null;

        SQLiteDatabase sqLiteDatabase = getDB(AccessMode.OPEN_READONLY);

        if (sqLiteDatabase == null) {

            return pois;
        }

        Cursor tableExistenceCheckCursor = null;

        try {

            tableExistenceCheckCursor = sqLiteDatabase.rawQuery(QUERY_CHECK_EXISTENCE, new String[]{ getLocalizedPoiTableName(language, userId)});

            if (tableExistenceCheckCursor == null || tableExistenceCheckCursor.getCount() == 0) {

                return pois;
            }

        } catch (Throwable ex) {

            return pois;
        } finally {

            if (tableExistenceCheckCursor != null) {

                tableExistenceCheckCursor.close();
            }
        }

        Cursor cursor = null;

        try {

            // No selection is given, so every row of the table is read.
            cursor = sqLiteDatabase.query(getLocalizedPoiTableName(language, userId), POI_COLUMN_NAMES, null, null, null, null, null);

            pois = getPoiStatusList(cursor);

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        return pois;
    }

    /**
     * Like getPoiIds, but yields the ids as decimal strings (42 becomes "42") and logs each one.
     */
    public List<String> selectPoiIds(String language, String userId) {

        List<String> poisIds = null;

        SQLiteDatabase sqLiteDatabase = getDB(AccessMode.OPEN_READONLY);

        if (sqLiteDatabase == null) {

            return poisIds;
        }

        Cursor tableExistenceCheckCursor = null;

        try {

            tableExistenceCheckCursor = sqLiteDatabase.rawQuery(QUERY_CHECK_EXISTENCE, new String[]{getLocalizedPoiTableName(language, userId)});

            // Only a null cursor stops here; an empty lookup does not. For a missing table the
            // query below throws, and the catch returns poisIds, which is still null.
            if (tableExistenceCheckCursor == null) {

                return poisIds;
            }

        } catch (Throwable ex) {

            return poisIds;
        }

        tableExistenceCheckCursor.close();

        Cursor cursor = null;

        try {

            String[] projection = new String[]{COLUMN_POI_ID};

            cursor = sqLiteDatabase.query(getLocalizedPoiTableName(language, userId), projection, null, null, null, null, null);

            if (cursor == null) {

                return poisIds;
            }

            // The list is created only after the query returns a cursor, so null means failure and
            // an empty list means an empty table.
            poisIds = new ArrayList<String>();

            if (cursor.moveToFirst() == false) {

                return poisIds;
            }

            do {

                String poiId = String.valueOf(cursor.getLong(0));

                Log.d(TAG, "getPoiIds: " + poiId);

                poisIds.add(poiId);

            } while (cursor.moveToNext() == true);

        } catch (Exception ex) {

            // the ids read so far are returned

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        return poisIds;
    }

    /**
     * Both id readers use COLUMN_POI_ID because the path table keys its rows by the same poiId
     * column.
     */
    public List<Long> getPoiIds(String language, String userId) {

        return getIds(getLocalizedPoiTableName(language, userId), COLUMN_POI_ID);
    }

    public List<Long> getPathIds(String language, String userId) {

        return getIds(getLocalizedPathTableName(language, userId), COLUMN_POI_ID);
    }


    /**
     * Returns -1 when no database is available or the table is empty. Other SQLite errors thrown
     * while compiling the statement are not caught here.
     */
    public long getPoisLastUpdate(String language, String userId) {

        long lastUpdate = -1;

        try {

            // The value is SELECT MAX(lastUpdated) on the localized table; both an unavailable
            // database and a NULL result arrive here as SQLiteDoneException.
            lastUpdate = getMaxColumnData(getLocalizedPoiTableName(language, userId), COLUMN_LAST_UPDATED);

        } catch (SQLiteDoneException ex) {

            // no data: -1 is returned
        }

        return lastUpdate;
    }

    /**
     * The statement is CREATE TABLE IF NOT EXISTS, so a repeat call for the same language and user
     * changes nothing.
     */
    public void createPoiTable(String language, String userId) {
        SQLiteDatabase sqLiteDatabase = getDB(AccessMode.OPEN_READWRITE);
        sqLiteDatabase.execSQL(getLocalizedPoiTableCreationQuery(language, userId));
    }

    public void createPathTable(String language, String userId) {
        SQLiteDatabase sqLiteDatabase = getDB(AccessMode.OPEN_READWRITE);
        sqLiteDatabase.execSQL(getLocalizedPathTableCreationQuery(language, userId));
    }

    /**
     * Path and POI rows are written by the same insertStatus; only the target table name differs.
     */
    public long insertPathStatus(PoiStatus poiStatus, String language, String userId) {

        return insertStatus(poiStatus, getLocalizedPathTableName(language, userId));
    }

    public long insertPoiStatus(PoiStatus poiStatus, String language, String userId) {

        return insertStatus(poiStatus, getLocalizedPoiTableName(language, userId));
    }

    /**
     * Returns the new row id, or -1 for a null status, an unavailable database, or a failed insert
     * such as a duplicate poiId. SQLiteDatabase.insert reports such failures as -1 rather than
     * throwing.
     */
    public long insertStatus(PoiStatus poiStatus, String tableName) {

        long result = -1;

        if (poiStatus == null) {

            return result;
        }

        SQLiteDatabase sqLiteDatabase = getDB(AccessMode.OPEN_READWRITE);

        if (sqLiteDatabase != null) {

            ContentValues contentValues = getPoiStatusContentValues(poiStatus);

            result = sqLiteDatabase.insert(tableName, null, contentValues);
        }

        return result;
    }

    /**
     * POI_ID is passed as the id column because PATH_ID names the same column.
     */
    public long updatePathStatus(PoiStatus poiStatus, String language, String userId) {

        return updateStatus(poiStatus, getLocalizedPathTableName(language, userId), POI_ID);
    }


    public long updatePoiStatus(PoiStatus poiStatus, String language, String userId) {

        return updateStatus(poiStatus, getLocalizedPoiTableName(language, userId), POI_ID);
    }

    /**
     * Acts as an upsert: it looks the id up and inserts when nothing is found, otherwise it
     * overwrites the three status columns. The result is a row id (or -1) from the insert branch,
     * or the count of updated rows from the update branch.
     */
    public long updateStatus(PoiStatus poiStatus, String tableName, String idColumn) {


        long result = -1;

        if (poiStatus == null) {

            return result;
        }

        SQLiteDatabase sqLiteDatabase = getDB(AccessMode.OPEN_READWRITE);

        if (sqLiteDatabase != null) {

            // POI_COLUMN_NAMES works for both table kinds because only the first three columns are
            // read. A missing table also yields null here, and the insert that follows then
            // returns -1.
            PoiStatus poiStatusInDB = getStatus(poiStatus.getPoiId(), tableName, idColumn, POI_COLUMN_NAMES);

            if (poiStatusInDB == null) {

                result = insertStatus(poiStatus, tableName);

            } else {

                String selection = idColumn + "=?";

                String[] selectionArgs = new String[]{String.valueOf(poiStatus.getPoiId())};

                ContentValues contentValues = getPoiStatusContentValues(poiStatus);

                result = sqLiteDatabase.update(tableName, contentValues, selection, selectionArgs);
            }
        }

        return result;

    }

    /**
     * Negative ids return -1 without touching the database. Otherwise the result is the number of
     * rows removed, which is 0 when the id is absent.
     */
    public int deletePoiStatus(long poiId, String language, String userId) {

        int result = -1;

        if (poiId < 0) {

            return result;
        }

        SQLiteDatabase sqLiteDatabase = getDB(AccessMode.OPEN_READWRITE);

        if (sqLiteDatabase != null) {

            String selection = POI_ID + "=?";

            String[] selectionArgs = new String[]{String.valueOf(poiId)};

            result = sqLiteDatabase.delete(getLocalizedPoiTableName(language, userId), selection, selectionArgs);
        }

        return result;
    }

    private String getLocalizedPoiTableName(String language, String userId) {
        return getLocalizedTableName(DBProvider.POI_TABLE_NAME, language, userId);
    }

    private String getLocalizedPathTableName(String language, String userId) {
        return getLocalizedTableName(DBProvider.PATH_TABLE_NAME, language, userId);
    }

    /**
     * For example, POI with "en" and "42" gives POI_en_42; a null or empty user id drops the
     * suffix and gives POI_en. The result is concatenated into SQL and schema lookups, not bound.
     */
    private String getLocalizedTableName(String tableName, String language, String userId) {
        String localizedTableName = tableName + "_" + language;
        if (!Utils.isNullOrEmpty(userId))
            localizedTableName += "_" + userId;
        return localizedTableName;
    }

    private String getLocalizedPoiTableCreationQuery(String language, String userId) {
        return getLocalizedTableCreationQuery(POI_TABLE_CREATION_QUERY, getLocalizedPoiTableName(language, userId));
    }

    private String getLocalizedPathTableCreationQuery(String language, String userId) {
        return getLocalizedTableCreationQuery(PATH_TABLE_CREATION_QUERY, getLocalizedPathTableName(language, userId));
    }

    /**
     * Replaces the single %s in the template with the table name.
     */
    private String getLocalizedTableCreationQuery(String tabelCreationQuery, String tableName) {
        return String.format(tabelCreationQuery, tableName);
    }

    /**
     * The flag is stored as 1 or 0, and createPoiStatusFromCursor reads any nonzero value back as
     * true.
     */
    private ContentValues getPoiStatusContentValues(PoiStatus poiStatus) {

        ContentValues contentValues = new ContentValues();

        contentValues.put(POI_ID, poiStatus.getPoiId());
        contentValues.put(POI_LAST_UPDATED, poiStatus.getLastUpdated());
        contentValues.put(POI_OUTADED, (poiStatus.isOutdated() ? 1 : 0));

        return contentValues;
    }

    /**
     * Returns null for a null cursor and an empty list when there are no rows. The caller keeps
     * ownership of the cursor and closes it.
     */
    private List<PoiStatus> getPoiStatusList(Cursor cursor) {

        if (cursor == null) {

            return null;
        }

        List<PoiStatus> list = new ArrayList<PoiStatus>();

        if (cursor.moveToFirst() == false) {

            return list;
        }

        do {

            PoiStatus item = createPoiStatusFromCursor(cursor);
            Log.d(TAG, "getPoiStatusList: " + item.getPoiId() + "; " + item.getLastUpdated() + "; " + item.isOutdated());

            list.add(item);

        } while (cursor.moveToNext() == true);

        return list;
    }

    /**
     * Returns null when the database, the table or the cursor is unavailable, an empty list for an
     * empty table, and otherwise the first projected column of each row as a long.
     */
    public List<Long> getIds(String tableName, String idColumnName) {
        SQLiteDatabase sqLiteDatabase = getDB(AccessMode.OPEN_READONLY);

        if (sqLiteDatabase == null) {

            return null;
        }

        Cursor tableExistenceCheckCursor = null;

        try {

            tableExistenceCheckCursor = sqLiteDatabase.rawQuery(QUERY_CHECK_EXISTENCE, new String[]{tableName});

            if (tableExistenceCheckCursor == null || tableExistenceCheckCursor.getCount() == 0) {

                return null;
            }

        } catch (Throwable ex) {

            return null;
        } finally {

            if (tableExistenceCheckCursor != null) {

                tableExistenceCheckCursor.close();
            }
        }

        Cursor cursor = null;

        try {

            String[] projection = new String[]{idColumnName};

            cursor = sqLiteDatabase.query(tableName, projection, null, null, null, null, null);

            if (cursor == null) {

                return null;
            }

            List<Long> ids = new ArrayList<Long>();

            if (cursor.moveToFirst() == false) {

                return ids;
            }

            do {

                long poiId = cursor.getLong(0);

                ids.add(poiId);

            } while (cursor.moveToNext() == true);

            return ids;

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }
    }

    /**
     * Throws SQLiteDoneException both when no database is available and when the table has no
     * rows.
     */
    private long getMaxColumnData(String tableName, String columnName) throws SQLiteDoneException {

        return getAggregateFunctionColumnData(tableName, columnName, "MAX");
    }

    /**
     * Builds a query such as SELECT MAX(lastUpdated) FROM POI_en_42 by concatenation, because
     * SQLite parameters cannot stand for table or column names.
     */
    private long getAggregateFunctionColumnData(String tableName, String columnName, String aggregateFunction) throws SQLiteDoneException {

        SQLiteDatabase sqLiteDatabase = getDB(AccessMode.OPEN_READONLY);

        if (sqLiteDatabase == null) {

            // An unavailable database is signalled with the same exception as an empty result, so
            // callers treat both as no data.
            throw new SQLiteDoneException();
        }

        SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement("SELECT " + aggregateFunction + "(" + columnName + ") FROM " + tableName);

        try {

            // An empty table gives NULL, which is "no data" too.
            String value = sqLiteStatement.simpleQueryForString();

            if (value == null) {

                throw new SQLiteDoneException();
            }

            // The aggregate is returned as text and parsed back into a long.
            return Long.parseLong(value);

        } finally {

            // Closing in finally releases the compiled statement whether the query returns a value
            // or throws.
            sqLiteStatement.close();
        }
    }

    /**
     * Precondition: the cursor sits on a row whose columns 0, 1 and 2 are id, last update and
     * flag, in the order of POI_COLUMN_NAMES and PATH_COLUMN_NAMES. The cursor is not moved.
     */
    public PoiStatus createPoiStatusFromCursor(Cursor cursor) {

        int columnIndex = 0;

        PoiStatus poiStatus = new PoiStatus();
        poiStatus.setPoiId(cursor.getLong(columnIndex++));
        poiStatus.setLastUpdated(cursor.getLong(columnIndex++));
        poiStatus.setOutdated((cursor.getInt(columnIndex++) != 0));

        return poiStatus;
    }

    /**
     * Merges a batch of statuses into the localized POI table in one transaction. Returns the
     * number of rows written, 0 for a null or empty array, or -1 when an SQLException aborts the
     * batch.
     */
    public long updateAllInTransaction(PoiStatus[] poiArray, String language, String userId) {

        if (poiArray == null || poiArray.length == 0) {

            return 0;
        }

        long rowsCounter = 0;

        int columnCount = POI_COLUMN_NAMES.length;

        // Builds "poiId,lastUpdated,outdated" and "?,?,?" from POI_COLUMN_NAMES, with commas
        // between entries only.
        StringBuilder columns = new StringBuilder();
        StringBuilder bindings = new StringBuilder();

        for (int i = 0; i < columnCount; i++) {

            columns.append(POI_COLUMN_NAMES[i]);
            bindings.append("?");

            if (i < columnCount - 1) {

                columns.append(",");
                bindings.append(",");
            }
        }

        // INSERT OR REPLACE overwrites an existing row with the same poiId instead of failing on
        // the primary key.
        String orReplaceInsertQuery = "INSERT OR REPLACE INTO " + getLocalizedPoiTableName(language, userId) + " (" + columns.toString() + ") VALUES (" + bindings.toString() + ")";

        SQLiteDatabase sqLiteDatabase = getDB(AccessMode.OPEN_READWRITE);
        String poiTableCreationQuery = getLocalizedPoiTableCreationQuery(language, userId);
        // The table is created first so that selectPois finds it and the prepared insert compiles.
        sqLiteDatabase.execSQL(poiTableCreationQuery);

        // Existing rows are read before the transaction and indexed by id, so each incoming item
        // is compared with the stored state by one map lookup.
        List<PoiStatus> poiStatusList = selectPois(language, userId);

        Map<Long, PoiStatus> poiStatusMap = new HashMap<>();
        if (poiStatusList != null) {

            for (int i = 0; i < poiStatusList.size(); i++) {

                PoiStatus poiStatus = poiStatusList.get(i);

                poiStatusMap.put(poiStatus.getPoiId(), poiStatus);
            }
        }

        SQLiteStatement statement = null;

        try {

            sqLiteDatabase.beginTransaction();

            statement = sqLiteDatabase.compileStatement(orReplaceInsertQuery);

            for (int i = 0; i < poiArray.length; i++) {

                PoiStatus poi = poiArray[i];

                if (poi == null) {

                    continue;
                }

                PoiStatus poiStatus = poiStatusMap.get(poi.getPoiId());

                // A row is written only when its id is new or its timestamp is newer. For example,
                // with 100 stored, an incoming 150 is written and an incoming 100 or 90 is
                // skipped. Duplicate ids in the array are each compared with the state before the
                // batch, not with each other.
                if (poiStatus == null || poiStatus.getLastUpdated() < poi.getLastUpdated()) {

                    // A new id is written as not outdated, and replacing an older stored row marks
                    // it outdated. This changes the caller's object in the array.
                    poi.setOutdated(poiStatus != null);

                    ContentValues contentValues = getPoiStatusContentValues(poi);

                    if (contentValues != null) {

                        // Values are bound as strings in POI_COLUMN_NAMES order at index j + 1
                        // because SQLite bindings start at 1. The INTEGER and NUMERIC column
                        // affinities store such digit strings as numbers.
                        for (int j = 0; j < contentValues.size(); j++) {

                            String value = contentValues.getAsString(POI_COLUMN_NAMES[j]);

                            statement.bindString(j + 1, value);
                        }

                        statement.execute();
                        // Clearing the bindings lets the same compiled statement be reused for the
                        // next item.
                        statement.clearBindings();
                        rowsCounter++;

                        Log.d(TAG, "updateAllInTransaction: " + getLocalizedPoiTableCreationQuery(language, userId) + " " + i);
                    }
                }
            }

            // Reached only after the whole loop. If an SQLException escapes first, endTransaction
            // rolls back every row of the batch and the method returns -1.
            sqLiteDatabase.setTransactionSuccessful();


        } catch (SQLException ex) {

            ex.printStackTrace();

            rowsCounter = -1;
        } finally {

            if (statement != null) {

                statement.close();
            }

            // Runs on every path and either commits or rolls back, depending on whether
            // setTransactionSuccessful was reached.
            sqLiteDatabase.endTransaction();
        }

        return rowsCounter;
    }
}
