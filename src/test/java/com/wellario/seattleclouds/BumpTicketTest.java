/*
 * Runs every test twice, once through the launcher entry at index 0 (the activity form) and once
 * through index 1 (the fragment form), with the event read from that entry's arguments. Before
 * each test, Host.start brings up the ticket server and a new Bump service object. After each
 * test, Host.stop shuts the ticket server down. The helpers open the page, tap its buttons and
 * fill in the latest prompt, then poll the main looper until the status text matches. The ticket
 * server is asked directly through ticket(). Bump traffic is played through Host.bump:
 * partnerMatched pairs a channel, partnerSent delivers a message, and sent records what the app
 * wrote on each channel.
 */
package com.wellario.seattleclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The event ticket page, opened from the launcher in each form, against the stand-ins. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BumpTicketTest {
	/**
	 * These are compared with the status text by exact equality, so any change to the app's
	 * wording makes waitForStatus time out.
	 */
	private static final String WAITING_FOR_JOIN = "Your ticket status is WAITING FOR JOIN";
	private static final String WAITING_FOR_CHECK_IN = "Your ticket status is WAITING FOR CHECK-IN";
	private static final String READY_TO_USE = "Your ticket status is READY TO USE";
	private static final String WAITING_FOR_CLIENTS = "WAITING FOR CLIENTS CHECK-IN/VERIFICATION";
	/**
	 * These are the values of a bump message's "role" field. In the tests below, type 0 is the
	 * pairing message, type 1 carries the client's access code and phone id joined by '|', and
	 * type 2 carries the seller's confirmation code.
	 */
	private static final int CLIENT = 0, SELLER = 1;

	/**
	 * The name pattern puts the form string into each test's name, as in "[activity]" or
	 * "[fragment]".
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> forms() {
		// StartTest expects launcher position 0 to open BumpTicketActivity and position 1 to open
		// BumpTicketFragment.
		return Arrays.asList(new Object[][] { { "activity", 0 }, { "fragment", 1 } });
	}

	private final int launcherIndex;
	private Bundle event;
	private Activity page;

	/**
	 * The form string only names the run; the launcher index alone drives the test.
	 */
	public BumpTicketTest(String form, int launcherIndex) {
		this.launcherIndex = launcherIndex;
	}

	@Before
	public void setUp() throws Exception {
		// Host.start makes a new Bump service object each time, so sent maps and confirmed
		// channels start empty in every test.
		Host.start();
		// The event Bundle supplies eventId, pageId, eventName, eventDescription and
		// eventAdminPassw to the helpers and assertions.
		event = App.getPages().get(launcherIndex).getArgs();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private void open() {
		// Every view helper below reads from page, so open must run first.
		page = Host.openFromLauncher(launcherIndex);
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private void waitForStatus(final String status) throws Exception {
		// Host.waitFor idles the looper and checks up to 200 times, 25 ms apart (about 5 seconds),
		// then fails with "Timed out waiting".
		Host.waitFor(() -> status.equals(text(R.id.bump_ticket_status_tw)));
	}

	private void answerPrompt(String input) {
		// Takes the most recently shown dialog and treats its view as the EditText, so this must
		// run right after the tap that opens the prompt.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(input);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the positive button posted, so the screen reflects the answer before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void enterCode(String code) {
		// The same button opens the code prompt in client and seller mode;
		// sellerChecksATicketByItsConfirmationCode uses it to enter a confirmation code.
		page.findViewById(R.id.bump_ticket_btn_SelfService).performClick();
		answerPrompt(code);
	}

	private void sellerMode(String password) {
		shadowOf(page).clickMenuItem(R.id.bumpticket_menu_item_seller_mode);
		answerPrompt(password);
	}

	private String join() throws Exception {
		open();
		// A page with no stored ticket must start in WAITING FOR JOIN.
		assertEquals(WAITING_FOR_JOIN, text(R.id.bump_ticket_status_tw));
		page.findViewById(R.id.bump_ticket_btn_JoinTicket).performClick();
		waitForStatus(WAITING_FOR_CHECK_IN);
		// Once the status is WAITING FOR CHECK-IN, the redeem field shows the access code, which
		// later tests pass to ticket_info and ticket_invalidate.
		return text(R.id.bump_ticket_redeem_code_tw);
	}

	private JSONObject ticket(String action, String code) throws Exception {
		// Only ticket_status sends the code as confirmationcode. For example,
		// ticket("ticket_info", "x") posts action=ticket_info, the eventId and accesscode=x.
		return Host.ticketRequest("action", action, "eventId", event.getString("eventId"),
				action.equals("ticket_status") ? "confirmationcode" : "accesscode", code);
	}

	private String bumpMessage(int type, int role, String token, String data) throws Exception {
		// For example, bumpMessage(0, SELLER, token(), "paired") yields an object with type 0,
		// role 1, the token and data "paired".
		return new JSONObject().put("type", type).put("role", role).put("access_token", token).put("data", data).toString();
	}

	private String token() {
		// The token joins username, publisherId and eventId with '|'.
		// partnerOfAnotherEventHasNoPermissions sends one from a different event, which the app
		// rejects.
		return App.username + "|" + App.publisherId + "|" + event.getString("eventId");
	}

	/** What the app sent the partner on the channel, as bump messages of the type. */
	private List<JSONObject> sent(long channel, int type) throws Exception {
		List<JSONObject> messages = new ArrayList<JSONObject>();
		// A channel that has carried nothing yields an empty list instead of a null lookup.
		for (String data : Host.bump.sent.containsKey(channel) ? Host.bump.sent.get(channel) : new ArrayList<String>()) {
			if (new JSONObject(data).getInt("type") == type) messages.add(new JSONObject(data));
		}
		return messages;
	}

	/** The partner's phone is bumped against this one and the channel is confirmed. */
	private void bumpPartner(long channel) throws Exception {
		Host.bump.partnerMatched(channel);
		// Waits for the app's own pairing message (type 0) on the channel, then checks that the
		// channel was confirmed.
		Host.waitFor(() -> sent(channel, 0).size() == 1);
		assertTrue(Host.bump.confirmedChannels.contains(channel));
	}

	private boolean toasted(String text) {
		// The same toast text is accepted with or without the "onPostExecute: " prefix.
		return ShadowToast.showedToast(text) || ShadowToast.showedToast("onPostExecute: " + text);
	}

	@Test
	public void opensWithTheEventAndAsksTheServerAboutTheStoredTicket() throws Exception {
		ticket("ticket_add", "stored");
		// Invalidating the ticket checks it in on the server and returns the confirmation code
		// that the page should show later.
		String confirmation = ticket("ticket_invalidate", "stored").getString("confirmationcode");
		// Writes the preferences as a page with an unfinished ticket would have them: status "new"
		// with the access code. The page must therefore ask the server and move to READY TO USE by
		// itself.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.wellario.modules.bumpticket." + event.getString("pageId"), 0)
				.edit().putString("ticketStatus", "new").putString("ticketAccessCode", "stored").commit();
		open();
		assertEquals(event.getString("eventName"), text(R.id.bump_ticket_event_info_name_label));
		assertEquals(event.getString("eventDescription"), text(R.id.bump_ticket_event_info_description_tw));
		assertNotNull(((ImageView) page.findViewById(R.id.bump_ticket_event_info_image_view)).getDrawable());
		waitForStatus(READY_TO_USE);
		assertEquals(confirmation, text(R.id.bump_ticket_redeem_code_tw));
	}

	@Test
	public void joinGivesARedeemCode() throws Exception {
		String code = join();
		// A join creates the ticket on the server in state "new" under the shown access code.
		assertEquals("new", ticket("ticket_info", code).getString("state"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.bump_ticket_redeem_actions_container).getVisibility());
	}

	@Test
	public void checkInByTypedCodeIgnoresEmptyAndUnknownCodes() throws Exception {
		String code = join();
		// An empty code gets no server answer; only the unknown code below is expected to raise
		// the "Unknown ticket" toast, and neither changes the status.
		enterCode("");
		enterCode("unknown");
		Host.waitFor(() -> toasted("Unknown ticket"));
		assertEquals(WAITING_FOR_CHECK_IN, text(R.id.bump_ticket_status_tw));
		enterCode(code);
		waitForStatus(READY_TO_USE);
		// After check-in, the redeem field switches from the access code to the server's
		// confirmation code.
		assertEquals(ticket("ticket_info", code).getString("confirmationcode"), text(R.id.bump_ticket_redeem_code_tw));
	}

	@Test
	public void sellerModeNeedsTheEventPassword() throws Exception {
		open();
		// A wrong password leaves the page in client mode.
		sellerMode("wrong");
		assertEquals(WAITING_FOR_JOIN, text(R.id.bump_ticket_status_tw));
		sellerMode(event.getString("eventAdminPassw"));
		waitForStatus(WAITING_FOR_CLIENTS);
		// Seller mode hides the Join button.
		assertEquals(View.GONE, page.findViewById(R.id.bump_ticket_btn_JoinTicket).getVisibility());
	}

	@Test
	public void sellerChecksATicketByItsConfirmationCode() throws Exception {
		ticket("ticket_add", "sold");
		String confirmation = ticket("ticket_invalidate", "sold").getString("confirmationcode");
		open();
		sellerMode(event.getString("eventAdminPassw"));
		enterCode(confirmation);
		// The ticket was invalidated before the page opened, so the seller's lookup reports it as
		// redeemed.
		Host.waitFor(() -> ShadowToast.showedToast("Ticket status: redeemed"));
	}

	@Test
	public void clientChecksInByBumpingTheSeller() throws Exception {
		String code = join();
		bumpPartner(7);
		// Once the seller's pairing message carries a token of this event, the client sends
		// exactly one type 1 message.
		Host.bump.partnerSent(7, bumpMessage(0, SELLER, token(), "paired"));
		Host.waitFor(() -> sent(7, 1).size() == 1);
		// split takes a regex, so '|' is escaped. Element 0 is the access code and element 1 is
		// the phone id, sent below as uniqueUUID.
		String[] codeAndId = sent(7, 1).get(0).getString("data").split("\\|");
		assertEquals(code, codeAndId[0]);
		// the seller's phone checks the code in and answers with the confirmation code
		String confirmation = Host.ticketRequest("action", "ticket_invalidate", "eventId", event.getString("eventId"),
				"accesscode", codeAndId[0], "uniqueUUID", codeAndId[1]).getString("confirmationcode");
		// A type 2 message from the seller carries the confirmation code, which the client shows
		// and marks as ready.
		Host.bump.partnerSent(7, bumpMessage(2, SELLER, token(), confirmation));
		waitForStatus(READY_TO_USE);
		assertEquals(confirmation, text(R.id.bump_ticket_redeem_code_tw));
	}

	@Test
	public void sellerChecksInABumpedTicketOnce() throws Exception {
		// The ticket exists but is not checked in. The seller page checks it in when the client's
		// type 1 message arrives.
		ticket("ticket_add", "bumped");
		open();
		sellerMode(event.getString("eventAdminPassw"));
		bumpPartner(8);
		Host.bump.partnerSent(8, bumpMessage(0, CLIENT, token(), "paired"));
		Host.bump.partnerSent(8, bumpMessage(1, CLIENT, token(), "bumped|client-phone"));
		Host.waitFor(() -> sent(8, 2).size() == 1);
		// The confirmation code the seller sends back must match the server's record.
		assertEquals(ticket("ticket_info", "bumped").getString("confirmationcode"), sent(8, 2).get(0).getString("data"));
		// Sending the same code again must raise "Ticket already checked in" and no second type 2
		// message.
		Host.bump.partnerSent(8, bumpMessage(1, CLIENT, token(), "bumped|client-phone"));
		Host.waitFor(() -> toasted("Ticket already checked in"));
		assertEquals(1, sent(8, 2).size());
	}

	@Test
	public void partnerOfAnotherEventHasNoPermissions() throws Exception {
		join();
		// The channel is never paired here; the foreign token alone must be refused.
		Host.bump.partnerSent(9, bumpMessage(0, SELLER, "someone|else|other-event", "paired"));
		Host.waitFor(() -> ShadowToast.showedToast("Partner has no permissions"));
		// The sent map is keyed by Long, so 9L is needed; a plain 9 would box to Integer and never
		// match.
		assertFalse(Host.bump.sent.containsKey(9L));
	}

	@Test
	public void bindsTheBumpServiceWhenTheAppTargetsAndroid5() throws Exception {
		// A targetSdkVersion of 21 makes ShadowServiceIntentContext apply the implicit-intent
		// check. Binding must still succeed, which works because Host registers the service intent
		// with its package set.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 21;
		open();
		Host.waitFor(() -> Host.bump.bumping);
	}

	@Test
	public void bumpButtonShowsHowToBump() throws Exception {
		open();
		page.findViewById(R.id.bump_ticket_btn_BumpService).performClick();
		// The toast is read at once, without waiting, so it has to appear synchronously on the
		// tap.
		assertEquals("Bump your phone with the seller's phone to check in the ticket", ShadowToast.getTextOfLatestToast());
	}
}
