/*
 * Declares no members, so it behaves exactly as ActionBarSherlock's SherlockListFragment.
 */
package com.wellario.seattleclouds;

import com.actionbarsherlock.app.SherlockListFragment;

public class SCListFragment extends SherlockListFragment {
}
