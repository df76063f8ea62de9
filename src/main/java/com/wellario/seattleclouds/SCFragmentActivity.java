/*
 * Hosts a single page fragment whose class name and arguments arrive as extras written by
 * App.showPage. The fragment is created by reflection and placed in the content view.
 */
package com.wellario.seattleclouds;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** Shows the page fragment named in its extras, when it is started with one (see App.showPage). */
public class SCFragmentActivity extends SherlockFragmentActivity {
	public static final String FRAGMENT_CLASS = "fragmentClass";
	public static final String FRAGMENT_ARGS = "fragmentArgs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String className = getIntent().getStringExtra(FRAGMENT_CLASS);
		// A saved state means the fragment manager restores the fragment itself, and adding it
		// again would stack a second copy.
		if (className != null && savedInstanceState == null) {
			// The class must be a support Fragment with a public no-argument constructor. The
			// FRAGMENT_ARGS Bundle becomes its arguments.
			Fragment fragment = Fragment.instantiate(this, className, getIntent().getBundleExtra(FRAGMENT_ARGS));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
