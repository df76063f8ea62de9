package com.wellario.modules.product.order;

import com.wellario.shoppingcart.SCProduct;

import org.json.JSONException;
import org.json.JSONObject;

/** An option of a product; the checked ones go into the cart as its sub items. */
public class POProductOption extends SCProduct {
	private boolean checked;

	POProductOption(JSONObject json) throws JSONException {
		setName(json.getString("name"));
		setPrice(json.optDouble("price", 0));
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
