/*
 * Shows one event's ticket and moves it through joining, check-in and verification against a
 * ticket web handler, with a phone-to-phone bump exchange as a second check-in path. init wires
 * the views, binds the bump service, registers a broadcast receiver and fires a ticket-info
 * request. Each user action or bump message starts a TicketHandler AsyncTask whose background
 * thread posts to the handler and writes the returned state and codes into per-page shared
 * preferences. updateUI always rereads those preferences on the UI thread and picks the layout
 * from the stored status and the current role, which is client by default or seller after the
 * admin password is entered. During a bump the client sends its access code to the seller, the
 * seller redeems it on the server and sends back the confirmation code, and the client stores it
 * as redeemed.
 */
package com.wellario.modules.bumpticket;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melrivex.api.IBumpAPI;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragment;
import com.wellario.util.DialogUtil;
import com.wellario.util.HTTPUtil;
import com.wellario.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BumpTicketFragment extends SCFragment {
    private static final String TAG = "BumpTicketFragment";
    private static final boolean LOGV = false;

    /**
     * Name of the shared preferences file that holds the device-wide unique id; page-specific
     * ticket data goes in a file named from this plus the page id (see init).
     */
    private static final String PREFS_FILE_DEFAULT = "com.wellario.modules.bumpticket";
    private static final String PREFS_TICKET_STATUS = "ticketStatus";
    private static final String PREFS_TICKET_ACCESS_CODE = "ticketAccessCode";
    private static final String PREFS_TICKET_CONFIRM_CODE = "ticketConfirmationCode";

    /**
     * Default returned for any preference that was never written; an input or stored value equal
     * to it is treated as absent throughout.
     */
    private static final String NON_EXISTING_VALUE = "";
    
    /**
     * Action names sent as the "action" request parameter and expected back as the "type" field of
     * the JSON reply; doInBackground dispatches on them twice, once to choose the request and once
     * to choose how to apply the reply.
     */
    private static final String TICKET_EVENT_ADD = "ticket_add";
    private static final String TICKET_EVENT_INVALIDATE = "ticket_invalidate";
    private static final String TICKET_EVENT_GET_INFO = "ticket_info";
    private static final String TICKET_EVENT_GET_STATUS = "ticket_status";

    
    /**
     * Labels passed to TicketHandler.setLoadingMessage; they appear only in the toast shown before
     * each request.
     */
    private static final String kAsyncTicketAdd = "Join event";
    private static final String kAsyncTicketInvalidate = "Check-in ticket";
    private static final String kAsyncTicketInfo = "Get ticket info";
    private static final String kAsyncTicketStatus = "Get ticket status";
    
    /**
     * Status texts chosen by updateUI: the first three follow the stored client ticket status, and
     * the last is shown whenever seller mode is active.
     */
    private static final String kTicketStatusWaitingToJoin = "Your ticket status is WAITING FOR JOIN";
    private static final String kTicketStatusWaitingToCheckIn = "Your ticket status is WAITING FOR CHECK-IN";
    private static final String kTicketStatusReadyToUse = "Your ticket status is READY TO USE";
    private static final String kTicketStatusWaitingForClients = "WAITING FOR CLIENTS CHECK-IN/VERIFICATION";

    private static final String kCheckInClientLabelText = "Check-In ticket:";
    private static final String kCheckInSellerLabelText = "Verify/Check-In client tickets:";
    private static final String kCodeRedeemLabelText = "Redeem code:";
    private static final String kCodeConfirmLabelText = "Confirmation code:";


    /**
     * Built once when the class is initialized, so a later change to App.serverHostName does not
     * reach this URL; every ticket request is a POST to it.
     */
    private static final String TICKET_SUBMIT_URL = "https://" + App.serverHostName + "/ticketpagehandler.ashx";
    
    /**
     * Values of selfRole and of the "role" field in bump messages; a device starts as client and
     * becomes seller only through loginAsSeller.
     */
    private static final int ROLE_CLIENT = 0;
    private static final int ROLE_SELLER = 1;
    
    /**
     * Values of the "type" field in bump messages, in the order a check-in uses them: pair
     * announcement after a channel is confirmed, the client's access code to the seller, and the
     * seller's confirmation code back to the client.
     */
    private static final int BUMP_REQUEST_MATCH_PAIR = 0;

    private static final int BUMP_REQUEST_MATCH_CODE = 1;
    private static final int BUMP_REQUEST_RECEIVE_RESPONSE = 2;
    
    //views
    private View mView;
    private TextView eventInfoNameTV;
    private TextView eventInfoDescriptionTV;
    private EditText eventRedeemCodeTV;
    private TextView eventStatusTV;
    private TextView eventStatusLabel;
    private TextView eventCheckInLabel;
    private TextView eventRedeemCodeLabel;
    private LinearLayout redeemContainer;
    private Button eventJoinBtn;
    private Button eventRedeemManualBtn;
    private Button eventRedeemBumpBtn;
    
    /**
     * Filled from fragment arguments in init; any missing argument leaves its field null.
     */
    private String eventName;
    private String eventDescription;
    private String eventId;
    private String eventAdminPassword;
    private String eventImgFileName;
    
    private String pageId;
    
    /**
     * The global file keeps the device id across pages; init replaces the local file name with a
     * per-page one before any read.
     */
    private String mPrefsPageGlobalFile = PREFS_FILE_DEFAULT;
    private String mPrefsPageLocalFile = PREFS_FILE_DEFAULT;
    /**
     * In-memory copies of the preference files; readPrefs and readPrefsGlobal refill them from
     * disk, and they are touched from both the UI thread and TicketHandler's background thread.
     */
    private Map<String, String> mPrefs = new HashMap<String, String>();
    private Map<String, String> mPrefsGlobal = new HashMap<String, String>();

    /**
     * Set in onServiceConnected once the bump service binds, and null before that.
     */
    private IBumpAPI api;
    
    /**
     * partnerRole and partnerChanelId hold the sender details of the last pair message, so a
     * seller knows which channel to answer after the server redeems a ticket.
     */
    private int selfRole;
    private int partnerRole;
    private long partnerChanelId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.bump_ticket_view, container, false);

        // init needs mView already inflated because it looks up every widget in it.
        init();        
        
        return mView;
    }

    protected void init() {
        // Arguments are optional; without them every event field and pageId stay null.
        Bundle extras = getArguments();
        if (extras != null){
            this.pageId = extras.getString("pageId");
            this.eventId = extras.getString("eventId");
            this.eventImgFileName = extras.getString("eventImgPath");
            this.eventName = extras.getString("eventName");
            this.eventDescription = extras.getString("eventDescription");
            this.eventAdminPassword = extras.getString("eventAdminPassw");
        }
        // Each new view starts in client mode, so seller mode does not survive the view being
        // recreated.
        this.selfRole = ROLE_CLIENT;
        setHasOptionsMenu(true);
        // Ticket state is kept per page: pageId "p3" gives the file
        // "com.wellario.modules.bumpticket.p3", and a null pageId gives a name ending in ".null".
        mPrefsPageLocalFile = PREFS_FILE_DEFAULT + "." + pageId;
        
        eventJoinBtn = (Button) mView.findViewById(R.id.bump_ticket_btn_JoinTicket);
        eventRedeemManualBtn = (Button) mView.findViewById(R.id.bump_ticket_btn_SelfService);
        eventRedeemBumpBtn = (Button) mView.findViewById(R.id.bump_ticket_btn_BumpService);
        eventInfoDescriptionTV = (TextView) mView.findViewById(R.id.bump_ticket_event_info_description_tw);
        eventRedeemCodeTV = (EditText) mView.findViewById(R.id.bump_ticket_redeem_code_tw);
        eventStatusTV = (TextView) mView.findViewById(R.id.bump_ticket_status_tw);
        // A null key listener stops keyboard input, so the field only displays the access or
        // confirmation code that updateUI writes into it.
        eventRedeemCodeTV.setKeyListener(null); 
        
        eventInfoNameTV = (TextView) mView.findViewById(R.id.bump_ticket_event_info_name_label);
        eventStatusLabel = (TextView) mView.findViewById(R.id.bump_ticket_status_label);
        eventCheckInLabel = (TextView) mView.findViewById(R.id.bump_ticket_redeem_label);
        eventRedeemCodeLabel = (TextView) mView.findViewById(R.id.bump_ticket_redeem_code_label);
        
        eventInfoNameTV.setText(eventName);
        eventInfoDescriptionTV.setText(eventDescription);

        eventCheckInLabel.setText(kCheckInClientLabelText);
        eventRedeemCodeLabel.setText(kCodeRedeemLabelText);
        eventStatusLabel.setText("Status:");
        
        redeemContainer = (LinearLayout) mView.findViewById(R.id.bump_ticket_redeem_actions_container);
        
        eventJoinBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An AsyncTask instance runs only once, so every click builds a new handler; the
                // join request carries the device id as its second parameter.
                TicketHandler th=new TicketHandler(); 
                th.setLoadingMessage(kAsyncTicketAdd);
                th.execute(TICKET_EVENT_ADD, uniqueUUID());
            }
        });
        
        eventRedeemManualBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Manual entry means a redeem code for a client and a confirmation code for a
                // seller.
                String s = selfRole == ROLE_CLIENT ? kCodeRedeemLabelText : kCodeConfirmLabelText;
                DialogUtil.showPrompt(getActivity(), s, null, true, "","OK", new DialogUtil.PromptListener() {
                    
                    public void onStringInput(String input) {
                        // Empty input is dropped before any request is made.
                        if (input.equals(NON_EXISTING_VALUE)) { return; }
                        
                        if (selfRole == ROLE_CLIENT) {            
                            TicketHandler th=new TicketHandler(); 
                            th.setLoadingMessage(kAsyncTicketInvalidate);            
                            // The typed code goes in as params[2] and is sent as the access code
                            // of an invalidate request.
                            th.execute(TICKET_EVENT_INVALIDATE, uniqueUUID(), input);
                        } else if (selfRole == ROLE_SELLER) { 
                            TicketHandler th=new TicketHandler(); 
                            th.setLoadingMessage(kAsyncTicketStatus);
                            // A seller's typed code is a confirmation code, and the status request
                            // only reports its state in a toast without changing stored data.
                            th.execute(TICKET_EVENT_GET_STATUS, uniqueUUID(), input);
                        } 
                    }
                    public void onCancel() {}
                });
            }
        });        
        
        eventRedeemBumpBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This button only shows a help toast naming the other party; the exchange itself
                // starts when the bump service reports a match to the receiver.
                ToastUtils.showFormattedImageToast(getActivity(), R.string.bump_toast_generic_message, getResources().getDrawable(R.drawable.bumphelp), (selfRole == ROLE_SELLER) ? "customer's" : "seller's");
            }
        });
        
        ImageView iv = (ImageView) mView.findViewById(R.id.bump_ticket_event_info_image_view);
        Drawable headerImg = App.getDrawableResource(eventImgFileName);
        // When no image resource matches the stored name, the layout's own image stays.
        if (headerImg != null) { iv.setImageDrawable(headerImg); }
        
        // Draws the stored state right away, before the info request below returns.
        updateUI();           

        // BIND_AUTO_CREATE starts the service if needed; api becomes available only after the
        // connection callback runs, and onDestroyView unbinds with the same connection object.
        getActivity().bindService(BumpConnection.bumpServiceIntent(getActivity()),
                connection, Context.BIND_AUTO_CREATE);
        Log.i("BumpTest", "boot");

        // Listens for every bump event the receiver handles: pairing, data, match results and
        // connection changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bumptech.api.channelConfirmed");
        filter.addAction("com.bumptech.api.dataReceived");
        filter.addAction("com.bumptech.api.notMatched");
        filter.addAction("com.bumptech.api.matched");
        filter.addAction("com.bumptech.api.connected");
        filter.addAction("com.bumptech.api.disconnected");
        
        // Registered on the activity, so it has to be removed on that activity too, which
        // onDestroyView does.
        getActivity().registerReceiver(receiver, filter);
        
        // Issue a request to get ticket info
        TicketHandler th=new TicketHandler(); 
        th.setLoadingMessage(kAsyncTicketInfo);
        // Refreshes the stored ticket from the server; ticketGetInfo sends nothing and returns
        // null when no access code has been saved yet.
        th.execute(TICKET_EVENT_GET_INFO, uniqueUUID());
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();        
        // Undo the bind and the register from init, each with the same object that was passed
        // there.
        getActivity().unbindService(connection);
        getActivity().unregisterReceiver(receiver);
    }
    
    //
    //  MENU block
    //
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.bump_ticket_menu, menu);
            super.onCreateOptionsMenu(menu, inflater);
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {   
                // The seller-mode item opens a password prompt; the event is still passed to the
                // superclass afterwards.
                case R.id.bumpticket_menu_item_seller_mode:
                    loginAsSeller();
                    break;
                default:
                    break;
            }
            return super.onOptionsItemSelected(item);
    }
    
    //  Manage Seller mode login   
    private void loginAsSeller() {
        DialogUtil.showPrompt(getActivity(), "Seller password:", null, true, "", "Log in", new DialogUtil.PromptListener() {
            
            public void onStringInput(String input) {
                // input is the string that the user entered
                if (input.equals(NON_EXISTING_VALUE)) { return; }
                // Only an exact match with the eventAdminPassw argument switches the role; a wrong
                // entry closes the prompt without any message.
                if ( !input.equals(eventAdminPassword)) { return; } 
                
                selfRole = ROLE_SELLER;
                Toast.makeText(getActivity(), "You have been switched to seller mode", Toast.LENGTH_LONG).show();
                // Redraws the seller layout as soon as the role changes.
                updateUI();
            }
            
            public void onCancel() {
                // The cancel button was hit
            }
        });
    }
    
    
    //
    //  Services handling block
    //
    private String ticketJoin(String uniqueUUID) throws Exception {
        // Join request: a fresh random UUID is sent as the proposed access code along with device,
        // event, user, app, publisher and page ids; doInBackground stores the access code from the
        // server reply, not this local value.
        try {
            final String accessCode = UUID.randomUUID().toString();
            
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("action", TICKET_EVENT_ADD);
            requestParams.put("uniqueUUID", uniqueUUID);
            requestParams.put("eventId", eventId);
            requestParams.put("username", App.username);
            requestParams.put("appId", App.appId);
            requestParams.put("publisherId", App.publisherId);
            requestParams.put("pageId", pageId);
            requestParams.put("accesscode", accessCode);
    
            String requestUrl = TICKET_SUBMIT_URL;
    
            return HTTPUtil.performPostRequest(requestUrl, requestParams);
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Reads the saved access code from the page file; with none saved it returns null without a
     * request, which leaves the first-time layout in place.
     */
    private String ticketGetInfo(String uniqueUUID) throws Exception {
        String resp = null;
        
        readPrefs();
        String accessCode = mPrefs.get(PREFS_TICKET_ACCESS_CODE);
        
        if (accessCode.equals(NON_EXISTING_VALUE)) { return resp; }
        
        try {         
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("action", TICKET_EVENT_GET_INFO);
            requestParams.put("uniqueUUID", uniqueUUID);
            requestParams.put("eventId", eventId);
            requestParams.put("username", App.username);
            requestParams.put("publisherId", App.publisherId);
            requestParams.put("accesscode", accessCode);
            
    
            String requestUrl = TICKET_SUBMIT_URL;
    
            resp = HTTPUtil.performPostRequest(requestUrl, requestParams);
        } catch (Exception e) {
            throw e;
        }

        return resp;
    }
    
    private String ticketGetStatus(String confirmationCode) throws Exception {
        // Status lookup sends only event, user, publisher and the confirmation code; the caller's
        // device id is not part of this request.
        try {
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("action", TICKET_EVENT_GET_STATUS);
            requestParams.put("eventId", eventId);
            requestParams.put("username", App.username);
            requestParams.put("publisherId", App.publisherId);
            requestParams.put("confirmationcode", confirmationCode);
    
            String requestUrl = TICKET_SUBMIT_URL;
    
            return HTTPUtil.performPostRequest(requestUrl, requestParams);
        } catch (Exception e) {
            throw e;
        }

    }
    
    private String ticketRedeem(String accessCode, String uniqueUUID) throws Exception {
        // uniqueUUID is the device id of the ticket's holder: this device's own when the code is
        // typed, the partner's when it arrived over a bump. An empty access code returns null
        // without contacting the server.
        String resp = null;
        
        if (accessCode.equals(NON_EXISTING_VALUE)) { return resp; }
        
        try {
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("action", TICKET_EVENT_INVALIDATE);
            requestParams.put("uniqueUUID", uniqueUUID);
            requestParams.put("eventId", eventId);
            requestParams.put("username", App.username);
            requestParams.put("publisherId", App.publisherId);
            requestParams.put("accesscode", accessCode);
    
            String requestUrl = TICKET_SUBMIT_URL;
    
            resp = HTTPUtil.performPostRequest(requestUrl, requestParams);
        } catch (Exception e) {
            throw e;
        }

        return resp;
    }
    
    // Persisting ticket status and codes
    private void readPrefs() {
        // Every key is rewritten on each call, so a missing entry becomes NON_EXISTING_VALUE
        // rather than leaving an older value in mPrefs.
        SharedPreferences prefs = getActivity().getSharedPreferences(mPrefsPageLocalFile, Context.MODE_PRIVATE);
        mPrefs.put(PREFS_TICKET_STATUS, prefs.getString(PREFS_TICKET_STATUS, NON_EXISTING_VALUE));
        mPrefs.put(PREFS_TICKET_ACCESS_CODE, prefs.getString(PREFS_TICKET_ACCESS_CODE, NON_EXISTING_VALUE));
        mPrefs.put(PREFS_TICKET_CONFIRM_CODE, prefs.getString(PREFS_TICKET_CONFIRM_CODE, NON_EXISTING_VALUE));
    }

    /**
     * A null argument leaves that stored key untouched, so callers can update status and codes
     * separately.
     */
    private void persistPrefs(String status, String accessCode, String confirmCode) {
        SharedPreferences prefs = getActivity().getSharedPreferences(mPrefsPageLocalFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (status != null) {
            prefsEditor.putString(PREFS_TICKET_STATUS, status);
        }
        if (accessCode != null) {
            prefsEditor.putString(PREFS_TICKET_ACCESS_CODE, accessCode);
        }
        if (confirmCode != null) {
            prefsEditor.putString(PREFS_TICKET_CONFIRM_CODE, confirmCode);
        }    
        // commit writes synchronously; depending on the caller this runs on the UI thread or the
        // background thread.
        prefsEditor.commit();
    }
    
    private void readPrefsGlobal() {
        SharedPreferences prefs = getActivity().getSharedPreferences(mPrefsPageGlobalFile, Context.MODE_PRIVATE);
        // Device id shared by every page, read from the global file.
        mPrefsGlobal.put("ticketpageUniqueUUID", prefs.getString("ticketpageUniqueUUID", NON_EXISTING_VALUE));
    }

    private void persistPrefsGlobal(String uniqueUUID) {
        SharedPreferences prefs = getActivity().getSharedPreferences(mPrefsPageGlobalFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("ticketpageUniqueUUID", uniqueUUID);
        prefsEditor.commit();
    }
    
    
    
    /**
     * Called from both the UI thread and TicketHandler's background thread, so all work is posted
     * to the UI thread; it rereads the page file first and so reflects what was last persisted.
     */
    private void updateUI() {
        getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {    
                readPrefs();

                if (selfRole == ROLE_CLIENT) {
                    String ticketStatus = mPrefs.get(PREFS_TICKET_STATUS);

                    // A "new" ticket has been joined but not checked in, so its access code and
                    // the check-in actions are shown.
                    if (ticketStatus.equals("new")) {
                        redeemContainer.setVisibility(View.VISIBLE);
                        eventJoinBtn.setVisibility(View.GONE);
                        eventCheckInLabel.setText(kCheckInClientLabelText); 
                        eventRedeemCodeLabel.setText(kCodeRedeemLabelText);
                        eventRedeemCodeTV.setText(mPrefs.get(PREFS_TICKET_ACCESS_CODE));
                        eventStatusTV.setText(kTicketStatusWaitingToCheckIn);

                    } else if (ticketStatus.equals("redeemed")){ 
                        // A "redeemed" ticket hides every action and shows the confirmation code
                        // in place of the access code.
                        redeemContainer.setVisibility(View.VISIBLE);
                        eventJoinBtn.setVisibility(View.GONE);
                        eventRedeemBumpBtn.setVisibility(View.GONE);
                        eventRedeemManualBtn.setVisibility(View.GONE);
                        eventCheckInLabel.setText(kCheckInClientLabelText); 
                        eventCheckInLabel.setVisibility(View.GONE);
                        eventRedeemCodeLabel.setText(kCodeConfirmLabelText);
                        eventRedeemCodeTV.setText(mPrefs.get(PREFS_TICKET_CONFIRM_CODE));
                        eventStatusTV.setText(kTicketStatusReadyToUse);
                    } else { //"non-existing"       
                        // Any other stored status, including none, hides the check-in section and
                        // shows the waiting-to-join text.
                        redeemContainer.setVisibility(View.GONE);
                        eventStatusTV.setText(kTicketStatusWaitingToJoin);

                        eventCheckInLabel.setText(kCheckInClientLabelText);
                    }
                    
                } else if (selfRole == ROLE_SELLER) {
                    // Seller mode shows both check-in actions and hides the client's own code and
                    // the join button, whatever the stored ticket status.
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
        });
    }
    
    // Ticket service requests
    private class TicketHandler extends AsyncTask<String, Void, String> {
        /**
         * Text for the pre-execute toast; set before execute.
         */
        private String loadingMessage;

        
        @Override
        protected void onPreExecute() {
            // The fragment may be detached by the time the task runs, so each toast checks
            // getActivity first.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "onPreExecute: " + loadingMessage, Toast.LENGTH_SHORT).show();
            }   
        }

        @Override
        protected String doInBackground(String... params) {
            // Ends as "OK" on success, the server's "error" text on failure, an exception message,
            // or null when the request was skipped; onPostExecute shows whichever comes back.
            String response = null;
            try {
                String resp = handleTicketEvent(params);
                
                if (resp != null) {
                    // The reply must be JSON with "type" and "resp"; a missing field throws
                    // JSONException and its message becomes the result.
                    JSONObject respInfo = new JSONObject(resp);
                    String type = respInfo.getString("type");
                    
                    // Only a "resp" of "success" applies the reply, and the branch is chosen by
                    // the reply's "type", not by the action that was sent.
                    if (respInfo.getString("resp").equals("success")) {
                        if (type.equals(TICKET_EVENT_ADD)) {
                            // readPrefs first, so the map holds the current stored values before
                            // the fresh ones are merged in.
                            readPrefs();
                            mPrefs.put(PREFS_TICKET_STATUS, respInfo.getString("state"));
                            mPrefs.put(PREFS_TICKET_ACCESS_CODE, respInfo.getString("accesscode"));
                            // Join stores status and access code but passes null to keep any
                            // stored confirmation code.
                            persistPrefs(respInfo.getString("state"), respInfo.getString("accesscode"), null);
                            updateUI();
                        } else if (type.equals(TICKET_EVENT_INVALIDATE)) {
                            // The same invalidate reply means different things by role: a client
                            // stores its new codes, while a seller forwards the confirmation code
                            // to the bumped client.
                            if (selfRole == ROLE_CLIENT) {
                                readPrefs();
                                mPrefs.put(PREFS_TICKET_STATUS, respInfo.getString("state"));
                                mPrefs.put(PREFS_TICKET_ACCESS_CODE, respInfo.getString("accesscode"));
                                mPrefs.put(PREFS_TICKET_CONFIRM_CODE, respInfo.getString("confirmationcode"));
                                persistPrefs(respInfo.getString("state"), respInfo.getString("accesscode"), respInfo.getString("confirmationcode"));
                            } else if (selfRole == ROLE_SELLER) {    
                                String sendStrResponse = respInfo.getString("confirmationcode");
                                // An empty confirmation code is replaced by "Failed", the marker
                                // the client checks before accepting a check-in.
                                if (sendStrResponse == null || sendStrResponse.equals("")) { sendStrResponse = "Failed";}
                                
                                String sendStrData = null;
                                try {
                                    sendStrData = prepareBumpEvent(BUMP_REQUEST_RECEIVE_RESPONSE, sendStrResponse).toString();
                                } catch (Exception e) { }
                                if (sendStrData != null) {
                                	// Sent on the channel remembered from the last pair message;
                                	// the client handles it as BUMP_REQUEST_RECEIVE_RESPONSE.
                                	api.send(partnerChanelId, sendStrData.getBytes());
                                }
                                // This runs on the background thread, so the toast goes through
                                // showToastOnUiThread.
                                showToastOnUiThread("Client ticket has been checked-in", Toast.LENGTH_LONG);
                            }
                            updateUI();
                        } else if (type.equals(TICKET_EVENT_GET_INFO)) {
                            readPrefs();
                            mPrefs.put(PREFS_TICKET_STATUS, respInfo.getString("state"));
                            mPrefs.put(PREFS_TICKET_ACCESS_CODE, respInfo.getString("accesscode"));
                            mPrefs.put(PREFS_TICKET_CONFIRM_CODE, respInfo.getString("confirmationcode"));
                            // Info replies overwrite all three stored values with the server's
                            // copy.
                            persistPrefs(respInfo.getString("state"), respInfo.getString("accesscode"), respInfo.getString("confirmationcode"));
                            updateUI();
                        } else if (type.equals(TICKET_EVENT_GET_STATUS)) {
                            // Status checks only report the server state; nothing is persisted.
                            String state = respInfo.getString("state");
                            showToastOnUiThread("Ticket status: " + state, Toast.LENGTH_SHORT);
                        }

                        response = "OK";
                    } else {
                        // With any "resp" other than success, the server's "error" field becomes
                        // the result.
                        response = respInfo.getString("error");
                    }
                }
            } catch (Exception e) {
                // Network and JSON failures both end here; getMessage can be null, which
                // onPostExecute prints as "null".
                response = e.getMessage();
                Log.e(TAG, e.toString());
            }
            return response;
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "onPostExecute: " + result, Toast.LENGTH_LONG).show();
            } 
        }
        
        protected String handleTicketEvent(String... params) throws Exception {
            String resp = null;
            // params[0] is the action and params[1] a device id; invalidate and status also need
            // params[2], the access or confirmation code, and an unknown action returns null.
            String action = params[0];
            String uniqueUUID = params[1];
            try {
                if (action.equals(TICKET_EVENT_ADD)) {
                    resp = ticketJoin(uniqueUUID);
                } else if (action.equals(TICKET_EVENT_INVALIDATE)) {
                    String accessCode = params[2];
                    resp = ticketRedeem(accessCode, uniqueUUID);
                } else if (action.equals(TICKET_EVENT_GET_INFO)) {    
                    resp = ticketGetInfo(uniqueUUID);
                } else if (action.equals(TICKET_EVENT_GET_STATUS)) {    
                    String confirmationCode = params[2];
                    resp = ticketGetStatus(confirmationCode);
                }
                return resp;
            } catch (Exception e) {
                throw e;
            }
        }
        
        public void setLoadingMessage(String loadingMessage) {
            this.loadingMessage = loadingMessage;
        }

        public String getLoadingMessage() {
            return loadingMessage;
        }
    }

    // toasts must be shown from the UI thread
    private void showToastOnUiThread(final String text, final int duration) {
        // The activity is read once and captured, so the posted Runnable uses it even if the
        // fragment detaches meanwhile; with no activity the toast is dropped.
        final Activity activity = getActivity();
        if (activity == null) { return; }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, duration).show();
            }
        });
    }

    private String accessToken() {
        // Both sides of a bump must build the same string to be accepted: username "u1", publisher
        // "7" and event "42" give "u1|7|42".
        return App.username + "|" + App.publisherId + "|" + eventId;
    }
    
    private String uniqueUUID() {
        // Reads the global file on each call; the first call finds no id, creates a random UUID
        // and persists it, and later calls on this device return that same id.
        readPrefsGlobal();
        String uniqueIdentifier = mPrefsGlobal.get("ticketpageUniqueUUID");
        if (uniqueIdentifier.equals(NON_EXISTING_VALUE)) {
            uniqueIdentifier = UUID.randomUUID().toString();
            mPrefsGlobal.put("ticketpageUniqueUUID", uniqueIdentifier);
            persistPrefsGlobal(uniqueIdentifier);
        }
        return uniqueIdentifier;
    }
    
    private JSONObject prepareBumpEvent(int type, String data) throws JSONException {
        // Every bump message carries the same four fields, namely numeric type, access token,
        // sender role and a string payload, and the receiver reads all four before switching on
        // type.
        JSONObject bumpData = new JSONObject();
        bumpData.put("type", type);
        bumpData.put("access_token", accessToken()); 
        bumpData.put("role", selfRole);
        bumpData.put("data", data);    
        return bumpData;
    }

    // Bump listener
    private final ServiceConnection connection = new ServiceConnection()
    {
    	public void onServiceConnected(ComponentName className, IBinder service)
    	{
    		Log.i("BumpTest", "onServiceConnected");
    		// Wraps the binder in the remote interface; later api calls can throw RemoteException,
    		// which onReceive logs.
    		api = IBumpAPI.Stub.asInterface(service);
    				try
    				{
    					// configure receives a key string and the device's Build.USER value; a
    					// failure is only logged, and api stays set.
    					api.configure("YOUR_BUMP_API_KEY", Build.USER);
    				}
    				catch (RemoteException e)
    				{
    					Log.v("INIT BUMP", "BumpTest EEEEEE",e);
    				}
    				
    		Log.d("Bump Test", "Service connected"); 
    	}
    
    	public void onServiceDisconnected(ComponentName className)
    	{
    		Log.d("Bump Test", "Service disconnected");  
    	}
    };
    
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		try
    		{
    			if (action.equals("com.bumptech.api.dataReceived"))
    			{
                    // We received data from the bump!

                    long chanel = intent.getLongExtra("channelID", 0);
                    // Bytes are decoded with the platform default charset, matching getBytes on
                    // the sending side.
                    String receivedData = new String(intent.getByteArrayExtra("data"));

                    try {
                        final JSONObject receivedJsonData = new JSONObject(receivedData);
                        String sendStrData = null;
                        
                        // All four fields are required; a message missing one throws JSONException
                        // and is ignored.
                        final int type = receivedJsonData.getInt("type"); 
                        final int partnerRoleValue = receivedJsonData.getInt("role");
                        final String givenAccessToken = receivedJsonData.getString("access_token");
                        final String receivedMessage = receivedJsonData.getString("data");

                        switch (type) {
                            case BUMP_REQUEST_MATCH_PAIR: {
                                partnerChanelId = chanel;
                                partnerRole = partnerRoleValue;
                                // The partner's token must equal ours exactly; otherwise a toast
                                // is shown and the message is dropped.
                                if ( !accessToken().equals(givenAccessToken)) {
                                    Toast.makeText(getActivity(), "Partner has no permissions", Toast.LENGTH_SHORT).show();
                                    break;
                                } 
                                // Only a client that bumped a seller replies; a seller receiving
                                // this message just keeps the channel for its later answer.
                                if (selfRole == ROLE_CLIENT && partnerRole == ROLE_SELLER) {
                                    readPrefs();
                                    String accessCode = mPrefs.get(PREFS_TICKET_ACCESS_CODE);
                                    String ticketStatus = mPrefs.get(PREFS_TICKET_STATUS);
                                    
                                    // Only a joined but unchecked ticket is offered: status "new"
                                    // with a saved access code.
                                    if (ticketStatus != null && ticketStatus.equals("new") && accessCode != null && !accessCode.equals("")) {
                                        try {
                                            // The payload joins access code and device id with a
                                            // pipe, such as "abc|dev1", which the seller splits
                                            // again.
                                            sendStrData = prepareBumpEvent(BUMP_REQUEST_MATCH_CODE, accessCode + "|" + uniqueUUID()).toString();
                                        } catch (Exception e) { }
                                        
                                        if (sendStrData != null) {
                                        	api.send(partnerChanelId, sendStrData.getBytes());
                                        }
                                    }
                                }                               
                                break;
                            }
                                
                            case BUMP_REQUEST_MATCH_CODE: {
                                if ( !accessToken().equals(givenAccessToken)) {
                                    Toast.makeText(getActivity(), "Partner has no permissions", Toast.LENGTH_SHORT).show();
                                    break;
                                } 
                                 
                                // Message is "accessCode|uniqueUUID"
                                String[] components = receivedMessage.split("\\|");
                                // split takes a regular expression, hence the escaped pipe;
                                // "abc|dev1" yields "abc" and "dev1".
                                String receivedAccessCode = components[0];
                                String partnerUniqueID = components[1];
                                
                                // The redeem runs with the client's device id; when this device is
                                // in seller mode, doInBackground answers the reply on
                                // partnerChanelId.
                                TicketHandler th=new TicketHandler(); 
                                th.setLoadingMessage(kAsyncTicketInvalidate);
                                th.execute(TICKET_EVENT_INVALIDATE, partnerUniqueID, receivedAccessCode);
                                break;
                            }
                            
                            case BUMP_REQUEST_RECEIVE_RESPONSE: {
                                // A response is accepted only from a partner that declared the
                                // seller role.
                                if ( !accessToken().equals(givenAccessToken) || partnerRoleValue != ROLE_SELLER) {
                                    Toast.makeText(getActivity(), "Partner has no permissions", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                // A "Failed" payload leaves the stored ticket unchanged and shows
                                // nothing.
                                if ( !receivedMessage.equals("Failed") ) {
                                    readPrefs();
                                    mPrefs.put(PREFS_TICKET_CONFIRM_CODE, receivedMessage);
                                    mPrefs.put(PREFS_TICKET_STATUS, "redeemed");
                                    // The access code is passed as null so it stays stored next to
                                    // the new confirmation code.
                                    persistPrefs("redeemed", null, receivedMessage);
                                    updateUI();
                                    Toast.makeText(getActivity(), "Successful Check-In.", Toast.LENGTH_LONG).show();
                                }
                                break;
                            }
                        }
                    
                    } catch (JSONException e) {
                        // Ignore data that is not a valid ticket event.
                        return;
                    }
    			}
    			else if (action.equals("com.bumptech.api.matched"))
    			{
    				// We matched with someone!
    				long proposedChannel = intent.getLongExtra("proposedChannelID", 0);
    				Log.i("Bump Test", "Matched with: " + api.userIDForChannelID(proposedChannel));
    				
    				// confirm it
                    Toast.makeText(getActivity(), "Matched with: " + api.userIDForChannelID(proposedChannel).toString(), Toast.LENGTH_LONG).show();                	
    				// Every proposed match is confirmed; a confirmed channel then arrives as
    				// channelConfirmed below.
    				api.confirm(proposedChannel, true);
    				Log.i("Bump Test", "Confirm sent");
    			}
                else if (action.equals("com.bumptech.api.channelConfirmed")) {
                    // We confirmed a channel and can now start sending data!
                    long channel = intent.getLongExtra("channelID", 0);
                    String sendStrData = null;
                  
                    try {
                        // Each side announces itself with a pair message on the new channel; the
                        // receiver does not read this text payload.
                        sendStrData = prepareBumpEvent(BUMP_REQUEST_MATCH_PAIR, "Chanel with " + Long.toString(channel) + "confirmed.").toString();
                    } catch (Exception e) { }
                    
                    if (sendStrData != null) {
                    	api.send(channel, sendStrData.getBytes());
                    	Toast.makeText(getActivity(), "Channel confirmed with " + api.userIDForChannelID(channel).toString(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Error channel confirmation with " + api.userIDForChannelID(channel).toString(), Toast.LENGTH_LONG).show();
                    }
                }
    			else if (action.equals("com.bumptech.api.notMatched"))
    			{
    				Log.i("Bump Test", "Not matched.");
    				if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Not matched.", Toast.LENGTH_SHORT).show();
                    }    						
    			}
    			else if (action.equals("com.bumptech.api.connected"))
    			{
    				// We're connected to bump servers
    				Log.i("Bump Test", "Connected to Bump...");
    				if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Connected to Bump...", Toast.LENGTH_SHORT).show();
                    }    						
    				// Bumping is switched on only after the service reports a connection.
    				api.enableBumping();
    			}
    		}
    		catch (RemoteException e)
    		{
    			// A RemoteException from any api call in the branches above ends here and is only
    			// logged.
    			Log.e(TAG, "Bump RemoteException : " + e.toString(), e);
    		}
    	}
    };
}
