package in.seltavia.vii;

import android.os.Bundle;

import in.seltavia.vii.utility.Util;

/**
 * Tells what the app is; opened by the About button of the menu.
 */
public class AboutActivity extends Util {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		removeTitleBar();
		setContentView(R.layout.about);
	}
}
