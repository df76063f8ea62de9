/*
 * Entry screen of the product-order module. onCreate reads PAGE_ID from the arguments and parses
 * "<PAGE_ID>.json" into config, which is public so the child location list can read it.
 * onCreateView inflates the host layout and makes sure a POLocationsListFragment sits in
 * R.id.product_order_fragment, managed by the child fragment manager. If parsing fails, the error
 * is logged and config stays null, which the list shows as having no locations.
 */
package com.wellario.modules.product.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragment;
import com.wellario.util.DataUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class POStartFragment extends SCFragment {

	private static String TAG = POStartFragment.class.getSimpleName();
	private View mFragmentView;
	public static String PAGE_ID = "PAGE_ID";
	private String mPageID;
	public POConfig config;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Arguments carrying PAGE_ID are required; the same id also names the JSON config and is
		// passed on to the location list.
		mPageID = bundle.getString(PAGE_ID);
		InputStream response = App.getResourceStream(mPageID
				+ ".json");
		try {
			String responseString = DataUtil.readString(response);
			JSONObject object = new JSONObject(responseString);
			config = POConfig.getPOConfigFromJSON(object);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
		} catch (JSONException e) {
			Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Creates view hierarchy that this fragment controls. This is called after
	 * initialization done in onCreate.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.product_order_host, container,
				false);
		// a list restored with this fragment stays, and is given the page id again
		Fragment list = getChildFragmentManager().findFragmentById(R.id.product_order_fragment);
		if (list == null) {
			addFragmentToStack();
		} else {
			((POLocationsListFragment) list).setPageID(mPageID);
		}

		return mFragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	void addFragmentToStack() {
		POLocationsListFragment newFragment = new POLocationsListFragment();
		newFragment.setPageID(mPageID);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Replace rather than add, so the container never holds two lists.
		ft.replace(R.id.product_order_fragment, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The transaction goes on the child fragment manager's back stack, not the activity's.
		ft.addToBackStack(null);
		ft.commit();
	}
}
