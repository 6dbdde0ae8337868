package com.lanvarel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvarel.android.activity.SplashActivity;
import com.lanvarel.android.adapter.FavKioskDBAdapter;
import com.lanvarel.android.adapter.LocalDataStore;
import com.lanvarel.android.adapter.MovieService;
import com.lanvarel.android.adapter.SelectedKioskDBAdapter;
import com.lanvarel.android.controller.Controller;
import com.lanvarel.android.http.AndroidNetworkConnectivityListener;
import com.lanvarel.android.http.ConnectionManager;
import com.lanvarel.android.http.ImageDownloader;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.model.SelectedKioskManager;
import com.lanvarel.android.utils.Configuration;
import com.lanvarel.android.utils.RBTracker;
import com.lanvarel.android.utils.RuntimeCache;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

import stubs.RentalServer;

/**
 * Does the phone's part for the tests and the launcher: a fresh process for each test (the
 * app's singletons dropped, the stand-in server reset), activities started from the intents the
 * app sends, and the main looper run while the app's background work finishes.
 */
@RunWith(Phone.Runner.class)
public abstract class Phone {

	/**
	 * Robolectric, with org.apache.http left to the class path: android-all's few old copies of
	 * those classes don't fit the httpclient the app uses.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	protected RentalServer server;

	@Before
	public void freshProcess() throws Exception {
		server = RentalServer.start();
		server.reset();
		for (Class<?> c : new Class<?>[] { LocalDataStore.class, Controller.class,
				SelectedKioskManager.class, MovieService.class, FavKioskDBAdapter.class,
				SelectedKioskDBAdapter.class, ServerCommunicationHandler.class,
				ConnectionManager.class, ImageDownloader.class,
				AndroidNetworkConnectivityListener.class, RBTracker.class }) {
			Field field = c.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		RuntimeCache.KEY = null;
		RuntimeCache.LOGGED_IN = false;
		Configuration.useProductionURL = true;
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The intent of the next activity the app starts. */
	public static Intent started() throws Exception {
		final Intent[] intent = new Intent[1];
		waitUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		return intent[0];
	}

	/** Waits for the next activity the app starts, and starts it. */
	public static <T extends Activity> T next() throws Exception {
		return start(started());
	}

	/**
	 * Starts the launcher activity as a phone does, and follows it to the landing screen until it
	 * lists titles, so that no dialog of its loading shows after the ones a test waits for.
	 */
	public static <T extends Activity> T launch() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		T landing = next();
		waitUntil(() -> !LandingTest.rows(landing).isEmpty());
		return landing;
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the alert (not a progress dialog, an AlertDialog too) once one shows. */
	public static String alertMessage() throws Exception {
		waitUntil(() -> latestDialog() instanceof AlertDialog
				&& !(latestDialog() instanceof ProgressDialog) && latestDialog().isShowing());
		return shadowOf((AlertDialog) latestDialog()).getMessage().toString();
	}

	/** Clicks OK, or the only button, of the alert on screen, and lets its handler run. */
	public static void closeAlert() throws Exception {
		AlertDialog dialog = (AlertDialog) latestDialog();
		View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		(ok.getVisibility() == View.VISIBLE ? ok : dialog.getButton(DialogInterface.BUTTON_NEUTRAL))
				.performClick();
		waitUntil(() -> !dialog.isShowing());
	}

	public static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}
}
