/*
 * Runs one multiple-choice quiz for a category passed in the launching intent. onCreate reads the
 * category and, when resuming, rebuilds the saved user answers from default preferences. Questions
 * come from DBAdapter when the category is stored locally, in which case control passes to
 * QuestionAndAnswer; otherwise getQuestionList fetches and parses them from the web API, then
 * calls displayQuestion. displayQuestion binds the layout and wires Next, Previous and exit
 * buttons around parseArrayList, which fills one question and its five choices. The code shares
 * rowindex, questionarr, the static arr_useranswer, num_correct and the preference editor, and
 * loads images on worker threads that report back through messageHandler.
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
import android.util.Log;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadAnswer extends Util {

	/**
	 * catid, catname, catfont, rootcat and question_header are read from the intent extras;
	 * question_url is built in getQuestionList before the request.
	 */
	private String roottitle, catid, catname, rootcat, catfont, keycodeurl,
			question_url;
	/**
	 * is_session is true when an earlier quiz is being resumed and switches onCreate,
	 * displayQuestion and getQuestionList to their restore paths.
	 */
	private	boolean is_session=false;
	/**
	 * rowindex is the zero-based index of the question on screen, num_correct is adjusted by the
	 * radio listeners, and THUMBNAIL_SIZE is the side in pixels of scaled local thumbnails,
	 * replaced by a density-based value in onCreate.
	 */
	private	int rowindex=0,
			totalquestions = 0,num_correct=0,THUMBNAIL_SIZE=175;

	private Bundle extras;
	private SharedPreferences keyShare;
    private SharedPreferences.Editor keyeditor;
    private ProgressBar pb_question_image;
	private RadioGroup rg;
	private RadioButton rb1, rb2, rb3, rb4, rb5;
	private TextView tv_title;
	private ArrayList<NameValuePair> myList;
	private Drawable d;
	private ConnectivityManager cm;
	private String filename = "default.xml",questionids_list="";
	private boolean is_local = false;
	private boolean user_check = false;
	private String question_header = null;
	private String selected_ans="";
	private RelativeLayout rl, rl1, rl2;
	private ImageButton iv_question_image,iv1,iv2,iv3,iv4,iv5,iv_close;
	private ProgressBar pb1,pb2,pb3,pb4,pb5;
	private ImageView iv_zoom;
	private Button btn_next,btn_prev,btn_skill_set,btn_exit_test;
	/**
	 * question_answer_arr is assigned the same list object as questionarr, not a copy.
	 * arr_useranswer holds one map per question with the key "useranswer", positioned by question
	 * index.
	 */
	public static ArrayList<HashMap<String, String>> question_answer_arr = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> arr_useranswer = new ArrayList<HashMap<String, String>>();
	/**
	 * Both maps use keys "question"+index with the checked radio button's view id as a string; the
	 * session map comes from the intent on resume, and setPrevious consults it before the map
	 * filled in this run.
	 */
	private HashMap<String, String> hmap_answered_session=new HashMap<String, String>(),hmap_answered_arr=new HashMap<String, String>();
	/**
	 * Each question map may hold question, questionid, questionfont, questionimage, questionindex,
	 * choice0 to choice4, choice_image0 to choice_image4 and answer, the last being the position 0
	 * to 4 of the right choice.
	 */
	private ArrayList<HashMap<String, String>> questionarr = new ArrayList<HashMap<String, String>>(),db_questionarr=new ArrayList<HashMap<String,String>>();
	/**
	 * Filled by displayQuestion in the order rb1 to rb5, so list position k matches choice k.
	 */
	private ArrayList<RadioButton> radiolist;
	private DisplayMetrics metrics;
	private	DBAdapter db_adapter;
	private String TAG="QuestionActivity";

