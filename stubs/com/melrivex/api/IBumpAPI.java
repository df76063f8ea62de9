/*
 * Stand-in: the Bump service's API, written from its callers in this app, in the shape that AIDL gives
 * an interface (Stub.asInterface). Only the local binder is served: the service runs in the same process,
 * handed to bindService by the host (see BumpServiceStandIn).
 */
package com.melrivex.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBumpAPI extends IInterface {

	void configure(String apiKey, String userName) throws RemoteException;

	void enableBumping() throws RemoteException;

	void disableBumping() throws RemoteException;

	void confirm(long channelID, boolean confirmed) throws RemoteException;

	void send(long channelID, byte[] data) throws RemoteException;

	String userIDForChannelID(long channelID) throws RemoteException;

	abstract class Stub extends Binder implements IBumpAPI {
		private static final String DESCRIPTOR = "com.melrivex.api.IBumpAPI";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IBumpAPI asInterface(IBinder binder) {
			return binder == null ? null : (IBumpAPI) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
