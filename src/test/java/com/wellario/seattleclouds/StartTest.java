/*
 * Opens every launcher entry in order and records its title and what it opened: the activity
 * class, or for a FragmentActivity the fragment in android.R.id.content. The lists are compared
 * with five expected titles and classes, so adding, removing or reordering launcher pages fails
 * the test. The indices 0 to 3 used by the other tests follow this order.
 */
package com.wellario.seattleclouds;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.wellario.modules.bumpticket.BumpTicketActivity;
import com.wellario.modules.bumpticket.BumpTicketFragment;
import com.wellario.modules.fbfanpage.FacebookBecomeFanFragment;
import com.wellario.modules.order.OrderFragment;
import com.wellario.modules.product.order.POStartFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		// Stops the ticket server even when the test fails after Host.start.
		Host.stop();
	}

	@Test
	public void launcherListsTheSettingsPagesAndOpensEach() throws Exception {
		Host.start();
		ListView pages = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.list);
		List<String> titles = new ArrayList<String>();
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < pages.getCount(); i++) {
			titles.add((String) pages.getItemAtPosition(i));
			pages.performItemClick(null, i, i);
			Object page = Host.startNext();
			// A FragmentActivity is unwrapped to the fragment it shows, which is what tells the
			// entries apart.
			if (page instanceof FragmentActivity) {
				page = ((FragmentActivity) page).getSupportFragmentManager().findFragmentById(android.R.id.content);
			}
			opened.add(page.getClass().getName());
		}
		assertEquals(Arrays.asList("Summer concert tickets", "Film night tickets", "Become a fan", "Order coffee", "Your order"), titles);
		assertEquals(Arrays.asList(BumpTicketActivity.class.getName(), BumpTicketFragment.class.getName(),
				FacebookBecomeFanFragment.class.getName(), POStartFragment.class.getName(), OrderFragment.class.getName()), opened);
	}
}