@Override
public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	removeTitleBar();
	 cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	radiolist = new ArrayList<RadioButton>();
	
	keyShare=getSharedPreferences("keycode", MODE_PRIVATE);
	metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Low density gives 60 px thumbnails, medium 75 and high 120; any other density keeps the
    // initial 175.
    switch(metrics.densityDpi){
    case DisplayMetrics.DENSITY_LOW:{
    	 THUMBNAIL_SIZE=60;
    	 break;
    }
    case DisplayMetrics.DENSITY_MEDIUM:{
    	THUMBNAIL_SIZE= 75;
    	break;
    }

  case DisplayMetrics.DENSITY_HIGH:{
	THUMBNAIL_SIZE=120;
    	    	 break;
    	    } 
  } 
    // The list is static and outlives earlier instances of this activity, so it is emptied before
    // answers are restored or recorded.
    arr_useranswer.clear();
	if (getIntent() != null && getIntent().getExtras()!=null) {
		extras = getIntent().getExtras();
		
		catid = extras.getString("catid");
		catname = extras.getString("catname");
		catfont = extras.getString("catfont");
		rootcat = extras.getString("rootcat");
		is_session=extras.getBoolean("restoresession");
		question_header = extras.getString("question_header");
		 if(is_session){
		 hmap_answered_session=(HashMap<String, String>)extras.getSerializable("answered_arr");
		 // loadpref returns the list text written by sharedpref, e.g. "[{useranswer=B, C},
		 // {useranswer=Nil}]". Splitting where a "}" meets ", " gives "[{useranswer=B, C}" and
		 // "{useranswer=Nil}]", and each slot keeps only the text between the first "=" and the
		 // last "}" ("B, C", "Nil"), so commas in answer texts stay.
		 String val[]=loadpref().split("(?<=\\}), ");
		 
		 // A slot lacking "=" or "}" makes substring throw; the catch still adds an empty map so
		 // later slots keep their positions. With nothing saved, loadpref returns "", the split
		 // yields one empty slot, and one empty map is added.
		 for(int i=0;i<val.length;i++){
			 HashMap<String, String> hashmap=new HashMap<String, String>();
			 try{
				 hashmap.put("useranswer", val[i].substring(val[i].indexOf("=")+1,val[i].lastIndexOf("}")));
				 }
			 catch(StringIndexOutOfBoundsException ex){}
			 arr_useranswer.add(hashmap);
		 }
		 }
		// The editor writes to the preference file named by the resource; these puts are only
		// persisted when commit runs in the Next or Previous handlers.
		filename = (String) getResources().getText(R.string.sharedfilename);
		pref = getSharedPreferences(filename, MODE_PRIVATE);
		editor = pref.edit();
		editor.putString("catid", catid);
		editor.putString("catname", catname);
		editor.putString("catfont", catfont);
		
	}
	try {
		db_adapter = new DBAdapter(getApplicationContext());
	} catch (IOException e1) {
		e1.printStackTrace();
	}
	// is_local also decides, in getBigImage and downloadImage, whether images come from folderPath
	// or from the web.
	is_local=db_adapter.checkQuestion(catid);
	if (is_local) {
		if(!is_session){
		// A fresh start loads every stored question of the category and joins their ids, so ids 4,
		// 9 and 12 give "4,9,12," and then "4,9,12" once the last comma is cut.
		db_questionarr = db_adapter.fetchQuestion(catid);
		for(int i=0;i<db_questionarr.size();i++)
		{
			String id = db_questionarr.get(i).get("questionid");
			questionids_list=questionids_list+id + ",";
		}
		if(questionids_list!="")
		{
			questionids_list = questionids_list.substring(0, questionids_list.length()-1);
			// Saved so that a later resume can ask for exactly the same questions.
			editor.putString("questionids_list", questionids_list);
		}
		}
		else{
			// On resume the id list passed in the intent selects the questions that were shown
			// before.
			String questionid_list= extras.getString("questionids_list");
			db_questionarr=db_adapter.fetchVisitedQuestion(catid, questionid_list);
		}
		if(!db_questionarr.isEmpty()){
		questionarr=db_questionarr;
		question_answer_arr = db_questionarr;
		totalquestions=db_questionarr.size();
		editor.putInt("totalquestions", totalquestions);
		try{
		Log.i("Total Questions:", ""+totalquestions);
		// Locally stored questions are handed to QuestionAndAnswer; this activity sets no layout
		// of its own on this path.
		Intent intentToAnswerActivity;
		intentToAnswerActivity = new Intent(this, QuestionAndAnswer.class);
	    startActivity(intentToAnswerActivity);
		}catch(Exception e){
			e.printStackTrace();
		}
		}
	}
	else{
		// The web request is made only when an active network reports connected and available;
		// otherwise showAlert runs and no questions are loaded.
		questionarr.clear();
		if(cm.getActiveNetworkInfo()!=null && cm.getActiveNetworkInfo().isConnected() && cm.getActiveNetworkInfo().isAvailable()){
		new getQuestionList().execute();
		}
		else
			showAlert(this);
	}
	
}



/**
 * Called from getQuestionList.onPostExecute once questions exist; it binds views, shows the
 * starting question and installs the button handlers, which all work on the shared rowindex.
 */
