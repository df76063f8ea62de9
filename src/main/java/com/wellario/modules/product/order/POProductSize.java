/*
 * Parses one size of a product, with its name and its own price. It also holds whether the size is
 * chosen, which the details page sets from its radio buttons.
 */
package com.wellario.modules.product.order;

import org.json.JSONException;
import org.json.JSONObject;

public class POProductSize {
	private final String sizeName;
	private final double price;
	private boolean checked;

	/**
	 * Unlike a product's price, a size's "price" is required, and getDouble throws when it is
	 * missing.
	 */
	POProductSize(JSONObject json) throws JSONException {
		sizeName = json.getString("name");
		price = json.getDouble("price");
	}

	public String getSizeName() {
		return sizeName;
	}

	public double getPrice() {
		return price;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
