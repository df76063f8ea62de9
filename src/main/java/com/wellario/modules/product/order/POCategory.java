/*
 * Parses one category of a product order page from JSON: its name and its products. It is called
 * from POConfig.getPOConfigFromJSON, and each entry of "products" is handed to the POProduct
 * constructor.
 */
package com.wellario.modules.product.order;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POCategory {
	private final String categoryName;
	private final ArrayList<POProduct> products = new ArrayList<POProduct>();

	/**
	 * "name" and "products" are required. A missing key, or any product that fails to parse,
	 * throws and loses the whole category.
	 */
	POCategory(JSONObject json) throws JSONException {
		categoryName = json.getString("name");
		JSONArray productsJSON = json.getJSONArray("products");
		for (int i = 0; i < productsJSON.length(); i++) {
			products.add(new POProduct(productsJSON.getJSONObject(i)));
		}
	}

	public String getCategoryName() {
		return categoryName;
	}

	public ArrayList<POProduct> getProducts() {
		return products;
	}
}
