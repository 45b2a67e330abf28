package com.soldanor.client.android.eventsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite database of stored events, which the LoggingThread worker opens and writes.
 */
class EventDatabase {

    private static final String DATABASE_NAME = "cmcalClientLoggingDB";
    private static final String DATABASE_TABLE = "EVENTSTORE";
    /**
     * Version 18 is the first schema with the checksum column; eventToContentValues writes a
     * checksum only when the opened database reports at least this version.
     */
    private static final int DATABASE_VERSION = 18;
    private static final String KEY_ID = "_id";
    private static final String KEY_TIMESTAMP = "ttimestamp";
    private static final String KEY_BODY = "tvalue";
    private static final String KEY_CHECKSUM = "tchecksum";
    private static final String TAG = "EventStore";
    /**
     * Evaluated once at class load, so changing the log level afterwards does not turn debug
     * logging on or off for this class.
     */
    private static final boolean logEnabled = Log.isLoggable(TAG, Log.DEBUG);
    /**
     * Approximate record count: set from count(*) on open, incremented per successful insert and
     * reduced by deletes; reset to 0 on close.
     */
    private long size = 0;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private int dbVersion;


    synchronized boolean isOpen() {
        return dbHelper != null;
    }


    /**
     * Open database..
     *
     * @param context
     * @return always true
     */
    synchronized boolean open(Context context) {

        if (dbHelper != null) {
            Log.e(TAG, "Already open");
            return true;
        }

        if (logEnabled) {
            Log.d(TAG, "Opening database");
        }
        dbHelper = new DatabaseHelper(context);

        // This call to getWritableDatabase() initializes the dbHelper
        // and creates the database if it doesn't exist
        database = dbHelper.getWritableDatabase();

        // Read after getWritableDatabase(), so any onCreate or onUpgrade has already run and this
        // reflects the schema actually present.
        dbVersion = database.getVersion();

        // limit db size to 1MB
        setMaxSize(1 << 20);
        // 128 cache pages
        setCacheSize(128);

        // initialize size to the current number of records
        Long sz = queryLong("select count(*) from " + DATABASE_TABLE);
        if (sz != null) {
            size = sz.longValue();
            if (logEnabled) {
                Log.d(TAG, "m_size: " + size);
            }
        }

        return true;
    }


    /**
     * Sets the maximum database size in bytes.
     *
     * @param size in bytes
     * @return new maximum database size in bytes
     */
    synchronized long setMaxSize(long size) {
        long newSize = database.setMaximumSize(size);

        if (logEnabled) {
            Log.d(TAG, "DB max size: " + newSize);
        }
        return newSize;
    }


