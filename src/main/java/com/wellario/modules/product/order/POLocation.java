/*
 * Parses one pickup location from JSON: a city and an address, both taken from the keys "city" and
 * "address".
 */
package com.wellario.modules.product.order;

import org.json.JSONException;
import org.json.JSONObject;

public class POLocation {
	private final String city;
	private final String addressDetail;

	/**
	 * Both keys are required; getString throws when either is missing.
	 */
	POLocation(JSONObject json) throws JSONException {
		city = json.getString("city");
		addressDetail = json.getString("address");
	}

	public String getCity() {
		return city;
	}

	public String getAddressDetail() {
		return addressDetail;
	}
}
