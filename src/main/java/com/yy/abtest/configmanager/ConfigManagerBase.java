/*
 * get runs a request on ProtoThreadPool and passes the returned string to the abstract
 * onGetConfigRes. If the HTTP client throws, it instead tells the client that this table's fetch
 * ended with STATE3_REQUEST_FAIL; notifyABTestClient reports NORMAL. init and saveConfigToDB move
 * the map to and from SQLite under one shared lock. init builds a new map and assigns it whole, so
 * getExperiment never sees init's map half-filled.
 */
package com.yy.abtest.configmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.yy.abtest.StateCode;
import com.yy.abtest.config.ExptConfig;
import com.yy.abtest.core.YYABTestClient;
import com.yy.abtest.utils.ProtoThreadPool;
import com.yy.abtest.utils.YYSDKLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches one kind of config, keeps it in memory and caches it in the table named tableName of
 * the library's database.
 */
public abstract class ConfigManagerBase {
    private static final String TAG = ConfigManagerBase.class.getSimpleName();
    private static final String DB_NAME = "yyabtest.db";
    /**
     * Static, so both managers' reads and writes of the one database file run one at a time.
     */
    private static final Object dbLock = new Object();

    protected YYABTestClient client;
    /**
     * volatile so a map assigned on one thread is seen by getExperiment on others.
     */
    protected volatile Map<String, ExptConfig> mExptConfigBase = new HashMap<String, ExptConfig>();
    private final String mTableName;
    private final SQLiteOpenHelper mDbHelper;

    public ConfigManagerBase(YYABTestClient abTestClient, String tableName) {
        client = abTestClient;
        mTableName = tableName;
        // Version 1 with an empty onUpgrade; whichever manager first opens the file runs onCreate,
        // which makes both tables, so the other finds its table ready.
        mDbHelper = new SQLiteOpenHelper(abTestClient.getContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : new String[]{ExptConfigManager.tableName, ExptLayerConfigManager.tableName}) {
                    db.execSQL("CREATE TABLE " + table + " (key TEXT PRIMARY KEY, value TEXT, groupValue TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Runs on the pool thread with the string the HTTP client returned.
     */
    protected abstract void onGetConfigRes(String data);

    /**
     * Loads the configs saved by the last fetch, so they are served before this one ends.
     */
    public void init() {
        Map<String, ExptConfig> configs = new HashMap<String, ExptConfig>();
        synchronized (dbLock) {
            // If a step throws, for example on a groupValue that is not JSON, the rows read before
            // it stay in configs and later rows are skipped; try-with-resources still closes the
            // cursor.
            try (Cursor cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT key, value, groupValue FROM " + mTableName, null)) {
                while (cursor.moveToNext()) {
                    String groupValue = cursor.getString(2);
                    configs.put(cursor.getString(0), new ExptConfig(cursor.getString(0), cursor.getString(1),
                            groupValue == null ? null : new JSONObject(groupValue)));
                }
            } catch (Exception e) {
                YYSDKLog.error(TAG + ", init " + mTableName + " error: " + e.getMessage());
            }
            mDbHelper.close();
        }
        YYSDKLog.info(TAG + ", init " + mTableName + " configs size=" + configs.size());
        // Assigned even when the read failed, so an error on the first row leaves an empty map in
        // place of the old one.
        mExptConfigBase = configs;
    }

    public ExptConfig getExperiment(String key) {
        return mExptConfigBase.get(key);
    }

    protected String getUrlWithQueryString(String url, Map<String, String> params) {
        StringBuilder builder = new StringBuilder(url);
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.append(separator).append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
            separator = '&';
        }
        return builder.toString();
    }

    /**
     * Runs the request in the background; a failure leaves the configs as they were.
     */
    protected void get(final String url) {
        // The caller returns at once; onGetConfigRes is skipped when the client throws.
        ProtoThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                String data;
                try {
                    data = client.getHttpClient().get(url);
                } catch (Exception e) {
                    YYSDKLog.error(TAG + ", get " + mTableName + " error: " + e);
                    // Reports this table's fetch as failed; the map and the saved rows stay as
                    // they were.
                    client.setHttpConfigEnd(mTableName, StateCode.STATE3_REQUEST_FAIL.ordinal());
                    return;
                }
                onGetConfigRes(data);
            }
        });
    }

    protected void notifyABTestClient(String tableName) {
        client.setHttpConfigEnd(tableName, StateCode.NORMAL.ordinal());
    }

    /**
     * Deletes every row and inserts one per config inside a single transaction; if anything
     * throws, endTransaction runs without setTransactionSuccessful and the old rows come back. An
     * empty map leaves the table empty.
     */
    protected void saveConfigToDB(Map<String, ExptConfig> configs) {
        synchronized (dbLock) {
            try {
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    db.delete(mTableName, null, null);
                    for (ExptConfig config : configs.values()) {
                        ContentValues values = new ContentValues();
                        values.put("key", config.key);
                        values.put("value", config.value);
                        // Stored as JSON text, which init parses back; null for plain configs.
                        values.put("groupValue", config.groupValue == null ? null : config.groupValue.toString());
                        db.insert(mTableName, null, values);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                YYSDKLog.error(TAG + ", saveConfigToDB " + mTableName + " error: " + e.getMessage());
            }
            mDbHelper.close();
        }
    }
}
