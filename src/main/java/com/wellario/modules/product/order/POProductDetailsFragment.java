/*
 * Shows one product's details: its image, a radio button per size and a checkbox per option under
 * each group heading. Each widget's listener writes its checked state straight into the matching
 * POProductSize or POProductOption. The Add to cart button then hands the product and its groups
 * to the hosting activity, which reads those states. setProduct must be called before the view is
 * created.
 */
package com.wellario.modules.product.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragment;

import java.util.Locale;

/** A product's image, sizes to choose one of and options to check, and the Add to cart button. */
public class POProductDetailsFragment extends SCFragment {
	private POOnUserActionsListener mListener;
	private POProduct mProduct;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement POOnUserActionsListener; otherwise this cast throws
		// when the fragment is attached.
		mListener = (POOnUserActionsListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.product_order_details, container, false);

		// The activity must also implement ImageCacheInterface, and mProduct must already be set
		// through setProduct, or this line fails.
		ImageView image = (ImageView) view.findViewById(R.id.product_details_image);
		((ImageCacheInterface) getActivity()).updateImageFromCache(image, mProduct.getImageName());
		((TextView) view.findViewById(R.id.product_details_name)).setText(mProduct.getName());

		RadioGroup sizesGroup = (RadioGroup) view.findViewById(R.id.product_details_sizes);
		for (final POProductSize size : mProduct.getSizes()) {
			RadioButton sizeButton = new RadioButton(getActivity());
			// A size labelled "Large" priced 4.5 shows as "Large 4.50".
			sizeButton.setText(size.getSizeName() + " " + String.format(Locale.US, "%.2f", size.getPrice()));
			sizesGroup.addView(sizeButton);
			// The listener is set before setChecked below, so the initial check reaches the size.
			// When another button in the RadioGroup is chosen later, the unchecked button's
			// listener clears its own size.
			sizeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					size.setChecked(isChecked);
				}
			});
			// This is true only while the button is the group's sole child, so the first size
			// added starts checked and the others start unchecked.
			sizeButton.setChecked(sizesGroup.getChildCount() == 1);
		}

		LinearLayout groupsView = (LinearLayout) view.findViewById(R.id.product_details_groups);
		for (POProductGroup group : mProduct.getGroups()) {
			TextView groupName = new TextView(getActivity());
			groupName.setText(group.getGroupName());
			groupsView.addView(groupName);
			for (final POProductOption option : group.getOptions()) {
				CheckBox optionBox = new CheckBox(getActivity());
				optionBox.setText(option.getName());
				// Each box starts from the option's stored state, so choices survive a re-created
				// view.
				optionBox.setChecked(option.isChecked());
				optionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						option.setChecked(isChecked);
					}
				});
				groupsView.addView(optionBox);
			}
		}

		view.findViewById(R.id.product_details_add_to_cart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All groups are passed, checked options or not; the listener tells them apart
				// through isChecked. The chosen size is known only from the checked flags on
				// mProduct's sizes.
				mListener.addToShoppingCard(mProduct, mProduct.getGroups());
			}
		});
		return view;
	}

	public void setProduct(POProduct product) {
		this.mProduct = product;
	}
}
