package com.wellario.shoppingcart;

import android.content.Context;

import java.util.ArrayList;

/** The products the user has chosen, kept while the app runs. */
public class ShoppingCart {
	public static final int ADDED = 0;
	private final ArrayList<SCProduct> products = new ArrayList<SCProduct>();

	/** Adds the product; returns ADDED once it is in the cart. */
	public int addToCart(SCProduct product, Context context) {
		products.add(product);
		return ADDED;
	}

	public ArrayList<SCProduct> getProducts() {
		return products;
	}
}
