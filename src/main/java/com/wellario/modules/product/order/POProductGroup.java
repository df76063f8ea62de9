package com.wellario.modules.product.order;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a named group of product options from JSON; each entry of "options" becomes a
 * POProductOption.
 */
public class POProductGroup {
	private final String groupName;
	private final ArrayList<POProductOption> options = new ArrayList<POProductOption>();

	/**
	 * "name" and "options" are required here, unlike a product's optional "groups".
	 */
	POProductGroup(JSONObject json) throws JSONException {
		groupName = json.getString("name");
		JSONArray optionsJSON = json.getJSONArray("options");
		for (int i = 0; i < optionsJSON.length(); i++) {
			options.add(new POProductOption(optionsJSON.getJSONObject(i)));
		}
	}

	public String getGroupName() {
		return groupName;
	}

	public ArrayList<POProductOption> getOptions() {
		return options;
	}
}
