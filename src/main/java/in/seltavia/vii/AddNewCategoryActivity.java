/*
 * Redeems a key code typed by the user through a chain of three background tasks, each started
 * from the previous one's onPostExecute. getKeyCode posts the code and device identifier and reads
 * a status reply. Status "1" or "3" starts DeviceInfo, which fetches key info, all categories and
 * the root category id, then stores them in the "keycode" preferences. MobileInfo then posts the
 * device details, and a reply of "1" sets a flag and opens CategoryActivity. The tasks talk to
 * each other through the activity's string fields rather than through their parameters.
 */
package in.seltavia.vii;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.seltavia.vii.utility.Util;
import in.seltavia.vii.utility.displayDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AddNewCategoryActivity extends Util implements View.OnClickListener {
	/**
	 * strCode is captured on click, and strIMEI and strScreen are set in onCreate. strDevice,
	 * strManufacture and strOS stay empty until DeviceInfo fills them in, so MobileInfo must run
	 * after it.
	 */
	private String strCode = "", status_val = "", strIMEI = "", strDevice = "",
			strManufacture = "", strOS = "", strScreen = "", val = "";
	private EditText edtKeyCode;
	private ProgressBar progress;
	/**
	 * editor and keyShare both point at the "keycode" preferences file, so keyShare reads what
	 * editor committed earlier. catEditor writes to "new_rootcategory".
	 */
	private SharedPreferences.Editor editor, catEditor;
	private SharedPreferences keyShare;
	private ImageButton btnKeyCodeLogin;
	private TextView txtAlertMsg;
    private ConnectivityManager cm;

	/**
	 * Every endpoint picks its server action through the query string, and each is called with a
	 * form-encoded POST.
	 */
	private String url = "http://www.quizhost.example/st7/mobile_api/apixml.php?action=getCode";
	private String rootcaturl = "http://www.quizhost.example/st7/mobile_api/apixml.php?action=getRootCatId";
	private String keyurl = "http://www.quizhost.example/st7/mobile_api/apixml.php?action=getKeyInfo";
	private String mobileurl = "http://www.quizhost.example/st7/mobile_api/apixml.php?action=putMobileInfo";
	private String allcategory = "http://www.quizhost.example/st7/mobile_api/apixml.php?action=getAllCategory";
	private String KEYCODE = "keycode";
	private String NEWROOTCAT = "new_rootcategory";
	/**
	 * Hold the three DeviceInfo replies; RootCat holds the merged comma-separated root category
	 * list.
	 */
	private String keycatid = "", categories = "", rootcat = "", RootCat = "";
    private displayDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		removeTitleBar();
		setContentView(R.layout.addnewcategory);

		cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        dialog = new displayDialog();
        dialog.createAddNewCatDialog(AddNewCategoryActivity.this);

		editor = getApplicationContext().getSharedPreferences(KEYCODE,
				MODE_PRIVATE).edit();
		catEditor = getApplicationContext().getSharedPreferences(NEWROOTCAT,
				MODE_PRIVATE).edit();
		keyShare = getSharedPreferences(KEYCODE, MODE_PRIVATE);
		keyShare.edit();
		txtAlertMsg = (TextView) findViewById(R.id.txt_AckMsg);
		edtKeyCode = (EditText) findViewById(R.id.edt_KeyCode);
		progress = (ProgressBar) findViewById(R.id.progress);

		btnKeyCodeLogin = (ImageButton) findViewById(R.id.btn_KeyCodeLogin);
		btnKeyCodeLogin.setOnClickListener(this);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Only low, medium and high densities get a label. Any other density leaves strScreen as
		// "", and that empty value is what gets sent to the server.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			strScreen = "QVGA";
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			strScreen = "HVGA";
			break;

		case DisplayMetrics.DENSITY_HIGH:
			strScreen = "WVGA";
			break;
		}

		// A null device id makes toString throw, just as a denied permission does, so both cases
		// end in the Android ID fallback.
		try {
			TelephonyManager telephonyManager = (TelephonyManager) this
					.getSystemService(this.TELEPHONY_SERVICE);
			strIMEI = telephonyManager.getDeviceId().toString();
		} catch (Exception e) {
			// Fall back to the Android ID when the device ID is unavailable
			strIMEI = Settings.Secure.getString(
					AddNewCategoryActivity.this.getBaseContext()
							.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}

	public void onClick(View v) {
		strCode = edtKeyCode.getText().toString();

		// An empty code shows a toast. Otherwise the request goes out only when an active network
		// is both connected and available.
		if (strCode.equals("")) {
			Toast.makeText(AddNewCategoryActivity.this, R.string.blank_fields,
					Toast.LENGTH_SHORT).show();
		} else if(cm.getActiveNetworkInfo()!=null && cm.getActiveNetworkInfo().isConnected() && cm.getActiveNetworkInfo().isAvailable()){			
			// The argument is not read; doInBackground posts to the url field.
			new getKeyCode().execute(url);
		}else{
			showAlert(AddNewCategoryActivity.this);
		}
	}
	/**
	 * First step of the chain. Its reply decides whether DeviceInfo runs or an error is shown.
	 */
	public class getKeyCode extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the submit button while the request is in flight, so the code cannot be sent
			// twice; onPostExecute shows it again.
			btnKeyCodeLogin.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}

		/**
		 * Last step of the chain. It reads the device fields that DeviceInfo set, not its own
		 * parameters.
		 */
		protected class MobileInfo extends AsyncTask<String, Void, String> {
			@Override
			protected String doInBackground(String... params) {
				val = mobileInfo(strCode, strDevice, strManufacture, strOS,
						strScreen, strIMEI);
				return val;
			}

			protected void onPostExecute(String val) {
				// Only a reply of exactly "1" (after trimming) moves on; any other reply leaves
				// the screen as it is, with no message.
				if (val.trim().equals("1")) {
					Intent intent = new Intent(AddNewCategoryActivity.this,
							CategoryActivity.class);
					// The flag is committed before CategoryActivity starts, so that activity can
					// read it.
					catEditor.putString("catFlag", "1");
					catEditor.commit();
					startActivity(intent);
					finish();
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				}

			}

			private String mobileInfo(String strCode, String strDevice,
					String strManufacture, String strOS, String strScreen,
					String strIMEI) {

				// Posts six form fields. On any exception, val keeps its previous content, which
				// starts as "".
				try {
					HttpClient httpclient = new DefaultHttpClient();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("keycode",
							strCode.trim().toString()));
					nameValuePairs.add(new BasicNameValuePair(
							"keycode_device_info",
							strDevice.trim().toString()));
					nameValuePairs.add(new BasicNameValuePair(
							"keycode_manufacture_info", strManufacture.trim()
									.toString()));
					nameValuePairs.add(new BasicNameValuePair("keycode_OS_info",
							strOS.trim().toString()));
					nameValuePairs.add(new BasicNameValuePair(
							"keycode_screen_info", strScreen.trim().toString()));
					nameValuePairs.add(new BasicNameValuePair(
							"keycode_mobile_imei", strIMEI.trim().toString()));

					HttpPost httppost = new HttpPost(mobileurl);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					HttpResponse response = httpclient.execute(httppost);
					val = EntityUtils.toString(response.getEntity());

				} catch (Exception e) {

				}

				return val;
			}

		}

		/**
		 * Makes three POSTs in sequence, each in its own try block. If one fails, its field keeps
		 * its earlier value (initially "") and the remaining requests still run.
		 */
		protected class DeviceInfo extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(keyurl);

					List<NameValuePair> myList = new ArrayList<NameValuePair>();

					myList.add(new BasicNameValuePair(KEYCODE, strCode.trim()
							.toString()));

					post.setEntity(new UrlEncodedFormEntity(myList));

					HttpResponse responsetext = httpclient.execute(post);
					BasicResponseHandler myHandler = new BasicResponseHandler();
					keycatid = myHandler.handleResponse(responsetext);

				} catch (Exception e) {
					System.out.print("Exception" + e);
				}
				try{
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(allcategory);

					List<NameValuePair> myList = new ArrayList<NameValuePair>();

					myList.add(new BasicNameValuePair("keycode_mobile_imei", strIMEI
							.trim()));

					post.setEntity(new UrlEncodedFormEntity(myList));

					HttpResponse responsetext = httpclient.execute(post);
					BasicResponseHandler myHandler = new BasicResponseHandler();
					categories = myHandler.handleResponse(responsetext);

				} catch (Exception e) {
					System.out.print("Exception" + e);
				}
				
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(rootcaturl);

					List<NameValuePair> myList = new ArrayList<NameValuePair>();

					myList.add(new BasicNameValuePair(KEYCODE, strCode.trim()
							.toString()));

					post.setEntity(new UrlEncodedFormEntity(myList));

					HttpResponse responsetext = httpclient.execute(post);
					BasicResponseHandler myHandler = new BasicResponseHandler();
					rootcat = myHandler.handleResponse(responsetext);

				} catch (Exception e) {
					System.out.print("Exception" + e);
				}
				// A blank reply leaves keycatid and download unchanged. "-1" stores download "0",
				// and any other value stores "1".
				if (keycatid != null && !keycatid.trim().equals("")) {
					editor.putString("keycatid", keycatid);
					if (!keycatid.trim().equals("-1")) {
						editor.putString("download", "1");
					} else {
						editor.putString("download", "0");
					}
				}
				// Appends the new root category to the stored list unless the stored string
				// already contains it. For example, stored "4" with reply "7" becomes "4,7".
				// Because contains matches substrings, stored "14" with reply "4" stays "14", and
				// an empty reply is never appended.
				String rCat = keyShare.getString("rootcat", "");
				if (rCat.trim().equals("")) {
					editor.putString("rootcat", rootcat)
							.toString().trim();
				} else {
					if (!rCat.contains(rootcat.trim().toString())) {
						RootCat = rCat.toString().trim() + ","
								+ rootcat.toString().trim();
						editor.putString("rootcat", RootCat);
					}
				}

				editor.putString(KEYCODE, strCode);
				editor.putString("allcategories", categories);
				// Device details are read here so that they exist before the info string is built
				// and before MobileInfo reads the fields.
				new Build();
				strDevice = Build.DEVICE;
				strManufacture = Build.MANUFACTURER;
				strOS = Build.ID;
				// A single commit writes every put from this task at once.
				editor.commit();
				// Joins the six values with "#", for example "K1#dev#maker#id#HVGA#123".
				// onPostExecute splits the string back into six parts.
				String info = strCode + "#" + strDevice + "#" + strManufacture
						+ "#" + strOS + "#" + strScreen + "#" + strIMEI;
				return info;

			}

			/**
			 * Runs on the UI thread and starts the final MobileInfo step.
			 */
			protected void onPostExecute(String info) {
				String[] mobi_info = info.split("#");
				new MobileInfo().execute(mobi_info[0], mobi_info[1],
						mobi_info[2], mobi_info[3], mobi_info[4], mobi_info[5]);
			}

		}

		@Override
		protected String doInBackground(String... urlStr) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);

				List<NameValuePair> myList = new ArrayList<NameValuePair>();
				myList.add(new BasicNameValuePair(KEYCODE, strCode.trim()
						.toString()));
				myList.add(new BasicNameValuePair("keycode_mobile_imei", strIMEI
						.trim().toString()));

				post.setEntity(new UrlEncodedFormEntity(myList));
				HttpResponse responsetext = httpclient.execute(post);

				BasicResponseHandler myHandler = new BasicResponseHandler();
				status_val = myHandler.handleResponse(responsetext);
			} catch (Exception e) {
				System.out.print("Exception" + e);
			}
			return status_val;
		}

		@Override
		protected void onPostExecute(String status) {
			progress.setVisibility(View.GONE);
			btnKeyCodeLogin.setVisibility(View.VISIBLE);
			if (status.trim().equals("1")) {				
				new DeviceInfo().execute();
			} else if (status.trim().equals("3")) {
				new DeviceInfo().execute();
			} else if (status.trim().equals("2")) {
				txtAlertMsg.setText(R.string.keycode_error2);
				shakeAnimation();
			} else {
				txtAlertMsg.setText(R.string.keycode_error1);
				shakeAnimation();
			}
		}

	}

	private void shakeAnimation() {
		Animation shake = AnimationUtils.loadAnimation(AddNewCategoryActivity.this, R.anim.loginshake);
		edtKeyCode.startAnimation(shake);
	}	
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent(AddNewCategoryActivity.this,CategoryActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

}
