/*
 * Base Activity bundling helpers that screens can share: static logging gated by one constant,
 * string preferences in a private file, date and time strings, a network check with a prompt to
 * open wireless settings, saving bitmaps as PNG into a folder on external storage, flattening a
 * JSON array into string maps, and a blocking HTTP POST that returns the reply body. onCreate sets
 * pref, editor and folderPath, so it must run before the preference, title and image-saving
 * methods.
 */
package in.seltavia.vii.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import in.seltavia.vii.application.TickPracticeApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util extends Activity {
	protected SharedPreferences pref;
	protected SharedPreferences.Editor editor;
	public Typeface tf;
	protected File folderPath;

	/**
	 * Because this is a constant true, each of the four log helpers always forwards to Log.
	 */
	public final static boolean SHOULD_PRINT_LOG = true;
	static public String SharedPref_filename = "tstp_Sharedpref";

	static public void debugLog(String tag, String value) {
		if (SHOULD_PRINT_LOG) {
			Log.d(tag, value);
		}
	}

	static public void errorLog(String tag, String value) {
		if (SHOULD_PRINT_LOG) {
			Log.e(tag, value);
		}
	}

	static public void infoLog(String tag, String value) {
		if (SHOULD_PRINT_LOG) {
			Log.i(tag, value);
		}
	}

	static public void printException(Exception e) {
		if (SHOULD_PRINT_LOG) {
			errorLog("Exception", e.toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = getSharedPreferences(SharedPref_filename, MODE_PRIVATE);
		editor = pref.edit();
		tf = Typeface.createFromAsset(getAssets(), "Baamini.ttf");

		// The folder sits under the external storage root; mkdirs also creates missing parents,
		// and its result is not checked.
		folderPath = new File(Environment.getExternalStorageDirectory() + "/tstp_images");
		if (!folderPath.exists()) {
			folderPath.mkdirs();
		}

	}
	
	public String getCategorytitle()
	{
		// Returns null when "categoryroot" has never been saved, since LoadPref falls back to
		// null.
		return LoadPref("categoryroot");
	     	
	}

	public static boolean isTablet(Context context) {
		// Masking keeps only the size bits, so LARGE and XLARGE count as tablets while SMALL and
		// NORMAL do not.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public void removeTitleBar() {
		// requestFeature must be called before the content view is set, otherwise Android throws,
		// so callers need this early in their onCreate.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void showAlert(Context cl) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(cl);
		builder.setTitle("Verifying Network Connectivity");
		builder.setMessage("You need Internet Connection to proceed further.\nDo you wish to enable it now ? ");

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				// The settings screen is started from this Activity, not from the context the
				// dialog was built with.
				startActivity(intent);
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();

	}

	public String getCurrentTime() {
		Calendar now = Calendar.getInstance();
		// "hh" is the 12-hour clock, so the AM/PM suffix is added by hand; at 14:05 this yields
		// "02:05 PM".
		DateFormat df = new SimpleDateFormat("hh:mm");
		String date_ampm = now.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM";
		String currtime = (df.format(now.getTime())) + " " + date_ampm;
		return currtime;
	}

	public static String getCurrentDate() {
		Calendar now = Calendar.getInstance();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String currdate = df.format(now.getTime());
		return currdate;
	}

	public void SavePref(String key, String value) {
		editor.putString(key, value);
		// commit writes synchronously; its success flag is ignored.
		editor.commit();
	}

	public String LoadPref(String key) {
		String result = pref.getString(key, null);
		return result;
	}

	public void ClearPref() {
		editor.clear();
		editor.commit();
	}

	public static boolean isOnline() {
		// Uses the application's global context so this static check needs no Activity instance.
		ConnectivityManager cm = (ConnectivityManager) TickPracticeApplication.getGlobalContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public void SaveToSDCard(Bitmap bMap, String filename) {
		try {

			// The name is used as given, so a file with the same name in the folder is
			// overwritten.
			File filepath = new File(folderPath + "/" + filename);
			try (FileOutputStream out = new FileOutputStream(filepath)) {
				// PNG is lossless, so the quality value of 90 has no effect.
				bMap.compress(Bitmap.CompressFormat.PNG, 90, out);
			}
			// Also registers a copy with the media gallery, using the file name as both title and
			// description.
			MediaStore.Images.Media.insertImage(getContentResolver(), filepath.getAbsolutePath(), filepath.getName(), filepath.getName());

		} catch (Exception e) {
			// Any failure, including a missing folder, is only printed; the caller gets no signal.
			e.printStackTrace();
		}

	}

	public ArrayList<HashMap<String, String>> parseArray(String line) {
		ArrayList<HashMap<String, String>> newarr = new ArrayList<HashMap<String, String>>();
		try {

			JSONArray ja = new JSONArray(line);

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = (JSONObject) ja.get(i);
				HashMap<String, String> hmap = new HashMap<String, String>();

				// A null fallback tells an absent key apart from a present one, so each map holds
				// only the keys found.
				if (jo.optString("id", null) != null) {
					hmap.put("id", jo.optString("id"));
				}
				if (jo.optString("parent_id", null) != null) {
					hmap.put("parent_id", jo.optString("parent_id"));
				}
				if (jo.optString("text", null) != null) {
					hmap.put("text", jo.optString("text"));
				}
				if (jo.optString("font", null) != null) {
					hmap.put("font", jo.optString("font"));
				}
				if (jo.optString("type", null) != null) {
					hmap.put("type", jo.optString("type"));
				}
				if (jo.optString("info", null) != null) {
					hmap.put("info", jo.optString("info"));
				}
				if (jo.optJSONArray("children") != null) {
					// Children stay as JSON array text, which can be passed back into parseArray
					// to read the next level.
					hmap.put("children", jo.optJSONArray("children").toString());
				}
				newarr.add(hmap);
			}
		} catch (JSONException e) {
			// On a parse error the maps built so far are returned, so input that is not a JSON
			// array yields an empty list.
			e.printStackTrace();
		}
		return newarr;
	}

	public String HttpCall(String url) {
		InputStream is = null;
		String result = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			// Sends a POST with no body and blocks until the reply arrives.
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			// After a failure here is stays null; the reader below then throws, that is swallowed,
			// and null is returned.
			System.out.print("Exception" + e);
		}

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line gets "\n" appended, so a non-empty body always ends with a newline.
				sb.append(line + "\n");
			}
			result = sb.toString();
		} catch (Exception e) {
		} finally {
			// closing the reply's stream also frees its connection, on a failed read too
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
		// Null means the request or read failed; an empty reply gives an empty string.
		return result;
	}

}
