/*
 * Runs one quiz over a category's questions, loaded either from the local database through
 * DBAdapter or from a JSON web service in getQuestionList. Each question becomes a string map in
 * questionarr, keyed question, questionid, questionfont, questionimage, choiceN, choice_imageN and
 * answer. displayQuestion binds the layout and the buttons, and parseArrayList fills the screen
 * for the current rowindex. Choice and question thumbnails load on background threads and come
 * back to messageHandler by index. Answers go positionally into arr_useranswer, and chosen view
 * ids and the running num_correct go into the preference editor, so a later launch with the
 * restoresession extra can resume. Going past the last question opens ReportActivity with the
 * score.
 */
package in.seltavia.vii;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.seltavia.vii.utility.DBAdapter;
import in.seltavia.vii.utility.Session;
import in.seltavia.vii.utility.Util;
import in.seltavia.vii.utility.displayDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionActivity extends Util {
	
	/**
	 * rl is the normal question screen and rl1 the zoom overlay; every image click hides rl and
	 * shows rl1, and the close button reverses it.
	 */
	private RelativeLayout rl,rl1,rl2;
	private ImageView iv_zoom;
	private ConnectivityManager cm; 
	private RadioGroup rg; 
	private Button btn_next,btn_prev,btn_skill_set,btn_exit_test;
	private RadioButton rb1,rb2,rb3,rb4,rb5;
	private ImageButton iv1,iv2,iv3,iv4,iv5,iv_question_image,iv_close;
	private ProgressBar pb1,pb2,pb3,pb4,pb5,pb_question_image;
	private ArrayList<RadioButton> radiolist;
	private TextView tv_title;
	/**
	 * The category fields come from the intent extras in onCreate; question_url and keycodeurl are
	 * built in doInBackground depending on whether a session is being restored.
	 */
	private String catid,parentid,catname,catfont,rootcat,question_url,keycodeurl;
	/**
	 * Comma-joined question ids, built with a trailing comma that is cut off before the list is
	 * saved under "questionids_list" for a later restore.
	 */
	private String questionids_list = "";
	private Bundle extras ;
	private boolean is_session=false;
	/**
	 * Restored from the "answered_arr" extra: keys "question<index>" map to the view id, as a
	 * string, of the radio button chosen in the earlier session.
	 */
	private HashMap<String, String> hmap_answered_session = new HashMap<String, String>();
	/**
	 * Same key scheme as hmap_answered_session, filled by choices made in this run; setPrevious
	 * and the checked listener look in the session map first and fall back to this one.
	 */
	private HashMap<String, String> hmap_answered_arr = new HashMap<String, String>();
	/**
	 * Assigned the same list object as questionarr, not a copy, so other classes that read this
	 * static field see the loaded questions.
	 */
	public static ArrayList<HashMap<String, String>> question_answer_arr = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> questionarr = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> db_questionarr = new ArrayList<HashMap<String, String>>();
	/**
	 * Position i holds a one-entry map {"useranswer" -> chosen label or "Nil"} for question i;
	 * static, so it is cleared in onCreate and rebuilt from preferences on restore.
	 */
	public static ArrayList<HashMap<String, String>> arr_useranswer = new ArrayList<HashMap<String, String>>();
	/**
	 * rowindex is the zero-based current question and must stay below totalquestions whenever
	 * parseArrayList is called with it.
	 */
	private int rowindex=0,totalquestions=0;
	/**
	 * Running count of correct choices; the checked listener takes back a point before adding one,
	 * so re-checking the same button leaves the count unchanged.
	 */
	private int num_correct=0;
	private DisplayMetrics metrics;
	private String filename = "default.xml";
	private SharedPreferences keyShare;
	private SharedPreferences.Editor keyeditor;
	
	private DBAdapter db_adapter;
	private boolean is_local = false; //set when the questions are in the local database
	private boolean user_check = false; //set when the user make a choice
	private String roottitle,TAG="QuestionActivity",question_header=null;
	private int THUMBNAIL_SIZE = 175; //adjusted at run time for the different thumbnails
	private String selected_ans = "";
	private Drawable d = null;
	/**
	 * Form fields for the keycode POST in onPostExecute.
	 */
	private ArrayList<NameValuePair> myList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		removeTitleBar();
		//Establish Connectivity
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		//initialize the arraylist
		radiolist = new ArrayList<RadioButton>();
		
		// Private store holding the user's "keycode", the comma-joined downloaded category ids
		// under "keycatid" and a "download" flag.
		keyShare = getSharedPreferences("keycode", MODE_PRIVATE);
		
		//Adjust the thumbnail size to the screen density
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Maps screen density to a square thumbnail edge in pixels, e.g. a medium-density screen
		// gives 75 x 75 thumbnails; densities not listed keep the default of 175.
		switch(metrics.densityDpi){
		
		case DisplayMetrics.DENSITY_LOW:		
			THUMBNAIL_SIZE = 60;
			break;
		
		case DisplayMetrics.DENSITY_MEDIUM:
			THUMBNAIL_SIZE = 75;	
			break;
		
		case DisplayMetrics.DENSITY_HIGH:
			THUMBNAIL_SIZE = 120;	
			break;
		
		default:
			break;
		}
		
		// The static list outlives earlier instances of this activity, so it is emptied before the
		// restore branch below refills it.
		arr_useranswer.clear();
		//Get category details from intent
		if(getIntent() != null && getIntent().getExtras() != null){
			extras = getIntent().getExtras();
			catid = extras.getString("catid");			
			parentid = extras.getString("parentid");				
			catname = extras.getString("catname");
			catfont = extras.getString("catfont");
			rootcat = extras.getString("rootcat");
			is_session = extras.getBoolean("restoresession");	
			question_header = extras.getString("question_header");
			
			if(is_session)
			{
				
				hmap_answered_session = (HashMap<String, String>) extras.getSerializable("answered_arr");
				num_correct = extras.getInt("correct_answer");
				// The saved string is the toString of arr_useranswer written by sharedpref, e.g.
				// "[{useranswer=A}, {useranswer=Nil}]".
				String strusersession = loadpref();
				// one piece per saved answer: the list text "[{useranswer=A}, {useranswer=B, C}]" is
				// cut only where an answer's closing brace meets the next, so commas in answers stay
				String val[] = strusersession.split("(?<=\\}), ");
				for(int i=0;i<val.length;i++)
				{
					HashMap<String, String> hashmap = new HashMap<String, String>();
					try
					{
					// Takes the text between the first "=" and the last "}", e.g.
					// "[{useranswer=A}" gives "A" and "{useranswer=Nil}]" gives "Nil"; an empty
					// saved string has no "=", so substring throws, and an empty map is added in
					// its place.
					hashmap.put("useranswer", val[i].substring(val[i].indexOf("=")+1, val[i].lastIndexOf("}")));														
					}
					catch (java.lang.StringIndexOutOfBoundsException ex)
					{
						
					}
					arr_useranswer.add(hashmap);
				}				
			}
			// pref and editor are fields of the Util base class; values put on editor here and
			// below are only persisted when a later commit runs, such as the one in the Next or
			// Previous click.
			filename = (String) getResources().getText(R.string.sharedfilename);		
			pref = getSharedPreferences(filename, Context.MODE_PRIVATE);
			editor = pref.edit();
			editor.putString("catid", catid);
			editor.putString("parentid", parentid);
			editor.putString("catname", catname);
			editor.putString("catfont", catfont);			
		}
		//get the local database
		try {
			db_adapter = new DBAdapter(getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// is_local picks the question source here and the image source in getBigImage and
		// downloadImage.
		is_local = db_adapter.checkQuestion(catid);
		
		if(is_local)
		{
			//fetch question from local database
			
			if(!is_session)
			{
				// A fresh start takes every stored question of the category and records their ids,
				// so a later restore can fetch exactly this set.
				db_questionarr = db_adapter.fetchQuestion(catid);
				for(int i=0;i<db_questionarr.size();i++)
				{
					String id = db_questionarr.get(i).get("questionid");
					questionids_list += id+",";
				}
				if(questionids_list != ""){
					// Drops the trailing comma, e.g. "12,15," becomes "12,15".
					questionids_list = questionids_list.substring(0,questionids_list.length()-1);
					editor.putString("questionids_list", questionids_list);
				}
				
				
			}else
			{
				String questionid_list = extras.getString("questionids_list");
				// A restore fetches only the questions whose ids were saved by the earlier
				// session.
				db_questionarr = db_adapter.fetchVisitedQuestion(catid,questionid_list);
								
				
			}
			if(!db_questionarr.isEmpty())
			{
				questionarr = db_questionarr;
				question_answer_arr =db_questionarr;
				totalquestions = db_questionarr.size();				
				editor.putInt("totalquestions", totalquestions);	
				try
				{
					// Exceptions from building the screen are swallowed here.
					displayQuestion();	
				}catch(Exception e)
				{
					
				}
				
			}			
		}		
		else
		{
			//request the question webservice
			
			questionarr.clear();
			// The web request only runs with an active, connected network; otherwise showAlert
			// from the base class is shown and no question screen is built.
			if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected() && cm.getActiveNetworkInfo().isAvailable())
			{		
				getQuestionList qst_list = new getQuestionList();
				qst_list.execute();
				
			}
			else
			{		
				showAlert(this);
			}
			
		}
		
	}
	/**
	 * Fetches and parses the question list off the UI thread, then in onPostExecute registers the
	 * keycode for the parent category on a fresh start and shows the first question.
	 */
	public class getQuestionList extends AsyncTask<Void, Void, String> {
		ProgressDialog pd = new ProgressDialog(QuestionActivity.this);
		@Override
		protected void onPreExecute() {
			pd.setMessage("Loading Questions ");
		    pd.show();
		    
		}
		@Override
		protected String doInBackground(Void... params) {
			
			// A restore asks the service for the saved question ids; a fresh start asks for the
			// whole category and also sets the keycode update address used in onPostExecute.
			if(is_session)
			{					
				String questionid_list = extras.getString("questionids_list");
				question_url = "http://www.quizhost.example/st7/mobile_api/questionapi.php?action=getQuestionByQuestionId&qid="+questionid_list;
			}else
			{
				question_url = "http://www.quizhost.example/st7/mobile_api/questionapi.php?action=getQuestionByCategoryWeb&cat_id="+catid;
				//update keycode service
				keycodeurl = "http://www.quizhost.example/st7/mobile_api/apixml.php?action=updateKeycode";
			}
			JSONObject jObj =null;
			
			// HttpCall from the base class returns the response body; a null result skips parsing
			// and makes onPostExecute report a busy server.
			String res = HttpCall(question_url);
			if(res != null)
			{
				
				try {
					// If the body is not a JSON object, jObj stays null, getJSONArray throws a
					// NullPointerException caught below, totalquestions stays 0 and the user sees
					// the empty-category message.
					jObj = new JSONObject(res);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				JSONArray jarr;
				try {
					jarr = jObj.getJSONArray("root");
					totalquestions = jarr.length();
					
					editor.putInt("totalquestions", totalquestions);
					for(int i=0; i<jarr.length();i++)
					{
						JSONObject obj = jarr.getJSONObject(i);
						String value,id,qfont,qimage,qrootcat;
						
						HashMap<String, String> hmap = new HashMap<String, String>();
						// questionindex is one-based, e.g. the third array item gets "3".
						int rowcount = i+1;
						value = obj.optString("question");
						id = obj.optString("question_id");
						qfont = obj.optString("question_font");
						qimage = obj.optString("question_image");
						qrootcat = obj.optString("root_category");
						roottitle = qrootcat;						
						
						hmap.put("question", value);
						hmap.put("questionid", id);
						hmap.put("questionfont", qfont);
						hmap.put("questionimage", qimage);
						hmap.put("questionindex", String.valueOf(rowcount));
						questionids_list += id+",";
						
						//get the choices
						String choices;
						choices = obj.optString("choices");
						String strchoice;
						// choices is an array of arrays; each inner array is read at positions 0
						// to 4, and one with fewer than five entries throws a JSONException that
						// ends parsing of this and all later questions.
						JSONArray choicearr = new JSONArray(choices);	
						
						for(int j=0;j<choicearr.length();j++)
						{
							
							// loopvar is the choice slot 0 to 4, used as the suffix of choiceN and
							// choice_imageN and shown on rb1 to rb5.
							for(int loopvar=0;loopvar<5;loopvar++)
							{
								strchoice = choicearr.getJSONArray(j).get(loopvar).toString();	
								JSONObject strObj = new JSONObject(strchoice);									
								String choice,choice_image,ans;								
								
								choice = strObj.optString("choice_text");
								choice_image= strObj.optString("choice_image");						
								
								// Only non-blank text and image names are stored, so
								// parseArrayList can decide each button's visibility with
								// containsKey.
								if(choice.trim() != null && !choice.trim().equals("")){

									hmap.put("choice"+loopvar,choice);
								}
								if(choice_image.trim()!= null && !choice_image.trim().equals("")){

									hmap.put("choice_image"+loopvar,choice_image);
								}												
								ans = strObj.optString("is_answer");
								if(ans.equals("1")){
									// The correct slot is stored as a string such as "2", which
									// the checked listener compares with the tag of the checked
									// radio button.
									hmap.put("answer", String.valueOf(loopvar));
								}
							}															
							
						}
						questionarr.add(hmap);
						question_answer_arr = questionarr;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (NullPointerException e) {
					
				}
				
				
			}
			// Same trailing-comma trim as the local path; when parsing failed before any id was
			// added, the list stays empty and nothing is saved.
			if(questionids_list != ""){
				questionids_list = questionids_list.substring(0,questionids_list.length()-1);
				editor.putString("questionids_list", questionids_list);
			}			
						
			return res;
		}
		@Override
		protected void onPostExecute(String res) {
			pd.dismiss();
			
			if(res != null)
			{
				if(totalquestions > 0)
				{
					// Keycode registration runs only on a fresh start, not on a restore.
					if(!is_session)
					{
						keyeditor = keyShare.edit();
						String downloadedCatId = keyShare.getString("keycatid", "");
						
						// contains is a substring test on the comma-joined list, e.g. "17"
						// contains "7". When parentid is absent the keycode is posted once and
						// "keycatid" is replaced by parentid alone; when present, parentid is
						// appended again.
						if(!downloadedCatId.contains(parentid)){
							
							myList = new ArrayList<NameValuePair>();
							
							HttpClient httpclient1 = new DefaultHttpClient();
							HttpPost post1 = new HttpPost(keycodeurl);
							
							myList.add(new BasicNameValuePair("action","updateKeycode"));
							myList.add(new BasicNameValuePair("keycode",keyShare.getString("keycode", "")));
							myList.add(new BasicNameValuePair("cat_id",parentid));
							
							try {
								post1.setEntity(new UrlEncodedFormEntity(myList));
								HttpResponse response = httpclient1.execute(post1);
								// The response body is read and discarded; a failed POST is only
								// logged, and the category is stored and the question shown either
								// way.
								EntityUtils.toString(response.getEntity());
								
								
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							keyeditor.putString("keycatid", parentid);
							keyeditor.putString("download", "1");
							keyeditor.commit();
							displayQuestion();
							
						}else{
							
							String newDownload = downloadedCatId + "," +parentid ;
							keyeditor.putString("keycatid", newDownload);
							keyeditor.commit();
							displayQuestion();
							
						}
					}
					else
						displayQuestion();
					
				}
				else 
				{
					// totalquestions stays 0 both for an empty "root" array and for a body that
					// failed to parse.
					Toast toast =  Toast.makeText(QuestionActivity.this, "The selected category do not have questions added to it", Toast.LENGTH_SHORT);
					toast.show();
					
					startActivity(new Intent(QuestionActivity.this, CategoryActivity.class));
					finish();
				}				
			}			
			else{
				Toast toast =  Toast.makeText(QuestionActivity.this, "The Web Server is busy / not responding", Toast.LENGTH_SHORT);
				toast.show();
				
				startActivity(new Intent(QuestionActivity.this, CategoryActivity.class));
			}						
		}
		
	};
	
	public void displayQuestion(){
		
		setContentView(R.layout.question);
		
		rl = (RelativeLayout) findViewById(R.id.rl);
		rl1 = (RelativeLayout) findViewById(R.id.rl1);
				
		iv_zoom = (ImageView) findViewById(R.id.zoom);	
		iv_close = (ImageButton) findViewById(R.id.btn_close);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_prev = (Button) findViewById(R.id.btn_prev);
		btn_skill_set = (Button) findViewById(R.id.btn_skill_set);
		btn_exit_test = (Button) findViewById(R.id.btn_exit_test);		
		tv_title = (TextView)  findViewById(R.id.tv_title);	
		// A category font flag of "0" selects the shared typeface tf from the base class for the
		// header.
		if(catfont.equals("0"))
		tv_title.setTypeface(tf);	
		tv_title.setText(catname);	
		// The header text is kept for a restored session.
		editor.putString("question_header", tv_title.getText().toString());
		
		rb1 = (RadioButton)findViewById(R.id.rdbtn_choice1);
		rb2 = (RadioButton)findViewById(R.id.rdbtn_choice2);
		rb3 = (RadioButton)findViewById(R.id.rdbtn_choice3);
		rb4 = (RadioButton)findViewById(R.id.rdbtn_choice4);
		rb5 = (RadioButton)findViewById(R.id.rdbtn_choice5);
		
		iv1 = (ImageButton)findViewById(R.id.iv_rb1);
		pb1 = (ProgressBar)findViewById(R.id.pb_rb1);
		iv2 = (ImageButton)findViewById(R.id.iv_rb2);
		pb2 = (ProgressBar)findViewById(R.id.pb_rb2);		
		iv3 = (ImageButton)findViewById(R.id.iv_rb3);
		pb3 = (ProgressBar)findViewById(R.id.pb_rb3);
		iv4 = (ImageButton)findViewById(R.id.iv_rb4);
		pb4 = (ProgressBar)findViewById(R.id.pb_rb4);
		iv5 = (ImageButton)findViewById(R.id.iv_rb5);
		pb5 = (ProgressBar)findViewById(R.id.pb_rb5);		
			
		
		radiolist.add(rb1);
		radiolist.add(rb2);
		radiolist.add(rb3);
		radiolist.add(rb4);
		radiolist.add(rb5);
		
		rb1.setTextColor(Color.parseColor("#FF0000"));	
		rb2.setTextColor(Color.parseColor("#FF0000"));
		rb3.setTextColor(Color.parseColor("#FF0000"));
		rb4.setTextColor(Color.parseColor("#FF0000"));
		rb5.setTextColor(Color.parseColor("#FF0000"));
		
		//if restore session parse to the last question 
		if(is_session)
		{
			// On restore, lastquestionindex moves to the saved question, with 0 keeping the start;
			// setPrevious then checks and locks any answer already given there.
			int index = extras.getInt("lastquestionindex");
	
			if(index != 0)
				rowindex = index;			
			parseArrayList(rowindex);
			setPrevious();
		}else
			parseArrayList(rowindex); //parse the first question from the array list
		
		btn_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a check on this screen, selected_ans may still hold the view id from an
				// earlier question, so it is cleared to record "Nil" instead.
				if(!user_check)
				{
					selected_ans = "";
				}
				HashMap<String, String> hashmap = new HashMap<String, String>();
				// A "Nil" entry is inserted only when arr_useranswer has no element at rowindex
				// yet (get throws); an existing answer at that position is kept, and if rowindex
				// lies more than one past the end the add also throws and nothing is recorded.
				if(selected_ans.equals("") || selected_ans.equals(null))
				{
					hashmap.put("useranswer", "Nil");	

					try
					{
						
						if(arr_useranswer.get(rowindex).equals("Nil"))
							try
							{
								arr_useranswer.add(rowindex, hashmap);
							}							
							catch (Exception ex) 
							{
							}
						
					}
					catch (IndexOutOfBoundsException ex)
					{
						try
						{
							arr_useranswer.add(rowindex, hashmap);
						}
						catch (Exception exc) 
						{
						}
					}		
					
				}
				else{
					
					// selected_ans is the view id of the checked button, so its label text is what
					// gets stored; the old entry at rowindex is removed first so the list keeps
					// one entry per question.
					RadioButton selected_rdb = (RadioButton) findViewById(Integer.parseInt(selected_ans));
					hashmap.put("useranswer", selected_rdb.getText().toString());
					
					try
					{
						arr_useranswer.remove(rowindex);
					}
					catch (Exception ex) {
					}
					arr_useranswer.add(rowindex, hashmap);	
					
				}
				// Moving past the last question, e.g. rowindex 9 of 10 becoming 10, opens the
				// report with num_correct instead of showing another question.
				rowindex = rowindex+1 ;
				if(rowindex < totalquestions)
				{
					parseArrayList(rowindex);
				}
				else{					
					//Invoke report activity					
					Intent report_intent = new Intent(QuestionActivity.this,ReportActivity.class);
					report_intent.putExtra("num_correct", num_correct);
					report_intent.putExtra("total_questions", totalquestions);
					report_intent.putExtra("catname", catname);
					report_intent.putExtra("catfont", catfont);
					report_intent.putExtra("rootcat", rootcat);
					startActivity(report_intent);
					finish();
										
				}
				
				// "lastquestion" records how many answers exist, and this commit also persists
				// every editor value put since the last commit.
				editor.putInt("lastquestion", arr_useranswer.size());	
				editor.commit();
				
				
				// Runs for the new rowindex, so a question answered earlier comes back checked and
				// locked.
				setPrevious();
				user_check = false;
			}
		});
		
		btn_prev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!user_check)
				{
					selected_ans = "";
				}

				HashMap<String, String> hashmap = new HashMap<String, String>();
				// Records the current answer exactly as the Next click does, except that a failing
				// insertion here is not caught.
				if(selected_ans.equals("") || selected_ans.equals(null))
				{
					hashmap.put("useranswer", "Nil");	
					try{
						if(arr_useranswer.get(rowindex).equals("Nil"))
							arr_useranswer.add(rowindex, hashmap);
					}
					catch (java.lang.IndexOutOfBoundsException e) {
						arr_useranswer.add(rowindex, hashmap);
					}
				}
				else{
					
					RadioButton selected_rdb = (RadioButton) findViewById(Integer.parseInt(selected_ans));
					hashmap.put("useranswer", selected_rdb.getText().toString());
					
					try{
						arr_useranswer.remove(rowindex);
					}
					catch (java.lang.IndexOutOfBoundsException ex) {
					}
					arr_useranswer.add(rowindex, hashmap);	
										
				}
				// Stepping back from the first question stays on question 0.
				rowindex = rowindex-1 ;
				if(rowindex>=0)
				{
					
					parseArrayList(rowindex);
				}
				else{
					rowindex=0;
					parseArrayList(rowindex);
				}
				
				editor.putInt("lastquestion", arr_useranswer.size());	
				editor.commit();
				setPrevious();
				
			}
		});
		
		// Leaves for the category list and replaces the saved "useranswer" string with the current
		// answers so the session can be resumed.
		btn_skill_set.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i_main = new Intent(QuestionActivity.this, CategoryActivity.class);
				startActivity(i_main);				
				finish();
				
				//Clear existing preferences
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(QuestionActivity.this);
				SharedPreferences.Editor edit = pref.edit();
				edit.remove("useranswer");
			    edit.commit();  
			    //Store session details
				sharedpref("useranswer",arr_useranswer);
				
			}
			
			
		});
		
		btn_exit_test.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				filename = (String) getResources().getText(R.string.sharedfilename);
				// Session is built from the shared preference file named by the sharedfilename
				// resource.
				Session session_val = new Session(QuestionActivity.this,filename);
				
				// With an empty session map the user goes straight to the category list, but only
				// when online; otherwise displayDialog shows its exit dialog for that file.
				if(session_val.hmap.isEmpty())
				{	
					//Establish Connectivity
					if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected() && cm.getActiveNetworkInfo().isAvailable())
					{					
						Intent i_exit = new Intent(QuestionActivity.this, CategoryActivity.class);
						startActivity(i_exit);
					}
					else
						{
						Toast.makeText(QuestionActivity.this, "You need Internet Connection to proceed", 10).show();
					}
				}else{
					//Get choice from dialog
					displayDialog dialog = new displayDialog();
					dialog.CreateExitDialog(QuestionActivity.this,filename);
				}
				
			}
		});			
	}
	
	//method to parse the arraylist
	private void parseArrayList(int index) {
		
		// index must be a valid position in questionarr or get throws; callers always pass
		// rowindex, so the number shown from rowindex below matches the question.
		HashMap<String, String> hmap = questionarr.get(index);		
		
		iv_question_image = (ImageButton)findViewById(R.id.iv_question);
		pb_question_image =(ProgressBar)findViewById(R.id.pb_question);
		
		// Previous is disabled on the first question, since there is nothing before it.
		if(index == 0){
			btn_prev.setBackgroundResource(R.drawable.previous_new);
			btn_prev.setEnabled(false);
		}
		else{
			btn_prev.setBackgroundResource(R.drawable.previous_new);
			btn_prev.setEnabled(true);
		}
		btn_next.setBackgroundResource(R.drawable.next_new);
		btn_next.setEnabled(true);
		
		String question_text = hmap.get("question");
		String question_font = hmap.get("questionfont");
		final String question_image = hmap.get("questionimage");
		
		//set the question text to the text view
		TextView tv =  (TextView) findViewById(R.id.tv_question);
		TextView tv_qno =  (TextView) findViewById(R.id.tv_questionno);
		TextView tv_page = (TextView) findViewById(R.id.txt_question_no);
		int qno = rowindex+1;
		tv_qno.setText(qno+". ");
		
		// A question font flag of "0" applies tf to the question and all five choices; any other
		// value resets them to the default typeface.
		if(question_font.equals("0")){
			tv.setTypeface(tf);
			rb1.setTypeface(tf);
			rb2.setTypeface(tf);
			rb3.setTypeface(tf);
			rb4.setTypeface(tf);
			rb5.setTypeface(tf);
		}else{
			tv.setTypeface(null);
			rb1.setTypeface(null);
			rb2.setTypeface(null);
			rb3.setTypeface(null);
			rb4.setTypeface(null);
			rb5.setTypeface(null);
		}
		
		// Question text is hidden when missing, so image-only questions show just the picture.
		if(question_text.equals("null") || question_text == null || question_text.equals("")){
			tv.setVisibility(View.GONE);
		}else
		{	
			tv.setVisibility(View.VISIBLE);
			tv.setText(question_text);
		}
		
		//set the choices to the radio button
		rb1.setVisibility(View.VISIBLE);
		rb2.setVisibility(View.VISIBLE);
		rb3.setVisibility(View.VISIBLE);
		rb4.setVisibility(View.VISIBLE);
		rb5.setVisibility(View.VISIBLE);
		
		rb1.setText("");
		rb2.setText("");
		rb3.setText("");
		rb4.setText("");
		rb5.setText("");
		
		// setTextSize with a bare number uses scaled pixels, so tablets get 35sp labels.
		if(Util.isTablet(getBaseContext())){
			rb1.setTextSize(35);
			rb2.setTextSize(35);
			rb3.setTextSize(35);
			rb4.setTextSize(35);
			rb5.setTextSize(35);
		}
		//set the images to the image button
		iv1.setVisibility(View.GONE);
		iv2.setVisibility(View.GONE);
		iv3.setVisibility(View.GONE);
		iv4.setVisibility(View.GONE);
		iv5.setVisibility(View.GONE);
		
		pb1.setVisibility(View.GONE);
		pb2.setVisibility(View.GONE);
		pb3.setVisibility(View.GONE);
		pb4.setVisibility(View.GONE);
		pb5.setVisibility(View.GONE);				
			
		// The thumbnail loads asynchronously into the question image button; a click decodes the
		// full image again with getBigImage on the UI thread for the zoom view.
		if(!question_image.equals(""))
		{
			iv_question_image.setImageBitmap(null);
			downloadImage(question_image.trim(),0,iv_question_image,0,pb_question_image);
			iv_question_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iv_zoom.setImageBitmap(getBigImage(question_image.trim(),0));
					iv_zoom.setVisibility(View.VISIBLE);
					iv_close.setVisibility(View.VISIBLE);
					rl.setVisibility(View.GONE);
					rl1.setVisibility(View.VISIBLE);
				}
			});
		}else
			iv_question_image.setVisibility(View.GONE);
		
		//Method to handle the click on ImageButton Close of zoomed image
		iv_close.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				iv_zoom.setVisibility(View.GONE);
				iv_close.setVisibility(View.GONE);
				rl.setVisibility(View.VISIBLE);
				rl1.setVisibility(View.GONE);
			}
		});		
		
		// Shows e.g. " Question 3 Of 10 ".
		tv_page.setText(" Question "+qno+" Of "+totalquestions+" ");
		
				
		// A slot's button is hidden only when it has neither text nor image, so an image-only
		// choice keeps a radio button with an empty label beside its thumbnail.
		if (hmap.containsKey("choice0")) {
			rb1.setText(hmap.get("choice0"));
		} else if (!hmap.containsKey("choice_image0")) {
			rb1.setVisibility(View.GONE);
		}

		if (hmap.containsKey("choice1")) {
			rb2.setText(hmap.get("choice1"));
		} else if (!hmap.containsKey("choice_image1")) {
			rb2.setVisibility(View.GONE);
		}

		if (hmap.containsKey("choice2")) {
			rb3.setText(hmap.get("choice2"));
		} else if (!hmap.containsKey("choice_image2")) {
			rb3.setVisibility(View.GONE);
		}
		
		if (hmap.containsKey("choice3")) {
			rb4.setText(hmap.get("choice3"));
		} else if (!hmap.containsKey("choice_image3")) {
			rb4.setVisibility(View.GONE);
		}

		if (hmap.containsKey("choice4")) {
			rb5.setText(hmap.get("choice4"));
		} else if (!hmap.containsKey("choice_image4")) {
			rb5.setVisibility(View.GONE);
		}
				
		// Choice images use type 1 and indexes 1 to 5, which the handler maps back to pb1/iv1
		// through pb5/iv5.
		if(hmap.containsKey("choice_image0"))
		{			
			
			final String image1 = hmap.get("choice_image0").trim();
			downloadImage(image1,1,iv1,1,pb1);
			iv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iv_zoom.setImageBitmap(getBigImage(image1,1));
					iv_zoom.setVisibility(View.VISIBLE);
					iv_close.setVisibility(View.VISIBLE);
					rl.setVisibility(View.GONE);
					rl1.setVisibility(View.VISIBLE);
				}
			});				
			
		}else
			iv1.setVisibility(View.GONE);

		if(hmap.containsKey("choice_image1"))
		{			
			
			final String image2 = hmap.get("choice_image1").trim();
			downloadImage(image2,1,iv2,2,pb2);
			iv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iv_zoom.setImageBitmap(getBigImage(image2,1));
					iv_zoom.setVisibility(View.VISIBLE);
					iv_close.setVisibility(View.VISIBLE);
					rl.setVisibility(View.GONE);
					rl1.setVisibility(View.VISIBLE);
				}
			});				
			
		}else		
			iv2.setVisibility(View.GONE);

		if(hmap.containsKey("choice_image2"))
		{
			
			final String image3 = hmap.get("choice_image2").trim();
			downloadImage(image3,1,iv3,3,pb3);
			iv3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iv_zoom.setImageBitmap(getBigImage(image3,1));
					iv_zoom.setVisibility(View.VISIBLE);
					iv_close.setVisibility(View.VISIBLE);
					rl.setVisibility(View.GONE);
					rl1.setVisibility(View.VISIBLE);
				}
			});				
			
		}else		
			iv3.setVisibility(View.GONE);

		if(hmap.containsKey("choice_image3"))
		{			
			final String image4 = hmap.get("choice_image3").trim(); 
			downloadImage(image4,1,iv4,4,pb4);
			iv4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iv_zoom.setImageBitmap(getBigImage(image4,1));
					iv_zoom.setVisibility(View.VISIBLE);
					iv_close.setVisibility(View.VISIBLE);
					rl.setVisibility(View.GONE);
					rl1.setVisibility(View.VISIBLE);
				}
			});				
			
		}else	
			iv4.setVisibility(View.GONE);

		if(hmap.containsKey("choice_image4"))
		{			
			final String image5 = hmap.get("choice_image4").trim();
			downloadImage(image5,1,iv5,5,pb5);
			iv5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iv_zoom.setImageBitmap(getBigImage(image5,1));
					iv_zoom.setVisibility(View.VISIBLE);
					iv_close.setVisibility(View.VISIBLE);
					rl.setVisibility(View.GONE);
					rl1.setVisibility(View.VISIBLE);
				}
			});				
			
		}else			
			iv5.setVisibility(View.GONE);

		
		// Listeners are reattached for each question; setChecked(false) fires them with false,
		// which they ignore.
		for (RadioButton r : radiolist) {
			r.setEnabled(true);
			r.setChecked(false);
			r.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{			
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
				{					
					
					if (isChecked) 
					{		
						user_check = true;
						btn_next = (Button) findViewById(R.id.btn_next);
						btn_next.setBackgroundResource(R.drawable.next_new);
						btn_next.setEnabled(true);
						
						// The correct slot is read for the current rowindex at click time, not
						// when the listener was attached.
						String str_ansid = questionarr.get(rowindex).get("answer");	
						if(str_ansid != null)
						{
							Integer.parseInt(str_ansid);
							// only the question's last choice counts: an earlier right one is taken back
							String earlier = hmap_answered_session.get("question"+rowindex);
							if(earlier == null)
								earlier = hmap_answered_arr.get("question"+rowindex);
							// Example: with answer "2", a first pick tagged "2" adds one; a later
							// pick tagged "0" finds the earlier id tagged "2", takes that point
							// back and adds none. Re-checking the same correct button from
							// setPrevious subtracts one and adds one, leaving the count unchanged.
							if(earlier != null && findViewById(Integer.parseInt(earlier)).getTag().toString().equals(str_ansid)){
								num_correct = num_correct -1;
							}
							if(buttonView.getTag().toString().equals(str_ansid)){
								num_correct = num_correct +1;
							}							
						}
						// The view id is stored as a string; setPrevious and the Next and Previous
						// clicks parse it back with Integer.parseInt.
						selected_ans = String.valueOf(buttonView.getId());
						//Store details (answered question, ans chosen) to hashmap to display during restore
						hmap_answered_arr.put("question"+rowindex,selected_ans);
						editor.putString("question"+rowindex, selected_ans);
						editor.putInt("num_correct", num_correct);
						// Unchecking the others makes the five buttons act as a single choice.
						processRadioButtonClick(buttonView);
					}			
					
				}
			});
		}	
	}
	/**
	 * Returns the full-size bitmap for the zoom view, read from folderPath locally or from the web
	 * otherwise; on an I/O error it returns null and the zoom view shows nothing.
	 */
	public Bitmap getBigImage(String image,int index) {
		Bitmap bmp = null;
		if(is_local)
		{
			File fileName = new File(folderPath + "/" + image);			
			FileInputStream fis;
			try {
				fis = new FileInputStream(fileName);
				bmp = BitmapFactory.decodeStream(fis);
				fis.close();
								
			} catch (IOException e) {				
				e.printStackTrace();
			}			
		}
		else{
			try {
				 bmp = downloadbitmapfromweb(image,index);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		return bmp;
	}
	//uncheck every radio button except the one just checked
	private void processRadioButtonClick(CompoundButton buttonView)
	{
		for (RadioButton rb : radiolist)
		{
			if (rb != buttonView){
				rb.setChecked(false);
			}				
		}		
		
	}
	
	/**
	 * Type 1 reads from the choice-image folder on the server and any other type from the
	 * question-image folder.
	 */
	public Drawable downloadfromweb(String url,int type) throws MalformedURLException, IOException{
		
		String newurl="";
		if(type == 1){			
			newurl = "http://www.quizhost.example/st7/choices_images/"+url;		
		}else{						
			newurl = "http://www.quizhost.example/st7/question_images/"+url;			
		}		 
		Drawable d = Drawable.createFromStream(new URL(newurl).openConnection().
                getInputStream(),"src");
        return d;
    }
	
	/**
	 * Shows the progress bar for imgindex, then a background thread loads the bitmap and posts it
	 * to messageHandler with arg1 set to imgindex, since the views may only be touched on the UI
	 * thread.
	 */
	private void downloadImage(final String url,final int type,ImageButton iv,final int imgindex,ProgressBar pb){
		
		switch(imgindex)
		{
			case 0: pb_question_image.setVisibility(1);
				break;
			case 1:pb1.setVisibility(1);
				break;
			case 2:pb2.setVisibility(1);
				break;
			case 3:pb3.setVisibility(1);
				break;
			case 4:pb4.setVisibility(1);
				break;
			case 5:pb5.setVisibility(1);
				break;
		}		
		
		Thread thread_image = new Thread(){
		public void run(){
				Bitmap bmp = null;
				Message m =  Message.obtain();
				m.arg1 = imgindex;				
				try {
							
						if(is_local)
						{	
							File fileName = new File(folderPath+"/"+url);	
														
							FileInputStream fis;
							try {
								  fis = new FileInputStream(fileName);
								  Bitmap imageBitmap = BitmapFactory.decodeStream(fis);
								  fis.close();
								  // Local thumbnails are stretched to a THUMBNAIL_SIZE square,
								  // e.g. 120 x 120 on a high-density screen, regardless of the
								  // image's aspect ratio.
								  bmp=Bitmap.createScaledBitmap(imageBitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);							
																				
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							
						}
						else{
							// Web images are not scaled, so the thumbnail button receives the full
							// downloaded bitmap.
							bmp = downloadbitmapfromweb(url,type);
						}
						Bundle b = new Bundle();
						b.putParcelable("bmp", bmp);
						m.setData(b);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The message is sent even after an I/O error; the bundle then holds no bitmap, so
				// the handler hides the progress bar and shows an empty button.
				messageHandler.sendMessage(m);
			}
		};
		thread_image.start();
	}
	
	
	/**
	 * Builds the address from type exactly as downloadfromweb does and decodes the stream;
	 * decodeStream is given no options here and returns null for data it cannot decode.
	 */
	public Bitmap downloadbitmapfromweb(String url,int type) throws MalformedURLException, IOException{		
		
		//Display screen adjustment
		Display currentDisplay = getWindowManager().getDefaultDisplay();
		int displayWidth = currentDisplay.getWidth();
		int displayHeight = currentDisplay.getHeight();
		
		//Bitmap dimensions
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		
		bmpFactoryOptions.inJustDecodeBounds = true;
		
		int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)displayHeight);
		int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)displayWidth);
		
		if(heightRatio>1 && widthRatio>1)
		{
			if(heightRatio>widthRatio)
				bmpFactoryOptions.inSampleSize = heightRatio;
			else
				bmpFactoryOptions.inSampleSize = widthRatio;					
				
		}
		
		bmpFactoryOptions.inJustDecodeBounds = false;		
		
		String newurl="";
		if(type == 1){			
			newurl = "http://www.quizhost.example/st7/choices_images/"+url;		
		}else{						
			newurl = "http://www.quizhost.example/st7/question_images/"+url;			
		}
		InputStream in1 = new URL(newurl).openConnection().getInputStream();
		
		Bitmap bmp = BitmapFactory.decodeStream(in1, null, null);
		in1.close();
		return bmp;
	}
	
	/**
	 * Looks up the restored session's choice first and this run's second; when one exists, that
	 * button is checked (firing the checked listener) and all five are disabled so the answer
	 * cannot change on a revisit.
	 */
	private void setPrevious(){
		
		//Show question that are  attended when answered
		String entered_choice = hmap_answered_session.get("question"+rowindex);
		if (entered_choice==null)
			entered_choice = hmap_answered_arr.get("question"+rowindex);
					
		if(entered_choice!=null)
		{			
			for (RadioButton r : radiolist) 
			{				
				if(r.getId() == Integer.parseInt(entered_choice))
				{
					r.setChecked(true);
				}
				r.setEnabled(false);
			}			
		}				
	}

	@Override
	public void onBackPressed() {
		
        // Back always returns to the category list and closes the quiz; answers are saved by
        // onStop.
        Intent i_main = new Intent(QuestionActivity.this, CategoryActivity.class);
        startActivity(i_main);	
		finish();
        
	}
	//Store session details
	public void sharedpref(String key,ArrayList<HashMap<String, String>> value)
    {
 
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value.toString());
        edit.commit();  
    }
	
	//Get session details
    public String loadpref()
    {
       
        // Returns "" when nothing has been saved, which onCreate turns into a single empty answer
        // entry.
        String value = PreferenceManager.getDefaultSharedPreferences(this).getString("useranswer", "");        
        return value;
 
    }
    @Override
	protected void onStop() {
		super.onStop();
		
		// The activity finishes whenever it stops, so leaving it always ends the quiz; the answers
		// are written to preferences first, for a later restore.
		this.finish();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove("useranswer");
	    edit.commit();  
	    sharedpref("useranswer",arr_useranswer);
        
	}	
	
	//Handler to show a downloaded image on the image button given by the message index
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// arg1 0 targets the question image and 1 to 5 target the choice buttons; other values
			// are ignored.
			switch (msg.arg1) {

			case 0: pb_question_image.setVisibility(View.GONE);
					iv_question_image.setVisibility(View.VISIBLE);
					iv_question_image.setImageBitmap((Bitmap) msg.getData().getParcelable("bmp"));
				break;
			case 1: pb1.setVisibility(View.GONE); 
					iv1.setVisibility(View.VISIBLE);
					iv1.setImageBitmap((Bitmap) msg.getData().getParcelable("bmp"));
				break;
			case 2: pb2.setVisibility(View.GONE); 
					iv2.setVisibility(View.VISIBLE);
					iv2.setImageBitmap((Bitmap) msg.getData().getParcelable("bmp"));					
				break;
			case 3: pb3.setVisibility(View.GONE); 
					iv3.setVisibility(View.VISIBLE);
					iv3.setImageBitmap((Bitmap) msg.getData().getParcelable("bmp"));
				break;
			case 4: pb4.setVisibility(View.GONE); 
					iv4.setVisibility(View.VISIBLE);
					iv4.setImageBitmap((Bitmap) msg.getData().getParcelable("bmp"));
				break;
			case 5: pb5.setVisibility(View.GONE); 
					iv5.setVisibility(View.VISIBLE);
					iv5.setImageBitmap((Bitmap) msg.getData().getParcelable("bmp"));
				break;
				
			}
		}
	};	

}
