/*
 * Lists the products of one category, each row showing the name and its price line. The row at a
 * tapped position is reported to the host activity through POOnUserActionsListener.
 * setProductsList must be called before onActivityCreated, because the rows are built once from
 * that list.
 */
package com.wellario.modules.product.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class POProductsListFragment extends SCListFragment {
	private POOnUserActionsListener mListener;
	private ArrayList<POProduct> poProductsList;
	private List<Map<String, String>> productsNameList = new ArrayList<Map<String, String>>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With no products list set, initList adds nothing, and the empty text is shown.
		initList();

		SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				productsNameList, android.R.layout.simple_list_item_2,
				new String[] { "product", "price" }, new int[] {
						android.R.id.text1, android.R.id.text2 });

		setListAdapter(adapter);
		setEmptyText(getString(R.string.product_order_info_message_there_are_no_any_products));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes the list passed to setProductsList, since no header rows are added.
		mListener.onProductSelected(position);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast is caught only to rethrow it with a message naming the activity.
		try {
			mListener = (POOnUserActionsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onUserActionListener");
		}
	}

	/**
	 * Fills one row per product. Sizes Small 3 and Large 4.5 give "Small 3.00, Large 4.50", while
	 * a product with no sizes and price 2 gives "2.00".
	 */
	private void initList() {
		if (poProductsList != null) {
			// Clearing prevents duplicate rows when the fragment's activity is created again.
			productsNameList.clear();
			for (POProduct pOProduct : poProductsList) {
				HashMap<String, String> product = new HashMap<String, String>();
				product.put("product", pOProduct.getName());
				StringBuilder price = new StringBuilder();
				for (POProductSize size : pOProduct.getSizes()) {
					price.append(price.length() == 0 ? "" : ", ").append(size.getSizeName()).append(' ')
							.append(String.format(Locale.US, "%.2f", size.getPrice()));
				}
				if (price.length() == 0) price.append(String.format(Locale.US, "%.2f", pOProduct.getPrice()));
				product.put("price", price.toString());
				productsNameList.add(product);
			}
		}
	}

	public void setProductsList(ArrayList<POProduct> productsList) {
		this.poProductsList = productsList;
	}
}
