/*
 * Keeps one process-wide connection to the remote Bump service and relays its broadcast events to
 * a single listener. The first getSharedManager call builds the instance, which binds the service
 * and registers a receiver for the service's actions. Once the service is bound,
 * onServiceConnected stores the AIDL proxy in api and configures it. Each incoming broadcast is
 * mapped to a BumpListener callback. The api and broadCastListener fields are shared by the
 * connection callback, the receiver and outside callers through the getters and setters.
 */
package com.wellario.modules.bumpticket;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

import com.melrivex.api.IBumpAPI;

public class BumpConnection {

	static private BumpConnection sharedManager;
	protected Context context;
	private IBumpAPI api;
	private BumpListener broadCastListener;

	/**
	 * Synchronized so two racing first calls cannot build two instances, each binding the service
	 * and registering its own receiver. Later calls ignore their context argument and return the
	 * instance tied to the first caller's Context.
	 */
	public static synchronized BumpConnection getSharedManager(Context context) {

		if (sharedManager == null) {
			sharedManager = new BumpConnection(context);
		}
		return sharedManager;
	}

	private BumpConnection(Context context) {
		this.context = context;
		// BIND_AUTO_CREATE starts the service if it is not running. Binding is asynchronous, so
		// api stays null until onServiceConnected runs and getApi can return null right after
		// construction.
		context.bindService(bumpServiceIntent(context), connection,
				Context.BIND_AUTO_CREATE);
		registerBroadCast();
	}

	// from Android 5.0 a service intent must name a package: the service's, or this app's when none is installed
	static Intent bumpServiceIntent(Context context) {
		Intent intent = new Intent(IBumpAPI.class.getName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		// When several installed services match, the package of the first result is used.
		intent.setPackage(services.isEmpty() ? context.getPackageName() : services.get(0).serviceInfo.packageName);
		return intent;
	}

	private void registerBroadCast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bumptech.api.channelConfirmed");
		filter.addAction("com.bumptech.api.dataReceived");
		filter.addAction("com.bumptech.api.notMatched");
		filter.addAction("com.bumptech.api.matched");
		filter.addAction("com.bumptech.api.connected");
		filter.addAction("com.bumptech.api.disconnected");
		// Only actions that have a branch in onReceive produce a callback; any other registered
		// action is received and ignored.
		context.registerReceiver(receiver, filter);
	}

	public void setBroadCastListener(BumpListener listener) {
		this.broadCastListener = listener;
	}

	public IBumpAPI getApi() {
		return api;
	}
	public void setApi(IBumpAPI api){
		this.api =api;
	}
	

	public BumpListener getBroadCastListener() {
		return broadCastListener;
	}

	public void RemoveBroadCastListener() {
		this.broadCastListener = null;
	}

	private final ServiceConnection connection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i("BumpTest", "onServiceConnected");
			// asInterface wraps the binder in a proxy. From here on, getApi and the connected
			// event hand out this object.
			api = IBumpAPI.Stub.asInterface(service);
			try {
				api.configure("YOUR_BUMP_API_KEY", "Bump User");
			} catch (RemoteException e) {
				Log.w("BumpTest", e);
			}
			Log.d("Bump Test", "Service connected");
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d("Bump Test", "Service disconnected");
		}

	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every branch checks broadCastListener first, so events are dropped while no listener
			// is set. A missing long extra reads as 0, and the data bytes are decoded with the
			// platform default charset.
			String action = intent.getAction();
			if (action.equals("com.bumptech.api.dataReceived")) {
				if (broadCastListener != null)
					broadCastListener.onDataReceived(
							intent.getLongExtra("channelID", 0),
							new String(intent
									.getByteArrayExtra("data")));

			} else if (action.equals("com.bumptech.api.matched")) {
				if (broadCastListener != null)
					broadCastListener.onMatched(intent.getLongExtra(
							"proposedChannelID", 0));
			} else if (action.equals("com.bumptech.api.channelConfirmed")) {
				if (broadCastListener != null)
					broadCastListener.onChanelConfirmed(intent.getLongExtra(
							"channelID", 0));
			} else if (action.equals("com.bumptech.api.notMatched")) {
				if (broadCastListener != null)
					broadCastListener.onNotMatched();
			} else if (action.equals("com.bumptech.api.connected")) {
				// Passes the api field as it currently stands, which is still null if this
				// broadcast arrives before onServiceConnected.
				if (broadCastListener != null)
					broadCastListener.onConnected(api);
			}
		}
	};

}
