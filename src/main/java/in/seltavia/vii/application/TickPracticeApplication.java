package in.seltavia.vii.application;

import android.app.Application;
import android.content.Context;

/**
 * The application class named in the manifest. It keeps the application context for code that has
 * no Activity at hand, such as Util.isOnline.
 */
public class TickPracticeApplication extends Application {

	private static Context globalContext;

	@Override
	public void onCreate() {
		super.onCreate();
		globalContext = getApplicationContext();
	}

	public static Context getGlobalContext() {
		return globalContext;
	}
}
