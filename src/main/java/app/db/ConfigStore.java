/*
 * A SQLite-backed singleton holding three tables. The host table is keyed by an autoincrement id
 * and filtered by kind; the other two each hold mapping ids. Every public method is synchronized
 * on the one instance, so calls from different threads run one at a time. A mid leaves add_mid
 * only through deleteAddMid, which queues it in del_mid. It leaves del_mid only through
 * deleteDelMid. clear empties all three tables, while clearDevices empties only the hosts.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.raltazo.acebell.bean.HostDevBean;

import java.util.ArrayList;

/**
 * Local cache of the account's hosts (shown at start before the backend answers) and of the old
 * push-mapping ids: "add" mids the app created, "del" mids whose deletion the server has not
 * confirmed yet (sent again on every device list load).
 */
public class ConfigStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "acebell_config.db";
    private static final int DB_VERSION = 1;

    private static final String T_HOST = "host";
    private static final String T_ADD_MID = "add_mid";
    private static final String T_DEL_MID = "del_mid";

    /**
     * One helper per process, so every caller shares a single database connection.
     */
    private static ConfigStore instance;

    public static synchronized ConfigStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton never holds an activity.
            instance = new ConfigStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private ConfigStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T_HOST + " (id INTEGER PRIMARY KEY AUTOINCREMENT, dev_type TEXT, name TEXT, "
                + "pw TEXT, did TEXT NOT NULL, kind INTEGER NOT NULL DEFAULT 0, is_share TEXT)");
        db.execSQL("CREATE TABLE " + T_ADD_MID + " (mid TEXT PRIMARY KEY, did TEXT)");
        db.execSQL("CREATE TABLE " + T_DEL_MID + " (mid TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all three tables with their rows; nothing is migrated, so
        // raising DB_VERSION wipes the cache.
        db.execSQL("DROP TABLE IF EXISTS " + T_HOST);
        db.execSQL("DROP TABLE IF EXISTS " + T_ADD_MID);
        db.execSQL("DROP TABLE IF EXISTS " + T_DEL_MID);
        onCreate(db);
    }

    // ------------------------------------------------------------------ hosts

    /** Adds a host; returns its row id (-1 on failure). kind 0 = host of the device list. */
    public synchronized long insertHost(String devType, String name, String pw, String did, int kind, String isShare) {
        ContentValues values = new ContentValues();
        values.put("dev_type", devType);
        values.put("name", name);
        values.put("pw", pw);
        values.put("did", did);
        values.put("kind", kind);
        values.put("is_share", isShare);
        // A failed insert returns -1 rather than throwing. Because did is NOT NULL, a null did
        // gives -1.
        return getWritableDatabase().insert(T_HOST, null, values);
    }

    /** Hosts of one kind, oldest first. */
    public synchronized ArrayList<HostDevBean> getDevices(int kind) {
        ArrayList<HostDevBean> list = new ArrayList<>();
        // The column order here must match the indexes 0 to 5 read below.
        Cursor c = getReadableDatabase().query(T_HOST, new String[]{"id", "did", "pw", "name", "dev_type", "is_share"},
                "kind = ?", new String[]{String.valueOf(kind)}, null, null, "id ASC");
        try {
            while (c.moveToNext()) {
                list.add(new HostDevBean(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        Boolean.parseBoolean(c.getString(5))));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized int updatePassword(String pw, int id) {
        return updateColumn("pw", pw, id);
    }

    public synchronized int updateName(String name, int id) {
        return updateColumn("name", name, id);
    }

    public synchronized int updateShareFlag(String isShare, int id) {
        return updateColumn("is_share", isShare, id);
    }

    private int updateColumn(String column, String value, int id) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Returns the number of rows changed, so 0 when no host has that id.
        return getWritableDatabase().update(T_HOST, values, "id = ?", new String[]{String.valueOf(id)});
    }

    public synchronized int deleteDevice(int id) {
        return getWritableDatabase().delete(T_HOST, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Forgets every host (the account has none left, or its login is no longer valid). */
    public synchronized int clearDevices() {
        // Leaves both mid tables untouched, unlike clear.
        return getWritableDatabase().delete(T_HOST, null, null);
    }

    /** Logout: forgets the hosts and the mapping ids of the account. */
    public synchronized void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(T_HOST, null, null);
        db.delete(T_ADD_MID, null, null);
        db.delete(T_DEL_MID, null, null);
    }

    // ------------------------------------------------------------------ push mapping ids

    /** Records a mapping the backend created for a device. */
    public synchronized long insertAddMid(String mid, String did) {
        ContentValues values = new ContentValues();
        values.put("mid", mid);
        values.put("did", did);
        // On a repeated mid, REPLACE overwrites the stored did instead of failing.
        return getWritableDatabase().insertWithOnConflict(T_ADD_MID, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A mapping is being deleted on the server: it leaves the "add" list and waits in the "del" list
     * until the server confirms (deleteDelMid). Returns the number of "add" rows removed.
     */
    public synchronized long deleteAddMid(String mid) {
        SQLiteDatabase db = getWritableDatabase();
        // removed is 0 when the mid was never in the add list, yet the mid is still queued below.
        int removed = db.delete(T_ADD_MID, "mid = ?", new String[]{mid});
        ContentValues values = new ContentValues();
        values.put("mid", mid);
        // IGNORE keeps a single row per mid, so deleting the same mid twice queues it only once.
        db.insertWithOnConflict(T_DEL_MID, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        Log.i("aaaa", "mid " + mid + " waits for deletion");
        return removed;
    }

    /** Mapping ids whose deletion the server has not confirmed yet. */
    public synchronized ArrayList<String> getDelMids() {
        ArrayList<String> mids = new ArrayList<>();
        Cursor c = getReadableDatabase().query(T_DEL_MID, new String[]{"mid"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                mids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return mids;
    }

    /** The server confirmed the deletion of a mapping. */
    public synchronized long deleteDelMid(int mid) {
        // The int is turned into text to match the stored value: 42 matches "42" but not a stored
        // "042".
        return getWritableDatabase().delete(T_DEL_MID, "mid = ?", new String[]{String.valueOf(mid)});
    }
}