    /**
     * Sets maximum number of cache pages.
     *
     * @param numPages maximum number of cache pages
     */
    synchronized void setCacheSize(int numPages) {
        if (numPages > 0) {
            Cursor cursor = null;
            try {
                long start = System.currentTimeMillis();
                cursor = database.rawQuery("pragma cache_size = " + numPages, null);
                cursor.moveToFirst();
                if (logEnabled) {
                    // This local shadows the size field; the field is not touched here.
                    Long size = queryLong("pragma cache_size");
                    if (size != null) {
                        Log.d(TAG, "numCachePages: " + size + " elapsedMS: " + (System.currentTimeMillis() - start));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }


    /**
     * Query expression that returns a single long.
     *
     * @param query
     * @return the query value; null if failure
     */
    private Long queryLong(String query) {
        Cursor c = null;
        try {
            c = database.rawQuery(query, null);
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } catch (Exception exc) {
            // ignore
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reached both when the query throws and when it returns no rows, so callers cannot tell
        // the two apart.
        return null;
    }


    /**
     * Returns the size field contains an approximate record count. It is
     * maintained by methods inserting and removing records but may not be
     * accurate if the database file has been truncated manually.
     *
     * @return the current database size
     */
    synchronized long getSize() {
        return size;
    }


    /**
     * Close database.
     */
    synchronized void close() {
        if (dbHelper == null) {
            Log.e(TAG, "Already closed");
            return;
        }

        // Only the in-memory count is reset; the rows stay in the file and are counted again on
        // the next open.
        size = 0;

        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }

        if (logEnabled) {
            Log.d(TAG, "Shutdown");
        }
    }


    @Override
    protected void finalize() throws Throwable {
        if (dbHelper != null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "You should always call shutdown() on your Event Store!");
            }
            close();
        }

        super.finalize();
    }


    /**
     * Insert a new event to the database.
     *
     * @param e - the event to insert
     */
    synchronized void insert(Event e) {
        if (e == null) {
            return;
        }
        ContentValues values = eventToContentValues(e);
        if (values == null) {
            return;
        }
        long id = database.insert(DATABASE_TABLE, null, values);
        if (logEnabled) {
            Log.d(TAG, "insert row id: " + id);
        }

        // A negative id means the insert failed, for example when the 1MB limit set in open is
        // reached; the oldest 50 events are dropped to make room before one retry.
        if (id < 0) {
            Log.w(TAG, "Event DB insert failed. Dumping 50 old events and retrying.");
            deleteOldestEvents(50);
            id = database.insert(DATABASE_TABLE, null, values);
            if (logEnabled) {
                Log.d(TAG, "retry insert row id: " + id);
            }
        }

        if (id >= 0) {
            ++size;
        }
        // The event receives the row id even when both attempts failed, so callers see a negative
        // id on failure.
        e.setId(id);
    }


    /**
     * Read events ordered by row id from the database.
     *
     * @param maxToRead the maximum number of records to read; 0 reads no
     *                  events; a negative value reads the full result set
     * @return the list of events read
     */
    synchronized List<Event> readEvents(int maxToRead) {
        List<Event> records = new ArrayList<Event>();

        // A negative maxToRead leaves queryLimit null, which removes the LIMIT clause and reads
        // every row.
        if (maxToRead != 0) {
            String queryLimit = null;
            if (maxToRead > 0) {
                queryLimit = Integer.toString(maxToRead);
            }

            // Ordered by row id so events come back in insertion order; unlike deleteOldestEvents
            // this does not use the timestamp.
            Cursor cursor = database.query(DATABASE_TABLE, null, null, null, null, null, KEY_ID, queryLimit);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Event e = cursorToEvent(cursor);
                        if (e != null) {
                            records.add(e);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            int freeMem = SQLiteDatabase.releaseMemory();
            if (logEnabled) {
                Log.d(TAG, records.size() + " records read. " + freeMem + " RAM bytes freed");
            }
        }
        return records;
    }


    /**
     * Bulk delete.
     *
     * @param ids array of row ids to delete
     */
    synchronized void removeEvents(long[] ids) {
        if (ids == null) {
            return;
        }

        int idsLength = ids.length;
        if (idsLength > 0) {
            // Only the first 500 ids are deleted; any ids beyond that are ignored and remain in
            // the table.
            if (idsLength > 500) {
                Log.w(TAG, "bulk remove too large: " + ids.length);
                idsLength = 500;
            }
            long start = System.currentTimeMillis();
            int numDeleted = 0;
            String[] whereArgs = new String[1]; // reuse the array
            String whereClause = KEY_ID + " = ?";

            // One transaction for all deletes avoids a separate commit for each row.
            database.beginTransaction(); // batch all deletes in one transaction
            for (int i = 0; i < idsLength; i++) {
                whereArgs[0] = Long.toString(ids[i]);
                numDeleted += database.delete(DATABASE_TABLE, whereClause, whereArgs);
            }
            database.setTransactionSuccessful();
            database.endTransaction();

            // Counts only rows actually deleted, so ids that no longer exist do not reduce size.
            size -= numDeleted;

            int freeMem = SQLiteDatabase.releaseMemory();
            if (logEnabled) {
                long elapsedMillis = System.currentTimeMillis() - start;
                Log.d(TAG, numDeleted + " records deleted in " + elapsedMillis + "ms. " + freeMem + " RAM bytes freed");
            }
        }
    }


    /**
     * Delete multiple events at once.
     *
     * @param numEvents the number of events to delete.
     */
    synchronized void deleteOldestEvents(int numEvents) {
        long start = System.currentTimeMillis();

        // Ordered by timestamp, which uses the timestamp index, so the oldest events by time are
        // removed first.
        Cursor cursor = database.query(DATABASE_TABLE, new String[]{KEY_ID}, null, null, null, null, KEY_TIMESTAMP,
                Integer.toString(numEvents));
        try {
            int count = cursor.getCount();
            if (count > 0) {
                int idCol = cursor.getColumnIndex(KEY_ID);

                long[] ids = null;
                int maxSubSetSize = 500;
                // Number of batches of up to 500 ids; for example, count 1200 gives 3 batches of
                // 500, 500 and 200.
                int ops = (count / maxSubSetSize) + 1;

                do {
                    if (count >= maxSubSetSize) {
                        // A full-size array is reused across batches; a shorter tail batch gets an
                        // exact-size array so removeEvents does not see stale ids.
                        if (ids == null || ids.length != maxSubSetSize) {
                            ids = new long[maxSubSetSize];
                        }
                    } else {
                        ids = new long[count];
                    }

                    int cnt = 0;
                    // The cursor starts before the first row, so moveToNext here also reads the
                    // first id.
                    while (cnt < ids.length && cursor.moveToNext()) {
                        ids[cnt++] = cursor.getLong(idCol);
                        --count;
                    }

                    // Each batch has at most 500 ids, which stays within the per-call limit in
                    // removeEvents.
                    removeEvents(ids);
                } while (--ops > 0 && count > 0);
            }
        } finally {
            cursor.close();
        }

        if (logEnabled) {
            Log.d(TAG, "deleteOldestEvents elapsedMS: " + (System.currentTimeMillis() - start));
        }
    }


    /**
     * Flatten an event to an object that can be inserted to the database.
     */
    private ContentValues eventToContentValues(Event e) {

        ContentValues cv = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
        try {
            cv = new ContentValues();
            cv.put(KEY_TIMESTAMP, e.getTimestamp());

            e.writeTo(bos);
            byte[] body = bos.toByteArray();
            cv.put(KEY_BODY, body);

            // Databases that report a version below 18 get no checksum, so their rows are written
            // without one.
            if (DATABASE_VERSION <= dbVersion) {
                long checksum = Checksum.adler32Checksum(body);
                cv.put(KEY_CHECKSUM, checksum);
            }
        } catch (IOException exc) {
            Log.e(TAG, "eventToContentValue serialize exception", exc);
            // A serialization failure yields null, and insert then skips the event.
            cv = null;
        } finally {
            try {
                bos.close();
            } catch (IOException exc) {
            }
        }
        return cv;
    }


    /**
     * Reconstitute an event.
     */
    private static Event cursorToEvent(Cursor cursor) {
        Event e = new Event();

        int colId = cursor.getColumnIndex(KEY_ID);
        long id = cursor.getLong(colId);
        e.setId(id);

        colId = cursor.getColumnIndex(KEY_TIMESTAMP);
        long timestamp = cursor.getLong(colId);
        e.setTimestamp(timestamp);

        // event contents are serialized
        colId = cursor.getColumnIndex(KEY_BODY);
        byte[] body = cursor.getBlob(colId);
        // A row with no body returns an event that has only its id and timestamp.
        if (null == body) {
            return e;
        }

        colId = cursor.getColumnIndex(KEY_CHECKSUM);
        long checksum = 0;
        // getColumnIndex returns -1 when the column is absent; checksum 0 also covers rows written
        // before checksums, so both skip verification.
        if (-1 != colId) {
            checksum = cursor.getLong(colId);
        }
        if (0 != checksum) {
            long calculatedChecksum = Checksum.adler32Checksum(body);
            if (calculatedChecksum != checksum) {
                // A mismatched body is not parsed; the event is returned with only CRC_ERROR
                // status, its id and its timestamp.
                e.resetTo(Event.EntryMarker.CRC_ERROR, true);
                return e;
            }
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(body);
        try {
            e.readFrom(bais);
        } catch (IOException exc) {
            // return the event as read so far
        } finally {
            try {
                bais.close();
            } catch (IOException exc) {
            }
        }
        return e;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion > oldVersion) {
                try {
                    // Any upgrade only adds the checksum column with default 0, so existing rows
                    // keep reading as unchecked.
                    String alterStmt = "alter table " + DATABASE_TABLE + " add column " + KEY_CHECKSUM + " integer default 0";
                    db.execSQL(alterStmt);
                } catch (SQLException exc) {
                    // the column could not be added; create the table instead
                    createTable(db);
                }
            }
        }


        @Override
        public synchronized void close() {
            if (logEnabled) {
                Log.d(TAG, "Closing database");
            }
            // Closes the outer class's database field as well, so after close it no longer holds a
            // closed handle.
            if (database != null) {
                database.close();
                database = null;
            }
            super.close();
        }

        private void createTable(SQLiteDatabase db) {
            // Table and index are created atomically, so a failure leaves neither behind.
            db.beginTransaction();
            try {
                // Create the table.
                String createStmt = "create table " + DATABASE_TABLE + " (" + KEY_ID + " integer primary key autoincrement, " + KEY_TIMESTAMP + " integer, "
                        + KEY_BODY + " blob, " + KEY_CHECKSUM + " integer default 0)";
                db.execSQL(createStmt);

                // Create index on KEY_TIMESTAMP.
                String createIndexStmt = "create index " + DATABASE_TABLE + "_" + KEY_TIMESTAMP + "_idx on " + DATABASE_TABLE + "(" + KEY_TIMESTAMP + ")";
                db.execSQL(createIndexStmt);

                db.setTransactionSuccessful();
                if (logEnabled) {
                    Log.d(TAG, "Database table is created");
                }
            } finally {
                db.endTransaction();
            }
        }

    }

}