public void displayQuestion() {
	setContentView(R.layout.question);
	rl = (RelativeLayout) findViewById(R.id.rl);
	rl1 = (RelativeLayout) findViewById(R.id.rl1);
	iv_zoom = (ImageView) findViewById(R.id.zoom);
	iv_close = (ImageButton) findViewById(R.id.btn_close);
	btn_next=(Button)findViewById(R.id.btn_next);
	btn_prev=(Button)findViewById(R.id.btn_prev);
	btn_skill_set=(Button)findViewById(R.id.btn_skill_set);
	btn_exit_test=(Button)findViewById(R.id.btn_exit_test);
	tv_title = (TextView) findViewById(R.id.tv_title);
	// A category font of "0" selects the typeface tf for the title; any other value keeps the
	// layout's font.
	if(catfont.equals("0"))
		tv_title.setTypeface(tf);
	tv_title.setText(catname);
	editor.putString("question_header", tv_title.getText().toString());
	rb1 = (RadioButton) findViewById(R.id.rdbtn_choice1);
	rb2 = (RadioButton) findViewById(R.id.rdbtn_choice2);
	rb3 = (RadioButton) findViewById(R.id.rdbtn_choice3);
	rb4 = (RadioButton) findViewById(R.id.rdbtn_choice4);
	rb5 = (RadioButton) findViewById(R.id.rdbtn_choice5);
	
	iv1 = (ImageButton) findViewById(R.id.iv_rb1);
	pb1 = (ProgressBar) findViewById(R.id.pb_rb1);
	iv2 = (ImageButton) findViewById(R.id.iv_rb2);
	pb2 = (ProgressBar) findViewById(R.id.pb_rb2);
	iv3 = (ImageButton) findViewById(R.id.iv_rb3);
	pb3 = (ProgressBar) findViewById(R.id.pb_rb3);
	iv4 = (ImageButton) findViewById(R.id.iv_rb4);
	pb4 = (ProgressBar) findViewById(R.id.pb_rb4);
	iv5 = (ImageButton) findViewById(R.id.iv_rb5);
	pb5 = (ProgressBar) findViewById(R.id.pb_rb5);
	
	radiolist.add(rb1);
	radiolist.add(rb2);
	radiolist.add(rb3);
	radiolist.add(rb4);
	radiolist.add(rb5);
	rb1.setTextColor(Color.parseColor("#000000"));
	rb2.setTextColor(Color.parseColor("#000000"));
	rb3.setTextColor(Color.parseColor("#000000"));
	rb4.setTextColor(Color.parseColor("#000000"));
	rb5.setTextColor(Color.parseColor("#000000"));
	
	if (is_session) {
		// A saved last index of 0 leaves rowindex at 0; setPrevious then re-checks and locks the
		// answer stored for that question.
		int last = extras.getInt("lastquestionindex");
		if (last != 0)
			rowindex = last;
		parseArrayList(rowindex);
		setPrevious();

	} else
		parseArrayList(rowindex);
	
	// Next records the answer for the current question, moves rowindex forward, and after the last
	// question opens the report with num_correct and the total, then finishes.
	btn_next.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// user_check is only true if a choice was checked since the last move, so a
			// selected_ans left over from an earlier question is ignored.
			if(user_check==false)
				selected_ans="";
			
			HashMap<String, String> hashmap = new HashMap<String, String>();
			// An existing slot at rowindex is left as it is; when the list is still shorter than
			// rowindex, get throws and "Nil" is inserted instead, e.g. size 2 and rowindex 2
			// append "Nil" as the third entry.
			if(selected_ans.equals("") || selected_ans.equals(null))
			{
				hashmap.put("useranswer", "Nil");
				try {
					if (arr_useranswer.get(rowindex).equals("Nil")) {
						try {
							arr_useranswer.add(rowindex, hashmap);
						} catch (Exception e) {
						}
					}
				} catch (IndexOutOfBoundsException e2) {
					try {
						arr_useranswer.add(rowindex, hashmap);
					} catch (Exception e) {
					}
				}
			}

			else{
				// selected_ans holds a view id, so the stored answer is the label text of that
				// radio button.
				hashmap.put("useranswer", ((RadioButton)findViewById(Integer.parseInt(selected_ans))).getText().toString());
				// replace any answer already stored for this question
				try {
					arr_useranswer.remove(rowindex);
				} catch (IndexOutOfBoundsException e) {
				}
				arr_useranswer.add(rowindex, hashmap);
				
			}
			
			rowindex++;
			if (rowindex < totalquestions) {
				parseArrayList(rowindex);
			} else {
				Intent report_intent = new Intent(ReadAnswer.this,ReportActivity.class);
										report_intent.putExtra("num_correct",num_correct);
										report_intent.putExtra("total_questions",totalquestions);
										report_intent.putExtra("catname",catname);
										report_intent.putExtra("catfont",catfont);
										report_intent.putExtra("rootcat",rootcat);
										startActivity(report_intent);
									finish();

				
			}
			// lastquestion records how many answer slots exist, and commit also persists the
			// category values and per-question choices put earlier.
			editor.putInt("lastquestion", arr_useranswer.size());
			editor.commit();
		// Restores and locks the choice stored for the question now shown, if there is one.
		setPrevious();
		user_check = false; 
		}
	});
	
	// Previous records the answer exactly as Next does, then steps back, clamping at 0 so the
	// first question is shown again.
	btn_prev.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(user_check==false)
				selected_ans="";
			
			HashMap<String, String> hashmap = new HashMap<String, String>();
			if(selected_ans.equals("") || selected_ans.equals(null))
			{
				hashmap.put("useranswer", "Nil");
				try {
					if (arr_useranswer.get(rowindex).equals("Nil")) {
						arr_useranswer.add(rowindex, hashmap);
					}

				} catch (IndexOutOfBoundsException e2) {
					arr_useranswer.add(rowindex, hashmap);
				}
			}

			else
			{
				hashmap.put("useranswer", ((RadioButton)findViewById(Integer.parseInt(selected_ans))).getText().toString());
				// replace any answer already stored for this question
				try {
					arr_useranswer.remove(rowindex);
				} catch (IndexOutOfBoundsException e) {
				}
				arr_useranswer.add(rowindex, hashmap);
				
			}
			rowindex--;
			if (rowindex >= 0) {
				parseArrayList(rowindex);
			} else {
				rowindex=0;
				parseArrayList(rowindex);
			}
			editor.putInt("lastquestion", arr_useranswer.size());
			editor.commit();
			setPrevious();
		}
	});
	
	// Returns to the category list and stores arr_useranswer as text under "useranswer" in default
	// preferences, the value loadpref parses on the next resume.
	btn_skill_set.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i_main = new Intent(ReadAnswer.this, CategoryActivity.class);
			startActivity(i_main);
			finish();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ReadAnswer.this);
			SharedPreferences.Editor edit = pref.edit();
			edit.remove("useranswer");
			edit.commit();
			sharedpref("useranswer", arr_useranswer);
			
			
		}
	});	
	
	// Session reads the preference file; with nothing saved the user goes straight to the category
	// list, otherwise displayDialog shows its exit dialog.
	btn_exit_test.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			filename = (String) getResources().getText(
					R.string.sharedfilename);
			Session session_val = new Session(ReadAnswer.this, filename);
			if (session_val.hmap.isEmpty()) {
				Intent i_exit = new Intent(ReadAnswer.this,CategoryActivity.class);
				startActivity(i_exit);
			}
			else{
				displayDialog dialog = new displayDialog();
				dialog.CreateExitDialog(ReadAnswer.this, filename);
			}
		}
	});
}

