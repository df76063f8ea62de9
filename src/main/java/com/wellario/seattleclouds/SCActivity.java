package com.wellario.seattleclouds;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Adds nothing to SherlockActivity; it serves as the common base of the app's activities, such as
 * MainActivity.
 */
public class SCActivity extends SherlockActivity {
}
