/*
 * Shows a splash layout for about five seconds, then opens registration or the menu, depending on
 * whether a keycode is stored. A background thread sleeps, then posts the routing step to a
 * Handler made on the main thread, so the finish and startActivity calls run there.
 */
package in.seltavia.vii;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import in.seltavia.vii.utility.Util;

public class SplashActivity extends Util {

	private String KEYCODE = "keycode";	
	private String strCode = "";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		removeTitleBar();
		setContentView(R.layout.splash);

		// Created in onCreate on the main thread, so the runnable posted to it runs on that
		// thread.
		final Handler handler = new Handler();

		Thread t = new Thread() 
		{
			@Override
			public void run() 
			{
				try 
				{
					// An interrupt only cuts the wait short; the routing still runs.
					sleep(5000);
				} 
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				Runnable r = new Runnable() 
				{
					public void run() 
					{
						// The user left the splash with back: nothing more opens.
						if (isFinishing()) {
							return;
						}
						// Finishing first takes the splash out of the back stack, so back from the
						// next screen does not return here.
						finish();

						// read the stored keycode from the shared preferences

						SharedPreferences myPreference = getApplicationContext().getSharedPreferences(KEYCODE, 0);
						// Both the preference file and the key are named "keycode"; a missing or
						// blank value sends the user to RegisterScreen.
						strCode = myPreference.getString("keycode", "");

						if(strCode.trim().equals(""))
						{
							// Go to registration.
							Intent intent = new Intent(SplashActivity.this, RegisterScreen.class);
							startActivity(intent);
							overridePendingTransition(android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
						}
						else
						{
							// Go to Menu.
							Intent intent = new Intent(SplashActivity.this, MenuActivity.class);
							startActivity(intent);
							overridePendingTransition(android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
						}

					}
				};
				handler.post(r);
			}
		};
		t.start();
	}
}
