/*
 * Stores and reads quiz questions and per-category info text in a SQLite database opened through
 * DatabaseHelper, and removes the image files named by a category's questions. Each question row
 * packs the question text and its image name into one column, joined by "@#@", and each of five
 * choice columns does the same. insertQuestion writes that form, and fetchQuestion,
 * fetchVisitedQuestion and fetchImageList split it back into map keys. Every method opens its own
 * database handle and closes it before returning, so no connection is held between calls.
 */
package in.seltavia.vii.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class DBAdapter {
	private String questiontable = "tstp_questionnaire";
	private String catinfotable = "tstp_catinfo";

	private String DBPath;
	private DatabaseHelper DBHelper;

	/**
	 * CreateDatabase runs in the constructor, so an IOException from it surfaces here, before any
	 * method opens the database.
	 */
	public DBAdapter(Context ctx) throws IOException {
		DBHelper = new DatabaseHelper(ctx);
		DBHelper.CreateDatabase();
		DBPath = DatabaseHelper.DB_NEWPATH;
	}

	/**
	 * Inserts one row per map, all under the given catid; an empty list inserts nothing. Map keys
	 * read are questionid, question, questionimage, questionfont, questionlimit, root_category,
	 * choice0..choice4, choice_image0..choice_image4 and answer.
	 */
	public void insertQuestion(String catid,ArrayList<HashMap<String,String>> questionvalues) {

		SQLiteDatabase helperdb = DBHelper.openDB();

		for(int i=0;i<questionvalues.size();i++){
			HashMap<String,String> hmap = questionvalues.get(i);
			ContentValues input = new ContentValues();
			input.put("cat_id",catid);
			input.put("question_id",hmap.get("questionid"));
			// Empty or missing text becomes Java null, which string concatenation writes as
			// "null". Text "" with image "q1.png" is stored as "null@#@q1.png", and a missing
			// image gives "Who?@#@null". The readers rely on a first token always being present.
			input.put("question_bamini",((hmap.get("question") != null && ! hmap.get("question").equals(""))?hmap.get("question") : null)+"@#@"+hmap.get("questionimage"));
			input.put("question_font",hmap.get("questionfont"));
			input.put("question_limit",hmap.get("questionlimit"));	
			input.put("root_category",hmap.get("root_category"));			
			// Column choice1 holds map keys choice0/choice_image0, and so on up to choice5 holding
			// index 4. The readers map them back to 0-based keys. Empty choice text is stored as
			// "null", like the question's, so the image name stays the second part.
			input.put("choice1",choiceText(hmap,"choice0")+"@#@"+hmap.get("choice_image0"));
			input.put("choice2",choiceText(hmap,"choice1")+"@#@"+hmap.get("choice_image1"));
			input.put("choice3",choiceText(hmap,"choice2")+"@#@"+hmap.get("choice_image2"));
			input.put("choice4",choiceText(hmap,"choice3")+"@#@"+hmap.get("choice_image3"));
			input.put("choice5",choiceText(hmap,"choice4")+"@#@"+hmap.get("choice_image4"));
			input.put("choice_answer",hmap.get("answer"));

			helperdb.insert(questiontable,null, input);		
		}

		helperdb.close();
	}

	/**
	 * Returns the value for key, or null when it is missing or empty, so insertQuestion writes
	 * "null" for it.
	 */
	private static String choiceText(HashMap<String,String> hmap, String key) {
		return (hmap.get(key) != null && ! hmap.get(key).equals(""))?hmap.get(key) : null;
	}

	public String getRootCategory(String catid){

		String rootcat = null;
		SQLiteDatabase helperdb = DBHelper.openDB();
		// Reads root_category from one matching row only; null is returned when catid has no rows.
		String selectQuery = " SELECT root_category  FROM "+questiontable+" WHERE cat_id = ? LIMIT 1 "; 
		Cursor cur = helperdb.rawQuery(selectQuery,new String[]{String.valueOf(catid)});
		cur.moveToFirst();
		if (cur.moveToFirst()){
			rootcat = cur.getString(cur.getColumnIndex("root_category"));
		}

		cur.close();
		helperdb.close();

		return rootcat;
	}

	/**
	 * True when at least one question row exists for catid, judged by the cursor's row count.
	 */
	public boolean checkQuestion(String catid) {

		boolean status;
		SQLiteDatabase helperdb = DBHelper.openDB();
		String countQuery = " SELECT question_id  FROM "+questiontable+" WHERE cat_id = ?"; 
		Cursor cur = helperdb.rawQuery(countQuery,new String[]{String.valueOf(catid)});
		if(cur.getCount()>0){
			status = true;
		}else{
			status =  false;
		}

		cur.close();
		helperdb.close();
		return status; 
	}

	public void deleteQuestion(String catid)
	{
		SQLiteDatabase helperdb = DBHelper.openDB();
		helperdb.delete(questiontable," cat_id = ?",new String[]{String.valueOf(catid)});
		helperdb.close();	
	}	

	/**
	 * Image names must be read before the rows are deleted, since fetchImageList gets them from
	 * those rows; swapping the steps would leave the files on storage. Returns true in every case,
	 * whether or not any file was deleted.
	 */
	public boolean syncQuestion(String catid){

		boolean status = true;

		ArrayList<HashMap<String,String>> images_array = fetchImageList(catid);

		for(int i=0;i<images_array.size();i++)
		{
			HashMap<String,String> imghmap = images_array.get(i);

			DeleteFileSDCard(imghmap.get("questionimage"));
			DeleteFileSDCard(imghmap.get("choice_image0"));
			DeleteFileSDCard(imghmap.get("choice_image1"));
			DeleteFileSDCard(imghmap.get("choice_image2"));
			DeleteFileSDCard(imghmap.get("choice_image3"));
			DeleteFileSDCard(imghmap.get("choice_image4"));		

		}

		deleteQuestion(catid);
		return status;
	}

	/**
	 * Deletes filename from the tstp_images folder on external storage and reports whether a file
	 * went. The canonical-path check deletes only when the resolved path lies inside that folder:
	 * "a.png" passes, while "../a.png" resolves to the parent and is skipped. Missing files,
	 * refused deletes and exceptions all give false.
	 */
	public boolean DeleteFileSDCard(String filename) {
		java.io.File folderPath  = new java.io.File(Environment.getExternalStorageDirectory()+"/tstp_images");
		boolean is_deleted = false;
		try{
			java.io.File delpath = new java.io.File(folderPath+"/"+filename);			
			if(delpath.getCanonicalPath().startsWith(folderPath.getCanonicalPath()+java.io.File.separator)){
				is_deleted = delpath.delete();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return is_deleted; 
	}

	/**
	 * Returns one map per question row of catid, with questionimage always set (possibly "" or
	 * "null") and choice_image0..choice_image4 only for choices with a real image name. catid must
	 * parse as an int, otherwise NumberFormatException is thrown before any query.
	 */
	public ArrayList<HashMap<String,String>> fetchImageList(String catid){

		ArrayList<HashMap<String,String>> question_array = new ArrayList<HashMap<String,String>>();

		SQLiteDatabase helperdb = DBHelper.openDB();
		String selectQuery = "SELECT question_bamini,choice1,choice2,choice3,choice4,choice5" 
				+ " FROM "+questiontable+ " WHERE cat_id = "+Integer.parseInt(catid);				
		Cursor cur = helperdb.rawQuery(selectQuery, null);
		cur.moveToFirst();
		int rowcount = 1;

		if (cur.moveToFirst()){
			do {
				HashMap<String,String> hmap = new HashMap<String,String>();

				String question_image = cur.getString(cur.getColumnIndex("question_bamini"));
				// StringTokenizer splits on each '@' or '#' character, not on the three-character
				// sequence, so "null@#@q1.png" yields "null" then "q1.png". Text containing those
				// characters splits further, and only the first two pieces are used.
				StringTokenizer tokens = new StringTokenizer(question_image,"@#@");
				// skip the question text, only the image part is needed
				tokens.nextToken();
				String second = "";
				if(tokens.hasMoreTokens()){
					second = tokens.nextToken();
				}

				hmap.put("questionimage",second);	
				int choiceindex= 0;
				for(int loopvar=1;loopvar<=5;loopvar++){
					String choices = cur.getString(cur.getColumnIndex("choice"+loopvar));
					StringTokenizer choicetokens = new StringTokenizer(choices,"@#@");	
					choicetokens.nextToken();
					String choiceimage = "";
					if(choicetokens.hasMoreTokens()){
						choiceimage = choicetokens.nextToken();
					}
					// An image stored as "null" (missing at insert) or as empty is left out of the
					// map.
					if(choiceimage.trim()!=null && ! choiceimage.trim().equals("null") && ! choiceimage.trim().equals("")){	
						hmap.put("choice_image"+choiceindex,choiceimage);	
					}	
					choiceindex++;

				}	

				question_array.add(hmap);

				rowcount++;
			} while (cur.moveToNext());
		}

		cur.close();
		helperdb.close();

		return question_array;

	}

	/**
	 * Returns a random selection of the category's questions as maps with the same keys
	 * insertQuestion takes, plus questionindex.
	 */
	public ArrayList<HashMap<String,String>> fetchQuestion(String catid){
		ArrayList<HashMap<String,String>> question_array = new ArrayList<HashMap<String,String>>();
		SQLiteDatabase helperdb = DBHelper.openDB();
		// The scalar subquery takes question_limit from the first matching row, so 20 rows whose
		// limit is 10 yield 10 rows in random order, shuffled afresh on every call.
		String selectQuery = "SELECT cat_id,question_id,question_bamini,question_font,choice1,choice2,choice3,choice4,choice5,choice_answer,question_limit FROM "+questiontable+ " WHERE cat_id = "+Integer.parseInt(catid)+" ORDER BY random() LIMIT ( SELECT question_limit FROM "+questiontable+ " WHERE cat_id = "+Integer.parseInt(catid)+" ) ";
		Cursor cur = helperdb.rawQuery(selectQuery, null);
		cur.moveToFirst();
		int rowcount = 1;

		if (cur.moveToFirst()){
			do {
				HashMap<String,String> hmap = new HashMap<String,String>();
				String question_id = cur.getString(cur.getColumnIndex("question_id"));
				String question_image = cur.getString(cur.getColumnIndex("question_bamini"));
				StringTokenizer tokens = new StringTokenizer(question_image,"@#@");
				String first = tokens.nextToken();
				String second = "";
				if(tokens.hasMoreTokens()){
					second = tokens.nextToken();
				}
				String question_font = cur.getString(cur.getColumnIndex("question_font"));

				hmap.put("questionid",question_id);	
				hmap.put("questionfont",question_font);
				// question may be the literal "null" when the text was empty at insert; unlike the
				// choices, it is not filtered.
				hmap.put("question",first);	
				hmap.put("questionimage",second);	
				// questionindex is the 1-based position in this result, not the stored question
				// id.
				hmap.put("questionindex",String.valueOf(rowcount));	

				int choiceindex = 0;
				for(int loopvar=1;loopvar<=5;loopvar++){

					String choices = cur.getString(cur.getColumnIndex("choice"+loopvar));
					StringTokenizer choicetokens = new StringTokenizer(choices,"@#@");		
					String choicevalue = choicetokens.nextToken();
					String choiceimage = "";
					if(choicetokens.hasMoreTokens()){
						choiceimage = choicetokens.nextToken();
					}
					// Choices stored with no text or no image get no key, so a question with three
					// choices has only choice0..choice2, and callers must test for absent keys.
					if(choicevalue.trim()!=null && ! choicevalue.trim().equals("null") && ! choicevalue.trim().equals("")){	
						hmap.put("choice"+choiceindex,choicevalue);
					}
					if(choiceimage.trim()!=null && ! choiceimage.trim().equals("null") && ! choiceimage.trim().equals("")){	
						hmap.put("choice_image"+choiceindex,choiceimage);
					}
					choiceindex++;
				}

				String choice_answer = cur.getString(cur.getColumnIndex("choice_answer"));
				hmap.put("answer",choice_answer);	
				question_array.add(hmap);	

				rowcount++;
			} while (cur.moveToNext());
		}

		cur.close();
		helperdb.close();

		return question_array;

	}

	/**
	 * Reloads the questions whose ids appear in qlist, a comma-separated list of numeric ids,
	 * returned in the list's order with the same keys as fetchQuestion.
	 */
	public ArrayList<HashMap<String,String>> fetchVisitedQuestion(String catid,String qlist){

		ArrayList<HashMap<String,String>> question_array = new ArrayList<HashMap<String,String>>();
		SQLiteDatabase helperdb = DBHelper.openDB();
		String[] qids = qlist.split(",");
		String orderby = " ORDER BY CASE question_id ";
		String innerclause = "";
		// Ranks each id by its list position: qlist "7,3,9" gives ORDER BY CASE question_id WHEN 7
		// THEN 1 WHEN 3 THEN 2 WHEN 9 THEN 3 END ASC. Ids go into the SQL as written, so qlist
		// must hold at least one id and only numbers, or the statement does not parse.
		for(int j=0;j<qids.length;j++){
			innerclause = innerclause+" WHEN "+qids[j]+" THEN "+(j+1);
		}
		orderby = orderby + innerclause + " END ASC ";
		String selectQuery = "SELECT cat_id,question_id,question_bamini,question_font,choice1,choice2,choice3,choice4,choice5,choice_answer FROM "+questiontable+ " WHERE question_id IN ( "+qlist+" ) "+orderby;
		Cursor cur = helperdb.rawQuery(selectQuery, null);
		cur.moveToFirst();
		int rowcount = 1;

		if (cur.moveToFirst()){
			do {
				HashMap<String,String> hmap = new HashMap<String,String>();
				String question_id = cur.getString(cur.getColumnIndex("question_id"));
				String question_image = cur.getString(cur.getColumnIndex("question_bamini"));
				StringTokenizer tokens = new StringTokenizer(question_image,"@#@");
				String first = tokens.nextToken();
				String second = "";
				if(tokens.hasMoreTokens()){
					second = tokens.nextToken();
				}
				String question_font = cur.getString(cur.getColumnIndex("question_font"));

				hmap.put("questionid",question_id);	
				hmap.put("questionfont",question_font);
				hmap.put("question",first);	
				hmap.put("questionimage",second);	
				hmap.put("questionindex",String.valueOf(rowcount));	

				int choiceindex = 0;
				for(int loopvar=1;loopvar<=5;loopvar++){

					String choices = cur.getString(cur.getColumnIndex("choice"+loopvar));
					StringTokenizer choicetokens = new StringTokenizer(choices,"@#@");		
					String choicevalue = choicetokens.nextToken();
					String choiceimage = "";
					if(choicetokens.hasMoreTokens()){
						choiceimage = choicetokens.nextToken();
					}
					if(choicevalue.trim()!=null && ! choicevalue.trim().equals("null") && ! choicevalue.trim().equals("")){	
						hmap.put("choice"+choiceindex,choicevalue);
					}
					if(choiceimage.trim()!=null && ! choiceimage.trim().equals("null") && ! choiceimage.trim().equals("")){	
						hmap.put("choice_image"+choiceindex,choiceimage);
					}
					choiceindex++;
				}

				String choice_answer = cur.getString(cur.getColumnIndex("choice_answer"));
				hmap.put("answer",choice_answer);	
				question_array.add(hmap);	

				rowcount++;
			} while (cur.moveToNext());
		}

		cur.close();
		helperdb.close();

		return question_array;

	}

		/**
		 * Replaces the whole info table: existing rows are deleted, then one row is inserted per
		 * map from keys catid and catinfo, so an empty list leaves the table empty.
		 */
		public void insertCategoryInfo(ArrayList<HashMap<String,String>> categoryinfo) {

		SQLiteDatabase helperdb = DBHelper.openDB();

		// Deleting the Existing CatInfo			 
		String delQuery = " DELETE FROM "+ catinfotable;
		helperdb.execSQL(delQuery);

		for(int i=0;i<categoryinfo.size();i++){
			HashMap<String,String> hmap = categoryinfo.get(i);
			ContentValues input = new ContentValues();
			input.put("cat_id",hmap.get("catid"));
			input.put("cat_info",hmap.get("catinfo"));
			helperdb.insert(catinfotable,null, input);		
		}

		helperdb.close();
	}

		/**
		 * Returns cat_info of the first row for catid, or "" when there is none.
		 */
		public String viewCategoryInfo(String catid) {

		SQLiteDatabase helperdb = DBHelper.openDB();

		String Catinfo="";

		String selCatinfo = "SELECT cat_info FROM "+ catinfotable + " WHERE cat_id= ?";

		Cursor info = helperdb.rawQuery(selCatinfo, new String[]{String.valueOf(catid)});

		info.moveToFirst();

		if(info.moveToFirst()){
			Catinfo= info.getString(info.getColumnIndex("cat_info"));

		}

		info.close();
		helperdb.close();

		return Catinfo;

	}

}
