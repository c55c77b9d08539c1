/*
 * Stores upload records in one SQLite table, `uploads` in `media.db`, and exposes them through a
 * ContentProvider under the `com.valvavan.media` authority. Each incoming URI is first mapped to a
 * match code, and getType turns that code into one of three MIME types. query, update and delete
 * pass the URI through buildSelection, which adds the status or id filter for that URI to the
 * caller's selection. After any write that changes rows, notifyUploadChanged tells content
 * observers, asks UploadService to enqueue, and publishes UploadDBUpdatedEvent. The nested helper
 * creates the schema and runs the numbered migrations.
 */
package com.valvavan.skydroid.upload.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.upload.UploadService;
import com.valvavan.skydroid.upload.metadata.MediaType;
import com.valvavan.util.UpLog;

public class UploadProvider extends ContentProvider {

    public static final String DATABASE_NAME = "media.db";
    // Column list without the closing parenthesis; the helper appends it.
    private static final String CREATE_TABLE_SQL = "CREATE TABLE uploads( " +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "media_store_id INTEGER NOT NULL, " +
            "type INTEGER NOT NULL, " +
            "title TEXT NOT NULL DEFAULT '', " +
            "description TEXT NOT NULL DEFAULT '', " +
            "control INTEGER NOT NULL DEFAULT 0, " +
            "status INTEGER NOT NULL DEFAULT 0, " +
            "current_bytes INTEGER NOT NULL DEFAULT 0, " +
            "retry_count INTEGER NOT NULL DEFAULT 0, " +
            "last_updated INTEGER NOT NULL DEFAULT 0, " +
            "network_flags INTEGER NOT NULL DEFAULT 1, " +
            "application_id TEXT NOT NULL, " +
            "file_last_modified_timestamp INTEGER NOT NULL DEFAULT 0, " +
            "file_length INTEGER NOT NULL DEFAULT 0, " +
            "file_uri TEXT NOT NULL DEFAULT '', " +
            "upload_type INTEGER NOT NULL DEFAULT 0, " +
            "priority INTEGER NOT NULL DEFAULT " + UploadInfo.Type.AUTO.getPriority() + ", " +
            "transaction_id INTEGER NOT NULL DEFAULT 0, " +
            "collection_tag TEXT, " +
            "doc_id TEXT, " +
            "rev_id TEXT, " +
            "branch_id TEXT, " +
            "content_hash TEXT, " +
            "parent_doc_id TEXT, " +
            "parent_rev_id TEXT, " +
            "parent_branch_id TEXT, " +
            "is_updated_revision INTEGER NOT NULL DEFAULT 0";
    /**
     * Raising this runs migrateToVersion for each step above the stored version, so every new
     * value needs its own case. Fresh installs get CREATE_TABLE_SQL (the version 8 schema) and then
     * the steps above 8.
     */
    private static final int DATABASE_VERSION = 9;



    private static final String TAG = "UploadProvider";
    private static final String TABLE_NAME = "uploads";

    /**
     * Match codes are used only inside this class; they must stay distinct, because getType and
     * buildSelection switch on them.
     */
    private static final int ALL_UPLOADS = 1;
    private static final int SINGLE_UPLOAD = 2;
    private static final int STATUS_COMPLETE = 3;
    private static final int STATUS_IN_PROGRESS = 4;
    private static final int STATUS_PAUSED = 5;
    private static final int STATUS_CANCELED = 6;
    private static final int STATUS_FAILED = 7;
    private static final int TRANSACTION_ID = 8;

    private static final UriMatcher URI_MATCHER;

    private UploadDatabaseHelper databaseHelper;

    static {
        // NO_MATCH is the code returned for any URI that fits no pattern; getType then throws, so
        // query, update and delete reject unknown URIs while insert and bulkInsert do not check.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.valvavan.media", "skydroid_uploads", ALL_UPLOADS);
        // The `#` wildcard matches only a numeric segment, so the literal status paths below never
        // match as single-item URIs.
        URI_MATCHER.addURI("com.valvavan.media", "skydroid_uploads/#", SINGLE_UPLOAD);
        URI_MATCHER.addURI("com.valvavan.media", "skydroid_uploads/completed", STATUS_COMPLETE);
        URI_MATCHER.addURI("com.valvavan.media", "skydroid_uploads/in_progress", STATUS_IN_PROGRESS);
        URI_MATCHER.addURI("com.valvavan.media", "skydroid_uploads/paused", STATUS_PAUSED);
        URI_MATCHER.addURI("com.valvavan.media", "skydroid_uploads/cancelled", STATUS_CANCELED);
        URI_MATCHER.addURI("com.valvavan.media", "skydroid_uploads/failed", STATUS_FAILED);
        URI_MATCHER.addURI("com.valvavan.media", "skydroid_uploads/transactions", TRANSACTION_ID);
    }

