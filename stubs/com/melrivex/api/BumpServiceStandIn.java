/*
 * Stand-in: a plain replacement of the Bump service (a remote service that pairs phones), so that the
 * app's code runs. It remembers what the app asked of it and answers with the broadcasts the service
 * sends: configure with com.bumptech.api.connected, confirm(channel, true) with
 * com.bumptech.api.channelConfirmed. The partner phone's side is played through partnerMatched and
 * partnerSent, which send com.bumptech.api.matched and com.bumptech.api.dataReceived.
 */
package com.melrivex.api;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BumpServiceStandIn extends IBumpAPI.Stub {
	private final Context context;
	public String apiKey;
	public String userName;
	public boolean bumping;
	public final List<Long> confirmedChannels = new ArrayList<Long>();
	public final Map<Long, List<String>> sent = new HashMap<Long, List<String>>();

	public BumpServiceStandIn(Context context) {
		this.context = context;
	}

	@Override
	public void configure(String apiKey, String userName) {
		this.apiKey = apiKey;
		this.userName = userName;
		context.sendBroadcast(new Intent("com.bumptech.api.connected"));
	}

	@Override
	public void enableBumping() {
		bumping = true;
	}

	@Override
	public void disableBumping() {
		bumping = false;
	}

	@Override
	public void confirm(long channelID, boolean confirmed) {
		if (!confirmed) return;
		confirmedChannels.add(channelID);
		context.sendBroadcast(new Intent("com.bumptech.api.channelConfirmed").putExtra("channelID", channelID));
	}

	@Override
	public void send(long channelID, byte[] data) {
		if (!sent.containsKey(channelID)) sent.put(channelID, new ArrayList<String>());
		sent.get(channelID).add(new String(data));
	}

	@Override
	public String userIDForChannelID(long channelID) {
		return "user " + channelID;
	}

	/** The partner's phone was bumped against this one. */
	public void partnerMatched(long channelID) {
		context.sendBroadcast(new Intent("com.bumptech.api.matched").putExtra("proposedChannelID", channelID));
	}

	/** The partner's phone sent data on the channel. */
	public void partnerSent(long channelID, String data) {
		context.sendBroadcast(new Intent("com.bumptech.api.dataReceived")
				.putExtra("channelID", channelID).putExtra("data", data.getBytes()));
	}
}
