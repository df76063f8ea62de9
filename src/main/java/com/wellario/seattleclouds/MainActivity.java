/*
 * Opens the app with a list of page titles read from App.getPages. A tap resolves the page's class
 * by name: an Activity class is started directly, and any other class is opened as a fragment page
 * through App.showPage.
 */
package com.wellario.seattleclouds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/** The launcher: lists the pages of the app's settings and opens the one that is tapped. */
public class MainActivity extends SCActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> titles = new ArrayList<String>();
		for (Page page : App.getPages()) {
			titles.add(page.getTitle());
		}
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The titles were added in the same order as getPages, so the tapped position indexes the
		// same page.
		Page page = App.getPages().get(position);
		try {
			Class<?> pageClass = Class.forName(page.getClassName());
			if (Activity.class.isAssignableFrom(pageClass)) {
				// The page's args become the activity's extras.
				startActivity(new Intent(this, pageClass).putExtras(page.getArgs()));
			} else {
				App.showPage(new FragmentInfo(page.getClassName(), page.getArgs()), this);
			}
		} catch (ClassNotFoundException e) {
			// A class name that cannot be resolved is only logged, and nothing opens.
			Log.e(TAG, "No page class " + page.getClassName(), e);
		}
	}
}
