/*
 * Lists the pickup locations from the parent POStartFragment's parsed config, showing the city on
 * the first line and the address detail on the second. Tapping a row starts POHostActivity with
 * that address as the pickup address and with the stored page id, so the host reads the same JSON
 * config. The fragment must be a child of POStartFragment, because initList casts its parent
 * fragment to that type.
 */
package com.wellario.modules.product.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POLocationsListFragment extends SCListFragment {
	private static boolean DEBUG = false;
	private static String TAG = POLocationsListFragment.class.getSimpleName();
	private List<Map<String, String>> locationsList = new ArrayList<Map<String, String>>();
	private String mPageID;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	
		initList();

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), locationsList,
				android.R.layout.simple_list_item_2, 
				new String[] { "city", "locationDetail" }, new int[] {
						android.R.id.text1, android.R.id.text2 }

		);
		// Shown when the adapter has no rows, which is the case when the parent's config is null
		// or has no locations.
		setEmptyText(getString(R.string.product_order_info_message_there_are_no_any_locations));
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The address detail, not the city, is sent as the pickup address.
		showCategories(locationsList.get(position).get("locationDetail"));

	}

	private void initList() {
		// A null config means parsing failed in the parent, so the list stays empty.
		POStartFragment parent = (POStartFragment) getParentFragment();
		if (parent.config == null) {
			return;
		}
		ArrayList<POLocation> locations = parent.config.getLocations();
		for (POLocation pOLocation : locations) {
			if (DEBUG)
				Log.d(TAG, "Location Detail:" + pOLocation.getAddressDetail());
			locationsList.add(createLocation("city", pOLocation.getCity(),
					"locationDetail", pOLocation.getAddressDetail()));
		}
	}

	private HashMap<String, String> createLocation(String nameKey,
			String name, String detailKey, String detailName) {
		HashMap<String, String> location = new HashMap<String, String>();
		location.put(nameKey, name);
		location.put(detailKey, detailName);
		return location;
	}

	void showCategories(String forLocation) {
		Intent intent = new Intent(getActivity(), POHostActivity.class);
		intent.putExtra(POHostActivity.PICKUP_ADDRESS_KEY, forLocation);
		// mPageID must have been set through setPageID; POStartFragment sets it both when creating
		// this fragment and when one is restored.
		intent.putExtra(POHostActivity.PAGE_ID, this.mPageID);
		startActivity(intent);
	}

	public void setPageID(String pageID) {
		this.mPageID = pageID;
	}
}
