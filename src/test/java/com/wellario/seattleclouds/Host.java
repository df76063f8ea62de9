package com.wellario.seattleclouds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrivex.api.BumpServiceStandIn;
import com.melrivex.api.IBumpAPI;
import com.wellario.modules.bumpticket.BumpConnection;
import com.wellario.ticketserver.TicketServer;
import com.wellario.util.HTTPUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part of a run: the ticket server and Bump service stand-ins, and driving the main looper. */
public class Host {
	public static TicketServer ticketServer;
	public static BumpServiceStandIn bump;
	private static ActivityController<? extends Activity> started;

	public static void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ticketServer = TicketServer.start(Integer.parseInt(App.serverHostName.split(":")[1]));
		// the app's connections trust the stand-in's certificate, as a device would with it installed
		HttpsURLConnection.setDefaultSSLSocketFactory(TicketServer.sslContext().getSocketFactory());
		bump = new BumpServiceStandIn(app);
		// the Bump service is installed and answers the IBumpAPI intent
		ComponentName service = new ComponentName("com.melrivex.api", "com.melrivex.api.BumpService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(IBumpAPI.class.getName()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IBumpAPI.class.getName()).setPackage(service.getPackageName()), service, bump);
		// BumpConnection's shared manager outlives a run in the sandbox: start it anew
		Field shared = BumpConnection.class.getDeclaredField("sharedManager");
		shared.setAccessible(true);
		shared.set(null, null);
	}

	public static void stop() {
		if (ticketServer != null) ticketServer.stop();
		ticketServer = null;
	}

	/** Runs the main looper, while background tasks work, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(25);
		}
		throw new AssertionError("Timed out waiting");
	}

	/** Starts the launcher, taps the page at the index and starts what it asks for. */
	public static Activity openFromLauncher(int index) {
		ListView pages = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.list);
		pages.performItemClick(null, index, index);
		return startNext();
	}

	/** Starts the activity that the app last asked for. */
	public static Activity startNext() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Class<? extends Activity> activityClass;
		try {
			activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		started = Robolectric.buildActivity(activityClass, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return started.get();
	}

	/** Turns the phone: the activity that startNext started last is made anew from its saved state. */
	public static Activity rotate() {
		started.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		return started.get();
	}

	/** The texts that the screen shows, top to bottom. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Asks the ticket server directly, as another phone would. */
	public static JSONObject ticketRequest(String... keysAndValues) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JSONObject(HTTPUtil.performPostRequest("https://" + App.serverHostName + TicketServer.PATH, params));
	}
}
