/*
 * Owns the app's SQLite database. A nested SQLiteOpenHelper at schema version 3 creates six
 * tables, and the adapter exposes inserts, deletes and queries for timers, quotes and reminders.
 * open() must be called before any other method, because every operation uses the mDb handle it
 * sets; close() releases it. Opening a file at an older version drops every table and recreates
 * it, losing all rows. fetchBendingReminders also hands each reminder marked update_pending to
 * UserDataMngr.storeReminders before returning its cursor.
 */
package eltetor.smartsilent.database;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.UserDataMngr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Random;

public class DatabaseAdapter {

	// SqlLite database params

	private static Random random = new Random();
	/**
	 * Read from app resources at class initialisation, so MyApplication.appContext must already be
	 * set when this class is first used.
	 */
	private static final String DATABASE_NAME = MyApplication.appContext.getResources().getString(R.string.db_name);

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// With version 3, opening a database file created at a lower version runs onUpgrade
			// instead of onCreate.
			super(context, DATABASE_NAME, null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

					db.execSQL("create table tbl_sms_reminder (_id integer primary key autoincrement, to_list text not null, title text not null, body text not null , reminder_date_time text not null ,reminder_date text not null ,reminder_time text not null ,sound text not null ,created_date_time text not null ,type text not null ,userid text not null ,bdkey text not null,deviceid text not null,snooze text not null,status text not null,sync_status text);");
					db.execSQL("create table tbl_birthday (_id integer primary key autoincrement, _birthdate text not null, name text not null , email text not null ,friends_contact text not null ,friends_id text not null,status text not null,display_date text not null,image text not null);");
					db.execSQL("create table timer (tim_id integer primary key autoincrement, module_name text not null, _name text not null ,_day integer not null ,_month integer not null,_year integer not null,_hour integer not null,_minuite integer not null,pending_id integer not null,_extra text not null,_id integer not null,deviceid text not null,userid text not null);");
					db.execSQL("create table survey (survey_id integer primary key autoincrement, survey_serial_id text not null, survey_name text not null, survey_version text not null ,installation_id text not null ,question_id text not null,question_desc text not null,isdependent text not null,answer_size text not null,answer_type text not null,option1 text not null,option2 text not null,option3 text not null,option4 text not null,answer text not null,deviceid text not null,userid text not null);");
					db.execSQL("create table tbl_quote (quote_id integer primary key autoincrement, quote_text text not null);");
					// This table has no primary key or unique constraint, so the same reminder id
					// and date can be stored more than once.
					db.execSQL("create table tbl_reminders_sent (reminder_id integer not null, sent_date date not null);");
					// A failure creating the index is swallowed, so the tables above still count
					// as created.
					try{
						db.execSQL("CREATE INDEX bd_dob_index ON tbl_birthday (_birthdate)");
					}catch (Throwable t){}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

					// Drops regardless of oldVersion, so an upgrade discards all stored reminders,
					// birthdays, timers, surveys, quotes and sent records.
					db.execSQL("DROP TABLE IF EXISTS tbl_sms_reminder");
					db.execSQL("DROP TABLE IF EXISTS tbl_birthday");
					db.execSQL("DROP TABLE IF EXISTS timer");
					db.execSQL("DROP TABLE IF EXISTS survey");
					db.execSQL("DROP TABLE IF EXISTS tbl_quote");
					db.execSQL("DROP TABLE IF EXISTS tbl_reminders_sent");
					onCreate(db);

		}
	}

	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;


	public DatabaseAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Creates a new helper on every call; getWritableDatabase runs onCreate or onUpgrade when
	 * needed and throws if the file cannot be opened.
	 */
	public DatabaseAdapter open() throws SQLException {

		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper also closes mDb, so open() must be called again before further use.
	 */
	public void close() {
			mDbHelper.close();
	}

	/** --------------------TABLE TIMER */
	public long createTimer(String module_name, String _name, int _day,
							int _month, int _year, int _hour, int _minuite ,
							int pending_id , String _extra,int _id,String device_id,String user_id) {
			ContentValues inValues = new ContentValues();
			inValues.put("module_name", module_name);
			inValues.put("_name", _name);
			inValues.put("_day", _day);
			inValues.put("_month", _month);
			inValues.put("_year", _year);
			inValues.put("_hour", _hour);
			inValues.put("_minuite", _minuite);
			inValues.put("pending_id", pending_id);
			inValues.put("_extra", _extra);
			inValues.put("_id", _id);
			inValues.put("deviceid", device_id);
			inValues.put("userid", user_id);
			// Returns the new tim_id, or -1 if the insert fails, since insert reports errors by
			// return value rather than by throwing.
			return mDb.insert("timer", null, inValues);
	}

	public int deleteTimer(int rowId, String module) {
		// Matches the caller-supplied _id together with module_name, not tim_id, and returns the
		// count of rows removed, so duplicate pairs all go at once.
		return mDb.delete("timer", "_id=? and module_name=?", new String[]{String.valueOf(rowId),module});
	}

	public void updateSyncStatus(String mRowId,String sync_status){
		// A non-numeric mRowId throws NumberFormatException before the database is touched, so
		// only a parsed number reaches the SQL text.
		Long row_id = Long.parseLong(mRowId);
        try{
            mDb.execSQL("update tbl_sms_reminder set sync_status=? where _id="+row_id, new Object[]{String.valueOf(sync_status)});
        }catch (SQLiteException e){
            // Older databases lack the sync_status column
            mDb.execSQL("ALTER TABLE tbl_sms_reminder ADD sync_status TEXT");
            // Retries once after adding the column; if the ALTER or the retry fails, the exception
            // propagates to the caller.
            mDb.execSQL("update tbl_sms_reminder set sync_status=? where _id="+row_id, new Object[]{String.valueOf(sync_status)});
        }
	}

	public Cursor getAllTimerWithModuleName(String module) {
			// Columns are listed by name, so readers can rely on this order; with no ORDER BY, row
			// order is unspecified.
			return mDb.query("timer",
					new String[]{"tim_id", "module_name", "_name", "_day",
							"_month", "_year", "_hour", "_minuite",
							"pending_id", "_extra", "_id", "deviceid", "userid"},
					"module_name=?", new String[]{module}, null, null, null);
	}

	/** tbl_quote */

	public Cursor getQuoteByRowid(int rowid) {
		// rowid is bound as text, and SQLite applies the integer affinity of quote_id, so "5"
		// matches row 5.
		return mDb.rawQuery(
				"select * from tbl_quote where quote_id =?",
				new String[] { "" + rowid });
	}

	/**
	 * Returns a single-row cursor whose total_count column holds the number of quotes, 0 when the
	 * table is empty.
	 */
	public Cursor getQuotesCount() {
		return mDb.rawQuery(
				"select count(*) as total_count from tbl_quote",
				null);
	}

	public void storeQuotesDB(String quote_text) {
			// String.valueOf turns a null quote into the text "null", so the not-null column still
			// accepts it.
			mDb.execSQL("insert into tbl_quote (quote_text) values (?);", new Object[]{String.valueOf(quote_text)});
	}

    /**
     * Each row whose sync_status is "update_pending" is passed to storeReminders. The column
     * indexes rely on the create-table order, which ends with sync_status, so reordering
     * columns changes what is sent.
     */
    public Cursor fetchBendingReminders(){
        Cursor cursor = mDb.rawQuery("select * from tbl_sms_reminder where sync_status =?",new String[]{"update_pending"});

        // Create Instance of UserDataMngr for update reminder to server
        UserDataMngr userDataMngr = new UserDataMngr(mCtx);

        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            // Arguments by column index: 0 _id, 1 to_list, 2 title, 3 body, 9 type, 4
            // reminder_date_time, 8 created_date_time, 10 userid, 7 sound, 15 sync_status, 14
            // status.
            do {
                // Update each reminder
                userDataMngr.storeReminders(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(9),cursor.getString(4),cursor.getString(8),cursor.getString(10),cursor.getString(7),cursor.getString(15),cursor.getString(14));

            } while (cursor.moveToNext());
        }


        // The cursor stays open and positioned past its last row; the caller must call moveToFirst
        // to reread it and must close it.
        return  cursor;
    }



}
