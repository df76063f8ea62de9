/*
 * Follows the order flow from launcher index 3. The start page lists pickup locations, and
 * choosing one starts a second activity in which categories, products and product details take
 * turns on one screen. screen() collects the visible non-empty texts in view-tree order, so the
 * list assertions depend on layout order as well as content. Host.startNext builds each activity
 * the app asked for, and Host.rotate recreates the last one it built to check that each level
 * survives.
 */
package com.wellario.seattleclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.wellario.modules.product.order.POStartFragment;
import com.wellario.shoppingcart.SCProduct;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The product order page, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ProductOrderTest {
	/**
	 * This is the launcher position of "Order coffee"; CART is the menu item id of the cart entry.
	 */
	private static final int ORDER_COFFEE = 3;
	private static final int CART = 0;

	/**
	 * Clicks the row by position with a null view, then idles so the resulting screen change is
	 * done before the caller reads it.
	 */
	private static void choose(Activity activity, int position) {
		((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> screen(Activity activity) {
		return Host.texts(activity.findViewById(android.R.id.content));
	}

	/**
	 * Picks location 0 (Seattle), then a category and a product by position, all in the second
	 * activity, which is returned showing the details.
	 */
	private static Activity productDetails(int category, int product) {
		Activity start = Host.openFromLauncher(ORDER_COFFEE);
		choose(start, 0);
		Activity host = Host.startNext();
		choose(host, category);
		choose(host, product);
		return host;
	}

	@Test
	public void startListsThePickupLocations() {
		assertEquals(Arrays.asList("Seattle", "101 Pike Street, Seattle", "Tacoma", "12 Harbor Road, Tacoma"),
				screen(Host.openFromLauncher(ORDER_COFFEE)));
	}

	@Test
	public void locationOpensTheCategoriesWithTheirCounts() {
		choose(Host.openFromLauncher(ORDER_COFFEE), 1);
		// Location 1 (Tacoma) shows two categories with their product counts.
		assertEquals(Arrays.asList("Coffee", "Products count:2", "Pastries", "Products count:1"), screen(Host.startNext()));
	}

	@Test
	public void categoryListsItsProductsAndAProductShowsItsDetails() {
		Activity start = Host.openFromLauncher(ORDER_COFFEE);
		choose(start, 0);
		Activity host = Host.startNext();
		choose(host, 0);
		// A product with sizes lists each size with its price, while one without sizes shows its
		// single price.
		assertEquals(Arrays.asList("Latte", "Small 3.00, Large 4.50", "Espresso", "2.00"), screen(host));
		choose(host, 0);
		assertEquals(Arrays.asList("Latte", "Small 3.00", "Large 4.50", "Extras", "Extra shot", "Oat milk", "Add to cart"), screen(host));
		assertNotNull(((ImageView) host.findViewById(R.id.product_details_image)).getDrawable());
	}

	@Test
	public void turningThePhoneKeepsEachScreen() {
		Host.openFromLauncher(ORDER_COFFEE);
		// The recreated start activity must still list the locations. A child back stack of one
		// entry shows that the inner page was restored as well.
		Activity start = Host.rotate();
		assertEquals(Arrays.asList("Seattle", "101 Pike Street, Seattle", "Tacoma", "12 Harbor Road, Tacoma"), screen(start));
		Fragment page = ((FragmentActivity) start).getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals(1, page.getChildFragmentManager().getBackStackEntryCount());
		choose(start, 0);
		Host.startNext();
		Activity host = Host.rotate();
		assertEquals(Arrays.asList("Coffee", "Products count:2", "Pastries", "Products count:1"), screen(host));
		choose(host, 0);
		host = Host.rotate();
		assertEquals(Arrays.asList("Latte", "Small 3.00, Large 4.50", "Espresso", "2.00"), screen(host));
		choose(host, 1);
		// Espresso has no sizes and no extras, so its details show only its name and the add
		// button.
		assertEquals(Arrays.asList("Espresso", "Add to cart"), screen(Host.rotate()));
	}

	@Test
	public void addToCartTakesTheChosenSizeOptionsAndPickupAddress() {
		Activity host = productDetails(0, 0);
		((ViewGroup) host.findViewById(R.id.product_details_sizes)).getChildAt(1).performClick();
		((ViewGroup) host.findViewById(R.id.product_details_groups)).getChildAt(1).performClick();
		host.findViewById(R.id.product_details_add_to_cart).performClick();

		// Reads the first cart entry, which this test expects to be the Latte just added.
		SCProduct product = App.shoppingCart.getProducts().get(0);
		assertEquals("Latte", product.getName());
		assertEquals("Large", product.getDetail());
		// The price comes from the chosen size, Large at 4.50, not from the product's base price.
		assertEquals(4.5, product.getPrice(), 0);
		assertEquals("Extra shot", product.getSubItems().get(0).getName());
		assertEquals(1, product.getSubItems().size());
		assertEquals("Latte has been added to the cart", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The neutral button opens the order page, which shows the pickup address of location 0
		// and the line for the item.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(Arrays.asList("Pickup address: 101 Pike Street, Seattle", "Latte (Large)", "4.50, Extra shot"),
				screen(Host.startNext()));
	}

	@Test
	public void productWithoutSizesTakesItsOwnPrice() {
		// Product 1 of category 0 is Espresso; without sizes it takes its own price of 2.00 and
		// has no detail.
		productDetails(0, 1).findViewById(R.id.product_details_add_to_cart).performClick();
		SCProduct product = App.shoppingCart.getProducts().get(0);
		assertEquals(2.0, product.getPrice(), 0);
		assertNull(product.getDetail());
	}

	@Test
	public void cartMenuOpensTheOrderPageOrSaysThereIsNone() {
		Activity start = Host.openFromLauncher(ORDER_COFFEE);
		choose(start, 0);
		Activity host = Host.startNext();
		shadowOf(host).clickMenuItem(CART);
		// While an order page is listed, the cart menu opens it, and with nothing added the page
		// reports an empty cart.
		assertTrue(screen(Host.startNext()).contains("The cart is empty"));

		// With the first order page removed from the app's page list, the same menu item shows a
		// toast instead.
		App.getPages().remove(App.getFirstOrderPage());
		shadowOf(host).clickMenuItem(CART);
		assertEquals("There is no order page", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageWhoseJSONIsMissingGetsNoConfig() {
		// The fragment is built directly with a page id that has no JSON, so onCreate must leave
		// config null.
		POStartFragment start = new POStartFragment();
		Bundle args = new Bundle();
		args.putString(POStartFragment.PAGE_ID, "missing");
		start.setArguments(args);
		start.onCreate(null);
		assertNull(start.config);
	}
}
