/*
 * Stores qasidah records and a single last-check timestamp in a local SQLite database through
 * SQLiteOpenHelper. The constructor opens a writable handle kept in mDb, which every query and
 * write method uses and which closeDatabase releases; after that those methods return an early
 * value instead of touching the database. Rows are written by insertQasidah, which merges new
 * entries whose online id is already stored, and are read back into TypeQasidahDatabase objects.
 * Booleans are stored as integers and read back by comparing with 1, and timestamps are kept as
 * text in the pattern shared by AcsDateToDate and DateToAcsDate.
 */
package com.jalnebex.app.qasidah;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QasidahDatabase extends SQLiteOpenHelper implements BaseColumns
{
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the next open run onUpgrade, which drops and
	 * recreates both tables.
	 */
	public static final int DB_CURRENT_VERSION = 1;
	
	public static final String DB_NAME = "Qasidah";
	
	/**
	 * Column names used alike by the CREATE statements, every ContentValues key and every cursor
	 * column lookup.
	 */
	public static final String ONLINE_ID = "oid";
	
	public static final String REFERENCE_ID = "reference_id";
	
	public static final String TITLE_AR = "title_arabic";
	
	public static final String TITLE_LA = "title_latin";
	
	public static final String AUDIO_NAME = "audio_name";
	
	public static final String AUDIO_SOURCE = "audio_source";
	
	public static final String CONTRIBUTOR = "contributor";
	
	public static final String SOURCE = "source";
	
	public static final String APPROVED = "approved";
	
	public static final String UPLOADED = "uploaded";

	public static final String DELETED = "deleted";
	
	public static final String LOCKED = "is_locked";
	
	public static final String DATA = "data";
	
	public static final String LAST_UPDATED = "updated_at";
	
	/**
	 * Selectors for getQasidahTitleList; any other value makes it return null.
	 */
	public static final int GET_TITLE_ALL = 0;
	
	public static final int GET_TITLE_OTHERS = 1;
	
	public static final int GET_TITLE_MINE = 2;
	
	public static final int GET_TITLE_APPROVED = 3;
	
	public static final int GET_TITLE_UNAPPROVED = 4;
    
    /**
     * Returned by getLastChecked when nothing has been recorded or the database is closed; it fits
     * the yyyy-MM-dd'T'HH:mm:ssZ pattern, so AcsDateToDate can parse it.
     */
    public static final String BEGINNING_OF_DATE = "2014-05-23T00:00:00+0000";

	private static final String TABLE_QASIDAH = "Qasidah";
	
	private static final String TABLE_LASTCHECK = "LastCheck";

	private static final String TEXT_TYPE = " TEXT";
	
	private static final String INT_TYPE = " INTEGER";
	
	private static final String COMMA_SEP = ",";
	
	/**
	 * _ID is the BaseColumns "_id" column; flags are stored as INTEGER and timestamps as TEXT.
	 */
	private static final String SQL_CREATE_ENTRIES1 =
		    "CREATE TABLE " + TABLE_QASIDAH + " (" +
		    _ID + INT_TYPE + " PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
		    ONLINE_ID + TEXT_TYPE + COMMA_SEP +
		    REFERENCE_ID + TEXT_TYPE + COMMA_SEP +
		    TITLE_AR + TEXT_TYPE + COMMA_SEP +
		    TITLE_LA + TEXT_TYPE + COMMA_SEP +
		    AUDIO_NAME + TEXT_TYPE + COMMA_SEP +
		    AUDIO_SOURCE + TEXT_TYPE + COMMA_SEP +
		    CONTRIBUTOR + TEXT_TYPE + COMMA_SEP +
		    SOURCE + TEXT_TYPE + COMMA_SEP +
		    APPROVED + INT_TYPE + COMMA_SEP +
		    UPLOADED + INT_TYPE + COMMA_SEP +
		    LOCKED + INT_TYPE + COMMA_SEP +
		    DATA + TEXT_TYPE + COMMA_SEP +
		    LAST_UPDATED + TEXT_TYPE + " )";
	
	/**
	 * Holds one row with _id 1, kept in place by updateLastChecked.
	 */
	private static final String SQL_CREATE_ENTRIES2 =
		    "CREATE TABLE " + TABLE_LASTCHECK + " (" +
		    _ID + INT_TYPE + " PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
		    LAST_UPDATED + TEXT_TYPE + " )";
	
	private static final String SQL_DELETE_ENTRIES1 =
		    "DROP TABLE IF EXISTS " + TABLE_QASIDAH;
	
	private static final String SQL_DELETE_ENTRIES2 =
		    "DROP TABLE IF EXISTS " + TABLE_LASTCHECK;
	
	/**
	 * Opened writable in each constructor and set to null by closeDatabase; every instance method
	 * except closeDatabase checks it before use.
	 */
	private SQLiteDatabase mDb;
	
	public QasidahDatabase(Context context)
	{
		super(context, DB_NAME, null, DB_CURRENT_VERSION);
		// Opening here makes onCreate or onUpgrade run during construction rather than on the
		// first query.
		mDb = this.getWritableDatabase();
	}
	
	public QasidahDatabase(Context context, String name,
	        SQLiteDatabase.CursorFactory factory, int version)
	{
	    super(context, name, factory, version);
	    mDb = this.getWritableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL(SQL_CREATE_ENTRIES1);
		db.execSQL(SQL_CREATE_ENTRIES2);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	    // Every stored qasidah and the last-check time are discarded on any version increase.
	    db.execSQL(SQL_DELETE_ENTRIES1);
	    db.execSQL(SQL_DELETE_ENTRIES2);
	    onCreate(db);
	}
	
	/**
	 * Splits on CRLF only, feeds each line to TypeQasidah.ParseQasidahLyric together with the
	 * previous line's result, and returns {Text1, Text2} of the first line whose type is
	 * TYPE_TITLE. Returns null when no line is a title; text joined by a bare \n stays one line.
	 */
	public static String[] getTitleFromData(String data)
	{
		String[] titles = {"", ""};
		String[] lines = data.split("\\r\\n");
		TypeQasidah qasi = null;
		for (String line : lines)
		{
			qasi = TypeQasidah.ParseQasidahLyric(line, qasi);
			if (qasi.Type == TypeQasidah.TYPE_TITLE)
			{
				titles[0] = qasi.Text1;
				titles[1] = qasi.Text2;
				return titles;
			}
		}
		return null;
	}
	
	/**
	 * Parses text such as BEGINNING_OF_DATE, where the trailing Z field reads an offset like
	 * +0000. On a ParseException it logs and returns null, so the readers below can set a null
	 * LastUpdated.
	 */
	public static Date AcsDateToDate(String date_s)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date date = null;
		try {
			date = sdf.parse(date_s);
		} catch (ParseException e) {
			Log.e("DB", e.getMessage());
		}
		return date;
	}
	
	/**
	 * Formats in the device's default time zone, so the same instant can carry different offsets
	 * on different devices; a null date means now.
	 */
	public static String DateToAcsDate(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		return sdf.format(date == null ? new Date() : date);
	}
	
	/**
	 * Keeps the single LastCheck row with _id 1. The update rewrites it if present, and only when
	 * no row matched does the insert create it. A null date records the current time.
	 */
	public void updateLastChecked(Date date)
	{
		if (mDb != null)
		{
			if (date == null)
				date = new Date();
			
			ContentValues args = new ContentValues();
			args.put(_ID, 1);
			args.put(LAST_UPDATED, DateToAcsDate(date));
			
			// val counts the rows changed, so it is 0 only while the table has no row with _id 1.
			int val = mDb.updateWithOnConflict(TABLE_LASTCHECK, args,
					_ID + "=1", null, SQLiteDatabase.CONFLICT_IGNORE);
			if (val == 0)
			{
				mDb.insertWithOnConflict(TABLE_LASTCHECK, null, args,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}
	
	/**
	 * Returns the first LastCheck row's text as stored, without parsing it. Falls back to
	 * BEGINNING_OF_DATE when the database is closed, the query gives no cursor, or the table is
	 * empty.
	 */
	public String getLastChecked()
	{
		if (mDb == null)
			return BEGINNING_OF_DATE;
		
		Cursor c = mDb.query(TABLE_LASTCHECK, new String[] {LAST_UPDATED}, null, null, null, null, null);
		if (c == null)
			return BEGINNING_OF_DATE;
		else if (c.moveToFirst())
		{
			String date = c.getString(0);
			c.close();
			
			return date;
		}
		else
		{
			c.close();
			return BEGINNING_OF_DATE;
		}
	}
	
	/**
	 * An _id of 0 means a new entry; any other value overwrites that row with every column passed
	 * and returns _id unchanged, whether or not such a row exists. Returns -1 while the database
	 * is closed.
	 */
	public long insertQasidah(long _id, String online_id, String title_ar, String title_la,
			String data, String contributor, String source,
			String audio_source, String audio_name, boolean Approved, boolean Uploaded,
			boolean Locked, Date last_updated, String ref_id) 
	{
		if (mDb == null)
			return -1;
		
		long id = _id;
		ContentValues args = new ContentValues();
		args.put(ONLINE_ID, online_id);
	    args.put(TITLE_AR, title_ar);
	    args.put(TITLE_LA, title_la);
	    args.put(AUDIO_NAME, audio_name);
	    args.put(AUDIO_SOURCE, audio_source);
	    args.put(DATA, data);
	    args.put(CONTRIBUTOR, contributor);
	    args.put(SOURCE, source);
	    args.put(APPROVED, Approved);
	    args.put(LOCKED, Locked);
	    args.put(UPLOADED, Uploaded);
	    args.put(LAST_UPDATED, DateToAcsDate(last_updated));
	    args.put(REFERENCE_ID, ref_id);
	    
	    // A new entry with a non-empty online id is merged into the row already holding that id
	    // instead of being duplicated. Example: "abc" is stored at _id 7 with is_locked 1, and
	    // Locked is passed as false; row 7 takes the new values, keeps is_locked 1, and 7 is
	    // returned.
	    if (id == 0) 
	    {
	    	if (online_id != null && online_id.length() > 0) /* if this is a new entry from the web, then make sure it isn't already on the database*/
	    	{
	    		Cursor c = mDb.query(TABLE_QASIDAH, null, ONLINE_ID + "=?", new String[]{online_id}, null, null, null);
	    		try
	    		{
	    			if (c != null && c.moveToFirst()) /* so it's on the database*/
	    			{
	    				int col_index = c.getColumnIndex(_ID);
	    				int col_lock = c.getColumnIndex(LOCKED);
	    				boolean lock = c.getInt(col_lock) == 1; /* keep the stored 'lock' value*/
	    				args.put(LOCKED, lock);
	    				id = c.getLong(col_index);
		    			// Only the first matching row is rewritten; any other rows with the same
		    			// online id are left as they are.
		    			mDb.update(TABLE_QASIDAH, args, _ID + "=" + id, null);
		    			
		    			return id;
	    			}
	    			else /* so it isn't on the database, then it can be inserted*/
				    	id = mDb.insert(TABLE_QASIDAH, null, args);
	    		}
				finally
				{
					if (c != null)
						c.close();
				}
	    	}
	    	else
	    		id = mDb.insert(TABLE_QASIDAH, null, args);
	    }
	    else 
	    	mDb.update(TABLE_QASIDAH, args, _ID + "=" + id, null);
	    
	    // id is either the new row id from insert, which SQLiteDatabase.insert sets to -1 on
	    // failure, or the caller's _id after an update.
	    return id;
	}
	
	public boolean deleteQasidah(long id)
	{
		if (mDb == null)
			return false;
		
		// True only when at least one row was removed; an id that is not present gives false.
		return mDb.delete(TABLE_QASIDAH, _ID + "=" + id, null) > 0;
	}
	
	public boolean deleteQasidah(String online_id)
	{
		if (mDb == null)
			return false;
		
		// Removes every row that shares this online id, not just the first.
		return mDb.delete(TABLE_QASIDAH, ONLINE_ID + "=?", new String[] {online_id}) > 0;
	}
	
	public boolean deleteAllQasidah()
	{
		if (mDb == null)
			return false;
		
		// A null where clause removes all qasidah rows; the LastCheck row is left as it is.
		return mDb.delete(TABLE_QASIDAH, null, null) > 0;
	}
	
	/**
	 * Reads only the columns a title list needs, so Data, Approved and the other fields of each
	 * result stay unset. OTHERS selects rows that are both locked and approved; MINE selects
	 * unlocked rows whatever their approval.
	 */
	public List<TypeQasidahDatabase> getQasidahTitleList(int type)
	{
		if (mDb == null)
			return null;
		
		Cursor c = null;
		try
		{
			if (type == GET_TITLE_ALL)
				c = mDb.query(TABLE_QASIDAH, new String[]{_ID, ONLINE_ID, TITLE_AR, TITLE_LA, UPLOADED, LOCKED}, null, null, null, null, null);
			else if (type == GET_TITLE_OTHERS)
				c = mDb.query(TABLE_QASIDAH, new String[]{_ID, ONLINE_ID, TITLE_AR, TITLE_LA, UPLOADED, LOCKED}, LOCKED + "=1 AND " + APPROVED + "=1", null, null, null, null);
			else if (type == GET_TITLE_MINE)
				c = mDb.query(TABLE_QASIDAH, new String[]{_ID, ONLINE_ID, TITLE_AR, TITLE_LA, UPLOADED, LOCKED}, LOCKED + "=0", null, null, null, null);
			else if (type == GET_TITLE_APPROVED)
				c = mDb.query(TABLE_QASIDAH, new String[]{_ID, ONLINE_ID, TITLE_AR, TITLE_LA, UPLOADED, LOCKED}, APPROVED + "=1", null, null, null, null);
			else if (type == GET_TITLE_UNAPPROVED)
				c = mDb.query(TABLE_QASIDAH, new String[]{_ID, ONLINE_ID, TITLE_AR, TITLE_LA, UPLOADED, LOCKED}, APPROVED + "=0", null, null, null, null);
			
			// Reached with c still null when type matches none of the GET_TITLE constants.
			if (c == null)
				return null;
			
			List<TypeQasidahDatabase> list = new ArrayList<TypeQasidahDatabase>();
			int col_index_id = c.getColumnIndex(_ID);
			int col_index_title_ar = c.getColumnIndex(TITLE_AR);
			int col_index_title_la = c.getColumnIndex(TITLE_LA);
			int col_index_online_id = c.getColumnIndex(ONLINE_ID);
			int col_index_uploaded = c.getColumnIndex(UPLOADED);
			int col_index_locked = c.getColumnIndex(LOCKED);
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				TypeQasidahDatabase qd = new TypeQasidahDatabase();
				qd.Id = c.getLong(col_index_id);
				qd.OnlineId = c.getString(col_index_online_id);
				qd.TitleArab = c.getString(col_index_title_ar);
				qd.TitleLatin = c.getString(col_index_title_la);
				qd.Uploaded = c.getInt(col_index_uploaded) == 1;
				qd.Locked = c.getInt(col_index_locked) == 1;
				list.add(qd);
				c.moveToNext();
			}
			return list;
		}
		finally
		{			
			// Runs on every return path; the returned list holds only values already read out, so
			// it outlives the closed cursor.
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Loads every row with all its columns into full TypeQasidahDatabase objects; an updated_at
	 * value that will not parse becomes a null LastUpdated.
	 */
	public List<TypeQasidahDatabase> getQasidahList() 
	{
		if (mDb == null)
			return null;
		
		Cursor c = null;
		try
		{
			c = mDb.query(TABLE_QASIDAH, null, null, null, null, null, null);
			
			if (c == null)
				return null;
			
			List<TypeQasidahDatabase> list = new ArrayList<TypeQasidahDatabase>();
			int col_index_id = c.getColumnIndex(_ID);
			int col_index_title_ar = c.getColumnIndex(TITLE_AR);
			int col_index_title_la = c.getColumnIndex(TITLE_LA);
			int col_index_audio_name = c.getColumnIndex(AUDIO_NAME);
			int col_index_audio_source = c.getColumnIndex(AUDIO_SOURCE);
			int col_index_data = c.getColumnIndex(DATA);
			int col_index_last_updated = c.getColumnIndex(LAST_UPDATED);
			int col_index_approved = c.getColumnIndex(APPROVED);
			int col_index_contributor = c.getColumnIndex(CONTRIBUTOR);
			int col_index_source = c.getColumnIndex(SOURCE);
			int col_index_online_id = c.getColumnIndex(ONLINE_ID);
			int col_index_ref_id = c.getColumnIndex(REFERENCE_ID);
			int col_index_is_locked = c.getColumnIndex(LOCKED);
			int col_index_uploaded = c.getColumnIndex(UPLOADED);
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				TypeQasidahDatabase td = new TypeQasidahDatabase();
				td.Id = c.getLong(col_index_id);
				td.OnlineId = c.getString(col_index_online_id);
				td.TitleArab = c.getString(col_index_title_ar);
				td.TitleLatin = c.getString(col_index_title_la);
				td.AudioName = c.getString(col_index_audio_name);
				td.AudioSource = c.getString(col_index_audio_source);
				td.Data = c.getString(col_index_data);
				td.Approved = c.getInt(col_index_approved) == 1;
				td.Uploaded = c.getInt(col_index_uploaded) == 1;
				td.LastUpdated = AcsDateToDate(c.getString(col_index_last_updated));
				td.Contributor = c.getString(col_index_contributor);
				td.Source = c.getString(col_index_source);
				td.ReferenceOnlineId = c.getString(col_index_ref_id);
				td.Locked = c.getInt(col_index_is_locked) == 1;
				list.add(td);
				c.moveToNext();
			}
			return list;
		}
		finally
		{			
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * While the database is open this does not return null for an absent id: the new
	 * TypeQasidahDatabase comes back with none of its fields set here, so callers must tell a
	 * missing row from a real one by its fields.
	 */
	public TypeQasidahDatabase getQasidah(long id)
	{
		if (mDb == null)
			return null;
		
		Cursor c = null;
		try
		{
			c = mDb.query(TABLE_QASIDAH, null, _ID + "=" + id, null, null, null, null);
			
			if (c == null)
				return null;
			
			TypeQasidahDatabase td  = new TypeQasidahDatabase();
			int col_index_id = c.getColumnIndex(_ID);
			int col_index_title_ar = c.getColumnIndex(TITLE_AR);
			int col_index_title_la = c.getColumnIndex(TITLE_LA);
			int col_index_audio_name = c.getColumnIndex(AUDIO_NAME);
			int col_index_audio_source = c.getColumnIndex(AUDIO_SOURCE);
			int col_index_data = c.getColumnIndex(DATA);
			int col_index_last_updated = c.getColumnIndex(LAST_UPDATED);
			int col_index_approved = c.getColumnIndex(APPROVED);
			int col_index_contributor = c.getColumnIndex(CONTRIBUTOR);
			int col_index_source = c.getColumnIndex(SOURCE);
			int col_index_online_id = c.getColumnIndex(ONLINE_ID);
			int col_index_ref_id = c.getColumnIndex(REFERENCE_ID);
			int col_index_is_locked = c.getColumnIndex(LOCKED);
			int col_index_uploaded = c.getColumnIndex(UPLOADED);
			c.moveToFirst();
			if (!c.isAfterLast())
			{
				td.Id = c.getLong(col_index_id);
				td.OnlineId = c.getString(col_index_online_id);
				td.TitleArab = c.getString(col_index_title_ar);
				td.TitleLatin = c.getString(col_index_title_la);
				td.AudioName = c.getString(col_index_audio_name);
				td.AudioSource = c.getString(col_index_audio_source);
				td.Data = c.getString(col_index_data);
				td.Approved = c.getInt(col_index_approved) == 1;
				td.Uploaded = c.getInt(col_index_uploaded) == 1;
				td.LastUpdated = AcsDateToDate(c.getString(col_index_last_updated));
				td.Contributor = c.getString(col_index_contributor);
				td.Source = c.getString(col_index_source);
				td.ReferenceOnlineId = c.getString(col_index_ref_id);
				td.Locked = c.getInt(col_index_is_locked) == 1;
			}
			return td;
		}
		finally
		{			
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Works like the id lookup but matches on online id; when several rows share it, only the
	 * first one the query returns is read.
	 */
	public TypeQasidahDatabase getQasidah(String online_id)
	{
		if (mDb == null)
			return null;
		
		Cursor c = null;
		try
		{
			c = mDb.query(TABLE_QASIDAH, null, ONLINE_ID + "=?", new String[]{online_id}, null, null, null);
			
			if (c == null)
				return null;
			
			TypeQasidahDatabase td  = new TypeQasidahDatabase();
			int col_index_id = c.getColumnIndex(_ID);
			int col_index_title_ar = c.getColumnIndex(TITLE_AR);
			int col_index_title_la = c.getColumnIndex(TITLE_LA);
			int col_index_audio_name = c.getColumnIndex(AUDIO_NAME);
			int col_index_audio_source = c.getColumnIndex(AUDIO_SOURCE);
			int col_index_data = c.getColumnIndex(DATA);
			int col_index_last_updated = c.getColumnIndex(LAST_UPDATED);
			int col_index_approved = c.getColumnIndex(APPROVED);
			int col_index_contributor = c.getColumnIndex(CONTRIBUTOR);
			int col_index_source = c.getColumnIndex(SOURCE);
			int col_index_online_id = c.getColumnIndex(ONLINE_ID);
			int col_index_ref_id = c.getColumnIndex(REFERENCE_ID);
			int col_index_is_locked = c.getColumnIndex(LOCKED);
			int col_index_uploaded = c.getColumnIndex(UPLOADED);
			c.moveToFirst();
			if (!c.isAfterLast())
			{
				td.Id = c.getLong(col_index_id);
				td.OnlineId = c.getString(col_index_online_id);
				td.TitleArab = c.getString(col_index_title_ar);
				td.TitleLatin = c.getString(col_index_title_la);
				td.AudioName = c.getString(col_index_audio_name);
				td.AudioSource = c.getString(col_index_audio_source);
				td.Data = c.getString(col_index_data);
				td.Approved = c.getInt(col_index_approved) == 1;
				td.Uploaded = c.getInt(col_index_uploaded) == 1;
				td.LastUpdated = AcsDateToDate(c.getString(col_index_last_updated));
				td.Contributor = c.getString(col_index_contributor);
				td.Source = c.getString(col_index_source);
				td.ReferenceOnlineId = c.getString(col_index_ref_id);
				td.Locked = c.getInt(col_index_is_locked) == 1;
			}
			return td;
		}
		finally
		{			
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * After this mDb is null, so the instance methods return their early value (null, false, -1 or
	 * BEGINNING_OF_DATE) until a new instance opens the database again.
	 */
	public void closeDatabase()
	{
		mDb.close();
		mDb = null;
	}
}
