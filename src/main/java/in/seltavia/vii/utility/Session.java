/*
 * Loads quiz progress (category details, question position and counts, and the question id list)
 * from a named SharedPreferences file into public fields, defaulting to "" or 0 and to "1" for the
 * id list. For each i below total it copies preference "question"+i into hmap, null when unset.
 * The editor is exposed for callers to write; clearSession resets only the in-memory fields,
 * leaving hmap and the stored preferences as they are.
 */
package in.seltavia.vii.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class Session extends Activity {

	private SharedPreferences pref;
	
	public SharedPreferences.Editor editor;
	
	public HashMap<String,String> hmap = new HashMap<String,String>();
	
	public String catid = null;
	public String catname = null;
	public String catfont = null;
	public String questionids_list = null;
	public String question_header = null;
	public int last_qno;
	public int total;
	public int num_correct;
	
	public Session(Context context,String filename) {
		
		pref= context.getSharedPreferences(filename, MODE_PRIVATE);
		editor =  pref.edit();
		
		catid = pref.getString("catid", "");
		catname = pref.getString("catname", "");
		catfont = pref.getString("catfont", "");
		last_qno = pref.getInt("lastquestion", 0); 
		total = pref.getInt("totalquestions", 0);  
		num_correct = pref.getInt("num_correct", 0);
		questionids_list = pref.getString("questionids_list", "1");
		question_header = pref.getString("question_header","");
		if(total!=0){
		for(int i=0;i<total;i++)
		{		
			String choice=pref.getString("question"+i, null);
			hmap.put("question"+i, choice);
		}
		}
	}
	public void clearSession(){		
		
		catid = null;
		catname = null;
		catfont = null;
		last_qno =0;
		total =0;
		num_correct =0;
		questionids_list = null;
		question_header = null ;
	}
}
