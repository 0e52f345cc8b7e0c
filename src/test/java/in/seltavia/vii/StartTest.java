package in.seltavia.vii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import quizserver.QuizServer;

/** The splash, registration, the keycode, the menu and the About screen. */
public class StartTest extends AppTest {

	/** Launches the app as the launcher does; the splash waits on a thread of its own for the screen it opens. */
	static Intent afterSplash() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			idle();
			Intent next = lastStarted(splash);
			if (next != null) {
				assertTrue(splash.isFinishing());
				return next;
			}
		}
		throw new AssertionError("the splash opened nothing");
	}

	@Test
	public void splashOpensRegistrationWithoutAKeycode() throws Exception {
		assertEquals(RegisterScreen.class.getName(), afterSplash().getComponent().getClassName());
	}

	@Test
	public void splashOpensTheMenuWithAStoredKeycode() throws Exception {
		storeKeycode();
		assertEquals(MenuActivity.class.getName(), afterSplash().getComponent().getClassName());
	}

	static void fill(Activity screen, String name, String email, String mobile) {
		((EditText) screen.findViewById(R.id.name)).setText(name);
		((EditText) screen.findViewById(R.id.email)).setText(email);
		((EditText) screen.findViewById(R.id.mobilenumber)).setText(mobile);
		click(screen, R.id.register);
	}

	@Test
	public void registersThenAsksForTheKeycode() throws Exception {
		RegisterScreen register = start(RegisterScreen.class);
		fill(register, "Asha", "asha@example.com", "9876543210");
		AlertDialog done = dialog();
		assertEquals("Successfully Registered,Please check your registered mail id to get your keycode",
				shadowOf(done).getMessage().toString());
		press(done, AlertDialog.BUTTON_POSITIVE);
		assertEquals(KeyActivity.class.getName(), lastStarted(register).getComponent().getClassName());
		assertEquals("success_resister", PreferenceManager.getDefaultSharedPreferences(app()).getString("success_resister", ""));
	}

	@Test
	public void registrationWithoutAReplySaysSo() throws Exception {
		RegisterScreen register = start(RegisterScreen.class);
		secureServer.stop(0);
		try {
			fill(register, "Asha", "asha@example.com", "9876543210");
		} finally {
			secureServer = QuizServer.startSecure(Paths.get("stubs/server/data"), 443);
		}
		assertEquals("The Web Server is busy / not responding", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog().isShowing());
		assertNull(lastStarted(register));
	}

	@Test
	public void registrationChecksItsInput() {
		RegisterScreen register = start(RegisterScreen.class);
		fill(register, "Asha", "", "9876543210");
		assertEquals("Please fill all the details", ShadowToast.getTextOfLatestToast());
		fill(register, "Asha", "asha.example.com", "9876543210");
		assertEquals("Please enter your valid email address", ShadowToast.getTextOfLatestToast());
		offline();
		fill(register, "Asha", "asha@example.com", "9876543210");
		assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
		assertNull(dialog());
	}

	/** Enters a keycode on a keycode screen: the licence server refuses it, with the error text and a shake. */
	static void assertRefused(Activity screen, String keycode) {
		EditText code = screen.findViewById(R.id.edt_KeyCode);
		code.setText(keycode);
		click(screen, R.id.btn_KeyCodeLogin);
		assertEquals(screen.getString(R.string.keycode_error1), ((TextView) screen.findViewById(R.id.txt_AckMsg)).getText().toString());
		assertEquals(1, shadowOf(code).getAnimations().size());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_KeyCodeLogin).getVisibility());
		assertNull(lastStarted(screen));
	}

	@Test
	public void theLicenceServerRefusesAKeycode() {
		assertRefused(start(KeyActivity.class), "ABCD-1234");
		assertEquals("", prefs("keycode").getString("keycode", ""));
	}

	@Test
	public void keycodeNeedsInputAndANetwork() {
		KeyActivity key = start(KeyActivity.class);
		click(key, R.id.btn_KeyCodeLogin);
		assertEquals(key.getString(R.string.blank_fields), ShadowToast.getTextOfLatestToast());
		((EditText) key.findViewById(R.id.edt_KeyCode)).setText("ABCD-1234");
		offline();
		click(key, R.id.btn_KeyCodeLogin);
		assertEquals("Verifying Network Connectivity", shadowOf(dialog()).getTitle().toString());
		assertEquals("", ((TextView) key.findViewById(R.id.txt_AckMsg)).getText().toString());
	}

	@Test
	public void menuOpensCategoriesAndAsksBeforeLeaving() {
		storeKeycode();
		MenuActivity menu = start(MenuActivity.class);
		assertEquals(View.GONE, menu.findViewById(R.id.btn_continue).getVisibility());
		click(menu, R.id.btn_skill);
		assertEquals(CategoryActivity.class.getName(), lastStarted(menu).getComponent().getClassName());
		menu.onBackPressed();
		AlertDialog leave = dialog();
		assertEquals("Leave application?", shadowOf(leave).getTitle().toString());
		press(leave, AlertDialog.BUTTON_POSITIVE);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void aboutTellsWhatTheAppIs() throws Exception {
		storeKeycode();
		MenuActivity menu = start(MenuActivity.class);
		click(menu, R.id.btn_about);
		AboutActivity about = follow(menu);
		ArrayList<View> shown = new ArrayList<View>();
		about.getWindow().getDecorView().findViewsWithText(shown, "lets a student practise", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());
	}
}
