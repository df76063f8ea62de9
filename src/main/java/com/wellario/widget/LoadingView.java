/*
 * Lays out a progress spinner followed by a text label, centered. Callers change the label with
 * setLoadingText.
 */
package com.wellario.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A spinner with a line of text beside it. */
public class LoadingView extends LinearLayout {
	private final TextView loadingText;

	/**
	 * This is the only constructor, the one used when the view is inflated from XML.
	 */
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		addView(new ProgressBar(context));
		loadingText = new TextView(context);
		addView(loadingText);
	}

	public void setLoadingText(String text) {
		loadingText.setText(text);
	}
}