/**
 * Shows the question at index; every shown call passes rowindex, which also supplies the number
 * displayed.
 */
private void parseArrayList(int index) {
	HashMap<String, String> hmap = questionarr.get(index);

	iv_question_image = (ImageButton) findViewById(R.id.iv_question);
	pb_question_image = (ProgressBar) findViewById(R.id.pb_question);
	// Previous is disabled on the first question and enabled on all others, while Next is always
	// enabled.
	if (index == 0)
	{	btn_prev.setBackgroundResource(R.drawable.previous_new);
		btn_prev.setEnabled(false);
	}
	else
	{
		btn_prev.setBackgroundResource(R.drawable.previous_new);
		btn_prev.setEnabled(true);
	}
	
	btn_next.setBackgroundResource(R.drawable.next_new);
	btn_next.setEnabled(true);
	
	String question_text = hmap.get("question");
	String question_font = hmap.get("questionfont");
	String question_image=hmap.get("questionimage");
	TextView tv =   (TextView) findViewById(R.id.tv_question);
	TextView tv_qno= (TextView) findViewById(R.id.tv_questionno);
	TextView tv_page = (TextView) findViewById(R.id.txt_question_no);
	int qno=rowindex+1;
	tv_qno.setText(qno+ ". ");
	 // A question font of "0" applies tf to the question and all five choices; otherwise the
	 // default typeface is restored, since the same views are reused across questions.
	 if (question_font.equals("0")) {
		tv.setTypeface(tf);
		rb1.setTypeface(tf);
		rb2.setTypeface(tf);
		rb3.setTypeface(tf);
		rb4.setTypeface(tf);
		rb5.setTypeface(tf);
	}	 else
		{
		 tv.setTypeface(null);
			rb1.setTypeface(null);
			rb2.setTypeface(null);
			rb3.setTypeface(null);
			rb4.setTypeface(null);
			rb5.setTypeface(null);
		}
	 // Question text of "null" or empty hides the text view, leaving only the image if there is
	 // one.
	 if(question_text.equals("null")||question_text==null||question_text.equals(""))
		 tv.setVisibility(View.GONE);
	 else
	 {	tv.setVisibility(View.VISIBLE);
	 	tv.setText(question_text);
	 }
	  // All five buttons are reset to visible and empty first so nothing from the previous
	  // question remains.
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

	  if(isTablet(getBaseContext()))
	  {
		  rb1.setTextSize(20);
		  rb2.setTextSize(20);
		  rb3.setTextSize(20);
		  rb4.setTextSize(20);
		  rb5.setTextSize(20);
	  }
	  
	// Images and spinners start hidden; downloadImage shows a slot's spinner and the handler later
	// shows its image.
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
	
	if (!question_image.equals("")){
		iv_question_image.setImageBitmap(null);
		// Slot 0 and type 0 mark the question image, which loads from the question image folder
		// when not local.
		downloadImage(question_image.trim(), 0, iv_question_image,0,pb_question_image);
	// Tapping the thumbnail loads the full image with getBigImage on the calling thread and swaps
	// rl for the zoom layout rl1.
	iv_question_image.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		iv_zoom.setImageBitmap(getBigImage(question_image.trim(), 0));
		iv_zoom.setVisibility(View.VISIBLE);
		iv_close.setVisibility(View.VISIBLE);
		rl.setVisibility(View.GONE);
		rl1.setVisibility(View.VISIBLE);
		
		}
	});
	}
	else
		iv_question_image.setVisibility(View.GONE);
	
	// Close undoes the zoom by hiding the large image and bringing back the question layout.
	iv_close.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		iv_zoom.setVisibility(View.GONE);
		iv_close.setVisibility(View.GONE);
		rl.setVisibility(View.VISIBLE);
		rl1.setVisibility(View.GONE);
		}
	});
	
	tv_page.setText(" Question " + qno + " Of " + totalquestions + " ");
	

	// Choice k fills button k+1, and a button is hidden only when it has neither text nor image;
	// e.g. choice0, choice1 and choice_image2 leave rb3 visible but unlabelled beside iv3, and
	// hide rb4 and rb5.
	if (hmap.containsKey("choice0"))
		rb1.setText(hmap.get("choice0"));
	else
	{
		if(!hmap.containsKey("choice_image0"))
			rb1.setVisibility(View.GONE);
	}
	if (hmap.containsKey("choice1"))
		rb2.setText(hmap.get("choice1"));
	else
	{
		if(!hmap.containsKey("choice_image1"))
			rb2.setVisibility(View.GONE);
	}
	if (hmap.containsKey("choice2"))
		rb3.setText(hmap.get("choice2"));

	else
	{
		if(!hmap.containsKey("choice_image2"))
			rb3.setVisibility(View.GONE);
	}
	if (hmap.containsKey("choice3"))
		rb4.setText(hmap.get("choice3"));

	else
	{
		if(!hmap.containsKey("choice_image3"))
			rb4.setVisibility(View.GONE);
	}
	if (hmap.containsKey("choice4"))
		rb5.setText(hmap.get("choice4"));

	else
	{
		if(!hmap.containsKey("choice_image4"))
			rb5.setVisibility(View.GONE);}

	// Type 1 points choice images at the choices image folder, and imgindex 1 to 5 picks the
	// matching image button and spinner in messageHandler.
	if (hmap.containsKey("choice_image0")) {
		
		final String image1=hmap.get("choice_image0").trim();
		downloadImage(image1, 1, iv1,1,pb1);
		iv1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			iv_zoom.setImageBitmap(getBigImage(image1, 1));
			iv_zoom.setVisibility(View.VISIBLE);
			iv_close.setVisibility(View.VISIBLE);
			rl.setVisibility(View.GONE);
			rl1.setVisibility(View.VISIBLE);
			}
		});

	} else
		iv1.setVisibility(View.GONE);
	if (hmap.containsKey("choice_image1")) {
		
		final String image2=hmap.get("choice_image1").trim();
		downloadImage(image2, 1, iv2,2,pb2);
		iv2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			iv_zoom.setImageBitmap(getBigImage(image2, 1));
			iv_zoom.setVisibility(View.VISIBLE);
			iv_close.setVisibility(View.VISIBLE);
			rl.setVisibility(View.GONE);
			rl1.setVisibility(View.VISIBLE);
			}
		});
	} else
		iv2.setVisibility(View.GONE);
	if (hmap.containsKey("choice_image2")) {
		
		final String image3=hmap.get("choice_image2").trim();
		downloadImage(image3, 1, iv3,3,pb3);
		iv3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			iv_zoom.setImageBitmap(getBigImage(image3, 1));
			iv_zoom.setVisibility(View.VISIBLE);
			iv_close.setVisibility(View.VISIBLE);
			rl.setVisibility(View.GONE);
			rl1.setVisibility(View.VISIBLE);
			}
		});
	} else
		iv3.setVisibility(View.GONE);
	if (hmap.containsKey("choice_image3")) {
		
		final String image4=hmap.get("choice_image3").trim();
		downloadImage(image4, 1, iv4,4,pb4);
		iv4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			iv_zoom.setImageBitmap(getBigImage(image4, 1));
			iv_zoom.setVisibility(View.VISIBLE);
			iv_close.setVisibility(View.VISIBLE);
			rl.setVisibility(View.GONE);
			rl1.setVisibility(View.VISIBLE);
			}
		});
	} else
		iv4.setVisibility(View.GONE);
	if (hmap.containsKey("choice_image4")) {
		
		final String image5=hmap.get("choice_image4").trim();
		downloadImage(image5, 1, iv5, 5,pb5);
		iv5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			iv_zoom.setImageBitmap(getBigImage(image5, 1));
			iv_zoom.setVisibility(View.VISIBLE);
			iv_close.setVisibility(View.VISIBLE);
			rl.setVisibility(View.GONE);
			rl1.setVisibility(View.VISIBLE);
			}
		});
	} else
		iv5.setVisibility(View.GONE);
	
	
	 // Buttons are unchecked before their listeners are replaced; the listeners act only when a
	 // button becomes checked, so this reset changes no score.
	 for (RadioButton btn : radiolist) {
	 btn.setEnabled(true);
	 btn.setChecked(false);
	 btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
	 @Override
	 public void onCheckedChanged(CompoundButton buttonView,
	 boolean isChecked) {
	
	 // Scoring compares the button's tag with the stored answer position, so each button's tag
	 // must hold its choice index. With answer "2", checking rb3 (tag "2") adds one; then checking
	 // rb1 finds rb3 as the earlier choice, takes that point back and adds nothing.
	 if (isChecked) {
		 
		 user_check = true;
		 	btn_next = (Button)findViewById(R.id.btn_next);
		 	btn_next.setBackgroundResource(R.drawable.next_new);
		 	btn_next.setEnabled(true);
		 	String str_ansid = questionarr.get(rowindex).get("answer");
			if (str_ansid != null) {
				Integer.parseInt(str_ansid);
				// Only the question's last choice counts: an earlier right one, or the same one
				// checked again by setPrevious, is taken back first.
				String earlier = hmap_answered_session.get("question"+rowindex);
				if (earlier == null)
					earlier = hmap_answered_arr.get("question"+rowindex);
				if (earlier != null && findViewById(Integer.parseInt(earlier)).getTag().toString().equals(str_ansid)) {
					num_correct--;
				}
				if (buttonView.getTag().toString().equals(str_ansid)) {
					num_correct++;
				}
			}
		 	// The checked button's id becomes the pending answer for Next or Previous and is kept
		 	// in this run's map and the preferences under "question"+rowindex.
		 	selected_ans=String.valueOf(buttonView.getId());
			hmap_answered_arr.put("question"+rowindex, selected_ans);
			editor.putString("question"+rowindex, selected_ans);
			processRadioButtonClick(buttonView);
	 	}
	 }
	 	 });
	 }
	}

