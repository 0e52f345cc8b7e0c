package in.seltavia.vii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import quizserver.QuizServer;

/**
 * Shared setup of the app's tests: the quiz server replacement on ports 80 and 443, AsyncTasks run inline, and
 * helpers that drive the app's screens the way a student would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static HttpServer server;
	static HttpsServer secureServer;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = QuizServer.start(Paths.get("stubs/server/data"), 80);
			secureServer = QuizServer.startSecure(Paths.get("stubs/server/data"), 443);
		}
	}

	@Before
	public void runAsyncTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// a device has an Android ID, which the keycode screens send in place of the IMEI
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, 0);
	}

	/** What KeyActivity stores once the licence server accepts a keycode; tests behind the check begin here. */
	static void storeKeycode() {
		prefs("keycode").edit().putString("keycode", "TESTKEY").putString("rootcat", "1").commit();
	}

	static void offline() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static void freeSpace(long bytes) {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, (int) (bytes / 4096), (int) (bytes / 4096));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, (int) (bytes / 4096), (int) (bytes / 4096));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(app(), screen));
	}

	/** The last screen that the app started, or null; the earlier ones are dropped. */
	static Intent lastStarted(Activity activity) {
		Intent last = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).clearNextStartedActivities();
		return last;
	}

	/** Opens the screen that activity started last, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity activity) throws Exception {
		Intent intent = lastStarted(activity);
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** The row of a list, laid out as the list shows it. */
	static View row(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}
}
