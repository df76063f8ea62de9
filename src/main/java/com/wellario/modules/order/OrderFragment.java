/*
 * Builds the order page: a list with one two-line row per product in the app-wide shopping cart,
 * and an optional header for the pickup address. The address comes from the OrderConfigInfo stored
 * under ORDER_INFO in the fragment's arguments. Each row is produced by createProduct and shown
 * through a SimpleAdapter keyed by "name" and "detail".
 */
package com.wellario.modules.order;

import android.os.Bundle;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCListFragment;
import com.wellario.shoppingcart.SCProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The order page: the products in the cart and where to pick them up. */
public class OrderFragment extends SCListFragment {
	public static final String ORDER_INFO = "ORDER_INFO";
	private List<Map<String, String>> productsList = new ArrayList<Map<String, String>>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getArguments() must return a Bundle here. When it holds no ORDER_INFO, the page simply
		// shows no address header.
		OrderConfigInfo info = getArguments().getParcelable(ORDER_INFO);
		if (info != null) {
			TextView address = new TextView(getActivity());
			address.setText(getString(R.string.order_pickup_address, info.getPickUpAddress()));
			// The header is added before setListAdapter below, which older ListView versions
			// require.
			getListView().addHeaderView(address);
		}

		// The list is cleared first because onActivityCreated can run again on the same instance,
		// and refilling without clearing would duplicate every row.
		productsList.clear();
		for (SCProduct product : App.shoppingCart.getProducts()) {
			productsList.add(createProduct(product));
		}
		setListAdapter(new SimpleAdapter(getActivity(), productsList,
				android.R.layout.simple_list_item_2, new String[] { "name", "detail" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		setEmptyText(getString(R.string.order_empty));
	}

	/**
	 * Builds the two row texts; for example, "Pizza" with detail "Large", price 9.5 and options
	 * Cheese and Olives gives "Pizza (Large)" and "9.50, Cheese, Olives". Locale.US keeps the
	 * decimal point whatever the device language.
	 */
	private HashMap<String, String> createProduct(SCProduct product) {
		StringBuilder name = new StringBuilder(product.getName());
		if (product.getDetail() != null) name.append(" (").append(product.getDetail()).append(')');
		StringBuilder detail = new StringBuilder(String.format(Locale.US, "%.2f", product.getPrice()));
		for (SCProduct option : product.getSubItems()) {
			detail.append(", ").append(option.getName());
		}
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("name", name.toString());
		row.put("detail", detail.toString());
		return row;
	}
}
