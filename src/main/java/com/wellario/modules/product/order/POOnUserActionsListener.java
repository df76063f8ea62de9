/*
 * User actions from the product-order fragments, implemented by POHostActivity; the selection
 * methods take list indexes.
 */
package com.wellario.modules.product.order;

import java.util.ArrayList;

public interface POOnUserActionsListener {
	public void onCategorySelected(int index);
	public void onProductSelected(int index);
	public void addToShoppingCard(POProduct product,ArrayList<POProductGroup> groups);
	void openOrderPage();

}