/**
 * Loads an image at full size, from folderPath when questions are local and otherwise from the web
 * folder chosen by type; on any IOException it returns null.
 */
public Bitmap getBigImage(String url, int type) 
{
	Bitmap bmp = null;
	if (is_local) 
	{
		File fileName = new File(folderPath + "/" + url);
		FileInputStream fis;
		try {
			fis = new FileInputStream(fileName);
			bmp = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	} else {
		try {
			bmp = downloadbitmapfromweb(url, type);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	return bmp;
}
/**
 * Unchecks every other button so only buttonView stays checked; those unchecks reach the listeners
 * with isChecked false and change nothing.
 */
private void processRadioButtonClick(CompoundButton buttonView) {

	 for (RadioButton btn : radiolist) {
	 if (btn != buttonView){
	 btn.setChecked(false);
	 }
	
	  }
	}

/**
 * Builds the image URL from type, 1 for the choices folder and anything else for the question
 * folder, and returns a Drawable read from that stream.
 */
public Drawable downloadfromweb(String url,int type) throws MalformedURLException,
IOException {
String newurl = "";

if (type == 1)
{
newurl = "http://www.quizserver.example/st7/choices_images/" + url;
}
else
{
newurl = "http://www.quizserver.example/st7/question_images/" + url;
}

Drawable d = Drawable.createFromStream(new URL(newurl).openConnection().getInputStream(), "src");
return d;
}


/**
 * Shows the spinner for imgindex, then loads the bitmap on a new thread; views are touched only in
 * messageHandler, never on that thread.
 */
private void downloadImage(final String url, final int type,
		final ImageButton iv, final int imgindex,final ProgressBar pb) {
	switch(imgindex)
	{
	case 0:pb_question_image.setVisibility(View.VISIBLE);break;
			case 1:pb1.setVisibility(View.VISIBLE);break;
			case 2:pb2.setVisibility(View.VISIBLE);break;
			case 3:pb3.setVisibility(View.VISIBLE);break;
			case 4:pb4.setVisibility(View.VISIBLE);break;
			case 5:pb5.setVisibility(View.VISIBLE);break;
	            
	}
	Thread thread_image = new Thread() {

		Bitmap bmp = null;

		
		@Override
		public void run() {
			// arg1 carries imgindex so the handler knows which image button to fill; the message
			// is sent even when loading fails.
			Message m = Message.obtain();
			m.arg1 = imgindex;

			try {
				if(is_local)
				{
					File fileName=new File(folderPath+"/"+url);
					FileInputStream fis;
					  try {
					   fis = new FileInputStream(fileName);
					   Bitmap imageBitmap  = BitmapFactory.decodeStream(fis);
					   fis.close();
					    // Local images are squashed to THUMBNAIL_SIZE on both sides whatever their
					    // aspect, e.g. 120 by 120 on a high-density screen.
					    bmp = Bitmap.createScaledBitmap(imageBitmap,THUMBNAIL_SIZE,THUMBNAIL_SIZE, false);
					  } catch (FileNotFoundException e) {
					   e.printStackTrace();
					  }  
				}
				else
				{
					bmp = downloadbitmapfromweb(url, type);
				}
				Bundle b = new Bundle();
				b.putParcelable("bmp", bmp);
				m.setData(b);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			messageHandler.sendMessage(m);
		}
	};
	thread_image.start();
}

/**
 * Created with the activity, so it runs on the main thread. A message without a "bmp" entry, as
 * after a failed load, hides the spinner and shows an empty image.
 */
private Handler messageHandler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.arg1) 
		{
		case 0: pb_question_image.setVisibility(View.GONE);
				iv_question_image.setVisibility(View.VISIBLE);
				iv_question_image.setImageBitmap((Bitmap) msg.getData().getParcelable("bmp"));
		 		break;
		case 1: 
			pb1.setVisibility(View.GONE);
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

		 
			case 5: 
				pb5.setVisibility(View.GONE);
				iv5.setVisibility(View.VISIBLE);
				iv5.setImageBitmap((Bitmap) msg.getData().getParcelable("bmp"));
			 	break;
			 	
		}
	}
};

/**
 * Opens the URL built from type and decodes the stream at full size; the stream is closed after
 * decoding and errors from opening or reading propagate to the caller.
 */
public Bitmap downloadbitmapfromweb(String url, int type)
		throws MalformedURLException, IOException {
	Bitmap bmp = null;
	Display currentDisplay = getWindowManager().getDefaultDisplay();
	int dw = currentDisplay.getWidth();
	int dh = currentDisplay.getHeight();

	BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
	bmpFactoryOptions.inJustDecodeBounds = true;

	int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight
			/ (float) dh);

	int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) dw);

	// If both of the ratios are greater than 1,

	if (heightRatio > 1 && widthRatio > 1) {
		if (heightRatio > widthRatio) {
			// Height ratio is larger, scale according to it
			bmpFactoryOptions.inSampleSize = heightRatio;

		} else {
			// Width ratio is larger, scale according to it

			bmpFactoryOptions.inSampleSize = widthRatio;

		}
	}
	bmpFactoryOptions.inJustDecodeBounds = false;
	String newurl = "";
	if (type == 1)
		newurl = "http://www.quizserver.example/st7/choices_images/" + url;
	else
		newurl = "http://www.quizserver.example/st7/question_images/" + url;
	InputStream in1 = new URL(newurl)
			.openConnection().getInputStream();
	bmp = BitmapFactory.decodeStream(in1, null,
			null);
	in1.close();
	return bmp;
}



