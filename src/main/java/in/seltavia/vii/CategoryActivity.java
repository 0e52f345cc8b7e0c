/*
 * Shows a tree of quiz categories as a list, lets the user step into sub-categories and back up,
 * and downloads, re-syncs, deletes and opens tests for the leaf chapters. The root list is fetched
 * by DownloadCategories and cached in preferences as raw JSON. Opening a folder restarts this
 * activity with the folder's title and children JSON as extras, so each level is parsed from text
 * passed down rather than fetched again. CategoryAdapter builds each row and picks its buttons
 * from the local database and stored preferences. DownloadQuestions checks the keycode and free
 * space, fetches a chapter's questions and images, stores them through DBAdapter and reports a
 * first download against the keycode. The path of titles walked so far is kept in the
 * "categoryroot" preference, joined by "::", and is passed on to tests and reports.
 */
package in.seltavia.vii;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.seltavia.vii.utility.DBAdapter;
import in.seltavia.vii.utility.Session;
import in.seltavia.vii.utility.Util;
import in.seltavia.vii.utility.displayDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unqualified helpers such as LoadPref, SavePref, HttpCall, parseArray, showAlert,
 * SaveToSDCard and tf come from Util or its ancestors. Each screen shows one category level and is
 * finished when the user moves to another level.
 */
public class CategoryActivity extends Util {

	private ListView lv_bookmarks;
	private TextView tv_title, tv_datetime;
	public Button btn_sync,btn_parent;
	/**
	 * Filled by DownloadQuestions on its background thread and cleared at the start of each
	 * non-empty download, then handed whole to DBAdapter.insertQuestion.
	 */
	private ArrayList<HashMap<String, String>> questionarr = new ArrayList<HashMap<String, String>>();
	private ProgressBar pb_loader;
	/*
	 * Intent for moving between various activities
	 */
	private Intent i;
	/*
	 * session class object will store the session value for the user in
	 * sharedpreference
	 */
	private Session session_val;
	// displays the dialog with various options.
	private displayDialog dialog;
	private DBAdapter db_adapter;
	/**
	 * Category endpoint; the trimmed root category id read from keyShare under "rootcat" is
	 * appended before each request.
	 */
	private String url="http://www.quizserver.example/st7/mobile_api/categoryapi.php?catid=";
	/**
	 * Question endpoint for one category; DownloadQuestions appends the chapter id.
	 */
	private String questionurl = "http://www.quizserver.example/st7/mobile_api/questionapi.php?action=getQuestionByCategory&cat_id=";
	/**
	 * DownloadQuestions posts here twice: with action checkKeycode before fetching, and with
	 * updateKeycode after a first download.
	 */
	private String keycodeurl = "http://www.quizserver.example/st7/mobile_api/apixml.php?action=updateKeycode";
	// check network connectivity
	private ConnectivityManager cm;
	/**
	 * Replies with the space a chapter needs, which DownloadQuestions compares with free storage
	 * before fetching anything.
	 */
	private String filesizeurl="http://www.quizserver.example/st7/mobile_api/filesize.php";
	
	//list that will store the categories for listview of this activity
	private ArrayList<HashMap<String, String>> arrCategoryList = new ArrayList<HashMap<String, String>>();
	//list that will store the category information for all the categories.
	private ArrayList<HashMap<String, String>> arrCategoryInfo = new ArrayList<HashMap<String, String>>();
	/**
	 * Scratch map reused by getView for each chapter row's id and info before it joins
	 * arrCategoryInfo.
	 */
	private HashMap<String, String> hmap;
	
	/**
	 * text and children are this level's title and children JSON from the intent extras; text
	 * stays "" on the root list, which mClickListener uses to tell the root from a sub-level.
	 * parenttext and parentchild describe the level above.
	 */
	private String text = "", children = "", parenttext = null, parentchild="";
	/**
	 * Set from the "iscalled" extra, which the parent button sends as "parent"; a non-null value
	 * stops mClickListener from extending the categoryroot path.
	 */
	private String str_call=null;
	/**
	 * Font flags from preferences, "1" or "0", choosing between the default typeface and tf for
	 * the title.
	 */
	private String rootFont="",subRootFont="";

	private SharedPreferences pref_cat; //shared preference file to store new category
	private SharedPreferences newrootcat; //shared preference to check if root catergory is changed
	private SharedPreferences.Editor cateditor;
	private SharedPreferences.Editor newrooteditor;
	/**
	 * Keycode preferences; this file reads rootcat, keycode, download and allcategories from it
	 * and writes keycatid and download.
	 */
	private SharedPreferences keyShare;
	//"keyeditor" to set/get values in keycode sharedpreferance
	private SharedPreferences.Editor keyeditor;
	/**
	 * Name of the preference file opened as pref_cat and also given to Session and the dialogs.
	 */
	private String filename;
	private String rootcatid;
	public String cat_data;

	/**
	 * Copy of the "catFlag" preference; "1" forces a fresh root download at the end of onCreate.
	 */
	private String cFlag;
	/**
	 * Read from keyShare "allcategories" on each download click and passed to DownloadQuestions.
	 */
	private String chkallcategories;
	public String data;
	public String catID;
	InterstitialAd mInterstitialAd;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		removeTitleBar();
		setContentView(R.layout.category);

