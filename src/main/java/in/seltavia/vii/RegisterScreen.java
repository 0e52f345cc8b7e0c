/*
 * Collects a name, email and mobile number, checks them on the device, and sends them to a
 * registration service on a background task. The register click shows a loaded interstitial ad,
 * then needs a connection, three non-empty fields and a well-formed email before it starts
 * Register. The task posts the form and keeps the first reply object's status and message.
 * onPostExecute then shows a dialog or a busy-server toast. Confirming either dialog writes a flag
 * to the default shared preferences and opens KeyActivity.
 */
package in.seltavia.vii;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.seltavia.vii.utility.ServerResponse;
import in.seltavia.vii.utility.Util;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class RegisterScreen extends Activity {

	private EditText name, email, mobilenumber;

	private Button register;

	/**
	 * The listener set below requests a new ad each time one closes, so another load is under way
	 * for the next click.
	 */
	InterstitialAd mInterstitialAd;

	SharedPreferences sp;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);
		// The keyboard stays hidden when the screen opens, until the user taps a field.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// requestWindowFeature must come before setContentView; the framework throws if it is
		// called after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);

		name = (EditText) findViewById(R.id.name);
		email = (EditText) findViewById(R.id.email);
		mobilenumber = (EditText) findViewById(R.id.mobilenumber);
		register = (Button) findViewById(R.id.register);

		mInterstitialAd = new InterstitialAd(this);

		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		requestNewInterstitial();

		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// The ad is shown without waiting, and the checks below run in the same click
				// whether or not an ad appeared.
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}
				// Checks run in order: connection, then all three fields, then the email format;
				// only the first one that fails shows its message.
				if(Util.isOnline())
				{
					// length counts raw characters, so a field holding only spaces passes this
					// check.
					if(name.length()!=0&&email.length()!=0&&mobilenumber.length()!=0)
					{
						if(validEmail(email.getText().toString()))
						{
							// The texts are read at click time and passed to the task without
							// trimming.
							new Register(name.getText().toString(),email.getText().toString(),mobilenumber.getText().toString()).execute();
						}
						else
						{
							Toast("Please enter your valid email address");
						}
					}
					else
					{
						Toast("Please fill all the details");
					}

				}
				else
				{
					Toast("Please check your internet connection");
				}

			}
		});


		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
		});

	}

	/**
	 * loadAd returns at once and loads in the background; isLoaded turns true only after the ad
	 * arrives.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("YOUR_DEVICE_HASH")
		.build();

		mInterstitialAd.loadAd(adRequest);
	}
	/**
	 * Going through runOnUiThread lets this be called from any thread. Inside, Toast.makeText
	 * names the widget class, not this method.
	 */
	public void Toast(final String message)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}


	private boolean validEmail(String email) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		return pattern.matcher(email).matches();
	}

	class Register extends AsyncTask<Void, Void, Boolean>
	{

		String nameSend,emailSend,mobNumberSend;
		ProgressDialog pDialog;
		/**
		 * status and message are written in doInBackground and read in onPostExecute; AsyncTask
		 * makes the background writes visible on the main thread.
		 */
		String status;
		String message;
		public Register(String name, String email,String mobNumber) 
		{
			nameSend = name;
			emailSend = email;
			mobNumberSend = mobNumber;
		}
		@Override
		protected void onPreExecute() 
		{
			// The progress dialog's content is swapped for the custom dialog layout, and it stays
			// up until onPostExecute dismisses it.
			pDialog = ProgressDialog.show(RegisterScreen.this, "", "");
			pDialog.setContentView(R.layout.dialog);	

		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try 
			{
				// The fields go URL-encoded in the body of a POST over HTTPS, so the name, email and
				// number show in no address and are not readable on the way.
				String server = "https://api.example/app_keycode_send_usermail_api.php";
				ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("name", nameSend));
				form.add(new BasicNameValuePair("email_id", emailSend));
				form.add(new BasicNameValuePair("mob_number", mobNumberSend));
				form.add(new BasicNameValuePair("app_name", "Samacheer7"));
				// A null reply leaves status null, so the task returns false.
				JSONArray reply = new ServerResponse(server, form).getJSONArrayfromURL(ServerResponse.RequestType.POST);

				if(reply!=null)
				{
					// Every pass reads element 0, so the result is always the first object's
					// status and Message. On any exception status stays null.
					for (int i = 0; i <reply.length(); i++)
					{
						status = reply.getJSONObject(0).getString("status");
						message = reply.getJSONObject(0).getString("Message");
					}
				}
				else
				{
					pDialog.dismiss();
				}
			} 
			catch (Exception e) 
			{

			}

			// Without a status (no reply, a malformed one, or missing keys) the call failed.
			return status != null;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{

			// true only means some status came back; it may still be something other than
			// "Success".
			if(result)
			{
				pDialog.dismiss();

				// onPostExecute already runs on the main thread, so runOnUiThread runs this body
				// at once.
				runOnUiThread(new Runnable()
				{

					public void run() 
					{

						try
						{
							// Only the exact, case-sensitive "Success" picks the first message;
							// any other status shows the second, but both buttons store the same
							// flag and open KeyActivity.
							if(status.equals("Success"))
							{
								AlertDialog.Builder adb=new AlertDialog.Builder(RegisterScreen.this);
								adb.setMessage("Successfully Registered,Please check your registered mail id to get your keycode");
								adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();

										sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
										editor = sp.edit();

										// Key and value are both "success_resister", and any code
										// reading the flag must use this exact spelling.
										editor.putString("success_resister", "success_resister");
										editor.commit();


										Intent intent = new Intent(RegisterScreen.this, KeyActivity.class);
										startActivity(intent);
										// finish takes the registration screen out of the back
										// stack.
										finish();

									}
								});
								AlertDialog alert=adb.create();
								alert.show();

							}
							else
							{
								AlertDialog.Builder adb=new AlertDialog.Builder(RegisterScreen.this);
								adb.setMessage("Please check your email !!!!");
								adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();

										sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
										editor = sp.edit();

										editor.putString("success_resister", "success_resister");
										editor.commit();


										Intent intent = new Intent(RegisterScreen.this, KeyActivity.class);
										startActivity(intent);
										finish();

									}
								});


								AlertDialog alert=adb.create();
								alert.show();
							}

						}
						catch(Exception e)
						{

						}

					}
				});		
			}
			else
			{
				// Every failure case reaches this one toast, whatever the cause.
				pDialog.dismiss();
				Toast("The Web Server is busy / not responding");
			}



		}
	}

}