/**
 * Looks up the stored choice for rowindex, first from the resumed session and then from this run.
 * When found, it checks that button and disables all five so the answer cannot be changed; with
 * none found, the buttons stay as parseArrayList left them.
 */
private void setPrevious() {
	String entered_choice = hmap_answered_session.get("question"+rowindex);
	if(entered_choice==null)
		entered_choice = hmap_answered_arr.get("question"+rowindex);
	if (entered_choice != null) {
		for (RadioButton btn : radiolist) {
			
			if (btn.getId() == Integer.parseInt(entered_choice))
				btn.setChecked(true);
			btn.setEnabled(false);
		}

	}

}


/**
 * Back always returns to the category list and finishes this quiz.
 */
@Override
public void onBackPressed(){
	Intent i_main = new Intent(ReadAnswer.this, CategoryActivity.class);
	startActivity(i_main);
	finish();
}

/**
 * Fetches the questions in the background while a progress dialog is shown, fills questionarr and
 * the id list, and hands control to displayQuestion or back to the category list.
 */
public class getQuestionList extends AsyncTask<Void, Void, String> {
	
	ProgressDialog pd = new ProgressDialog(ReadAnswer.this);
	@Override
	protected void onPreExecute() {
		pd.setMessage("Loading Questions ");
		pd.show();
	}

