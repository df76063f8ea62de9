/*
 * Lists product categories, one row per category showing its name and a "Products count:" line. It
 * forwards row taps and a cart action-bar item to the hosting activity. The host must implement
 * POOnUserActionsListener, which onAttach enforces. The category list must be handed over through
 * setCategoriesList before onActivityCreated, since initList reads it only there. A null list
 * leaves the rows empty, so the "no categories" empty text shows.
 */
package com.wellario.modules.product.order;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POCategoriesListFragment extends SCListFragment {
	private static boolean DEBUG = false;
	private static String TAG = POCategoriesListFragment.class.getSimpleName();
	private POOnUserActionsListener mListener;
	private ArrayList<POCategory> poCategoriesList;
	private List<Map<String, String>> categoriesNameList = new ArrayList<Map<String, String>>();
	/**
	 * Id of the cart item created in onCreateOptionsMenu, kept so onOptionsItemSelected can tell
	 * it apart from items it passes to super.
	 */
	private int mMenuItemID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem mi = menu.add(getActivity().getResources().getString(
				R.string.order_action_bar_cart_title));
		// SHOW_AS_ACTION_ALWAYS keeps the cart entry in the action bar instead of the overflow
		// menu.
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mMenuItemID = mi.getItemId();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (mMenuItemID == item.getItemId()) {
			mListener.openOrderPage();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initList();

		SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				categoriesNameList, android.R.layout.simple_list_item_2,
				new String[] { "category", "productCount" }, new int[] {
						android.R.id.text1, android.R.id.text2 });

		setListAdapter(adapter);
		setEmptyText(getString(R.string.product_order_info_message_there_are_no_any_categoreis));

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows are built in list order, so position is also the index into the host's category
		// list, which the host uses to pick the category.
		mListener.onCategorySelected(position);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails early with a clear message when the host activity does not implement
			// the listener interface.
			mListener = (POOnUserActionsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onUserActionListener");
		}
	}

	private void initList() {
		if (poCategoriesList != null) {
			// Cleared first so that rebuilding the list after the activity is recreated does not
			// duplicate rows.
			categoriesNameList.clear();
			for (POCategory pOCategory : poCategoriesList) {
				if (DEBUG)
					Log.d(TAG, "Category:" + pOCategory.getCategoryName());
				categoriesNameList.add(createCategory("category",
						pOCategory.getCategoryName(), "productCount",
						pOCategory.getProducts().size()));
			}
		}
	}

	/**
	 * Example: a category with 3 products gives {"category": its name, "productCount": "Products
	 * count:3"}.
	 */
	private HashMap<String, String> createCategory(String nameKey,
			String name, String countKey, int poProductsCount) {
		HashMap<String, String> category = new HashMap<String, String>();
		category.put(nameKey, name);
		category.put(countKey, "Products count:" + poProductsCount);
		return category;
	}

	public ArrayList<POCategory> getCategoriesList() {
		return poCategoriesList;
	}

	public void setCategoriesList(ArrayList<POCategory> categoriesList) {
		this.poCategoriesList = categoriesList;
	}
}