    @Override
    public boolean onCreate() {
        // Only the helper object is created here; the database file itself is opened later, on the
        // first getReadableDatabase or getWritableDatabase call.
        final Context context = getContext();
        databaseHelper = new UploadDatabaseHelper(context);

        // Asks UploadService to run its enqueue action when the provider starts, before any insert
        // or update has happened.
        UploadService.dispatchAction(context, "com.valvavan.skydroid.upload.UploadService.ACTION_ENQUEUE_UPLOAD");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // getType throws IllegalArgumentException for an unmatched URI, so an unknown path fails
        // here before any SQL runs.
        String type = getType(uri);
        String whereClause = buildSelection(uri, selection);

        if ("vnd.android.cursor.dir/vnd.valvavan.media_uploads".equals(type) || "vnd.android.cursor.item/vnd.valvavan.media_upload".equals(type)) {
            return db.query(TABLE_NAME, projection, whereClause, selectionArgs, null, null, sortOrder);
        } else if ("vnd.android.cursor.transaction/vnd.valvavan.media_upload".equals(type)) {
            // The transactions URI returns one row per distinct transaction_id, using GROUP BY;
            // SQLite fills non-aggregated projected columns from one row of each group.
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TABLE_NAME);
            return queryBuilder.query(db, projection, whereClause, selectionArgs, "transaction_id",
                    null, sortOrder);

        } else {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Six list URIs share the dir type, numeric ids get the item type, and the transactions
        // path gets a separate type that query handles with grouping.
        switch (URI_MATCHER.match(uri)) {
            case ALL_UPLOADS:
            case STATUS_COMPLETE:
            case STATUS_IN_PROGRESS:
            case STATUS_PAUSED:
            case STATUS_CANCELED:
            case STATUS_FAILED:
                return "vnd.android.cursor.dir/vnd.valvavan.media_uploads";
            case SINGLE_UPLOAD:
                return "vnd.android.cursor.item/vnd.valvavan.media_upload";
            case TRANSACTION_ID:
                return "vnd.android.cursor.transaction/vnd.valvavan.media_upload";
            default:
                throw new IllegalArgumentException("Unknown URI for: " + uri);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The match code is only handed on to notifyUploadChanged; any URI is accepted for
        // inserts.
        int matchedUri = URI_MATCHER.match(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        int numInserted = 0;
        // A null values array throws here, before the transaction starts.
        int valuesLength = values.length;
        db.beginTransaction();
        try {
            // Null entries are skipped without counting. For example, three entries with one null
            // insert two rows and return 2.
            for(int i = 0; i < valuesLength; ++i) {
                if (values[i] != null) {
                    // insertOrThrow raises SQLException on failure; the exception leaves the loop
                    // without setTransactionSuccessful, so endTransaction rolls back every row
                    // inserted in this call.
                    long rowId = db.insertOrThrow(TABLE_NAME, null, values[i]);
                    numInserted += (rowId >= 0) ? 1 : 0;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Observers are notified once for the whole batch, and only when at least one row went in.
        if (numInserted > 0) {
            notifyUploadChanged(uri, matchedUri);
        }
        return numInserted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A null values object writes nothing and notifies no one; the caller gets its own URI
        // back.
        if (null == values) {
            return uri;
        }

        int matchedUri = URI_MATCHER.match(uri);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long rowId = db.insertOrThrow(TABLE_NAME, null, values);
        notifyUploadChanged(uri, matchedUri);
        // The returned URI is always built from MediaContract.Uploads.UPLOADS_URI plus the new row
        // id, whatever URI was passed in. For example, row 42 yields that base URI followed by
        // `/42`.
        return ContentUris.withAppendedId(MediaContract.Uploads.UPLOADS_URI, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int matchedUri = URI_MATCHER.match(uri);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // For item URIs the caller's selection is replaced, not combined. Status URIs limit the
        // delete to their status values, ANDed with the caller's selection, as update does. On the
        // plain uploads URI a null selection deletes every row.
        if (matchedUri == SINGLE_UPLOAD) {
            // The id is bound as an argument here, while update and query build a quoted literal
            // through buildSelection.
            selection = "_id=?";
            selectionArgs = new String[] {Long.toString(ContentUris.parseId(uri))};
        } else {
            selection = buildSelection(uri, selection);
        }

        int actualRows = 0;
        // A SQLException from delete skips setTransactionSuccessful, so endTransaction rolls the
        // delete back and the exception reaches the caller.
        db.beginTransaction();
        try {
            actualRows = db.delete(TABLE_NAME, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (actualRows > 0) {
            notifyUploadChanged(uri, matchedUri);
        }

        return actualRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A null values object returns 0 without opening the database or notifying.
        if (values == null) {
            return 0;
        }

        int matchedUri = URI_MATCHER.match(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Unlike delete, item URIs here combine the row id with the caller's selection. The
        // caller's selectionArgs bind only the placeholders in that selection. This update runs
        // outside an explicit transaction.
        int actualRows = db.update(TABLE_NAME, values, buildSelection(uri, selection),
                selectionArgs);

        if (actualRows > 0) {
            notifyUploadChanged(uri, matchedUri);
        }

        return actualRows;
    }

    /**
     * Turns a URI into a WHERE clause. Item and status URIs get a fixed clause, and a non-empty
     * caller selection is appended after AND with the fixed part in parentheses. The plain uploads
     * URI and the transactions URI return the caller's selection unchanged, which may be null.
     */
    private String buildSelection(Uri uri, String selection) {
        int code = URI_MATCHER.match(uri);
        // Called for its exception on unknown URIs and for its type; the match code chosen above
        // drives the switch.
        String type = getType(uri);
        String id;
        if ("vnd.android.cursor.dir/vnd.valvavan.media_uploads".equals(type) || "vnd.android.cursor.item/vnd.valvavan.media_upload".equals(type)) {
            switch (code) {
                case SINGLE_UPLOAD:
                    // Id 42 gives `_id='42'`, and with caller selection `title=?` it gives `
                    // (_id='42') AND title=?`.
                    id = "_id='" + ContentUris.parseId(uri) + "'";
                    if (!TextUtils.isEmpty(selection)) {
                        id = " (" + id + ") AND " + selection;
                    }
                    break;
                case STATUS_COMPLETE:
                    id = "status='" + MediaContract.Status.STATUS_501 + "' OR " +
                            "status='" + MediaContract.Status.STATUS_502 + "' OR " +
                            "status='" + MediaContract.Status.STATUS_602 + "' OR " +
                            "status='" + MediaContract.Status.STATUS_601 + "' OR " +
                            "status='" + MediaContract.Status.STATUS_603 + "'";
                    if (!TextUtils.isEmpty(selection)) {
                        id = " (" + id + ") AND " + selection;
                    }
                    break;
                // STATUS_401 appears in both this list and the paused list, so such rows match
                // both URIs.
                case STATUS_IN_PROGRESS:
                case TRANSACTION_ID:
                    id = "status='" + MediaContract.Status.STATUS_201 + "' OR " +
                            "status='" + MediaContract.Status.STATUS_101 + "' OR " +
                            "status='" + MediaContract.Status.STATUS_401 + "'";
                    if (!TextUtils.isEmpty(selection)) {
                        id = " (" + id + ") AND " + selection;
                    }
                    break;
                case STATUS_PAUSED:
                    id = "status='" + MediaContract.Status.STATUS_301 + "' OR " +
                            "status='" + MediaContract.Status.STATUS_402 + "' OR " +
                            "status='" + MediaContract.Status.STATUS_401 + "' OR " +
                            "status='" + MediaContract.Status.STATUS_421 + "'";
                    if (!TextUtils.isEmpty(selection)) {
                        id = " (" + id + ") AND " + selection;
                    }
                    break;
                case STATUS_CANCELED:
                    // This branch compares against a literal code rather than a MediaContract
                    // constant.
                    id = "status='604'";
                    if (!TextUtils.isEmpty(selection)) {
                        id = " (" + id + ") AND " + selection;
                    }
                    break;
                case STATUS_FAILED:
                    // These three codes also appear in the completed list, so failed rows are a
                    // subset of completed rows for these URIs.
                    id = "status='" + MediaContract.Status.STATUS_601 + "' OR " +
                            "status='" + MediaContract.Status.STATUS_602 + "' OR " +
                            "status='" + MediaContract.Status.STATUS_603 + "'";
                    if (!TextUtils.isEmpty(selection)) {
                        id = " (" + id + ") AND " + selection;
                    }
                    break;
                case ALL_UPLOADS:
                default:
                    // With no fixed filter, a null selection means every row.
                    return selection;
            }
            return id;
        }
        // Transaction URIs reach this line, so the grouped query sees rows of every status unless
        // the caller filters.
        return selection;
    }

    /**
     * Every write that changed rows goes through here. It does three things in order: a content
     * observer notification, an UploadService enqueue request, and an event on the app's event
     * bus.
     */
    private void notifyUploadChanged(Uri uri, int matchedUri) {
        Context context = getContext();
        // Notifies observers of the URI as the caller passed it; the false flag skips a sync to
        // the network.
        context.getContentResolver().notifyChange(uri, null, false);
        UploadService.dispatchAction(context, "com.valvavan.skydroid.upload.UploadService.ACTION_ENQUEUE_UPLOAD");
        // publishAsync delivers the event off the calling thread.
        SkydroidEventBus.getInstance().publishAsync(new UploadDBUpdatedEvent());
    }

    /**
     * Marker event with no fields; subscribers learn only that the uploads table changed and must
     * query it for details.
     */
    public static final class UploadDBUpdatedEvent extends SkydroidEvent {
    }

    /**
     * Creates and migrates the uploads table. SQLiteOpenHelper runs onCreate and onUpgrade inside
     * a transaction when the database is first opened, so a thrown exception leaves the stored
     * version unchanged.
     */
    protected static final class UploadDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Closes the column list in CREATE_TABLE_SQL, so every create and rebuild uses the version
         * 8 schema. Columns added at step 9 come only from migrateToVersion.
         */
        private final String createTableStatement = CREATE_TABLE_SQL + ");";

        public UploadDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
            // A fresh table already has the version 8 columns, so only steps above 8 are replayed.
            // With DATABASE_VERSION 9 that is step 9 alone, which adds media_type and burst_id and
            // tags zero rows.
            onUpgrade(db, 8, DATABASE_VERSION);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            // Write-ahead logging lets readers keep going while a write is in progress on another
            // connection.
            db.enableWriteAheadLogging();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs each step from oldVersion+1 through newVersion. For example, 1 to 9 runs steps
            // 2, 3, 8, 9; 2 to 9 runs 3, 8, 9; 4 to 9 runs 5, 6, 7, 8, 9.
            for (int i = oldVersion + 1; i <= newVersion; ++i) {
                migrateToVersion(db, i);
                // Steps 2 and 3 rebuild with the current schema, so the column steps 4 to 7 are
                // already in place after step 3.
                if (i == 3) {
                    // After this assignment the loop's ++i makes the next step 8.
                    i = 7;
                }
            }
        }

        /**
         * Applies exactly one schema step. Any version without a case throws, which stops the
         * upgrade.
         */
        private void migrateToVersion(SQLiteDatabase db, int version) {
            switch (version) {
                case 1:
                    createTable(db);
                    break;
                case 2:
                    // Steps 2, 3 and 7 follow one pattern: rename the old table, create a new one
                    // with the full version 8 schema, copy the listed columns, then drop the
                    // renamed table.
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO Tempuploads;");
                    db.execSQL(createTableStatement);
                    // Only the eleven columns listed here carry over; every other column takes its
                    // declared default, and collection_tag and the id columns stay NULL.
                    db.execSQL("INSERT INTO " + TABLE_NAME + " ( " +
                            "media_store_id, " +
                            "type, " +
                            "title, " +
                            "description, " +
                            "control, " +
                            "status, " +
                            "current_bytes, " +
                            "retry_count, " +
                            "last_updated, " +
                            "network_flags, " +
                            "application_id ) SELECT " +
                            "media_store_id, " +
                            "type, " +
                            "title, " +
                            "description, " +
                            "control, " +
                            "status, " +
                            "current_bytes, " +
                            "retry_count, " +
                            "last_updated, " +
                            "network_flags, " +
                            "application_id" +
                            " FROM Tempuploads;");
                    db.execSQL("DROP TABLE Tempuploads");
                    break;
                case 3:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO Tempuploads;");
                    db.execSQL(createTableStatement);
                    // This step adds the four file columns and upload_type to the copied set;
                    // priority and later columns still take defaults.
                    db.execSQL("INSERT INTO " + TABLE_NAME + " ( " +
                            "media_store_id, " +
                            "type, " +
                            "title, " +
                            "description, " +
                            "control, " +
                            "status, " +
                            "current_bytes, " +
                            "retry_count, " +
                            "last_updated, " +
                            "network_flags, " +
                            "application_id, " +
                            "file_last_modified_timestamp, " +
                            "file_length, " +
                            "file_uri, " +
                            "upload_type ) SELECT " +
                            "media_store_id, " +
                            "type, " +
                            "title, " +
                            "description, " +
                            "control, " +
                            "status, " +
                            "current_bytes, " +
                            "retry_count, " +
                            "last_updated, " +
                            "network_flags, " +
                            "application_id, " +
                            "file_last_modified_timestamp, " +
                            "file_length, " +
                            "file_uri, " +
                            "upload_type" +
                            " FROM Tempuploads;");
                    db.execSQL("DROP TABLE Tempuploads");
                    break;
                // Steps 4 to 6 add columns in place; ALTER ADD leaves TEXT columns NULL in
                // existing rows.
                case 4:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " +
                            "collection_tag TEXT;");
                    break;
                case 5:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " +
                            "doc_id TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " +
                            "rev_id TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " +
                            "branch_id TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " +
                            "content_hash TEXT;");
                    break;
                case 6:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " +
                            "parent_doc_id TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " +
                            "parent_rev_id TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " +
                            "parent_branch_id TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " +
                            "is_updated_revision INTEGER NOT NULL DEFAULT 0;");
                    break;
                case 7:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO Tempuploads;");
                    db.execSQL(createTableStatement);
                    // `_id` is not in the copied list, so AUTOINCREMENT assigns fresh ids to the
                    // copied rows. Every other version 8 column is copied, all 26 of them.
                    db.execSQL("INSERT INTO " + TABLE_NAME + " ( " +
                            "media_store_id, " +
                            "type, " +
                            "title, " +
                            "description, " +
                            "control, " +
                            "status, " +
                            "current_bytes, " +
                            "retry_count, " +
                            "last_updated, " +
                            "network_flags, " +
                            "application_id, " +
                            "file_last_modified_timestamp, " +
                            "file_length, " +
                            "file_uri, " +
                            "upload_type, " +
                            "priority, " +
                            "transaction_id, " +
                            "collection_tag, " +
                            "doc_id, " +
                            "rev_id, " +
                            "branch_id, " +
                            "content_hash, " +
                            "parent_doc_id, " +
                            "parent_rev_id, " +
                            "parent_branch_id, " +
                            "is_updated_revision ) SELECT " +
                            "media_store_id, " +
                            "type, " +
                            "title, " +
                            "description, " +
                            "control, " +
                            "status, " +
                            "current_bytes, " +
                            "retry_count, " +
                            "last_updated, " +
                            "network_flags, " +
                            "application_id, " +
                            "file_last_modified_timestamp, " +
                            "file_length, " +
                            "file_uri, " +
                            "upload_type, " +
                            "priority, " +
                            "transaction_id, " +
                            "collection_tag, " +
                            "doc_id, " +
                            "rev_id, " +
                            "branch_id, " +
                            "content_hash, " +
                            "parent_doc_id, " +
                            "parent_rev_id, " +
                            "parent_branch_id, " +
                            "is_updated_revision" +
                            " FROM Tempuploads;");
                    db.execSQL("DROP TABLE Tempuploads");
                    break;
                case 8:
                    // Clears content_hash on every row whose status is not STATUS_501; the where
                    // clause formats to `status!=?`.
                    ContentValues values = new ContentValues();
                    values.put("content_hash", (String) null);
                    int numberOfUploadsUpdated = db.update(TABLE_NAME, values, String.format("%s!=?", "status"),
                            new String[]{Integer.toString(MediaContract.Status.STATUS_501)});
                    UpLog.debug(TAG, "hash has been updated for [" + numberOfUploadsUpdated + "] documents");
                    break;
                // Existing rows are tagged with MediaType.DEFAULT because ADD leaves the new
                // columns NULL.
                case 9:
                    // These two columns exist only through this step, because CREATE_TABLE_SQL
                    // does not declare them.
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " +
                            "media_type TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " +
                            "burst_id TEXT;");
                    ContentValues mediaTypeValues = new ContentValues();
                    mediaTypeValues.put("media_type", MediaType.DEFAULT.getValue());
                    // A null where clause updates every existing row, so all rows present at
                    // upgrade time receive MediaType.DEFAULT.
                    int numberOfUploadsTagged = db.update(TABLE_NAME, mediaTypeValues, null, null);
                    UpLog.info(TAG, "we have tagged [" + numberOfUploadsTagged + "] entries as processed by metadata parser");
                    break;
                default:
                    // Raising DATABASE_VERSION without adding a case for the new value makes every
                    // upgrade fail here.
                    throw new IllegalStateException("Unable to upgrade to " + version);
            }
        }

        /**
         * Drops any existing uploads table first, so calling this on a populated database discards
         * its rows.
         */
        private void createTable(SQLiteDatabase db) {
            try {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                db.execSQL(createTableStatement);
            } catch (SQLException e) {
                // Logs the failure and then rethrows, so the open or upgrade that called this
                // still fails.
                UpLog.error(TAG, "couldn't create table in downloads database");
                throw e;
            }
        }
    }
}