	@Override
	protected String doInBackground(Void... arg) {
		// A resume asks for the saved question ids; a fresh start asks for the category's
		// questions.
		if(is_session){
			String questionid_list= extras.getString("questionids_list");
			question_url ="http://www.quizserver.example/st7/mobile_api/questionapi.php?action=getQuestionByQuestionId&qid="+questionid_list;
		}
		else
			question_url = "http://www.quizserver.example/st7/mobile_api/questionapi.php?action=getQuestionByCategoryWebLimit&cat_id="
							+ catid;
		String res = "";
		// HttpCall comes from Util; a null result skips parsing and reaches onPostExecute as a
		// failed request.
		res=HttpCall(question_url);
		JSONObject jObj = null;
		if (res != null) {

			try {
				// If parsing fails jObj stays null, the NullPointerException below is swallowed
				// and totalquestions stays 0, so onPostExecute reports a category without
				// questions.
				jObj = new JSONObject(res);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {
				JSONArray jarr = jObj.getJSONArray("root");
				// totalquestions is set before the loop, so a JSONException partway through leaves
				// it larger than the number of maps actually added.
				totalquestions = jarr.length();
				editor.putInt("totalquestions", totalquestions);
				for (int i = 0; i < jarr.length(); i++) {

					JSONObject obj = jarr.getJSONObject(i);
					HashMap<String, String> hmap = new HashMap<String, String>();
					int rowcount = i + 1;

					String value = obj.optString("question");
					String id = obj.optString("question_id");
					String qfont = obj.optString("question_font");
					String qimage = obj.optString("question_image");
					String qrootcat = obj.optString("root_category");
					roottitle=qrootcat;
					
					hmap.put("question", value);
					hmap.put("questionid", id);
					hmap.put("questionfont", qfont);
					hmap.put("questionimage", qimage);
					hmap.put("questionindex", String.valueOf(rowcount));
					questionids_list = questionids_list + id + ",";
					String choices = obj.optString("choices");
					// choices is an array of arrays and each inner array is read by position 0 to
					// 4; fewer than five entries throw a JSONException that ends parsing.
					JSONArray choicearr = new JSONArray(choices);
					String strchoice = "";
					for (int j = 0; j < choicearr.length(); j++) {
						for (int loopvar = 0; loopvar < 5; loopvar++) {
							strchoice = choicearr.getJSONArray(j).get(loopvar)
									.toString();

							JSONObject strObj = new JSONObject(strchoice);
							String choice = strObj.optString("choice_text");
							String choice_image = strObj
									.optString("choice_image");

							// Text and image keys are stored only when non-blank, which is what
							// parseArrayList tests to hide empty choices.
							if (choice.trim() != null
									&& !choice.trim().equals(""))
								hmap.put("choice" + loopvar, choice);
							if (choice_image.trim() != null
									&& !choice_image.trim().equals(""))
								hmap.put("choice_image" + loopvar,
										choice_image);

							String ans = strObj.optString("is_answer");
							// answer is the position of the choice marked "1"; if several are
							// marked, the last one wins.
							if (ans.equals("1")) {
								hmap.put("answer", String.valueOf(loopvar));

							}
						}
					}
					questionarr.add(hmap);// add map structure to an arraylist

					question_answer_arr = questionarr;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
			}
		}
		// Cuts the trailing comma as on the local path before saving the id list.
		if(questionids_list!="")
		{
			questionids_list = questionids_list.substring(0, questionids_list.length()-1);
			editor.putString("questionids_list", questionids_list);
		}
		return res;
	}

	@Override
	protected void onPostExecute(String res) {
		pd.dismiss();
		// A null response means the request failed. A response with no questions sends the user
		// back to the category list; one with questions shows the first.
		if (res != null) {
			if (totalquestions <= 0)
			{
				Toast.makeText(
						ReadAnswer.this,
						"The selected category do not have questions added to it",
						Toast.LENGTH_SHORT).show();
				startActivity(new Intent(ReadAnswer.this, CategoryActivity.class));
				finish();
			}
			else
				displayQuestion();
		} else {
			Toast.makeText(ReadAnswer.this,
					"The Web Server is busy / not responding",
					Toast.LENGTH_SHORT).show();
			startActivity(new Intent(ReadAnswer.this, CategoryActivity.class));
		}
	}

}
/**
 * Stores the list's toString form, e.g. "[{useranswer=B}, {useranswer=Nil}]", which onCreate
 * splits back into slots on resume.
 */
public void sharedpref(String key, ArrayList<HashMap<String,String>> value){
	
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	SharedPreferences.Editor edit = pref.edit();
	edit.putString(key, value.toString());
	edit.commit();
}
/**
 * Returns "" when no answers were saved, which onCreate turns into a single empty slot.
 */
public String loadpref(){
	
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	String value = pref.getString("useranswer","");
	return value;	
}

}
