/*
 * Parses one product from JSON: its name, base price, image and info link, plus optional lists of
 * sizes and option groups. The list page shows the sizes or the base price, and the details page
 * turns the sizes into radio buttons and the groups into checkboxes.
 */
package com.wellario.modules.product.order;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A product: its own price, or sizes with a price each, and groups of options. */
public class POProduct {
	private final String name;
	private final double price;
	private final String imageName;
	private final String urlInfo;
	private final ArrayList<POProductSize> sizes = new ArrayList<POProductSize>();
	private final ArrayList<POProductGroup> groups = new ArrayList<POProductGroup>();

	POProduct(JSONObject json) throws JSONException {
		name = json.getString("name");
		// A product without "price" gets 0. When the product has sizes, the list page shows the
		// size prices instead.
		price = json.optDouble("price", 0);
		imageName = json.optString("image");
		urlInfo = json.optString("urlInfo");
		// "sizes" and "groups" are optional. The null test in each loop condition leaves the list
		// empty when a key is absent, while any entry that is present must parse.
		JSONArray sizesJSON = json.optJSONArray("sizes");
		for (int i = 0; sizesJSON != null && i < sizesJSON.length(); i++) {
			sizes.add(new POProductSize(sizesJSON.getJSONObject(i)));
		}
		JSONArray groupsJSON = json.optJSONArray("groups");
		for (int i = 0; groupsJSON != null && i < groupsJSON.length(); i++) {
			groups.add(new POProductGroup(groupsJSON.getJSONObject(i)));
		}
	}

	public String getName() {
		return name;
	}

	public double getPrice() {
		return price;
	}

	public String getImageName() {
		return imageName;
	}

	public String getUrlInfo() {
		return urlInfo;
	}

	public ArrayList<POProductSize> getSizes() {
		return sizes;
	}

	public ArrayList<POProductGroup> getGroups() {
		return groups;
	}
}
