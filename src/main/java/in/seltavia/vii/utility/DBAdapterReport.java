/*
 * Keeps quiz result records in a "report" table of its own SQLite database, created and upgraded
 * through the nested SQLiteOpenHelper. open() must be called before insertReportDet, getAllReports
 * or the delete methods, because they all use the db field it sets; close() closes the helper and
 * its handle. Every value column, counts and averages included, is stored as text.
 */
package in.seltavia.vii.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapterReport {

	private static final String DATABASE_TABLE = "report";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "Tutorush";

	public static final String KEY_ID = "id";
	public static final String KEY_ROOT_CATEGORY = "rootcat";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_TOTAL_QUEST = "total_quest";
	public static final String KEY_CORRECT_ANS = "correct_ans";
	public static final String KEY_WRONG_ANS = "wrong_ans";
	public static final String KEY_AVERAGE = "average";

	public static final String KEY_DATE = "date";

	private static final String TAG = "DBAdapter";

	/**
	 * Column order here fixes the indexes getAllReports reads: 0 id, 1 rootcat, 2 category, and on
	 * to 7 date.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + "("
			+ KEY_ID + " integer primary key autoincrement," 
			+ KEY_ROOT_CATEGORY + " text," 
			+ KEY_CATEGORY + " text,"
			+ KEY_TOTAL_QUEST + " text,"
			+ KEY_CORRECT_ANS + " text,"
			+ KEY_WRONG_ANS + " text,"
			+ KEY_AVERAGE + " text,"
			+ KEY_DATE + " text" + ");";

	private final Context context;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public DBAdapterReport(Context ctx) 
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * A failure while creating the table is only printed, and opening carries on.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			try 
			{
				db.execSQL(DATABASE_CREATE);
			} catch (SQLException e) 
			{
				e.printStackTrace();
			}
		}

		/**
		 * Any version change drops the report table and recreates it empty, so stored results do
		 * not survive an upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + "to"
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}    

	//---opens the database---
	public DBAdapterReport open() throws SQLException 
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}

	//---closes the database---    
	public void close() 
	{
		DBHelper.close();
	}

	//---insert a field into the database---
	public long insertReportDet(String rootcats,String cat,String tot_quest,String correct_ans,String wrong_ans,String average, String date) 
	{
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_ROOT_CATEGORY, rootcats);
		initialValues.put(KEY_CATEGORY, cat);

		initialValues.put(KEY_TOTAL_QUEST, tot_quest);
		initialValues.put(KEY_CORRECT_ANS, correct_ans);
		initialValues.put(KEY_WRONG_ANS, wrong_ans);
		initialValues.put(KEY_AVERAGE, average);

		initialValues.put(KEY_DATE, date);


		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Hold the columns of the last row read by getAllReports.
	 */
	String catDB,tot_questDB,correct_ansDB,wrong_ansDB,averageDB,dateDB,idDB;

	/**
	 * Selects reports matching both category and root category, copying each row into the fields
	 * above while walking. Afterwards the cursor sits past the last row, so a caller must move it
	 * back, e.g. with moveToFirst, before reading, and must close it.
	 */
	public Cursor getAllReports(String cat,String rootcat)
	{

		Cursor cur = db.rawQuery("SELECT * FROM "+DATABASE_TABLE+" where "+KEY_CATEGORY+"=? AND "+KEY_ROOT_CATEGORY+"=?", new String[]{String.valueOf(cat), String.valueOf(rootcat)});
		if(cur.moveToFirst()) {
			do {

				idDB = cur.getString(0);

				catDB = cur.getString(2);

				tot_questDB = cur.getString(3);

				correct_ansDB = cur.getString(4);
				wrong_ansDB = cur.getString(5);
				averageDB = cur.getString(6);
				dateDB = cur.getString(7);



			} while (cur.moveToNext());}

		return cur;
	}	

	//---Deletes a particular report---
	public int deleteReport(String rootcat)
	{
		// Removes every report of the given root category and returns how many rows were deleted.
		return db.delete(DATABASE_TABLE, KEY_ROOT_CATEGORY + "=?", new String[]{String.valueOf(rootcat)});
	}

	//---deletes all Values in table---
	public int deleteAllValues() 
	{
		return db.delete(DATABASE_TABLE, null, null);
	}
}
