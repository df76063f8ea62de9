/*
 * Runs a ticket page on which a user joins an event, keeps a ticket, and checks it in, either by
 * typing a code or by pairing two phones through the Bump service. Every server call goes through
 * the TicketHandler background task, which posts to one ticket handler URL, parses the JSON reply,
 * saves state, code and confirmation code to per-page SharedPreferences, and redraws the screen
 * from those prefs. Bump callbacks run a handshake: a pair message, then the client's access code
 * sent to the seller, then the seller's check-in result sent back. The role field, client or
 * seller, selects which branch each step takes.
 */
package com.wellario.modules.bumpticket;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melrivex.api.IBumpAPI;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCActivity;
import com.wellario.util.DialogUtil;
import com.wellario.util.HTTPUtil;
import com.wellario.util.ToastUtils;
import com.wellario.widget.LoadingView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BumpTicketActivity extends SCActivity implements BumpListener {
	
	/**
	 * Log tag shared by every Log call in the activity and its task.
	 */
	private static final String TAG = "BumpTicketActivity";
	private static final boolean LOGV = false;
	
	// Bump related fields
	private IBumpAPI api;
	/**
	 * Role of this device; it starts as client and changes only after a correct seller password.
	 */
	private int selfRole;
	/**
	 * Role and channel of the last peer that sent a pair message; the seller's check-in result is
	 * sent back on this channel.
	 */
	private int partnerRole;
	private long partnerChanelId;
	/**
	 * Message types carried in the "type" field of Bump JSON payloads, in handshake order: pair,
	 * client code, seller result.
	 */
	private static final int BUMP_REQUEST_MATCH_PAIR = 0;
	private static final int BUMP_REQUEST_MATCH_CODE = 1;
	private static final int BUMP_REQUEST_RECEIVE_RESPONSE = 2;
	/**
	 * Role values sent in the "role" field of Bump payloads and compared against selfRole.
	 */
	private static final int ROLE_CLIENT = 0;
	private static final int ROLE_SELLER = 1;
	
	// Fields related to the event
	private String eventId;
	/**
	 * Event details taken from the launch intent extras; they stay null when no extras were
	 * passed.
	 */
	private String pageId;
	private String eventName;
	private String eventDescription;
	private String eventImgFileName;

	// view elements
	private Button eventJoinBtn, eventRedeemManualBtn, eventRedeemBumpBtn;
	private TextView eventInfoNameTV, eventCheckInLabel, eventRedeemCodeLabel, eventInfoDescriptionTV, eventStatusLabel, eventStatusTV;
	private EditText eventRedeemCodeTV;
	private LinearLayout redeemContainer;	

	// prefs related fields
	private String mPrefsPageGlobalFile = "com.wellario.modules.bumpticket";
	/**
	 * Replaced in init with a name ending in pageId, so each page keeps its own ticket state; a
	 * null pageId gives a name ending in "null".
	 */
	private String mPrefsPageLocalFile = "com.wellario.modules.bumpticket";
	private static final String PREFS_FILE_DEFAULT = "com.wellario.modules.bumpticket";
	/**
	 * Keys for the stored ticket; the status values read back are "new" and "redeemed".
	 */
	private static final String PREFS_TICKET_ACCESS_CODE = "ticketAccessCode"; 
	private static final String PREFS_TICKET_CONFIRM_CODE = "ticketConfirmationCode"; 
	private static final String PREFS_TICKET_STATUS =  "ticketStatus"; 	
	/**
	 * In-memory copies of the two prefs files, refilled by readPrefs and readPrefsGlobal before
	 * each use.
	 */
	private Map<String, String> mPrefs = new HashMap<String, String>();
	private Map<String, String> mPrefsGlobal = new HashMap<String, String>();

	// password for seller access
	private String eventAdminPassword;
	
	// this will be used for network calls
	private static final String TICKET_SUBMIT_URL = "https://" + App.serverHostName + "/ticketpagehandler.ashx";
	/**
	 * Action names passed as the first TicketHandler parameter and matched against the "type"
	 * field of the server reply.
	 */
	private static final String TICKET_EVENT_GET_INFO = "ticket_info";
	private static final String TICKET_EVENT_ADD = "ticket_add";
	private static final String TICKET_EVENT_INVALIDATE = "ticket_invalidate";
	private static final String TICKET_EVENT_GET_STATUS = "ticket_status";
	
	/**
	 * Shown as loading text while a task runs, and lowercased into the success toast, for example
	 * "Join event" becomes "Successful join event".
	 */
	private static final String kAsyncTicketAdd = "Join event";
	private static final String kAsyncTicketStatus = "Get ticket status";
	private static final String kAsyncTicketInvalidate = "Check-in ticket";
	private static final String kAsyncTicketInfo = "Get ticket info";
	
	private static final String kTicketStatusReadyToUse = "Your ticket status is READY TO USE";
	private static final String kTicketStatusWaitingToJoin = "Your ticket status is WAITING FOR JOIN";
	private static final String kTicketStatusWaitingToCheckIn = "Your ticket status is WAITING FOR CHECK-IN";
	private static final String kTicketStatusWaitingForClients = "WAITING FOR CLIENTS CHECK-IN/VERIFICATION";
	
	private static final String kCheckInClientLabelText = "Check-In ticket:";
	private static final String kCheckInSellerLabelText = "Verify/Check-In client tickets:";
	private static final String kCodeRedeemLabelText = "Redeem code:";
	private static final String kCodeConfirmLabelText = "Confirmation code:";
	
	/**
	 * Empty string used both as the prefs default and as the "no value" marker for input and
	 * codes.
	 */
	private static final String NON_EXISTING_VALUE = "";
	
	private LoadingView progressContainer;
	ProgressBar progressIndicator;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bump_ticket_view);
        init();
    }
    /**
     * Order matters here: extras set pageId, which sets the prefs file, and both are read by
     * updateUI and the first ticket_info request at the end.
     */
    protected void init()
    {
    	// read passed extras when this activity is started
    	Bundle extras = this.getIntent().getExtras();
    	if (extras != null)
		{
			pageId = extras.getString("pageId"); 
			eventId = extras.getString("eventId");
			eventImgFileName = extras.getString("eventImgPath");
			eventName = extras.getString("eventName");
			eventDescription = extras.getString("eventDescription");
			eventAdminPassword = extras.getString("eventAdminPassw");
		}
    	
    	// assume that we start as a client (or regular user)
    	selfRole = ROLE_CLIENT;
    	
    	// initialize local prefs file
    	mPrefsPageLocalFile = "com.wellario.modules.bumpticket." + pageId;
    	
    	// initialize the view elements
    	eventJoinBtn = (Button)findViewById(R.id.bump_ticket_btn_JoinTicket);
    	eventRedeemManualBtn = (Button)findViewById(R.id.bump_ticket_btn_SelfService);
    	eventRedeemBumpBtn = (Button)findViewById(R.id.bump_ticket_btn_BumpService);
    	eventInfoDescriptionTV = (TextView)findViewById(R.id.bump_ticket_event_info_description_tw);
    	eventRedeemCodeTV = (EditText)findViewById(R.id.bump_ticket_redeem_code_tw);
    	eventStatusTV = (TextView)findViewById(R.id.bump_ticket_status_tw);
    	
    	// make it non-editable
    	eventRedeemCodeTV.setKeyListener(null);
    	
    	eventInfoNameTV = (TextView)findViewById(R.id.bump_ticket_event_info_name_label);
    	eventStatusLabel = (TextView)findViewById(R.id.bump_ticket_status_label);
    	
    	eventCheckInLabel = (TextView)findViewById(R.id.bump_ticket_redeem_label);
    	eventRedeemCodeLabel = (TextView)findViewById(R.id.bump_ticket_redeem_code_label);
    	
    	// set basic values for labels
    	eventInfoNameTV.setText(eventName);
    	eventInfoDescriptionTV.setText(eventDescription);
    	eventCheckInLabel.setText(kCheckInClientLabelText);
    	eventRedeemCodeLabel.setText(kCodeRedeemLabelText);
    	eventStatusLabel.setText("Status:");
    	
    	progressContainer = (LoadingView)findViewById(R.id.bumpLoadingView);
    	redeemContainer = (LinearLayout)findViewById(R.id.bump_ticket_redeem_actions_container);
    	
    	eventJoinBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// A new task each time, since an AsyncTask instance runs only once; the join uses
				// the device-wide UUID.
				TicketHandler th = new TicketHandler();
				th.setLoadingMessage(kAsyncTicketAdd);
				th.execute(TICKET_EVENT_ADD, uniqueUUID());
			}  
		});
    	
    	eventRedeemManualBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same prompt serves both roles: a client types its access code to redeem, a
				// seller types a client's confirmation code to look up its status.
				String s = (selfRole == ROLE_CLIENT) ? kCodeRedeemLabelText : kCodeConfirmLabelText;
				DialogUtil.showPrompt(BumpTicketActivity.this, s, null,
			    		true, "", "OK", new DialogUtil.PromptListener()
			    {
			    	@Override
			    	public void onStringInput(String input)
			    	{		
			    		// Empty input is ignored and no request is sent.
			    		if (!input.equals(NON_EXISTING_VALUE))
			    		{
			    			if (selfRole == ROLE_CLIENT)
							{
								TicketHandler th = new TicketHandler();
								th.setLoadingMessage(kAsyncTicketInvalidate);
								th.execute(TICKET_EVENT_INVALIDATE, uniqueUUID(), input);
							}
							else if (selfRole == ROLE_SELLER)
							{
								TicketHandler th = new TicketHandler();
								th.setLoadingMessage(kAsyncTicketStatus);
								th.execute(TICKET_EVENT_GET_STATUS, uniqueUUID(), input);
							}
			    		}
			    	}

					@Override
					public void onCancel() 
					{		
					}
			    });
				
			}
		});
    	
    	eventRedeemBumpBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Shows only a help toast; the Bump exchange itself is started by the service
				// callbacks, not by this button.
				ToastUtils.showFormattedImageToast(BumpTicketActivity.this, R.string.bump_toast_generic_message, BumpTicketActivity.this.getResources().getDrawable(R.drawable.bumphelp), (selfRole == ROLE_SELLER) ? "customer's" : "seller's");
			}
		});

        ImageView iv = (ImageView)this.findViewById(R.id.bump_ticket_event_info_image_view);
		Drawable headerImg = App.getDrawableResource(eventImgFileName);
		if (headerImg != null) iv.setImageDrawable(headerImg);
		// Registers this activity for Bump callbacks; if the service is already connected the API
		// is taken now, otherwise onConnected sets it later.
		BumpConnection.getSharedManager(getApplicationContext()).setBroadCastListener(this); 
		    	
		if (BumpConnection.getSharedManager(getApplicationContext()).getApi() != null)
		{
			try {
				api = BumpConnection.getSharedManager(getApplicationContext()).getApi();
				api.enableBumping();
			} 
			catch(RemoteException e)
			{
			}
		}
		// First draw uses stored prefs so the screen is right before the network reply arrives;
		// the ticket_info request then refreshes it.
		updateUI(false);
		
		TicketHandler th = new TicketHandler();
    	th.setLoadingMessage(kAsyncTicketInfo);
    	th.execute(TICKET_EVENT_GET_INFO, uniqueUUID());
    }
    /**
     * Turns bumping back on and registers again as the listener, undoing onPause.
     */
    @Override
	protected void onResume() 
    {
		// Tell Bump to start functioning when we come back.
		if (api != null)
		{
			try {
				api.enableBumping();
			}
			catch (RemoteException e) {}
		}
		
		BumpConnection.getSharedManager(getApplicationContext()).setBroadCastListener(this);
		super.onResume();
	}
    
    /**
     * Turns bumping off and removes the listener so the paused activity stops taking Bump
     * callbacks.
     */
    @Override
	protected void onPause() 
    {
		// Tell Bump to stop functioning while we are in background.
		if(api != null)
		{
			try 
			{
				api.disableBumping();
			}
			catch (RemoteException e) {}
		}
		BumpConnection.getSharedManager(getApplicationContext()).RemoveBroadCastListener();
		super.onPause();
	}
    
    /**
     * Same shutdown as onPause, run again when the activity is destroyed.
     */
    @Override
	protected void onDestroy() 
    {
    	// Tell Bump to stop functioning.
		if(api != null)
		{
			try 
			{
				api.disableBumping();
			}
			catch (RemoteException e) {}
		}
		BumpConnection.getSharedManager(getApplicationContext()).RemoveBroadCastListener();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.bump_ticket_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case R.id.bumpticket_menu_item_seller_mode : 
			loginAsSeller();
			break;
		default : 
			break;
		}
        return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Compares the typed text with the password from the launch extras; on a match the role
	 * becomes seller and the screen is redrawn in seller layout.
	 */
	private void loginAsSeller()
	{
		DialogUtil.showPrompt(this, "Seller password:", null,
	    		true, "", "Log in", new DialogUtil.PromptListener()
	    {
	    	@Override
	    	public void onStringInput(String input)
	    	{	    		
	    		if (!input.equals(NON_EXISTING_VALUE))
	    		{	    	
	    				if (input.equals(eventAdminPassword))
	    				{
	    					selfRole = ROLE_SELLER;
	    					DialogUtil.showAlert(BumpTicketActivity.this, "Seller mode", "You have been switched to seller mode");
	    					// Called with true, so the redraw is posted to the UI thread.
	    					updateUI(true);
	    				}
	    				else
	    				{
	    					DialogUtil.showAlert(BumpTicketActivity.this, "Seller mode", "Invalid password");
	    				}
	    		}
	    	}

			@Override
			public void onCancel() 
			{		
			}
	    });
	}
	
	// submit to server a new ticket
	private String ticketJoin(String uniqueUUID) throws Exception 
	{
		try
		{
			String accessCode = UUID.randomUUID().toString();
			Map<String, String> requestParams = new HashMap<String, String>();
			
			requestParams.put("action","ticket_add");
			requestParams.put("uniqueUUID", uniqueUUID);
			requestParams.put("eventId",eventId);
			requestParams.put("username", App.username);
			requestParams.put("appId", App.appId);
			requestParams.put("publisherId", App.publisherId);
			requestParams.put("pageId", pageId);
			requestParams.put("accesscode", accessCode);
			
			String requestUrl = TICKET_SUBMIT_URL;
			String resp = HTTPUtil.performPostRequest(requestUrl, requestParams);
			return resp;
		}
		catch (Exception e)
		{
			// Rethrown so doInBackground catches it and shows its message as a toast.
			throw e;
		}
	}
	
	// get ticket information
	private String ticketGetInfo(String uniqueUUID) throws Exception
	{
		String resp = null;
		// readPrefs puts "" for missing keys, so the stored access code is never null here.
		readPrefs();
		String accessCode = mPrefs.get(PREFS_TICKET_ACCESS_CODE);
		
		if (!accessCode.equals(NON_EXISTING_VALUE))
		{
			try
			{
				Map<String, String> requestParams = new HashMap<String, String>();
				
				requestParams.put("action","ticket_info");
				requestParams.put("uniqueUUID", uniqueUUID);
				requestParams.put("eventId",eventId);
				requestParams.put("username", App.username);
				requestParams.put("publisherId", App.publisherId);
				requestParams.put("accesscode", accessCode);
				
				String requestUrl = TICKET_SUBMIT_URL;
				resp = HTTPUtil.performPostRequest(requestUrl, requestParams);
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		return resp;			
	}
	
	// get ticket status (used by seller)
	private String ticketGetStatus(String confirmationCode) throws Exception
	{
		try
		{
			Map<String, String> requestParams = new HashMap<String, String>();
			
			requestParams.put("action","ticket_status");
			requestParams.put("eventId",eventId);
			requestParams.put("username", App.username);
			requestParams.put("publisherId", App.publisherId);
			requestParams.put("confirmationcode", confirmationCode);
			
			String requestUrl = TICKET_SUBMIT_URL;
			String resp = HTTPUtil.performPostRequest(requestUrl, requestParams);
			return resp;
		}
		catch (Exception e)
		{
			throw e;
		}	
	}
	
	// submit to server a ticket redeem request
	private String ticketRedeem(String accessCode, String uniqueUUID) throws Exception 
	{
		String resp = null;
		if (!accessCode.equals(NON_EXISTING_VALUE))
		{
			try
			{			
				Map<String, String> requestParams = new HashMap<String, String>();
				
				requestParams.put("action","ticket_invalidate");
				requestParams.put("uniqueUUID", uniqueUUID);
				requestParams.put("eventId",eventId);
				requestParams.put("username", App.username);
				requestParams.put("publisherId", App.publisherId);
				requestParams.put("accesscode", accessCode);
				
				String requestUrl = TICKET_SUBMIT_URL;
				resp = HTTPUtil.performPostRequest(requestUrl, requestParams);
			}
			catch(Exception e)
			{
				throw e;
			}
		}
		return resp;
	}
	
	// read from local shared prefs ticket info
	private void readPrefs()
	{
	    SharedPreferences prefs = getSharedPreferences(mPrefsPageLocalFile, MODE_PRIVATE);
	    mPrefs.put(PREFS_TICKET_STATUS, prefs.getString(PREFS_TICKET_STATUS, ""));
	    mPrefs.put(PREFS_TICKET_ACCESS_CODE, prefs.getString(PREFS_TICKET_ACCESS_CODE, ""));
	    mPrefs.put(PREFS_TICKET_CONFIRM_CODE, prefs.getString(PREFS_TICKET_CONFIRM_CODE, ""));
	    return;
	}
	
	// save ticket info to shared prefs
	private void persistPrefs(String status, String accessCode, String confirmCode)
	{
	    SharedPreferences.Editor prefsEditor;
	    prefsEditor = getSharedPreferences(mPrefsPageLocalFile, MODE_PRIVATE).edit();
	    if(status != null) prefsEditor.putString(PREFS_TICKET_STATUS, status);
	    if (accessCode != null) prefsEditor.putString(PREFS_TICKET_ACCESS_CODE, accessCode);
	    if (confirmCode != null) prefsEditor.putString(PREFS_TICKET_CONFIRM_CODE, confirmCode);
	    prefsEditor.commit();
	}
	
	// read from local shared prefs guid which is practically unique 
	private void readPrefsGlobal()
	{
	    SharedPreferences prefs = getSharedPreferences(mPrefsPageGlobalFile, MODE_PRIVATE);
	    mPrefsGlobal.put("ticketpageUniqueUUID", prefs.getString("ticketpageUniqueUUID", NON_EXISTING_VALUE));
	    return;
	}
	
	// save practically unique guid to local shared prefs
	private void persistPrefsGlobal(String uniqueUUID)
	{
	    SharedPreferences.Editor prefsEditor;
	    prefsEditor = getSharedPreferences(mPrefsPageGlobalFile, MODE_PRIVATE).edit();
	    prefsEditor.putString("ticketpageUniqueUUID", uniqueUUID);
	    prefsEditor.commit();
	}
	
	// update UI based on current status
	private void updateUIForCurrentState()
	{
		readPrefs();
		if (selfRole == ROLE_CLIENT)
		{
			String ticketStatus = mPrefs.get(PREFS_TICKET_STATUS);
			//if user has joined but has not checked in yet
			if (ticketStatus.equals("new"))
			{
				redeemContainer.setVisibility(View.VISIBLE);
				eventJoinBtn.setVisibility(View.GONE);
				eventCheckInLabel.setText(kCheckInClientLabelText);
				eventRedeemCodeLabel.setText(kCodeRedeemLabelText);
				eventRedeemCodeTV.setText(mPrefs.get(PREFS_TICKET_ACCESS_CODE));
				eventStatusTV.setText(kTicketStatusWaitingToCheckIn);
			}
			//if ticket has been redeemed
			else if (ticketStatus.equals("redeemed"))
			{
				redeemContainer.setVisibility(View.VISIBLE);
				eventJoinBtn.setVisibility(View.GONE);
				eventRedeemBumpBtn.setVisibility(View.GONE);
				eventRedeemManualBtn.setVisibility(View.GONE);
				eventCheckInLabel.setText(kCheckInClientLabelText);
				eventCheckInLabel.setVisibility(View.GONE);
				eventRedeemCodeLabel.setText((kCodeConfirmLabelText));
				eventRedeemCodeTV.setText(mPrefs.get(PREFS_TICKET_CONFIRM_CODE));
				eventStatusTV.setText(kTicketStatusReadyToUse);
			}
			// tickets that have no status are not taken by  the user
			else 
			{
				redeemContainer.setVisibility(View.GONE);
				eventStatusTV.setText(kTicketStatusWaitingToJoin);
				eventCheckInLabel.setText((kCheckInClientLabelText));
				
			}
		}
		else if (selfRole == ROLE_SELLER)
		{
			redeemContainer.setVisibility(View.VISIBLE);
			eventRedeemBumpBtn.setVisibility(View.VISIBLE);
			eventRedeemManualBtn.setVisibility(View.VISIBLE);
			eventCheckInLabel.setVisibility(View.VISIBLE);
			eventCheckInLabel.setText(kCheckInSellerLabelText);
			eventJoinBtn.setVisibility(View.GONE);
			eventRedeemCodeLabel.setVisibility(View.GONE);
			eventRedeemCodeTV.setVisibility(View.GONE);
			eventStatusTV.setText(kTicketStatusWaitingForClients);
		}
	}
	
	/**
	 * Passing true posts the redraw to the UI thread; the background task needs this because it
	 * may not touch views itself.
	 */
	private void updateUI(boolean shouldRunOnUIThread)
	{
		if (shouldRunOnUIThread)
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run()
				{
					updateUIForCurrentState();
				}
			});
		}
		else updateUIForCurrentState();
	}
	
	/**
	 * Two devices trust each other only when this string matches exactly, for example "u1|p9|e42"
	 * on both sides: same user name, publisher and event.
	 */
	private String accessToken()
	{
		return App.username + "|" + App.publisherId + "|" + eventId;
	}
	
	/**
	 * Returns a UUID kept for the whole app install: the first call makes and saves one, and later
	 * calls read it back. It is generated once and not replaced.
	 */
	private String uniqueUUID()
	{
		readPrefsGlobal();
		String uniqueIdentifier = mPrefsGlobal.get("ticketpageUniqueUUID");
		if(uniqueIdentifier.equals(NON_EXISTING_VALUE))
		{
			uniqueIdentifier = UUID.randomUUID().toString();
			mPrefsGlobal.put("ticketpageUniqueUUID", uniqueIdentifier);
			persistPrefsGlobal(uniqueIdentifier);
		}
		return uniqueIdentifier;
	}
	
	/**
	 * Builds the Bump payload {type, access_token, role, data}; the receiver rejects it unless
	 * access_token matches its own.
	 */
	private JSONObject prepareBumpEvent(int type, String data) throws JSONException
	{
		// prepare data which will be exchanged on bump event						
		JSONObject bumpData = new JSONObject();
		
		bumpData.put("type", type);
		bumpData.put("access_token", accessToken());
		bumpData.put("role", selfRole);
		bumpData.put("data", data);
		
		return bumpData;
	}
	
	/**
	 * Sends the JSON as bytes on the given channel, posted to the UI thread when asked; errors are
	 * logged and not passed on.
	 */
	private void sendBumpEvent(final int type, final String data, final long toChanel, boolean shouldRunOnMainThread)
	{
		//run on main thread or not depending on call
		if (shouldRunOnMainThread)
		{
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{
					try
					{
						JSONObject sentData = prepareBumpEvent(type, data);
						api.send(toChanel, sentData.toString().getBytes());
					}
					catch(Exception e)
					{
						Log.e(TAG, "sendBumpEvent : " + e.toString(), e);
					}
				}
			});
		}
		else
		{
			try
			{
				JSONObject sentData = prepareBumpEvent(type, data);
				api.send(toChanel, sentData.toString().getBytes());
			}
			catch(Exception e)
			{
				Log.e(TAG, "sendBumpEvent : " + e.toString(), e);
			}
		}
	}
	
	/**
	 * Keeps the API handed over by the service and starts bumping; other callbacks use this api
	 * field.
	 */
	@Override
	public void onConnected(IBumpAPI Api) 
	{
		Log.i(TAG, "Connected to Bump...");
		// Get a reference to the API object.
		api = Api;
		// Tell the bump service to do its thing.
		try
		{
			api.enableBumping();
			Toast.makeText(this, "Connected to Bump...", Toast.LENGTH_SHORT).show();
		} 
		catch (RemoteException e) 
		{
			Log.e(TAG, "onConnected.RemoteException : " + e.toString(), e );
		}
	}

	/**
	 * Handles the three handshake steps. A pair message records the peer's channel and role, and a
	 * client paired with a seller sends back its access code and UUID. A code message starts a
	 * check-in request. A result message saves the redeemed state on the client.
	 */
	@Override
	public void onDataReceived(long chanel, String data) 
	{	
		//received data is in a json format 
		try 
		{
			JSONObject receivedJsonData = new JSONObject(data);
			//get sent data
			int type = receivedJsonData.getInt("type");
			int partnerRoleValue = receivedJsonData.getInt("role");
			String givenAccessToken = receivedJsonData.getString("access_token");
			String receivedMessage = receivedJsonData.getString("data");
			switch (type)
			{
				// BUMP_REQUEST_MATCH_PAIR - sent by a possible pair that just paired
				case BUMP_REQUEST_MATCH_PAIR: 
				{
					// Channel and role are recorded before the token check, so even a rejected
					// peer becomes the current partner.
					partnerChanelId = chanel;
					partnerRole = partnerRoleValue;
					
					if (accessToken().equals(givenAccessToken))
					{
						ToastUtils.showFormattedImageToast(BumpTicketActivity.this, R.string.bump_toast_connected_message, getResources().getDrawable(R.drawable.bumphelp), (selfRole == ROLE_SELLER) ? "customer" : "seller");
						
						// Send 1 type data - pass unique id and data with current ticket
						if (selfRole == ROLE_CLIENT && partnerRole == ROLE_SELLER)
						{
							// in this case what to send - current redeem code 
							readPrefs();
							String accessCode = mPrefs.get(PREFS_TICKET_ACCESS_CODE);
							String ticketStatus = mPrefs.get(PREFS_TICKET_STATUS);
							// Only a ticket that has been joined and not yet redeemed is offered;
							// other statuses send nothing.
							if (ticketStatus != null && ticketStatus.equals("new"))
							{
								if (accessCode != null && !accessCode.equals(NON_EXISTING_VALUE))
								{
									// Payload is "accessCode|uuid", which the seller splits on the
									// bar in the code branch.
									sendBumpEvent(BUMP_REQUEST_MATCH_CODE, accessCode + "|" + uniqueUUID(), partnerChanelId, false);
								}
							}
						}
					}
					else Toast.makeText(this, "Partner has no permissions", Toast.LENGTH_SHORT).show();
				}
				break;
				// check-in the ticket that the partner has presented
				case BUMP_REQUEST_MATCH_CODE: 
				{
					// The role is not checked in this branch; any device with a matching token
					// that gets a code message runs the check-in.
					if (accessToken().equals(givenAccessToken))
					{						
						String[] components = receivedMessage.split("\\|");
						String accessCode = components[0];
						String partnerUniqueID = components[1];
						
						TicketHandler th = new TicketHandler();
						th.setLoadingMessage(kAsyncTicketInvalidate);
						// The client's own UUID goes with the request, so the server sees the
						// client's device, not the seller's.
						th.execute(TICKET_EVENT_INVALIDATE, partnerUniqueID, accessCode);
					}
					else Toast.makeText(this, "Partner has no permissions", Toast.LENGTH_SHORT).show();
				}
				break;
				case BUMP_REQUEST_RECEIVE_RESPONSE:
				{
					// The seller sends either a confirmation code or the word "Failed", so any
					// other text is taken as the confirmation code.
					if(!receivedMessage.equals("Failed"))
					{
						//save data related to success check-in to prefs
						readPrefs();
						mPrefs.put(PREFS_TICKET_CONFIRM_CODE, receivedMessage);
						mPrefs.put(PREFS_TICKET_STATUS, "redeemed");
						// Access code passed as null so it stays stored; the redraw then shows the
						// confirmation code.
						persistPrefs("redeemed", null, receivedMessage);
						updateUI(true);
						Toast.makeText(this,"Successful Check-In.", Toast.LENGTH_SHORT).show();
						Log.i(TAG,"Successful Check-In.");
					}
					else 
					{
						Log.i(TAG,"Fail Check-In.");
						Toast.makeText(this,"Fail Check-In.", Toast.LENGTH_SHORT).show();
					}
				}
				break;
				default:
				{
				}
				break;	
			}
		} 
		catch (JSONException e) 
		{
		}
	}

	/**
	 * Accepts every match at once by confirming the channel; the confirmed callback then starts
	 * the handshake.
	 */
	@Override
	public void onMatched(long channelID) 
	{
		try
		{
			Log.i(TAG, "Matched with: " + api.userIDForChannelID(channelID));
			Toast.makeText(this, "Matched with: " + api.userIDForChannelID(channelID).toString(), Toast.LENGTH_SHORT).show();
			api.confirm(channelID, true);
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "onMatched.RemoteException : " + e.toString(), e);
		}
		Log.i(TAG, "Confirm sent");
	}

	@Override
	public void onNotMatched() 
	{
		Log.i(TAG, "Not matched.");
		Toast.makeText(this, "Not matched.", Toast.LENGTH_SHORT).show();
	}	
	
	/**
	 * Opens the handshake with a pair message that carries this device's token and role; its data
	 * text is informational, since the pair branch reads only token and role.
	 */
	@Override
	public void onChanelConfirmed(long channelID) 
	{
		try 
		{		
			//json package that show chanel confirmation data
			String sendStrData = prepareBumpEvent(BUMP_REQUEST_MATCH_PAIR, "Chanel with " + api.userIDForChannelID(channelID).toString() + "confirmed.").toString();
			api.send(channelID, sendStrData.getBytes());
			Toast.makeText(BumpTicketActivity.this, "Channel confirmed with " + api.userIDForChannelID(channelID).toString(), Toast.LENGTH_SHORT).show();
			Log.i(TAG, "Channel confirmed with " + api.userIDForChannelID(channelID).toString());
		}
		catch (JSONException e) 
		{
			Log.e(TAG, "CHANNEL_CONFIRMED JSONException: "+e.getMessage());
		} 
		catch (RemoteException e) 
		{
			Log.e(TAG, "CHANNEL_CONFIRMED RemoteException : "+e.getMessage());
		}
	}
	
	/**
	 * Runs one ticket request off the UI thread. Parameters are the action, the device UUID, and
	 * for invalidate or status a code. Results are written to prefs and the screen is redrawn via
	 * the UI thread.
	 */
	private class TicketHandler extends AsyncTask<String, Void, String>
	{
		/**
		 * currentAction is set inside doInBackground, so the onPreExecute log shows it as null.
		 */
		private String currentAction, loadingMessage;
		
		 @Override
		 protected void onPreExecute() 
		 {
			 Log.i(TAG, "onPreExecute, action=" + currentAction + ", message=" + loadingMessage);
			 progressContainer.setVisibility(View.VISIBLE);
			 progressContainer.setLoadingText(this.loadingMessage);
		 }
		
		 @Override
		 protected void onProgressUpdate(Void... values) 
		 {
			super.onProgressUpdate(values);
		 } 
		 
		 @Override
		 protected String doInBackground(String... params) 
		 {
			 String response = null;
			 
			 try 
			 {
				currentAction = params[0];
				String resp = handleTicketEvent(params);
				
				// A null reply, such as ticket_info with no stored code, leaves response null and
				// no toast is shown.
				if (resp != null)
				{
					JSONObject respInfo = new JSONObject(resp);
					String type = respInfo.getString("type");		
					// The reply must contain "type" and "resp"; a missing key throws
					// JSONException, whose message becomes the toast.
					if (respInfo.getString("resp").equals("success"))
					{
						//if the user has submitted a ticket 
						if (type.equals(TICKET_EVENT_ADD))
						{
							readPrefs();
							mPrefs.put(PREFS_TICKET_STATUS, respInfo.getString("state"));
							mPrefs.put(PREFS_TICKET_ACCESS_CODE, respInfo.getString("accesscode"));
							persistPrefs(respInfo.getString("state"), respInfo.getString("accesscode"), null);
							updateUI(true);
						}

						//if ticket has been invalidated
						else if (type.equals(TICKET_EVENT_INVALIDATE))
						{
							// The branch is chosen by role at reply time: a client saves its new
							// state, a seller forwards the result over Bump.
							if (selfRole == ROLE_CLIENT)
							{
								readPrefs();
								mPrefs.put(PREFS_TICKET_STATUS, respInfo.getString("state"));
								mPrefs.put(PREFS_TICKET_ACCESS_CODE, respInfo.getString("accesscode"));
								mPrefs.put(PREFS_TICKET_CONFIRM_CODE, respInfo.getString("confirmationcode"));
								persistPrefs(respInfo.getString("state"), respInfo.getString("accesscode"), respInfo.getString("confirmationcode"));
								updateUI(true);
							}
							//or sent confirmation (success/failed) back to the client
							else if (selfRole == ROLE_SELLER)
							{
								String sendStrResponse = respInfo.getString("confirmationcode");
								// An empty or missing confirmation code is sent as "Failed", the
								// value the client's result branch checks for.
								if(sendStrResponse == null || sendStrResponse.equals(NON_EXISTING_VALUE)) sendStrResponse = "Failed";
								sendBumpEvent(BUMP_REQUEST_RECEIVE_RESPONSE, sendStrResponse, partnerChanelId, true);
							}
						}	
						
						//ticket info has been queried
						else if (type.equals(TICKET_EVENT_GET_INFO))
						{
							readPrefs();
							mPrefs.put(PREFS_TICKET_STATUS, respInfo.getString("state"));
							mPrefs.put(PREFS_TICKET_ACCESS_CODE, respInfo.getString("accesscode"));
							mPrefs.put(PREFS_TICKET_CONFIRM_CODE, respInfo.getString("confirmationcode"));
							persistPrefs(respInfo.getString("state"), respInfo.getString("accesscode"), respInfo.getString("confirmationcode"));
							updateUI(true);
						}
						//ticket status has been queried
						else if (type.equals(TICKET_EVENT_GET_STATUS))
						{
							final String state = respInfo.getString("state");
							// toasts must be shown from the UI thread
							runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									Toast.makeText(BumpTicketActivity.this, "Ticket status: " + state, Toast.LENGTH_SHORT).show();
								}
							});
						}
						// "OK" marks success for onPostExecute; on failure the server's "error"
						// text is shown.
						response = "OK";
					}
					else response = respInfo.getString("error");
				}
			 } 
			 catch (Exception e)
			 {
				 response = e.getMessage();
				 Log.e(TAG,e.toString());
			 }
			 return response;
		 }
		 
		 @Override
		 protected void onPostExecute(String result) 
		 {
			 Log.i(TAG, "onPostExecute: "+ result);
			 // The loading view is hidden for every outcome, including a null result.
			 progressContainer.setVisibility(View.GONE);
			 if (result != null)
			 {
				 if (result.equals("OK"))
				 {
					 String message = loadingMessage;
					 Toast.makeText(BumpTicketActivity.this, "Successful " + message.toLowerCase(), Toast.LENGTH_LONG).show();
				 }
				 else
				 {
					 Toast.makeText(BumpTicketActivity.this, result, Toast.LENGTH_LONG).show();
				 }
			 }
		 }
		 
		 /**
		  * Chooses the request by params[0]; an unknown action returns null and sends nothing.
		  */
		 protected String handleTicketEvent(String... params) throws Exception 
		 {
			String resp = null;
			String action = params[0];
			String uniqueUUID = params[1];
			try
			{
				if (action.equals(TICKET_EVENT_ADD))
				{
					resp = ticketJoin(uniqueUUID);
				}
				else if (action.equals(TICKET_EVENT_INVALIDATE))
				{
					String accessCode = params[2];
					resp = ticketRedeem(accessCode, uniqueUUID);
				}
				else if (action.equals(TICKET_EVENT_GET_INFO))
				{
					resp = ticketGetInfo(uniqueUUID);
				}
				else if (action.equals(TICKET_EVENT_GET_STATUS))
				{
					String confirmationCode = params[2];
					resp = ticketGetStatus(confirmationCode);
				}
				return resp;
			}
			catch (Exception e) 
			{
				throw e;
			}	
		 }
		 
		 /**
		  * Must be called before execute, since onPreExecute shows this text and onPostExecute
		  * lowercases it.
		  */
		 public void setLoadingMessage(String loadingMessage)
		 {
			 this.loadingMessage = loadingMessage;
		 }
	}
}
