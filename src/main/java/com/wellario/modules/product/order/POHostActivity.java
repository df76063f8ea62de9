/*
 * Hosts the product-order flow inside one activity. It parses the page config "<PAGE_ID>.json",
 * then shows categories, the products of one category and a product's details as successive
 * fragments in android.R.id.content, with each step on the back stack. It is also their listener:
 * list taps record currentCategory or currentProduct and push the next screen, and add-to-cart
 * builds an SCProduct from the chosen size and options and then offers the order page. The
 * selections are saved as indexes and restored. Restored fragments get their lists again because
 * those lists live only in memory.
 */
package com.wellario.modules.product.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ImageView;

import com.wellario.modules.order.OrderConfigInfo;
import com.wellario.modules.order.OrderFragment;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.FragmentInfo;
import com.wellario.seattleclouds.Page;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragmentActivity;
import com.wellario.shoppingcart.SCProduct;
import com.wellario.shoppingcart.ShoppingCart;
import com.wellario.util.DataUtil;
import com.wellario.util.DeviceUtil;
import com.wellario.util.DialogUtil;
import com.wellario.util.ResourceImageResizer;
import com.wellario.util.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class POHostActivity extends SCFragmentActivity implements
		POOnUserActionsListener, ImageCacheInterface {
	private static String TAG = POHostActivity.class.getSimpleName();
	public static String PICKUP_ADDRESS_KEY = "PICKUP_ADDRESS_KEY";
	public static String PAGE_ID = "PAGE_ID";
	private static String CATEGORY_INDEX_KEY = "CATEGORY_INDEX_KEY";
	private static String PRODUCT_INDEX_KEY = "PRODUCT_INDEX_KEY";
	public POConfig mConfig;
	private POCategory currentCategory;
	private POProduct currentProduct;
	private String mPickUPAddress;
	private Resources mResources;
	private ResourceImageResizer mImageFetcher;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intentData = getIntent();
		// The pickup address comes from the tapped location row; it is normalised to "" below so
		// later setPickUpAddress calls never receive null.
		String address = intentData.getStringExtra(PICKUP_ADDRESS_KEY);
		String pageId = intentData.getStringExtra(PAGE_ID);
		String fileName = pageId + ".json";
		InputStream response = App.getResourceStream(fileName);
		if (address == null) {
			mPickUPAddress = "";
		} else {
			mPickUPAddress = address;
		}
		mResources = getResources();
		try {
			String responseString = DataUtil.readString(response);
			JSONObject object = new JSONObject(responseString);
			// If reading or parsing fails, the error is logged and mConfig stays null; the
			// categories screen then gets a null list and shows its empty text.
			mConfig = POConfig.getPOConfigFromJSON(object);
			Log.d(TAG, mConfig.getGeneral().getAdminEmail());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
		} catch (JSONException e) {
			Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
		}

		if (savedInstanceState == null) {
			/**
			 * First Categories screen
			 */
			POCategoriesListFragment details = new POCategoriesListFragment();
			// Only a fresh start adds the categories screen; after recreation the fragment manager
			// restores the existing fragments instead.
			details.setCategoriesList(mConfig == null ? null : mConfig.getCategories());
			details.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, details).commit();

		} else if (mConfig != null) {
			// the screens restored by the system get their lists again
			int category = savedInstanceState.getInt(CATEGORY_INDEX_KEY, -1);
			// A missing key reads as -1, meaning nothing was selected. A product index is only
			// saved when a category was selected too, because currentProduct is always picked from
			// currentCategory.
			int product = savedInstanceState.getInt(PRODUCT_INDEX_KEY, -1);
			if (category >= 0) {
				currentCategory = mConfig.getCategories().get(category);
			}
			if (product >= 0) {
				currentProduct = currentCategory.getProducts().get(product);
			}
			// Restored fragments lost their in-memory data, so each one is handed its list or
			// product again according to its type.
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof POCategoriesListFragment) {
					((POCategoriesListFragment) fragment).setCategoriesList(mConfig.getCategories());
				} else if (fragment instanceof POProductsListFragment) {
					((POProductsListFragment) fragment).setProductsList(currentCategory.getProducts());
				} else if (fragment instanceof POProductDetailsFragment) {
					((POProductDetailsFragment) fragment).setProduct(currentProduct);
				}
			}
		}
		// Target size of 240 dp converted to pixels; updateImage overrides this to 180x180 before
		// each load.
		mImageFetcher = new ResourceImageResizer(this, DeviceUtil.dpToPx(this,
				240));

	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentCategory != null) {
			// indexOf stores the position in the current config list; if the object is not found,
			// -1 is saved, which restore treats as no selection.
			outState.putInt(CATEGORY_INDEX_KEY, mConfig.getCategories().indexOf(currentCategory));
		}
		if (currentProduct != null) {
			outState.putInt(PRODUCT_INDEX_KEY, currentCategory.getProducts().indexOf(currentProduct));
		}
	}

	@Override
	protected void onDestroy() {
		mImageFetcher.clearCache();
		super.onDestroy();
	}

	@Override
	public void onCategorySelected(int index) {
		showProductsForCategory(index);
	}

	@Override
	public void onProductSelected(int index) {
		showProductDetailsForProduct(index);
	}

	@Override
	public void addToShoppingCard(POProduct product,
			ArrayList<POProductGroup> groups) {
		_prepareShoppingCard(product,groups);
	}

	void showProductsForCategory(int withIndex) {
		// Create fragment, and show it
		POProductsListFragment newFragment = new POProductsListFragment();

		// Remember what category was selected
		currentCategory = mConfig.getCategories().get(withIndex);
		newFragment.setProductsList(currentCategory.getProducts());
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(android.R.id.content, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// A back-stack entry lets Back return to the previous list; currentCategory keeps its
		// value after going back.
		ft.addToBackStack(null);
		ft.commit();
	}

	void showProductDetailsForProduct(int withIndex) {

		POProductDetailsFragment newFragment = new POProductDetailsFragment();

		currentProduct = currentCategory.getProducts().get(withIndex);
		newFragment.setProduct(currentProduct);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(android.R.id.content, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void openOrderPage() {
		Page page = App.getFirstOrderPage();
		if (page == null) {
			// Without any order page in the app, only a toast is shown.
			ToastUtils
					.showToast(this, mResources
							.getString(R.string.product_order_error_message_there_is_no_any_order_page),
							true);
		} else {
			Bundle fragmentArgs = new Bundle();
			fragmentArgs.putString("pageId", page.getPageid());
			OrderConfigInfo config = page.getOrderConfing();
			// The order config carries this activity's pickup address to OrderFragment alongside
			// the page id.
			config.setPickUpAddress(mPickUPAddress);
			fragmentArgs.putParcelable("ORDER_INFO", config);
			FragmentInfo fragment = new FragmentInfo(
					OrderFragment.class.getName(), fragmentArgs);
			App.showPage(fragment, this);
		}
	}

	private void _prepareShoppingCard(POProduct poProduct,
			ArrayList<POProductGroup> groups) {
		SCProduct product = new SCProduct();
		product.setName(poProduct.getName());
		ArrayList<POProductSize> sizes = poProduct.getSizes();
		if (sizes != null && sizes.size() != 0) {
			for (POProductSize size : sizes) {
				// Price and size name come from the first checked size. If sizes exist but none is
				// checked, neither price nor detail is set.
				if (size.isChecked()) {
					product.setPrice(size.getPrice());
					product.setDetail(size.getSizeName());
					break;
				}
			}
		} else {
			product.setPrice(poProduct.getPrice());
		}
		// The product name doubles as the cart item ID.
		product.setID(poProduct.getName());
		product.setPickUpAddress(mPickUPAddress);
		product.setURLImage(poProduct.getImageName());
		product.setURLInfo(poProduct.getUrlInfo());
		// Every checked option in every group becomes a sub-item, in group and option order.
		for (POProductGroup group : groups) {
			ArrayList<POProductOption> options = group.getOptions();
			for (POProductOption option : options) {
				if (option.isChecked()) {
					product.addSubItem(option);
				}
			}
		}
		int result = App.shoppingCart.addToCart(product, this);
		// The failure text is the default, so the result 1 and any result other than ADDED both
		// show it; only ADDED shows "<name> <added text>".
		String message = mResources
				.getString(R.string.shoppingcart_failed_added);
		switch (result) {
		case 1:
			message = mResources
					.getString(R.string.shoppingcart_failed_added);
			break;
		case ShoppingCart.ADDED:
			message = product.getName()
					+ " "
					+ mResources
							.getString(R.string.shoppingcart_succ_added);
			break;
		}

		// One button only dismisses the dialog; the other opens the order page through
		// openOrderPage.
		DialogUtil.showAlertWithPosNeutButtons(this,
				mResources.getString(R.string.info), message, null,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}, mResources.getString(R.string.OK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openOrderPage();
					}
				},
				mResources.getString(R.string.product_order_dialog_message_show_order_page));
	}

	@Override
	public void updateImageFromCache(ImageView image, String imageName) {
		updateImage(image, imageName);
	}

	private void updateImage(ImageView myImage, String imageName) {
		// The size is set before every load, so each image requested through this interface is
		// fetched at 180x180.
		mImageFetcher.setImageSize(180,180);
		mImageFetcher.loadImage(imageName, myImage);
	}

	public String getPickUPAddress() {
		return mPickUPAddress;
	}

	public void setPickUPAddress(String mPickUPAddress) {
		this.mPickUPAddress = mPickUPAddress;
	}
}
