package com.wellario.seattleclouds;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Adds nothing to SherlockFragment; it serves as the common base of the app's fragments, such as
 * POProductDetailsFragment.
 */
public class SCFragment extends SherlockFragment {
}
