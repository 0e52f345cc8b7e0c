package in.seltavia.vii.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

/**
 * The question database that DBAdapter reads and writes: downloaded questions with their choices
 * (tstp_questionnaire) and the info of each chapter (tstp_catinfo).
 */
public class DatabaseHelper {

	private static final String DB_NAME = "tstp_questions.db";

	/**
	 * The database file's path, set when a helper is made.
	 */
	public static String DB_NEWPATH;

	/**
	 * cat_id, question_id and question_limit are compared and used as numbers. question_id is
	 * unique, so downloading a chapter again adds no second copy of a question.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE tstp_questionnaire (cat_id INTEGER, question_id INTEGER UNIQUE,"
					+ " question_bamini TEXT, question_font TEXT, question_limit INTEGER, root_category TEXT,"
					+ " choice1 TEXT, choice2 TEXT, choice3 TEXT, choice4 TEXT, choice5 TEXT, choice_answer TEXT)",
			"CREATE TABLE tstp_catinfo (cat_id INTEGER, cat_info TEXT)" };

	public DatabaseHelper(Context context) {
		DB_NEWPATH = context.getDatabasePath(DB_NAME).getPath();
	}

	/**
	 * Makes the database with its tables when the file is not there yet.
	 */
	public void CreateDatabase() throws IOException {
		File dbFile = new File(DB_NEWPATH);
		if (dbFile.exists()) {
			return;
		}
		File folder = dbFile.getParentFile();
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("Cannot create " + folder);
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		try {
			db.beginTransaction();
			for (String sql : SCHEMA) {
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Opens the database for reading and writing; the caller closes it.
	 */
	public SQLiteDatabase openDB() {
		return SQLiteDatabase.openDatabase(DB_NEWPATH, null, SQLiteDatabase.OPEN_READWRITE);
	}
}
