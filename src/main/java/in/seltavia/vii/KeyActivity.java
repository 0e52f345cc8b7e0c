/*
 * Validates a key code typed by the user against a remote API and, on success, registers the
 * device and opens the menu. onCreate first works out a screen label and a device id. A click then
 * starts getKeyCode, and its reply decides whether getDeviceInfo runs. getDeviceInfo saves key,
 * category and root-category replies into the "keycode" preferences and passes a '#'-joined device
 * summary to MobileInfo, which posts it and moves to MenuActivity when the reply is "1". Each task
 * starts the next from its onPostExecute, so they run one after another, and they share state
 * through the activity's fields.
 */
package in.seltavia.vii;

import android.content.Context;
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
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.seltavia.vii.utility.Util;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class KeyActivity extends Util implements View.OnClickListener {
	private SharedPreferences keyShare;
	private SharedPreferences.Editor keyeditor;
	private SharedPreferences.Editor editor;
	private ConnectivityManager cm;

	private TextView txtAlertMsg;
	private EditText edtKeyCode;
	private ImageButton btnKeyCodeLogin;

	/**
	 * Captured on each click and sent as the keycode form field by all three tasks.
	 */
	private String strCode = "";
	/**
	 * Holds the last getCode reply; when the request fails it keeps its old value, initially "",
	 * which onPostExecute treats as keycode_error1.
	 */
	private String status_val = "";
	private String strIMEI = "";
	private String strDevice = "";
	private String strManufacture = "";
	private String strOS = "";
	private String strScreen = "";
	private String val = "";

	InterstitialAd mInterstitialAd;

	private ProgressBar progress;

	/**
	 * Each endpoint differs only in its action query parameter, and each receives a form-encoded
	 * POST.
	 */
	private String url = "http://api.quizserver.example/st7/mobile_api/apixml.php?action=getCode";
	private String rootcaturl = "http://api.quizserver.example/st7/mobile_api/apixml.php?action=getRootCatId";
	private String keyurl = "http://api.quizserver.example/st7/mobile_api/apixml.php?action=getKeyInfo";
	private String mobileurl = "http://api.quizserver.example/st7/mobile_api/apixml.php?action=putMobileInfo";
	private String allcategory = "http://api.quizserver.example/st7/mobile_api/apixml.php?action=getAllCategory";
	private String KEYCODE = "keycode";

	/**
	 * keycatid, categories and rootcat hold raw reply bodies from getDeviceInfo's three requests,
	 * which are stored in preferences unparsed.
	 */
	private String keycatid = "";
	private String categories = "";
	private String rootcat = "";
	private String RootCat = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		removeTitleBar();
		setContentView(R.layout.key);
		cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// editor and keyShare open the same "keycode" file (mode 0 is MODE_PRIVATE); getDeviceInfo
		// writes through editor.
		editor = getApplicationContext().getSharedPreferences(KEYCODE, 0)
				.edit();

		keyShare = getSharedPreferences(KEYCODE, Context.MODE_PRIVATE);
		keyeditor = keyShare.edit();

		txtAlertMsg = (TextView) findViewById(R.id.txt_AckMsg);
		edtKeyCode = (EditText) findViewById(R.id.edt_KeyCode);

		progress = (ProgressBar) findViewById(R.id.progress);
		btnKeyCodeLogin = (ImageButton) findViewById(R.id.btn_KeyCodeLogin);
		btnKeyCodeLogin.setOnClickListener(this);
		

		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		// Create ad request.
		requestNewInterstitial();

		// Density picks the screen label that is posted with the device info: 120 gives QVGA, 160
		// HVGA and 240 WVGA; any other value, such as 480, leaves strScreen as "" and the field is
		// posted empty.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch (metrics.densityDpi) {
		case 120:
			strScreen = "QVGA";
			break;
		case 160:
			strScreen = "HVGA";
			break;
		case 240:
			strScreen = "WVGA";
			break;
		default:
			break;
		}

		// Fall back to the Android ID when the device ID is unavailable
		try {
			final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can throw when the permission is missing, and a null result throws on
			// toString; both cases reach the catch below.
			final String imei = tm.getDeviceId();
			strIMEI = imei.toString();
		} catch (Exception e) {
			strIMEI = Settings.Secure.getString(getBaseContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

	}

	public void onClick(View v) {
		// The ad is shown before the code is checked, so it appears on any click while one is
		// loaded, even when the input is blank.
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		strCode = edtKeyCode.getText().toString();
		// The blank check uses the untrimmed text, so input made only of spaces passes here and is
		// trimmed only when posted.
		if (strCode.equals("")) {
			Toast.makeText(this, R.string.blank_fields, Toast.LENGTH_SHORT)
					.show();
		} else {
			// The network must be present, connected and available; otherwise showAlert runs and
			// no request is made.
			if ((cm.getActiveNetworkInfo() != null)
					&& cm.getActiveNetworkInfo().isConnected()
					&& cm.getActiveNetworkInfo().isAvailable()) {

				new getKeyCode().execute(url);
			} else {
				showAlert(this);
			}

		}
		
		// This listener is installed on each click; when an ad closes it loads a new one so a
		// later click has one to show.
		mInterstitialAd.setAdListener(new AdListener() {
		    @Override
		    public void onAdClosed() {
		           requestNewInterstitial();
		    }
		});
		
	}

	  private void requestNewInterstitial() {
	        AdRequest adRequest = new AdRequest.Builder()
	                .addTestDevice("YOUR_DEVICE_HASH")
	                .build();

	        mInterstitialAd.loadAd(adRequest);
	    }

	private void shakeAnimation() {

		edtKeyCode
				.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.loginshake));
	}

	/**
	 * Hiding the button while the check runs stops a second click from starting a parallel check
	 * until the reply arrives.
	 */
	public class getKeyCode extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			btnKeyCodeLogin.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);

				ArrayList<NameValuePair> myList = new ArrayList<NameValuePair>();
				myList.add(new BasicNameValuePair("keycode", strCode.trim()));
				myList.add(new BasicNameValuePair("keycode_mobile_imei", strIMEI
						.trim()));
				httppost.setEntity(new UrlEncodedFormEntity(myList));

				HttpResponse responsetext = httpclient.execute(httppost);

				BasicResponseHandler myHandler = new BasicResponseHandler();
				// handleResponse returns the body as text for status codes below 300 and throws
				// for 300 and above, which falls into the catch.
				status_val = myHandler.handleResponse(responsetext);

			} catch (Exception a) {
				System.out.print("Exception" + a);
			}
			return status_val;
		}

		@Override
		protected void onPostExecute(String val) {
			progress.setVisibility(View.GONE);
			btnKeyCodeLogin.setVisibility(View.VISIBLE);
			// "1" and "3" both continue to getDeviceInfo; "2" shows keycode_error2; anything else,
			// including "" from a failed request, shows keycode_error1. Both error paths shake the
			// input.
			if (val.trim().equals("1")) {
				new getDeviceInfo().execute();
			} else if (val.trim().equals("3")) {
				new getDeviceInfo().execute();
			} else if (val.trim().equals("2")) {
				txtAlertMsg.setText(R.string.keycode_error2);
				shakeAnimation();
			} else {
				txtAlertMsg.setText(R.string.keycode_error1);
				shakeAnimation();
			}

		}

	}

	/**
	 * Runs three POSTs in turn, each inside its own catch, so a failed request leaves its field at
	 * its previous value (initially "") and the rest still run.
	 */
	protected class getDeviceInfo extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(keyurl);

				ArrayList<NameValuePair> myList = new ArrayList<NameValuePair>();
				myList.add(new BasicNameValuePair("keycode", strCode.trim()));

				httppost.setEntity(new UrlEncodedFormEntity(myList));

				HttpResponse responsetext = httpclient.execute(httppost);

				BasicResponseHandler myHandler = new BasicResponseHandler();
				keycatid = myHandler.handleResponse(responsetext);

			} catch (Exception a) {
				System.out.print("Exception" + a);
			}
			
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(allcategory);

				ArrayList<NameValuePair> myList = new ArrayList<NameValuePair>();
				myList.add(new BasicNameValuePair("keycode_mobile_imei", strIMEI.trim()));

				httppost.setEntity(new UrlEncodedFormEntity(myList));

				HttpResponse responsetext = httpclient.execute(httppost);

				BasicResponseHandler myHandler = new BasicResponseHandler();
				categories = myHandler.handleResponse(responsetext);

			} catch (Exception a) {
				System.out.print("Exception" + a);
			}

			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(rootcaturl);

				ArrayList<NameValuePair> myList = new ArrayList<NameValuePair>();
				myList.add(new BasicNameValuePair("keycode", strCode.trim()));

				httppost.setEntity(new UrlEncodedFormEntity(myList));

				HttpResponse responsetext = httpclient.execute(httppost);

				BasicResponseHandler myHandler = new BasicResponseHandler();
				rootcat = myHandler.handleResponse(responsetext);

			} catch (Exception a) {
				System.out.print("Exception" + a);
			}

			// A reply of "-1" stores download "0" and any other non-blank id stores "1"; for
			// example, a reply of "12" stores keycatid "12" and download "1". A blank reply writes
			// neither key, so earlier values stay.
			if (keycatid != null & !keycatid.trim().equals("")) {
				editor.putString("keycatid", keycatid);
				if (!keycatid.trim().equals("-1")) {
					editor.putString("download", "1");
				} else {
					editor.putString("download", "0");
				}
			}

			// These three keys are written on every run, even when their requests failed; commit
			// runs on this background thread and blocks until the write finishes.
			editor.putString("keycode", strCode);
			editor.putString("allcategories", categories);
			editor.putString("rootcat", rootcat).toString().trim();
			editor.commit();

			Build build = new Build();
			// DEVICE, MANUFACTURER and the build ID fill the device, manufacture and OS fields,
			// and they are kept in the activity for MobileInfo.
			strDevice = build.DEVICE;
			strManufacture = build.MANUFACTURER;
			strOS = build.ID;

			// Example: code K1, device dev, maker mfr, build os, screen WVGA and id 99 give
			// "K1#dev#mfr#os#WVGA#99".
			String info = strCode + "#" + strDevice + "#" + strManufacture
					+ "#" + strOS + "#" + strScreen + "#" + strIMEI;

			return info;
		}

		protected void onPostExecute(String info) {
			// Indexes 0 to 5 need six '#'-separated parts.
			String[] mobi_info = info.split("#");
			new MobileInfo().execute(mobi_info[0], mobi_info[1], mobi_info[2],
					mobi_info[3], mobi_info[4], mobi_info[5]);

		}

	}

	/**
	 * doInBackground sends the activity fields that getDeviceInfo filled.
	 */
	protected class MobileInfo extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			val = mobileInfo(strCode, strDevice, strManufacture, strOS,
					strScreen, strIMEI);
			return val;
		}

		private String mobileInfo(String strCode, String strDevice,
				String strManufacture, String strOS, String strScreen,
				String strIMEI) {
			try {
				HttpClient httpclient = new DefaultHttpClient();

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("keycode", strCode
						.trim()));

				nameValuePairs.add(new BasicNameValuePair(
						"keycode_device_info", strDevice.trim()));

				nameValuePairs.add(new BasicNameValuePair(
						"keycode_manufacture_info", strManufacture.trim()));

				nameValuePairs.add(new BasicNameValuePair("keycode_OS_info",
						strOS.trim()));

				nameValuePairs.add(new BasicNameValuePair(
						"keycode_screen_info", strScreen.trim()));

				nameValuePairs.add(new BasicNameValuePair(
						"keycode_mobile_imei", strIMEI.trim()));

				HttpPost httppost = new HttpPost(mobileurl);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				// The body is read whatever the status code; on an exception val keeps its
				// previous value.
				val = EntityUtils.toString(response.getEntity());

			} catch (Exception e) {

			}
			return val;
		}

		protected void onPostExecute(String val) {

			// Only a reply of "1" leaves this screen; any other reply leaves the user on the key
			// screen with no message.
			if (val.trim().equals("1")) {
				Intent intent = new Intent(KeyActivity.this, MenuActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				// finish takes the key screen off the back stack, so pressing back in the menu
				// does not return here.
				finish();
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);

			}

		}

	}

	/**
	 * Back does nothing here, so it never leaves the key screen.
	 */
	public void onBackPressed() {
		// do nothing
	}
}
