/*
 * Parses one page entry of the settings into an id, a title, a class name and a Bundle of
 * arguments. MainActivity lists the titles and opens the class, passing the Bundle as extras or
 * fragment arguments.
 */
package com.wellario.seattleclouds;

import android.os.Bundle;

import com.wellario.modules.order.OrderConfigInfo;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** A page of the app, as the settings list it: its id, title, class and arguments. */
public class Page {
	private final String pageid;
	private final String title;
	private final String className;
	private final Bundle args = new Bundle();

	public Page(JSONObject json) throws JSONException {
		pageid = json.getString("id");
		title = json.getString("title");
		className = json.getString("class");
		// "args" is optional. When it is present, every value is read with getString and stored as
		// a string in the Bundle.
		JSONObject argsJSON = json.optJSONObject("args");
		if (argsJSON != null) {
			Iterator<String> keys = argsJSON.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				args.putString(key, argsJSON.getString(key));
			}
		}
	}

	public String getPageid() {
		return pageid;
	}

	public String getTitle() {
		return title;
	}

	public String getClassName() {
		return className;
	}

	public Bundle getArgs() {
		return args;
	}

	public OrderConfigInfo getOrderConfing() {
		return new OrderConfigInfo();
	}
}