		filename = (String) getResources().getText(R.string.sharedfilename);
		pref_cat = getSharedPreferences(filename, MODE_PRIVATE);
		cateditor = pref_cat.edit();
		keyShare = getSharedPreferences("keycode", MODE_PRIVATE);
		keyeditor = keyShare.edit();
		newrootcat = getSharedPreferences("new_rootcategory", MODE_PRIVATE);
		newrooteditor = newrootcat.edit();
		// store the question,index and correct answer for last category attempted by the user
		session_val = new Session(this, filename);
		lv_bookmarks = (ListView) findViewById(R.id.lv_bookmarks);
		tv_datetime = (TextView) findViewById(R.id.tv_datetime);
		tv_title = (TextView) findViewById(R.id.tv_title);
		btn_parent=(Button) findViewById(R.id.btn_foldername);
		btn_sync = (Button) findViewById(R.id.btn_fetch);
		pb_loader = (ProgressBar) findViewById(R.id.pb_loader);
		// Created once per screen and loaded straight away so an ad may be ready when a download
		// is clicked.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		requestNewInterstitial();
		
		// check net connectivity
		cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Errors opening the database are only printed.
		try {
			db_adapter = new DBAdapter(getApplicationContext());
		} catch (IOException e) {
		
			e.printStackTrace();
		}
		// initialize the dialog object
		dialog = new displayDialog();
		if(LoadPref("syncdate") != null ){
			tv_datetime.setText(LoadPref("syncdate"));
		}
		// Three sources for the list, tried in order: extras from a folder or parent click, the
		// cached root JSON in "category_response", and finally a download when a network is up;
		// with no network showAlert is shown instead.
		if (getIntent() != null && getIntent().getExtras() != null) { // opened for a sub-category
			// Sub-levels hide the sync stamp and button; only the root list offers a re-download.
			tv_datetime.setVisibility(View.GONE);
			btn_sync.setVisibility(View.GONE);
			text = getIntent().getExtras().getString("text");
			children = getIntent().getExtras().getString("children");
			parenttext = getIntent().getExtras().getString("parenttext");
			parentchild = getIntent().getExtras().getString("parentchild");
			rootFont = LoadPref("rootfont");
			subRootFont = LoadPref("subrootfont");
			if (getIntent().getExtras().containsKey("iscalled") == true) {
				str_call = getIntent().getExtras().getString("iscalled");
			}
			
			// Titles over 20 characters are cut: a 26-character title shows its first 20
			// characters plus "...", 23 characters in all.
			String display_title = text;
			if (text.length() > 0) {
				if (text.length() > 20)
					display_title = text.substring(0, 20) + "...";

				// rootFont picks the title's typeface: "1" keeps the default and "0" applies tf. A
				// non-empty subRootFont, stored when a folder was opened from a sub-level, then
				// overrides it with the same meaning and is cleared, so it applies only to the
				// screen that reads it.
				tv_title.setTypeface(null);
				
				if (rootFont.trim().equals("1")) {					
					tv_title.setTypeface(null);
					tv_title.setText(display_title);

					if (!subRootFont.trim().equals("")) {
						if (subRootFont.trim().equals("1")) {
							tv_title.setTypeface(null);
							tv_title.setText(display_title);
						}
						if (subRootFont.trim().equals("0")) {
							tv_title.setTypeface(tf);
							tv_title.setText(display_title);
						}
						if (subRootFont.trim().equals("")) {
							tv_title.setText(display_title);
						}
						SavePref("subrootfont", "");
					}
				}
				if (rootFont.trim().equals("0")) {
					tv_title.setTypeface(tf);
					tv_title.setText(display_title);
					if (!subRootFont.trim().equals("")) {
						if (subRootFont.trim().equals("1")) {
							tv_title.setTypeface(null);
							tv_title.setText(display_title);
						}
						if (subRootFont.trim().equals("0")) {
							tv_title.setTypeface(tf);
							tv_title.setText(display_title);
						}
						if (subRootFont.trim().equals("")) {
							tv_title.setText(display_title);
						}
						SavePref("subrootfont", "");
					}
				}
			}
			// Parent titles over 15 characters are cut the same way; the cut title goes into the
			// button's tag, which the click handler compares with "Home".
			String display_parent= parenttext;
			// A missing parenttext extra throws here and lands in the catch, skipping the tag and
			// the stored link.
			try{
				if(!parenttext.equals(null)){
					if (parenttext.length() > 15)
						display_parent= parenttext.substring(0, 15)+"...";
					
					// tf is applied to the parent button only for a sub-level parent while
					// subRootFont is "0"; the Home label keeps the default.
					if(subRootFont.trim().equals("0") && !parenttext.equals("Home")){
						btn_parent.setTypeface(tf);
						btn_parent.setTag(display_parent);
					}else{
						btn_parent.setTag(display_parent);						
					}
				}
				if(parenttext.equals("") || parenttext.equals(null)){
					SavePref("categoryroot", null);
				}
				// Stores "<parent title>$<parent children JSON>" under this level's own title, so
				// a child screen whose parent is this title can rebuild the link one level further
				// up. Example: opening "Physics" from the root saves "Home$<root JSON>" under
				// "Physics".
				SavePref(text,parenttext+"$"+parentchild);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		
			btn_parent.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Home opens a fresh root screen with no extras, which then loads the cached
					// root list.
					if(btn_parent.getTag().equals("Home")){
						Intent i = new Intent(CategoryActivity.this, CategoryActivity.class);
						startActivity(i);
						overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
						finish();	
					}else{
					Intent i= new Intent(CategoryActivity.this,CategoryActivity.class);
					i.putExtra("text", parenttext);
					i.putExtra("children", parentchild);
					i.putExtra("iscalled","parent");					
					// Looks up the link saved by the parent's own screen and splits it at the
					// first $; the text before it and the JSON after it become the new screen's
					// parent extras. Example: from "Optics" under "Physics", the stored
					// "Home$<root JSON>" gives parent "Home". If nothing was saved, the exception
					// is swallowed and the new screen opens without parenttext.
					String arrvalue = LoadPref(parenttext);
					try {
						
						String root_text = arrvalue.substring(0,arrvalue.indexOf("$"));
						String root_children = arrvalue.substring(arrvalue.indexOf("$") + 1);
						i.putExtra("parenttext", root_text);
						i.putExtra("parentchild", root_children);
					} catch (Exception e) {
					}
					startActivity(i);
					overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
					finish();
				}
					
				}
			});
			// The children JSON passed down is parsed for this level; no request is made.
			arrCategoryList = parseArray(children);
			lv_bookmarks.setAdapter(new CategoryAdapter(CategoryActivity.this, arrCategoryList));
			lv_bookmarks.setOnItemClickListener(mClickListener);
		} else if (LoadPref("category_response") != null) { // cached root category list
			
			// The root has no parent, so the button is hidden and the title path is reset.
			btn_parent.setVisibility(View.INVISIBLE);
			SavePref("categoryroot", null);
			String response = LoadPref("category_response");
			final ArrayList<HashMap<String, String>> arr = parseArray(response);
			arrCategoryList = arr;
			lv_bookmarks.setAdapter(new CategoryAdapter(CategoryActivity.this, arrCategoryList));
			lv_bookmarks.setOnItemClickListener(mClickListener);
		} else {			
			if (cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().isConnected()
					&& cm.getActiveNetworkInfo().isAvailable()) {
				// make the call to get the category list from the server
				SavePref("categoryroot", null);
				btn_parent.setVisibility(View.INVISIBLE);
				rootcatid = keyShare.getString("rootcat", "").trim();
				String rooturl = url + rootcatid;
				
				new DownloadCategories().execute(rooturl);

			} else {
				// network connection is not present
				showAlert(CategoryActivity.this);
			}
		}
		// Re-downloads the root list; DownloadCategories overwrites the cached JSON and the sync
		// stamp.
		btn_sync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cm.getActiveNetworkInfo() != null
						&& cm.getActiveNetworkInfo().isConnected()
						&& cm.getActiveNetworkInfo().isAvailable()) {
					// make the call to get the category list from the server
					rootcatid = keyShare.getString("rootcat", "").trim();
					String rooturl = url + rootcatid;
					
					new DownloadCategories().execute(rooturl);

				} else {
					// network connection is not present
					showAlert(CategoryActivity.this);

				}
			}
		});
		
		// add the category of another keycode
		findViewById(R.id.btn_addcategory).setOnClickListener(new View.OnClickListener() {
			// Leaves for AddNewCategoryActivity and finishes this screen.
			public void onClick(View v) {
				startActivity(new Intent(CategoryActivity.this, AddNewCategoryActivity.class));
				finish();
			}
		});

		// flag set when the root category has changed
		cFlag = newrootcat.getString("catFlag", "");
		

		// Runs after the branches above, so even a cached or sub-level screen fetches the root
		// list once and shows it when the download ends. The flag goes back to "0" only when the
		// download was started.
		if (cFlag.trim().equals("1")) {
			if (cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().isConnected()
					&& cm.getActiveNetworkInfo().isAvailable()) {

				rootcatid = keyShare.getString("rootcat", "").trim();

				String rooturl = url + rootcatid;
				
				new DownloadCategories().execute(rooturl);
				newrooteditor.putString("catFlag", "0");
				newrooteditor.commit();
			} else {
				// network connection is not present
				showAlert(CategoryActivity.this);
			}
		}
	}
	/**
	 * Splits the name on / and \ and rejects it if any segment is exactly "..". Example:
	 * "img/q1.png" passes, "img/../q1.png" and "..\q1.png" do not; a name with no separators is
	 * one segment.
	 */
	private static boolean isRelativeImageName(String name) {
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Builds a request marked for a test device and loads it into mInterstitialAd; called at start
	 * and again each time an ad is closed.
	 */
	private void requestNewInterstitial() {
	    AdRequest adRequest = new AdRequest.Builder()
	            .addTestDevice("YOUR_DEVICE_HASH")
	            .build();

	    mInterstitialAd.loadAd(adRequest);
	}
	/**
	 * Back always goes to MenuActivity, clearing activities above it, rather than to the parent
	 * category.
	 */
	public void onBackPressed() {			
			 Intent i1 = new Intent(CategoryActivity.this,MenuActivity.class); 
			 i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivity(i1);
			 CategoryActivity.this.finish();
	}
	
	//clicking onthe various option -chapters
	private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
		// Only rows of type "folder" react here; chapter rows are used through their own buttons.
		// The folder's title and children JSON go to a new CategoryActivity, and this screen
		// finishes.
		public void onItemClick(AdapterView<?> adapterView, View v, int pos,
				long id) {
			// check if the sub texts can be clicked- if next array exists
			if (arrCategoryList.get(pos).get("type")
					.equals("folder")) {
				i = new Intent(CategoryActivity.this, CategoryActivity.class);
				i.putExtra("text", arrCategoryList.get(pos).get("text"));
				i.putExtra("children", arrCategoryList.get(pos).get("children"));
				
				
				// str_call is null unless this screen was reached with the parent button. Then the
				// folder's title is appended to "categoryroot" after "::", or starts it at the
				// root, where the root font is stored and subrootfont reset. Example: "Science"
				// then "Physics" gives "Science::Physics".
				if (str_call == null) {
					String rootcat = LoadPref("categoryroot");
					if (rootcat != null) {
						
						rootcat = rootcat + "::"+ arrCategoryList.get(pos).get("text");
						SavePref("categoryroot", rootcat);
					} else {
						SavePref("categoryroot", arrCategoryList.get(pos).get("text"));
						SavePref("rootfont", arrCategoryList.get(pos).get("font"));
						SavePref("subrootfont", "");
					}
					i.putExtra("font", arrCategoryList.get(pos).get("font"));
				}
				// On the root list text is "", so the child's parent is "Home" with the cached
				// root JSON; otherwise the parent is this level, and the folder's font is stored
				// as subrootfont for the child's title.
				if (text.equals("")) {
					i.putExtra("parenttext", "Home");
					i.putExtra("parentchild", LoadPref("category_response"));
					i.putExtra("font", arrCategoryList.get(pos).get("font"));
				} else {
					i.putExtra("parenttext", text);
					i.putExtra("parentchild", children);
					SavePref("subrootfont", arrCategoryList.get(pos).get("font"));
				}
				i.putExtra("font", arrCategoryList.get(pos).get("font"));
				startActivity(i);
				overridePendingTransition(android.R.anim.slide_out_right,android.R.anim.slide_in_left);
				finish();

			}
		}
	};

	/**
	 * Binds category maps, with id, parent_id, text, font, info and type keys, to categoryitem
	 * rows. getItem and getItemId return null and 0, so the listeners work from positions into the
	 * lists.
	 */
	public class CategoryAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, String>> arr_category;

		public CategoryAdapter(Context mContext, ArrayList<HashMap<String, String>> arr_category) {
			this.mContext = mContext;
			this.arr_category = arr_category;
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arr_category.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			// A new row is inflated on every call and the recycled view is not used, so every
			// listener below is attached afresh each time.
			View row = mInflater.inflate(R.layout.categoryitem, null);
			final String bm_text = arr_category.get(pos).get("text");
			final String bm_font = arr_category.get(pos).get("font");
			TextView tv_text = (TextView) row.findViewById(R.id.tv_bm_text);

			final Button btn_catdownload = (Button) row.findViewById(R.id.catdownload);
			final Button btn_catdelete = (Button) row.findViewById(R.id.catdelete);
			final Button btn_catsync = (Button) row.findViewById(R.id.catsync);
			final Button btn_catinfo = (Button) row.findViewById(R.id.catinfo);
			final Button btn_view_reports = (Button) row.findViewById(R.id.btnForViewPastReports);
			final Button btn_taketest = (Button) row.findViewById(R.id.taketest);
			final ProgressBar pb_sync = (ProgressBar) row.findViewById(R.id.pbsync);
			// category id is stored in category id and text for catergory is stored in 'categoryname'
			final String categoryid = arr_category.get(pos).get("id");
			final String parentcategoryid = arr_category.get(pos).get("parent_id");
			final String categoryname = arr_category.get(pos).get("text");
			final String categoryfont = arr_category.get(pos).get("font");
			final String categoryinfo = arr_category.get(pos).get("info");

			// for chapter section - hide the download button
			if (arrCategoryList.get(pos).get("type").equals("folder")) {
				btn_catdownload.setVisibility(View.GONE);
			} else {
				// store the category info of the category
				hmap = new HashMap<String, String>();
				// getView runs each time a row is drawn, so the same catid can be added to
				// arrCategoryInfo more than once; the whole list is written by insertCategoryInfo
				// after each question download.
				hmap.put("catid", categoryid);
				hmap.put("catinfo", categoryinfo);
				arrCategoryInfo.add(hmap);
				// check if the question for the selected category is present in local db
				boolean is_local = db_adapter.checkQuestion(categoryid);

				// Questions already in the local database: every action except download is shown.
				if (is_local == true) {
					btn_catdownload.setVisibility(View.GONE);
					btn_catsync.setVisibility(View.VISIBLE);
					btn_catinfo.setVisibility(View.VISIBLE);
					btn_taketest.setVisibility(View.VISIBLE);
					btn_catdelete.setVisibility(View.VISIBLE);
					btn_view_reports.setVisibility(View.VISIBLE);
				} else {
					// "syncedcat" is matched with contains, a substring test, so id "12" also
					// matches a stored "112". If the preference exists but lacks the id, the
					// layout's own visibilities stay.
					if(LoadPref("syncedcat")!=null){
						if (LoadPref("syncedcat").contains(categoryid)) {
							btn_catsync.setVisibility(View.VISIBLE);
							btn_catinfo.setVisibility(View.GONE);
							btn_catdownload.setVisibility(View.GONE);
							btn_taketest.setVisibility(View.GONE);
							btn_catdelete.setVisibility(View.GONE);
						}
				} else {
						btn_catdownload.setVisibility(View.VISIBLE);
						btn_catinfo.setVisibility(View.GONE);
						btn_catsync.setVisibility(View.GONE);
						btn_taketest.setVisibility(View.GONE);
						btn_catdelete.setVisibility(View.GONE);
					}
				}
			}
			btn_catdelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {				
					// The dialog gets the database and both buttons, so it can change the row
					// itself.
					dialog.CreateDeleteDialog(CategoryActivity.this, db_adapter, categoryid,btn_catdelete,btn_taketest);
					
				}
			});

			// category is not synced
			btn_catdownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The ad is shown only if loaded; the download goes ahead either way.
					if (mInterstitialAd.isLoaded()) {
					    mInterstitialAd.show();
					}
					
					//download the question for the selected category
					String chkdownload = keyShare.getString("download", "");
					chkallcategories = keyShare.getString("allcategories","");
					// proceed with the download of questions from server for the category
					// check if the network connection is present or not
					if (cm.getActiveNetworkInfo() != null
							&& cm.getActiveNetworkInfo().isConnected()
							&& cm.getActiveNetworkInfo().isAvailable()) {

						// The button is swapped for the row's spinner before the task starts;
						// onPostExecute sets the final state.
						btn_catdownload.setVisibility(View.GONE);
						pb_sync.setVisibility(View.VISIBLE);
						
						if(chkdownload.trim().equals("0")){
							new DownloadQuestions(btn_catdownload, pb_sync, btn_catsync, btn_taketest, categoryid,categoryname, categoryfont,"download", btn_catdelete,btn_catinfo, parentcategoryid,chkallcategories).execute(categoryid);
						}else
							new DownloadQuestions(btn_catdownload, pb_sync, btn_catsync, btn_taketest, categoryid,categoryname, categoryfont,"download", btn_catdelete,btn_catinfo, parentcategoryid,chkallcategories).execute(categoryid);
					}
					else {
						showAlert(CategoryActivity.this);
					}
				}
			});
			
			// Each getView replaces the single listener on mInterstitialAd; whichever is set
			// reloads a new ad once one is closed.
			mInterstitialAd.setAdListener(new AdListener() {
			    @Override
			    public void onAdClosed() {
			    	 requestNewInterstitial();
			    }
			});

			// Rows whose font is "0" use tf.
			if (bm_font.equals("0"))
				tv_text.setTypeface(tf);
			// maximum of 25 characters to be displayed on the screen
			String trim_text = bm_text;
			if (bm_text.length() > 25)
				trim_text = bm_text.substring(0, 25) + "...";
			tv_text.setText(trim_text);
			// for category already synced alone
			btn_catsync.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (cm.getActiveNetworkInfo() != null
							&& cm.getActiveNetworkInfo().isConnected()
							&& cm.getActiveNetworkInfo().isAvailable()) {
						// Hides the row's actions during a re-sync. allcatid is read only on a
						// first download, so the field passed here, null until some download click
						// sets it, is not used.
						btn_catsync.setVisibility(View.GONE);
						btn_taketest.setVisibility(View.GONE);
						btn_catinfo.setVisibility(View.GONE);
						btn_catdelete.setVisibility(View.GONE);
						pb_sync.setVisibility(View.VISIBLE);
						new DownloadQuestions(btn_catdownload, pb_sync, btn_catsync, btn_taketest, categoryid,categoryname, categoryfont,"sync", btn_catdelete,btn_catinfo,parentcategoryid,chkallcategories).execute(categoryid);
					} else {
						showAlert(CategoryActivity.this);
					}
				}
			});
			btn_catinfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens CategoryInfoActivity with the chapter id.
					Intent i=new Intent(CategoryActivity.this, CategoryInfoActivity.class);
					i.putExtra("catid", arrCategoryList.get(pos).get("id"));
					startActivity(i);
					
				}
			});
			
			btn_view_reports.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v){
					String rootcat = LoadPref("categoryroot");
					Log.i("rootcat as category Activity",""+rootcat);
					if (rootcat == null) {
						// a chapter at the top: its test's reports are stored under its own name
						rootcat = bm_text;
					}
					// Only the first title of the path is kept: split(":") on "Science::Physics"
					// gives "Science", "" and "Physics", and "Science" is passed on as rootcat.
					String rootSep[] = rootcat.split(":");
						rootcat = rootSep[0];
					
					Intent intentToReports = new Intent(CategoryActivity.this,PastReportsActivity.class);
					intentToReports.putExtra("catfont",bm_font);
					intentToReports.putExtra("catname",bm_text);
					intentToReports.putExtra("rootcat",rootcat);
					startActivity(intentToReports);
				}
			});
			
			btn_taketest.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Extends the title path with this chapter, as mClickListener does for folders
					// but without checking str_call, and passes the stored path to
					// QuestionActivity.
					String rootcat = LoadPref("categoryroot");
					if (rootcat != null) {
						
						rootcat = rootcat +"::"+ arrCategoryList.get(pos).get("text");
						SavePref("categoryroot", rootcat);
					} else {
						SavePref("categoryroot", arrCategoryList.get(pos).get("text"));
					}
					
					
					Intent i = new Intent(CategoryActivity.this, QuestionActivity.class);
					 i.putExtra("catid", arrCategoryList.get(pos).get("id"));
					 i.putExtra("catname", arrCategoryList.get(pos).get("text"));
					 i.putExtra("catfont", arrCategoryList.get(pos).get("font"));
					 i.putExtra("rootcat", LoadPref("categoryroot"));
					 // A saved session for the same chapter resumes with its last question index,
					 // answers, question ids and correct count; a session for another chapter goes
					 // to CreateDialog; with no session the store is cleared and a new test
					 // starts.
					 if (session_val.catid != null && session_val.catid != "") {
					if (session_val.catid.equals(arrCategoryList.get(pos).get("id"))) {
						//user is restoring the session based on the category
							i.putExtra("lastquestionindex", session_val.last_qno);
							i.putExtra("answered_arr", session_val.hmap);
							i.putExtra("questionids_list",session_val.questionids_list);
							i.putExtra("correct_answer", session_val.num_correct);
							i.putExtra("restoresession", true);
							startActivity(i);
							overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
							finish();
						}else{
							dialog.CreateDialog(CategoryActivity.this,filename,arrCategoryList.get(pos).get("id"),arrCategoryList.get(pos).get("text"),arrCategoryList.get(pos).get("font"));
						}
					}else{
						session_val.editor.clear().commit();
						session_val.clearSession();
						startActivity(i);
						overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
						finish();
					}
				}
			});
			return row;
		}
	}
	/**
	 * Fetches the root category JSON off the main thread, caches it raw under "category_response"
	 * so later screens can start from the cache, then rebinds the list and stamps the sync time.
	 */
	public class DownloadCategories extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			btn_sync.setVisibility(View.GONE);
			pb_loader.setVisibility(View.VISIBLE);
			tv_datetime.setText("Downloading Category List..");
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
			String url = params[0];
			ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();
			String aString = HttpCall(url);
			// Whatever HttpCall returned is cached, before parsing.
			SavePref("category_response", aString);
			arr = parseArray(aString);
			return arr;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> arr) {
			arrCategoryList = arr;
			pb_loader.setVisibility(View.GONE);
			btn_sync.setVisibility(View.VISIBLE);
			// The same stamp is saved and shown; onCreate shows it again on later starts.
			SavePref("syncdate","Last Synced on:  " + getCurrentDate()+" "+getCurrentTime());
			tv_datetime.setText("Last Synced on:  " + getCurrentDate()+" "+getCurrentTime());
			lv_bookmarks.setAdapter(new CategoryAdapter(CategoryActivity.this, arr));
			lv_bookmarks.setOnItemClickListener(mClickListener);
		}
	}

	

	/**
	 * Downloads one chapter and returns a code for onPostExecute: -1 when free space is short, -2
	 * when the reply is missing or can't be read or an image fails, otherwise the number of
	 * questions, 0 for an empty chapter. isdownload is "download" or "sync" and decides whether
	 * the keycode is updated and how buttons are restored.
	 */
	public class DownloadQuestions extends AsyncTask<String, String, Integer> {

		Button btn_download,btn_sync,btn_test,btn_delete,btn_info;
		ProgressBar pb_sync;
		String categoryid,categoryname,categoryfont,categoryroot,isdownload,parentid,allcatid;
		HttpPost post;
		HttpClient httpclient;
		/**
		 * One list of form pairs is shared by every POST this task sends and is not cleared, so
		 * each request carries the pairs added before it.
		 */
		ArrayList<NameValuePair> myList;
		HttpResponse response;
		StatFs statFs;	
		String strmemory;
		
		//constructor
		protected DownloadQuestions(Button btn,ProgressBar pb,Button sync,Button btntest,String catid,String catname,String catfont, String downloadtext, Button btn_catdelete,Button btn_catinfo,String parentcategoryid,String chkallcategories){
			btn_download = btn;
			btn_sync = sync;
			pb_sync = pb;
			btn_test = btntest;
			btn_delete=btn_catdelete;
			btn_info=btn_catinfo;
			categoryid = catid;
			categoryname = catname;
			categoryfont = catfont;
			// The title path is captured when the task is built, at click time, and given to
			// CreateTestDialog after a first download.
			categoryroot = LoadPref("categoryroot");
			isdownload = downloadtext;
			httpclient=new DefaultHttpClient();
			myList=new ArrayList<NameValuePair>();
			parentid = parentcategoryid;
			allcatid= chkallcategories;
		}
		
		@Override
		protected void onPreExecute() {
		
		}
		@Override
		protected void onProgressUpdate(String... progress) {
		
		}
		@Override
		protected Integer doInBackground(String... params) {
			
			String categoryid = params[0];	
			String question_url = questionurl + categoryid;
				JSONObject obj;
				JSONArray jarr;
				
				JSONObject jObj=null;
				// The checkKeycode reply is read and discarded, and errors are only printed, so
				// the download continues either way.
				post=new HttpPost(keycodeurl);
				myList.add(new BasicNameValuePair("action", "checkKeycode"));
				myList.add(new BasicNameValuePair("keycode", keyShare.getString("keycode", "")));
				try {
					post.setEntity(new UrlEncodedFormEntity(myList));
					response=httpclient.execute(post);
					EntityUtils.toString(response.getEntity());
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}				
				
				// Free space in whole megabytes, truncated: 5000 available blocks of 4096 bytes
				// are 20,480,000 bytes, which divided by 1,048,576 gives 19.
				statFs=new StatFs(Environment.getDataDirectory().getPath());
				long InternalFree = (((long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize()) / 1048576);
				
				// Same measure for external storage.
				statFs=new StatFs(Environment.getExternalStorageDirectory().getPath());
				long SDCardFree = (((long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize()) / 1048576);
				
				
				post=new HttpPost(filesizeurl);
				// The size request carries cat_id plus the checkKeycode pairs already in myList.
				myList.add(new BasicNameValuePair("cat_id",categoryid));
				try {
					post.setEntity(new UrlEncodedFormEntity(myList));
					response=httpclient.execute(post);
					strmemory=EntityUtils.toString(response.getEntity());
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
				
				
				// Both needs start at zero, so without a size reply any free space passes the
				// check.
				Double neededInternal = Double.valueOf(0);
				Double neededExternal = Double.valueOf(0);
				
			if(strmemory == null || strmemory.equals("")){
				// no size reported: both limits stay at zero
			}else{
				// response is "<internal MB>@<external MB>"
				String[] arrmemory;
				arrmemory = strmemory.split("@");
				try {
					// Example: "12.5@3" needs 12.5 MB internal and 3 MB external; a reply of just
					// "12.5" sets the first and leaves the second at 0 when arrmemory[1] is
					// missing.
					neededInternal = Double.parseDouble(arrmemory[0]);
					neededExternal = Double.parseDouble(arrmemory[1]);
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// any other reply reports no size: the limits read so far stay
				}
			}
			
				
				// Both free amounts must reach their needs, as 19 MB free does against 12.5;
				// otherwise the task returns -1 without fetching questions.
				if ((InternalFree >= neededInternal) && (SDCardFree >= neededExternal)) {
							
				int totalquestions = 0;
				// A null reply skips to -2 below. If the JSON can't be parsed, jObj stays null and
				// the getJSONArray call lands in the NullPointerException handler.
				String res = HttpCall(question_url);
			if(res!=null){
				try {
					jObj = new JSONObject(res);
				}catch (JSONException e) {
					e.printStackTrace();
				}		
				try {
					
					jarr = jObj.getJSONArray("root");
					totalquestions = jarr.length();
					if (totalquestions > 0) {
						// there are items in the category; none of an earlier download's
						questionarr.clear();
						for (int i = 0; i < jarr.length(); i++) {
							obj = jarr.getJSONObject(i);
							HashMap<String, String> hmap = new HashMap<String, String>();
							// get the various values from the question and its choices
							int rowcount = i + 1;
							String value = obj.optString("question");
							String id = obj.optString("question_id");
							String qfont = obj.optString("question_font");
							String qimage = obj.optString("question_image");
							String qlimit = obj.optString("question_limit");
							String qrootcat = obj.optString("root_category");
							hmap.put("question", value);
							hmap.put("questionid", id);
							hmap.put("questionfont", qfont);
							hmap.put("questionimage", qimage);
							hmap.put("questionlimit", qlimit);
							hmap.put("root_category", qrootcat);
							hmap.put("questionindex", String.valueOf(rowcount));
							// Question images are fetched only when the name is non-blank and has
							// no ".." segment, then saved by SaveToSDCard under that name; a fetch
							// error ends the chapter with -2.
							if(qimage.trim()!=null && !qimage.trim().equals("") && isRelativeImageName(qimage)){
								Bitmap bmp = downloadbitmapfromweb(qimage,0);
								SaveToSDCard(bmp,qimage);
							}
							String choices = obj.optString("choices");
							JSONArray choicearr = new JSONArray(choices);
							// Every inner choice array is read at positions 0 to 4, so each needs
							// at least five entries or the JSONException gives -2. Choices go to
							// choice0 to choice4 and answer holds the position whose is_answer is
							// "1"; a later group overwrites earlier keys.
							for (int j = 0; j < choicearr.length(); j++) {
								for (int loopvar = 0; loopvar < 5; loopvar++) {
									String strchoice=choicearr.getJSONArray(j).get(loopvar).toString();
									JSONObject strObj = new JSONObject(strchoice);
									String choice = strObj.optString("choice_text");
									String choice_image = strObj.optString("choice_image");
									if(choice.trim()!=null && !choice.trim().equals("")){
										hmap.put("choice"+ loopvar, choice);
									}
									if(choice_image.trim()!=null && !choice_image.trim().equals("")){
										hmap.put("choice_image" + loopvar, choice_image);
										
										// The choice image name is stored even when it has a ".."
										// segment; only the fetch is skipped.
										if(isRelativeImageName(choice_image)){
											Bitmap bmp = downloadbitmapfromweb(choice_image,1);
											SaveToSDCard(bmp,choice_image);
										}
									}
									String ans = strObj.optString("is_answer");
									if (ans.equals("1")) {
										hmap.put("answer", String.valueOf(loopvar));
									}
								}
							}
							questionarr.add(hmap);
						}
						//questionarr contains all the questions and their choices and insert it into database
						db_adapter.insertQuestion(categoryid, questionarr);
						if (isdownload.equals("sync")){
							// a re-sync does not update the keycode
						}else{
							// first download: report it against the keycode
							
							try{
								post=new HttpPost(keycodeurl);
								myList.add(new BasicNameValuePair("action", "updateKeycode"));
								myList.add(new BasicNameValuePair("keycode", keyShare.getString("keycode", "")));
			
								// contains is a substring test on the allcategories string. If it
								// holds the parent id, the server gets cat_id 0 and isdownloaded 0
								// and keycatid becomes -1 with download 0; otherwise the parent id
								// goes with isdownloaded 1 and is stored as keycatid with download
								// 1. Example: allcatid "3,7,9" and parent "7" take the first
								// branch.
								if(allcatid.trim().contains(parentid)){
									myList.add(new BasicNameValuePair("cat_id","0"));
									myList.add(new BasicNameValuePair("isdownloaded", "0"));
									keyeditor.putString("keycatid", "-1");
									keyeditor.putString("download", "0");
									
								}else{
									myList.add(new BasicNameValuePair("cat_id",parentid));
									myList.add(new BasicNameValuePair("isdownloaded", "1"));
									
									keyeditor.putString("keycatid", parentid);
									keyeditor.putString("download", "1");
								}
								post.setEntity(new UrlEncodedFormEntity(myList));
								response=httpclient.execute(post);
								EntityUtils.toString(response.getEntity());
							}catch(Exception e){
								System.out.print("Exception"+e);
							}						
							// commit runs after the catch, saving whichever keyeditor values were
							// put before any failure.
							keyeditor.commit();
						}
					}
				} catch (JSONException e) {
					// a reply that can't be read: the chapter could not be downloaded
					totalquestions = -2;
				}catch(NullPointerException e){
					// missing response data: the chapter could not be downloaded
					totalquestions = -2;
			} catch (IOException e) {
				// an image that could not be fetched: the chapter could not be downloaded
				e.printStackTrace();
				totalquestions = -2;
			}
				return totalquestions;
		}
				// no reply from the server: the chapter could not be downloaded
				return -2;
		}
			
						// too little free space for the chapter
						return -1;
						
					} 
		
		/**
		 * type 1 fetches from the choice image folder, any other value from the question folder,
		 * appending the name. A stream that isn't a bitmap gives null, which the caller passes on
		 * to SaveToSDCard; I/O errors propagate to doInBackground.
		 */
		public Bitmap downloadbitmapfromweb(String url, int type) throws MalformedURLException, IOException{
			InputStream inputStream=null;
			Bitmap bmp;
			String newurl=null;
			
			if(type==1){
				newurl="http://www.quizserver.example/st7/choices_images/"+url;
			}else{
				newurl="http://www.quizserver.example/st7/question_images/"+url;
			}
			
			URLConnection conn = new URL(newurl).openConnection();
			inputStream = conn.getInputStream();			
			bmp=BitmapFactory.decodeStream(inputStream, null, null);
			inputStream.close();
			return bmp;
		}
		@Override
		protected void onPostExecute(Integer totalquestions) {
			super.onPostExecute(totalquestions);
			// Category info for every chapter row drawn so far is written on every outcome, before
			// the buttons are set.
			db_adapter.insertCategoryInfo(arrCategoryInfo);
			// -2 in sync mode restores the full set of chapter buttons and shows
			// createWebSyncDialog; in download mode the download button comes back with
			// createWebDialog.
			if(totalquestions==-2)
			{
				pb_sync.setVisibility(View.GONE);
				if(isdownload.equals("sync")){
					btn_download.setVisibility(View.GONE);
					btn_delete.setVisibility(View.VISIBLE);
					btn_sync.setVisibility(View.VISIBLE);
					btn_test.setVisibility(View.VISIBLE);
					btn_info.setVisibility(View.VISIBLE);
					dialog.createWebSyncDialog(CategoryActivity.this);
				}else{
				btn_download.setVisibility(View.VISIBLE);
				btn_delete.setVisibility(View.GONE);
				btn_test.setVisibility(View.GONE);
				btn_sync.setVisibility(View.GONE);
				btn_info.setVisibility(View.GONE);
				dialog.createWebDialog(CategoryActivity.this,categoryid, categoryname, categoryfont);
				}
			}else if(totalquestions==-1) {
				// -1: the spinner goes, download returns and CreateNoDownloadDialog is shown.
				pb_sync.setVisibility(View.GONE);	
				btn_download.setVisibility(View.VISIBLE);
				dialog.CreateNoDownloadDialog(CategoryActivity.this);
			}else{
				// In sync mode any count of 0 or more counts as success: the pref_cat file is
				// cleared and the session reset before the buttons return.
				if (isdownload.equals("sync")){
					cateditor.clear().commit();
					session_val.clearSession();
					btn_download.setVisibility(View.GONE);
					pb_sync.setVisibility(View.GONE);
					btn_delete.setVisibility(View.VISIBLE);
					btn_sync.setVisibility(View.VISIBLE);
					btn_test.setVisibility(View.VISIBLE);
					btn_info.setVisibility(View.VISIBLE);
					String message = "Category synced successfully";
					Toast.makeText(CategoryActivity.this, message, Toast.LENGTH_SHORT).show();
				
				}else if(totalquestions>0){
				// A first download with questions shows the chapter's actions and offers
				// CreateTestDialog with the path captured at click time.
				pb_sync.setVisibility(View.GONE);
				btn_download.setVisibility(View.GONE);
				btn_delete.setVisibility(View.VISIBLE);
				btn_sync.setVisibility(View.VISIBLE);
				btn_test.setVisibility(View.VISIBLE);
				btn_info.setVisibility(View.VISIBLE);
			CategoryActivity.this.dialog.CreateTestDialog(CategoryActivity.this, categoryid, categoryname, categoryfont,categoryroot);
			
			}else{
					// A first download of an empty chapter puts the download button back with a
					// toast.
					pb_sync.setVisibility(View.GONE);
					btn_download.setVisibility(View.VISIBLE);
					btn_delete.setVisibility(View.GONE);
					btn_test.setVisibility(View.GONE);
					btn_sync.setVisibility(View.GONE);
					btn_info.setVisibility(View.GONE);
					String message = "The selected category do not have questions added to it";
					Toast.makeText( CategoryActivity.this, message, Toast.LENGTH_SHORT).show();
					
				}
			}
		}
	}
}
