/*
 * Checks the page at launcher index 2, a WebView with a loading spinner. The tests call the
 * WebView client's callbacks by hand and then check which view is visible and whether the activity
 * finishes. It also checks that the fragment, started without arguments, closes itself after a
 * delay.
 */
package com.wellario.seattleclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.wellario.modules.fbfanpage.FacebookBecomeFanFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FanPageTest {
	private Activity page;

	private WebView openFanPage() {
		page = Host.openFromLauncher(2);
		return findWebView(page.getWindow().getDecorView());
	}

	/**
	 * Searches depth-first in child order and returns the first WebView found, or null when the
	 * tree has none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (!(view instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void showsThePageOnceItHasLoaded() {
		WebView webView = openFanPage();
		// The spinner is taken to be the first child of the WebView's parent.
		View spinner = ((ViewGroup) webView.getParent()).getChildAt(0);
		assertEquals(App.getPages().get(2).getArgs().getString("pageurl"), shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		// Finishing the load by hand with the last loaded URL, then idling, hides the spinner and
		// shows the page.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void closesOnALoadError() {
		WebView webView = openFanPage();
		// Any error callback for the loaded URL must make the activity finish.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", shadowOf(webView).getLastLoadedUrl());
		assertTrue(page.isFinishing());
	}

	@Test
	public void closesAfterADelayWithoutArguments() {
		// The intent names only the fragment class and carries no page arguments.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SCFragmentActivity.class)
				.putExtra(SCFragmentActivity.FRAGMENT_CLASS, FacebookBecomeFanFragment.class.getName());
		page = Robolectric.buildActivity(SCFragmentActivity.class, intent).setup().get();
		// Idling runs only work that is due now, so the close must not happen at once.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(page.isFinishing());
		// Advancing the looper clock by 3 seconds runs the delayed close, so the delay is greater
		// than zero and at most 3 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(page.isFinishing());
	}
}
