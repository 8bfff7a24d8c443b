/*
 * Keeps a local SQLite record of watched videos (table history) and of the episodes played per
 * video (table play_status), and exposes paged counts over the history. The database handle starts
 * null and is opened on whatever thread calls run(), which also purges entries older than thirty
 * days and computes the page count. The history lookups and writes that check for a null handle
 * return null or false until then, while the play_status methods, refreshPageCount and
 * updateThumbnail need run() to have completed first. History rows are matched by their text id,
 * which the schema keeps unique, and each history insert or update recomputes pageCount.
 */
package app.history.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import b00li.vms.listVideo.VodInfo;

import java.util.Date;

public class HistoryDatabase extends SQLiteOpenHelper
		implements Runnable
{

	/**
	 * Null until run() succeeds, and read by every query method.
	 */
	public SQLiteDatabase database;
	public int pageSize = 20;
	/**
	 * Number of pages of pageSize rows; with 45 rows and a size of 20 it is 3.
	 */
	public int pageCount;
	/**
	 * Row count of history, raised to 1 when the table is empty so that pageCount is never 0.
	 */
	public long total;
	/**
	 * Most recently accessed first; used as the sort order for history queries.
	 */
	public String orderBy = "last_access DESC";
	
	public String[] historyColumns = new String[] { "_id", "id", "name",
			"playpath", "vodtype", "thumbnail", "asserts1", "last_access",
			"last_episode", "current_episode", "current_position",
			"json_string" };
	/**
	 * Only the keys are needed to decide between update and insert.
	 */
	public String[] idColumns = new String[] { "_id", "id" };

	
	
	public HistoryDatabase(Context context) {
		// Schema version 2; onUpgrade and onDowngrade key off this number.
		super(context, "History.db", null, 2);
		
	}

	/**
	 * Counts history rows and rounds the page count up: 40 rows give 2 pages, 41 give 3.
	 */
	public final void refreshPageCount()
	{
		String query = "SELECT COUNT(*) AS total FROM history";
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		total = cursor.getLong(0);
		cursor.close();
		if (total == 0)
			total = 1;
		pageCount = (int) (total % pageSize != 0 ? (total / pageSize) + 1
				: total / pageSize);
	}
	
	/**
	 * Records an episode in the id's comma-separated episodes_nos list, inserting a row on first
	 * use; returns true when the episode is already listed or the write succeeds.
	 */
	public boolean addPlayedEpisode(String id, int episode)
	{
		String wherePhrase = "id = ?";
		String[] whereValue = new String[]{id};
		Cursor cursor = database.query("play_status", null, wherePhrase, whereValue , null, null, null);
		
		if(cursor.moveToFirst())
		{
			int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			String episodes = cursor.getString(cursor.getColumnIndexOrThrow("episodes_nos"));
			boolean isExist = false;
			if(episodes != null)
			{
				// Every entry must be numeric text, or parseInt throws NumberFormatException.
				String[] nos = episodes.split(",");
				for(String no : nos)
				{
					if(Integer.parseInt(no) == episode)
					{
						isExist = true;
						break;
					}
				}
			}
			if(isExist)
			{
				cursor.close();
				return true;
			}
			else episodes += ","+episode;
			
			
			// The update targets the row's _id, found by the id lookup above.
			wherePhrase = "_id = ?";
			whereValue = new String[]{String.valueOf(rowId)};
			ContentValues values = new ContentValues();
			values.put("episodes_nos", episodes);
			int updatedRows = database.update("play_status", values, wherePhrase, whereValue);
			
			cursor.close();
			return updatedRows > 0;
		}
		else
		{
			// First played episode for this id: the list starts with just that number, so "7"
			// becomes "7,9" after episode 9 is added.
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("episodes_nos", "" + episode);
			long newRowId = database.insert("play_status", null, values);
			cursor.close();
			return newRowId != -1;
		}	
	}

	/** Whether play_status holds the episode for the id (the list addPlayedEpisode writes). */
	public boolean isPlayed(String id, int episode)
	{
		Cursor cursor = database.query("play_status", null, "id = ?", new String[]{id}, null, null, null);
		boolean played = false;
		if(cursor.moveToFirst())
		{
			String episodes = cursor.getString(cursor.getColumnIndexOrThrow("episodes_nos"));
			if(episodes != null)
			{
				for(String no : episodes.split(","))
				{
					if(Integer.parseInt(no) == episode)
					{
						played = true;
						break;
					}
				}
			}
		}
		cursor.close();
		return played;
	}

	@Override
	public void run()
	{
		// Retries until getWritableDatabase succeeds; an SQLiteException is printed and the loop
		// tries again at once with no pause.
		while (database == null)
		{
			try
			{
				database = getWritableDatabase();
				// Thirty days in milliseconds (2,592,000,000); the long literal keeps the product
				// from overflowing int.
				long millis = 1000 * 60 * 60 * 24 * 30L;
				long now = new Date().getTime() - millis;
				String query = "last_access < ?";
				String[] args = new String[] { String.valueOf(now) };
				// Drops entries not accessed within the cutoff before the page count is computed.
				database.delete("history", query, args);
				refreshPageCount();
			}
			catch (SQLiteException e)
			{
				
				e.printStackTrace();
			}
			
		}
		
	}


	/**
	 * Returns the progress fields for the id, or null when the database isn't open or no row
	 * matches.
	 */
	public HistoryEntry findHistory(String id)
	{
		if (database == null)
			return null;

		HistoryEntry entry = null;

		String where = "id = ?";
		String cond[] = new String[] { id };
		Cursor cursor = database.query("history", historyColumns, where, cond,
				null, null, orderBy, null);

		if (cursor.moveToFirst())
		{
			entry = new HistoryEntry();
			try
			{

				// If a column is missing, the catch leaves the entry partly filled and still
				// returns it.
				entry.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
				cursor.getString(cursor
						.getColumnIndexOrThrow("name"));
				cursor.getString(cursor
						.getColumnIndexOrThrow("vodtype"));
				entry.lastEpisode = cursor.getInt(cursor
						.getColumnIndexOrThrow("last_episode"));
				entry.currentPosition = cursor.getLong(cursor
						.getColumnIndexOrThrow("current_position"));
				entry.currentEpisode = cursor.getInt(cursor
						.getColumnIndexOrThrow("current_episode"));
			}
			catch (IllegalArgumentException e)
			{
				
				e.printStackTrace();
			}

		}
		cursor.close();
		return entry;
	}

	/**
	 * Upserts the video's row by id, stamping last_access with the current time; current_position
	 * is not written here, so updateProgress owns it.
	 */
	public boolean saveHistory(VodInfo entry)
	{
		if (database == null)
			return false;
		long newRecord = 0;
		int affectedRows = 0;

		// The link id takes precedence over the plain id, so linked items share one history row.
		String[] cond = { entry.getLinkId() == null ? entry.getId() : entry.getLinkId() };
		Cursor cursor = database.query("history", idColumns, "id = ?", cond,
				null, null, orderBy);

		ContentValues values = new ContentValues();
		values.put("id", entry.getLinkId() == null ? entry.getId() : entry.getLinkId());
		values.put("name", entry.getName());
		values.put("playpath", entry.getPlaypath());
		values.put("vodtype", entry.getVodType());
		// Null thumbnail and assets are stored as the text "N/A" rather than NULL.
		values.put("thumbnail",
				entry.getThumbnail() == null ? "N/A" : entry.getThumbnail());
		values.put("asserts1",
				entry.getAssets1() != null ? entry.getAssets1() : "N/A");
		values.put("last_access", new Date().getTime());
		values.put("last_episode", entry.getLastEpisode());
		values.put("current_episode", entry.getCurrentEpisode());
		// An existing row is updated in place by _id; otherwise a new row is inserted.
		if (cursor.moveToFirst())
		{
			int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			String where = "_id = ?";
			String[] whereValues = new String[] { String.valueOf(rowId) };

			affectedRows = database.update("history", values, where,
					whereValues);
			
			// Recounted after each write so pageCount matches the table.
			refreshPageCount();

			cursor.close();

			return affectedRows != 0;

		}
		else
		{
			newRecord = database.insert("history", null, values);
			refreshPageCount();
			cursor.close();
			return newRecord != -1;
		}

	}
	
	/**
	 * Writes only the progress fields that are positive, so passing 0 or less leaves that column
	 * unchanged; returns false if the row is missing or nothing was written.
	 */
	public boolean updateProgress(String vodId, int lastEpisode,int currentEpisode, long position)
	{
		if(database == null)
			return false;
		boolean willUpdate = false;
		String query = "id = ?";
		String[] cond = new String[]{vodId};
		Cursor cursor = database.query("history", idColumns, query, cond, null, null, orderBy);
		if(cursor.moveToFirst())
		{
			int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			String[] whereArgs = new String[]{String.valueOf(rowId)};
			ContentValues values = new ContentValues();
			if(lastEpisode > 0)
			{
				values.put("last_episode", lastEpisode);
				willUpdate = true;
			}
			if(currentEpisode > 0)
			{
				values.put("current_episode", currentEpisode);
				willUpdate = true;
			}
			if(position > 0)
			{
				values.put("current_position", position);
				willUpdate = true;
			}
			
			// Skips the update entirely when all three values were non-positive.
			if(willUpdate)
				willUpdate = database.update("history", values, "_id = ?", whereArgs) > 0;
			
		}
		cursor.close();
		return willUpdate;
	}
	
	/**
	 * Updates thumbnail and/or last_access by id; a null url or a non-positive time leaves that
	 * column out, and if both are absent nothing runs.
	 */
	public boolean updateThumbnail(String id, String url, long updateTime)
	{
		if(id == null)
			return false;
		if(url == null && updateTime <= 0)
			return false;
		String query = "id = ?";
		String[] args = new String[]{id};
		ContentValues values = new ContentValues();
		if(url != null)
			values.put("thumbnail", url);
		if(updateTime > 0)
			values.put("last_access",updateTime);
		
		// Returns false when no history row has this id.
		int updatedRows = database.update("history", values, query, args);
		return updatedRows > 0;
	}
	
	/**
	 * Builds both tables for a fresh install; the unique id columns are what the lookups by id
	 * rely on.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String history = "CREATE TABLE history (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "id TEXT UNIQUE," + "name TEXT," + "playpath TEXT,"
				+ "vodtype TEXT," + "thumbnail TEXT," + "asserts1 TEXT,"
				+ "last_episode TEXT," + "last_access INTEGER,"+ "current_episode INTEGER,"+ "current_position INTEGER,"
				+ "json_string TEXT " + ")";
		
		String playStatus = "CREATE TABLE play_status (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"id TEXT UNIQUE,"
				+"episodes_nos TEXT"
				+")";
		db.execSQL(history);
		db.execSQL(playStatus);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only a target of version 2 is handled, adding the progress columns with default 0 and
		// creating play_status.
		if(newVersion == 2)
		{
			db.execSQL("ALTER TABLE history ADD current_episode INTEGER DEFAULT 0 ");
			db.execSQL("ALTER TABLE history ADD current_position INTEGER DEFAULT 0 ");
			db.execSQL("CREATE TABLE play_status (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+"id TEXT UNIQUE,"
					+"episodes_nos TEXT"
					+")");
		}
		
	}
	/**
	 * Any downgrade discards all history and play status and rebuilds the empty schema.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS history");
		db.execSQL("DROP TABLE IF EXISTS play_status");
		onCreate(db);
	}

	/**
	 * Progress snapshot returned by findHistory.
	 */
	public static class HistoryEntry
	{
		public String id;
		public int lastEpisode;
		public int currentEpisode;
		public long currentPosition;
	}
}
