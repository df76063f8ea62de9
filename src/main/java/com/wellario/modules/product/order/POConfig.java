/*
 * Parses a product order page's JSON through getPOConfigFromJSON in three steps. The "general"
 * object yields the admin email, each entry of "locations" becomes a POLocation, and each entry of
 * "categories" becomes a POCategory, which in turn parses its products.
 */
package com.wellario.modules.product.order;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A product order page's config: who takes the orders, the pickup locations and the categories. */
public class POConfig {
	private General general;
	private final ArrayList<POLocation> locations = new ArrayList<POLocation>();
	private final ArrayList<POCategory> categories = new ArrayList<POCategory>();

	public static class General {
		private final String adminEmail;

		General(JSONObject json) {
			// optString yields an empty string rather than throwing when "adminEmail" is absent.
			adminEmail = json.optString("adminEmail");
		}

		public String getAdminEmail() {
			return adminEmail;
		}
	}

	/**
	 * "general", "locations" and "categories" are all required. A missing key, or any entry that
	 * fails to parse, throws JSONException, and no partial config is returned.
	 */
	public static POConfig getPOConfigFromJSON(JSONObject json) throws JSONException {
		POConfig config = new POConfig();
		config.general = new General(json.getJSONObject("general"));
		JSONArray locations = json.getJSONArray("locations");
		for (int i = 0; i < locations.length(); i++) {
			config.locations.add(new POLocation(locations.getJSONObject(i)));
		}
		JSONArray categories = json.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			config.categories.add(new POCategory(categories.getJSONObject(i)));
		}
		return config;
	}

	public General getGeneral() {
		return general;
	}

	public ArrayList<POLocation> getLocations() {
		return locations;
	}

	public ArrayList<POCategory> getCategories() {
		return categories;
	}
}
