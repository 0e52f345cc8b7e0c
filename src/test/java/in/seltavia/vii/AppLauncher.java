package in.seltavia.vii;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app in its host, Robolectric, with the quiz server replacement running: launches the
 * launcher activity as a fresh install would, lets the splash's 5 seconds pass, opens the screen it
 * starts and prints that screen's texts. Run: mvn -q test -Dtest=AppLauncher
 */
public class AppLauncher extends AppTest {

	@Test
	public void launch() throws Exception {
		Intent next = StartTest.afterSplash();
		Activity screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		System.out.println("The splash opened " + screen.getClass().getSimpleName() + ", which shows:");
		print(screen.getWindow().getDecorView());
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
