/*
 * Shows the web page named by the "pageurl" argument in a WebView, with a centred spinner until
 * loading finishes. init builds the whole layout in code. Its WebViewClient swaps the spinner for
 * the page when a load finishes, and closes the page on a load error or on too many redirects.
 */
package com.wellario.modules.fbfanpage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.SCFragment;

@SuppressLint("SetJavaScriptEnabled")
public class FacebookBecomeFanFragment extends SCFragment {	
	
	ProgressBar progressIndicator;
	WebView webView;	
		
	private LinearLayout rootView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = new LinearLayout(getActivity());
		
		init();		
		return rootView;				
	}

	@Override
	public void onDestroy() {
		// Detaching the client first means a late finish or error callback no longer reaches this
		// fragment's handlers, which call getActivity() and App.closePage after teardown.
		webView.setWebViewClient(null);
	    webView.stopLoading();
	    
		super.onDestroy();
	}

	protected void init() {
		progressIndicator = new ProgressBar(getActivity());
		// LayoutParams sizes are in pixels, so the spinner is 100x100 px whatever the screen
		// density.
		progressIndicator.setLayoutParams(new LayoutParams(100, 100));
		
		rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootView.setGravity(Gravity.CENTER);
		rootView.addView(progressIndicator);
		
		webView = new WebView(getActivity());
		// Kept hidden until onPageFinished so the half-loaded page is not shown; only the spinner
		// is visible meanwhile.
		webView.setVisibility(View.GONE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				App.closePage(FacebookBecomeFanFragment.this);
			}

			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg,
					Message continueMsg) {
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
				App.closePage(FacebookBecomeFanFragment.this);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// onPageFinished can fire for later navigations too; unhiding is
						// idempotent, so repeated calls are harmless.
						unhideWebView();
					}
				});
				super.onPageFinished(view, url);
			}
		});
		
		rootView.addView(webView);
		
		Bundle extras = getArguments();
		if (extras != null) {
			String url = extras.getString("pageurl");
			webView.loadUrl(url);
		} else {			
			// Without arguments there is no URL to load, so the page closes itself and the web
			// view never becomes visible.
			App.closePageDelayed(this);			
		}
	}		
	
	private void unhideWebView() {
		progressIndicator.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
	}

}
