/*
 * Callbacks for Bump service events, which BumpConnection's receiver delivers from broadcasts.
 */
package com.wellario.modules.bumpticket;

import com.melrivex.api.IBumpAPI;

public interface BumpListener {

	void onConnected(IBumpAPI api);
	void onDataReceived(long channelId, String data);
	void onMatched(long channelId);
	void onChanelConfirmed(long channelId);
	void onNotMatched();
}
