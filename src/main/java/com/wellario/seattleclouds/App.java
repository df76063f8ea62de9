/*
 * Sets up the application-wide state when the process starts. onCreate creates the shopping cart
 * and reads settings.json from the assets into the server and account fields and a list of pages.
 * It also keeps the instance that the static asset helpers use. showPage, closePage and
 * closePageDelayed open and close fragment pages, each hosted in its own SCFragmentActivity.
 */
package com.wellario.seattleclouds;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.wellario.modules.order.OrderFragment;
import com.wellario.shoppingcart.ShoppingCart;
import com.wellario.util.DataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
	private static final String TAG = "App";
	public static final String SETTINGS_FILE = "settings.json";
	private static final long CLOSE_PAGE_DELAY = 2000;

	public static String serverHostName;
	public static String username;
	public static String appId;
	public static String publisherId;
	public static ShoppingCart shoppingCart;

	private static App instance;
	/**
	 * This list is filled in onCreate. getPages returns it directly, so callers share the one
	 * list.
	 */
	private static ArrayList<Page> pages;

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance must be set before getResourceStream is called below, because that method
		// opens assets through it.
		instance = this;
		shoppingCart = new ShoppingCart();
		pages = new ArrayList<Page>();
		// Only read and parse errors are caught and logged. Fields and pages read before the
		// failing key keep their values, and the rest stay unset.
		try {
			JSONObject settings = new JSONObject(DataUtil.readString(getResourceStream(SETTINGS_FILE)));
			serverHostName = settings.getString("serverHostName");
			username = settings.getString("username");
			appId = settings.getString("appId");
			publisherId = settings.getString("publisherId");
			JSONArray pagesJSON = settings.getJSONArray("pages");
			for (int i = 0; i < pagesJSON.length(); i++) {
				pages.add(new Page(pagesJSON.getJSONObject(i)));
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read " + SETTINGS_FILE, e);
		} catch (JSONException e) {
			Log.e(TAG, "Cannot read " + SETTINGS_FILE, e);
		}
	}

	public static ArrayList<Page> getPages() {
		return pages;
	}

	/** Opens a file from the assets, or returns null when there is none. */
	public static InputStream getResourceStream(String name) {
		if (name == null) return null;
		try {
			return instance.getAssets().open(name);
		} catch (IOException e) {
			return null;
		}
	}

	public static Drawable getDrawableResource(String name) {
		InputStream in = getResourceStream(name);
		return in == null ? null : Drawable.createFromStream(in, name);
	}

	/**
	 * Returns the first page whose class is OrderFragment, or null when the settings list none.
	 */
	public static Page getFirstOrderPage() {
		for (Page page : pages) {
			if (OrderFragment.class.getName().equals(page.getClassName())) return page;
		}
		return null;
	}

	/** Opens a page fragment in its own SCFragmentActivity. */
	public static void showPage(FragmentInfo fragment, Activity activity) {
		// The fragment's class name and args travel as extras. SCFragmentActivity reads them back
		// with its own keys and instantiates the fragment.
		Intent intent = new Intent(activity, SCFragmentActivity.class);
		intent.putExtra(SCFragmentActivity.FRAGMENT_CLASS, fragment.getClassName());
		intent.putExtra(SCFragmentActivity.FRAGMENT_ARGS, fragment.getArgs());
		activity.startActivity(intent);
	}

	/** Closes the page that shows the fragment. */
	public static void closePage(Fragment fragment) {
		Activity activity = fragment.getActivity();
		// A detached fragment has no activity, so nothing is closed.
		if (activity != null) activity.finish();
	}

	/**
	 * Waits CLOSE_PAGE_DELAY, 2000 ms, on the main thread. If the fragment is detached by then,
	 * closePage does nothing.
	 */
	public static void closePageDelayed(final Fragment fragment) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				closePage(fragment);
			}
		}, CLOSE_PAGE_DELAY);
	}
}
