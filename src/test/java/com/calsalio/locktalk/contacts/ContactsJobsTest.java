/*
 * Drives the contacts features through the real screens, with several users sharing one server
 * state. Each user is a User record whose PIN is filled in from the dialog shown by signUp. Later
 * searches and requests use that PIN, so a user must sign up before anyone looks them up. The
 * helpers build on one another: signUp and logIn move from the login screen to the conversation
 * screen, and switchTo changes user on one device. search and awaitAnswer wait for the dialog's
 * loader to hide, and showPending and contactRows poll their lists until no row still shows
 * Loading….
 */
package com.calsalio.locktalk.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.AROFragmentActivity;
import com.calsalio.locktalk.LTContactDialog;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LTSearchDialog;
import com.calsalio.locktalk.LockTalkHost;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.conversation.LTConversationActivity;
import com.calsalio.locktalk.conversation.chat.LTConversationChatActivity;
import com.calsalio.locktalk.login.LTLoginActivity;
import com.calsalio.locktalk.service.LTService;
import com.calsalio.standin.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The contacts jobs through the screens (contacts list, search dialog from the contacts menu and
 * the conversation drawer, contact card, pending list), with several accounts signed up in one
 * run. Switching user is logging out and in on the one device; the live toast needs a second
 * device (a second host) in the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
	/**
	 * These are per test instance, so pins and work lines start unset in every test. Tests that
	 * change them do so before signing up.
	 */
	private final User bob = new User("Bob", "Stone", "bob@example.com"), ann = new User("Ann", "Lee", "ann@example.com");

	@Before
	public void emptyServers() {
		Engine.reset();
	}

	/** One hit, by email from the drawer and by PIN from the contacts menu, opens the card. */
	@Test
	public void searchByEmailAndPinOpensTheCard() {
		// Work and photo must be set before sign-up, because signUp reads them from the User while
		// filling in the form.
		bob.work("Acme", "Engineer", "555-0100").photo();
		LockTalkHost host = signUpBobThenAnn();

		LTContactDialog card = (LTContactDialog) search(host, searchFromDrawer(host), "bob@example.com");
		assertEquals("Bob Stone", text(card.tv_name));
		card.rl_dialog.performClick();
		// Tapping the card's outer layout and then pressing back on the latest dialog clears the
		// dialogs before the second search.
		ShadowDialog.getLatestDialog().onBackPressed();

		LTContactDialog byPin = (LTContactDialog) search(host, searchFromContacts(openContacts(host)), bob.pin);
		assertEquals("Bob Stone", text(byPin.tv_name));
		assertEquals(bob.pin, text(byPin.tv_pin));
		assertEquals("bob@example.com", text(byPin.tv_email));
		assertEquals("Acme", text(byPin.tv_work));
		assertEquals("Engineer", text(byPin.tv_title));
		// The card's image view becomes visible later than its text, so the test waits for it
		// before reading the bitmap.
		host.idleUntil(() -> byPin.iv_profileImage.getVisibility() == View.VISIBLE);
		assertNotNull(((BitmapDrawable) byPin.iv_profileImage.getDrawable()).getBitmap());
	}

	/** An email nobody has offers the invitation, which carries the user's own PIN. */
	@Test
	public void unknownEmailOffersTheInvitation() {
		LockTalkHost host = new LockTalkHost();
		signUp(host, ann);
		LTSearchDialog search = searchFromContacts(openContacts(host));
		// On a miss the search dialog itself stays on top instead of a card opening, which is why
		// assertSame is used.
		assertSame(search, search(host, search, "carl@example.com"));
		assertEquals("User Not Found", text(search.findViewById(R.id.tv_title)));
		assertEquals("Invite", text(search.findViewById(R.id.tv_search)));

		search.findViewById(R.id.tv_search).performClick();
		// The mail intent is wrapped in a chooser, so the SENDTO intent itself is the chooser's
		// EXTRA_INTENT.
		Intent mail = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// For a mailto URI, the scheme-specific part is the address itself.
		assertEquals("carl@example.com", mail.getData().getSchemeSpecificPart());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("My LockTalk pin is " + ann.pin + " "));
	}

	/**
	 * Rule: Search refuses what is neither 6 characters nor an email (here a padded email, which the
	 * servers would find); the keyboard's search key does not check and sends it, once while it runs.
	 */
	@Test
	public void searchRefusesWhatIsNeitherPinNorEmailButTheKeyboardSendsIt() throws Exception {
		LockTalkHost host = signUpBobThenAnn();
		LTSearchDialog search = searchFromContacts(openContacts(host));
		// The tap on Search refuses this text, so the dialog stays on top and the loader never
		// shows.
		assertSame(search, search(host, search, " bob@example.com"));
		assertEquals(View.GONE, search.findViewById(R.id.pb_loading).getVisibility());

		((EditText) search.findViewById(R.id.edt_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		((EditText) search.findViewById(R.id.edt_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Both editor actions arrive before any idling, and awaitAnswer then waits for the answer.
		LTContactDialog card = (LTContactDialog) awaitAnswer(host, search);
		assertEquals("Bob Stone", text(card.tv_name));
		// The pause and idle let any second answer arrive before the shown cards are counted.
		Thread.sleep(1000);
		host.idle();
		assertEquals("one card", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LTContactDialog).count());
	}

	/** Rule: a PIN nobody has is searched, finds no card, and unlike an email offers no invitation. */
	@Test
	public void unknownPinFindsNothingAndOffersNoInvitation() {
		LockTalkHost host = new LockTalkHost();
		signUp(host, ann);
		LTSearchDialog search = searchFromContacts(openContacts(host));
		// Six digits pass the length check, so a search does run, but the dialog keeps its plain
		// Add contact title and Search button.
		assertSame(search, search(host, search, "000000"));
		assertEquals("Add contact", text(search.findViewById(R.id.tv_title)));
		assertEquals("Search", text(search.findViewById(R.id.tv_search)));
	}

	/** A request sent from the card is "Pending" for the sender and incoming for the other at their next login. */
	@Test
	public void friendRequestFromTheCard() {
		LockTalkHost host = signUpBobThenAnn();
		LTContactsActivity contacts = openContacts(host);
		// The pending menu item is hidden while there are no requests and appears once one has
		// been sent.
		assertFalse(contacts.mi_pending.isVisible());
		sendRequest(host, contacts, bob);

		assertTrue(contacts.mi_pending.isVisible());
		LTContactDialog card = (LTContactDialog) search(host, searchFromContacts(contacts), bob.pin);
		assertEquals("Pending", text(card.tv_label));
		card.rl_dialog.performClick();
		// Row 0 of the pending list is a section header, and row 1 is the first request.
		List<View> pending = showPending(host, contacts);
		assertEquals("Outgoing Requests", text(pending.get(0).findViewById(R.id.tv_header)));
		assertEquals("Bob Stone", text(pending.get(1).findViewById(R.id.tv_name)));
		// A width above zero shows that the row has been laid out, not only filled with text.
		assertTrue(pending.get(1).findViewById(R.id.tv_name).getWidth() > 0);
		// The accept icon is hidden on an outgoing request and shown on an incoming one, as the
		// check on Bob's side below confirms.
		assertEquals(View.GONE, pending.get(1).findViewById(R.id.iv_accept).getVisibility());

		host.pressBack();
		contacts = switchTo(host, bob);
		assertTrue(contacts.mi_pending.isVisible());
		pending = showPending(host, contacts);
		assertEquals("Pending Requests", text(pending.get(0).findViewById(R.id.tv_header)));
		assertEquals("Ann Lee", text(pending.get(1).findViewById(R.id.tv_name)));
		assertEquals(View.VISIBLE, pending.get(1).findViewById(R.id.iv_accept).getVisibility());
	}

	/**
	 * A request answered live, on two devices in one JVM. Bob, on the conversation screen, is told of Ann's
	 * request (tapping the toast opens contacts) and declines; Ann's open card turns back to "add".
	 * She asks again from the conversation drawer; Bob accepts; Ann is told and her open card shows
	 * the friend.
	 */
	@Test
	public void liveRequestDeclineAndAcceptance() {
		LockTalkHost bobPhone = new LockTalkHost();
		signUp(bobPhone, bob);
		// Ann signs up on a second host in the same JVM, so Bob's phone stays on its conversation
		// screen where the live toast can reach it.
		LockTalkHost annPhone = LockTalkHost.otherDevice();
		signUp(annPhone, ann);
		LTContactsActivity contacts = openContacts(annPhone);
		sendRequest(annPhone, contacts, bob);
		LTContactDialog card = (LTContactDialog) search(annPhone, searchFromContacts(contacts), bob.pin);
		assertEquals("Pending", text(card.tv_label));

		assertEquals("You recieved a new friend request.", toast());
		ShadowToast.getLatestToast().getView().findViewById(R.id.toast_button).performClick();
		// Tapping the toast's button opens Bob's contacts, which follow returns.
		LTContactsActivity bobContacts = (LTContactsActivity) bobPhone.follow();
		showPending(bobPhone, bobContacts).get(1).findViewById(R.id.iv_decline).performClick();
		bobPhone.idle();
		// Bob's decline clears the label on Ann's open card and empties her pending map without
		// her reloading anything.
		assertEquals(View.GONE, card.tv_label.getVisibility());
		assertEquals(0, contacts.binder.pendingSize());

		card.rl_dialog.performClick();
		annPhone.pressBack();
		card = (LTContactDialog) search(annPhone, searchFromDrawer(annPhone), bob.pin);
		// The label on a card opened from the drawer search starts the request again, and yes
		// confirms it.
		card.ll_label.performClick();
		card.tv_yes.performClick();
		annPhone.idle();
		card = (LTContactDialog) search(annPhone, searchFromDrawer(annPhone), bob.pin);
		assertEquals("Pending", text(card.tv_label));
		showPending(bobPhone, bobContacts).get(1).findViewById(R.id.iv_accept).performClick();
		bobPhone.idle();
		assertEquals("Bob has accepted your friend request.", toast());
		// After acceptance, the card shows the friend icon in place of the Pending text.
		assertEquals(View.VISIBLE, card.iv_label.getVisibility());
		assertEquals(View.GONE, card.tv_label.getVisibility());
	}

	/** Accepted from the pending list, each is in the other's contacts with name, work line and phone icon. */
	@Test
	public void acceptFromThePendingList() {
		bob.work("Acme", "Engineer", "555-0100");
		// An empty work field makes the row show the title instead. With work and title both
		// empty, the row shows the email, as the browse test checks.
		ann.work("", "Designer", "555-0199");
		LockTalkHost host = signUpBobThenAnn();
		LTContactsActivity contacts = annAsksBob(host);
		showPending(host, contacts).get(1).findViewById(R.id.iv_accept).performClick();
		host.idle();
		// Accepting the only request closes the pending view and hides its menu item.
		assertFalse(contacts.fragment.isShowPending());
		assertFalse(contacts.mi_pending.isVisible());
		View row = contactRows(host, contacts).get(0);
		assertEquals("Ann Lee", text(row.findViewById(R.id.tv_name)));
		assertEquals("Designer", text(row.findViewById(R.id.tv_work)));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_phone).getVisibility());

		// On Ann's side the request is gone as well, and Bob is in her contacts.
		contacts = switchTo(host, ann);
		assertEquals(0, contacts.binder.pendingSize());
		row = contactRows(host, contacts).get(0);
		assertEquals("Bob Stone", text(row.findViewById(R.id.tv_name)));
		assertEquals("Acme", text(row.findViewById(R.id.tv_work)));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_phone).getVisibility());
	}

	/** Accepted on the card opened from the pending row. */
	@Test
	public void acceptOnTheCardFromThePendingRow() {
		LockTalkHost host = signUpBobThenAnn();
		LTContactsActivity contacts = annAsksBob(host);
		showPending(host, contacts);
		ListView list = (ListView) contacts.findViewById(R.id.pending_lv);
		// Position 1 skips the header row at position 0.
		list.performItemClick(list.getChildAt(1), 1, 1);
		LTContactDialog card = (LTContactDialog) ShadowDialog.getLatestDialog();
		// The card fills in the name after it opens, so the test waits for it.
		host.idleUntil(() -> text(card.tv_name).equals("Ann Lee"));
		card.ll_label.performClick();
		assertEquals("Are you sure you want to add this user to your friends?", text(card.tv_message));
		card.tv_yes.performClick();
		host.idle();
		assertEquals(0, contacts.binder.pendingSize());
		assertEquals("Ann Lee", text(contactRows(host, contacts).get(0).findViewById(R.id.tv_name)));
	}

	/** Declined from the pending list, the request is gone for both. */
	@Test
	public void declineFromThePendingList() {
		LockTalkHost host = signUpBobThenAnn();
		LTContactsActivity contacts = annAsksBob(host);
		showPending(host, contacts).get(1).findViewById(R.id.iv_decline).performClick();
		host.idle();
		assertEquals(0, contacts.binder.pendingSize());
		assertFalse(contacts.fragment.isShowPending());
		// Declining does not add a friend.
		assertEquals(0, contacts.binder.friendSize());

		contacts = switchTo(host, ann);
		assertEquals(0, contacts.binder.pendingSize());
		assertFalse(contacts.mi_pending.isVisible());
	}

	/** The sender cancels on the card. */
	@Test
	public void cancelOnTheCard() {
		LockTalkHost host = signUpBobThenAnn();
		LTContactsActivity contacts = openContacts(host);
		sendRequest(host, contacts, bob);
		LTContactDialog card = (LTContactDialog) search(host, searchFromContacts(contacts), bob.pin);
		// For the sender, the label cancels the request and shows its own confirmation text.
		card.ll_label.performClick();
		assertEquals("Are you sure you want to cancel this request?", text(card.tv_message));
		card.tv_yes.performClick();
		host.idle();
		assertEquals(0, contacts.binder.pendingSize());
		assertFalse(contacts.mi_pending.isVisible());
	}

	/** Contacts sorted by last name, the filter keeps matching names, the tutorial row can be hidden. */
	@Test
	public void browseFilterAndHideTheTutorial() {
		LockTalkHost host = new LockTalkHost();
		signUp(host, ann);
		// Ann signs up first so that she has a PIN, and each later user then sends her a request
		// and logs out.
		host.logout();
		for (User u : new User[] {bob, new User("Cat", "Adams", "cat@example.com"),
				new User("Dan", "Miller", "dan@example.com").work("Dairy", "", "")}) {
			signUp(host, u);
			sendRequest(host, openContacts(host), ann);
			host.pressBack();
			host.logout();
		}
		logIn(host, ann);
		LTContactsActivity contacts = openContacts(host);
		// Accepting always uses row 1 of the pending list, so three passes accept all three
		// requests. showPending reads the list again on each pass.
		for (int i = 0; i < 3; i++)
			showPending(host, contacts).get(1).findViewById(R.id.iv_accept).performClick();
		host.idle();
		List<View> rows = contactRows(host, contacts);
		assertEquals(3, rows.size());
		// Rows are in last-name order: Adams, then Miller, then Stone.
		assertEquals("Cat Adams", text(rows.get(0).findViewById(R.id.tv_name)));
		// Cat has no work and no title, so her row shows her email.
		assertEquals("cat@example.com", text(rows.get(0).findViewById(R.id.tv_work)));
		assertEquals("Dan Miller", text(rows.get(1).findViewById(R.id.tv_name)));
		assertEquals("Dairy", text(rows.get(1).findViewById(R.id.tv_work)));
		assertEquals("Bob Stone", text(rows.get(2).findViewById(R.id.tv_name)));

		// MIL matches Miller regardless of case, so Dan's is the only row left.
		host.type(R.id.edt_filter, "MIL");
		rows = contactRows(host, contacts);
		assertEquals(1, rows.size());
		assertEquals("Dan Miller", text(rows.get(0).findViewById(R.id.tv_name)));
		// Clearing the filter brings every row back before the tutorial row is checked.
		host.type(R.id.edt_filter, "");

		ListView list = (ListView) contacts.findViewById(R.id.contacts_lv);
		assertEquals("Long-press a contact to message, email or call.", text(tutorial(list).findViewById(R.id.tv_message)));
		tutorial(list).findViewById(R.id.iv_hide).performClick();
		assertEquals(3, contactRows(host, contacts).size());
		assertNull(tutorial(list));
		// Hiding the tutorial stores 0 under contacts_tutorial. The read defaults to 1, so a
		// missing key would fail the check.
		assertEquals(0, contacts.getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE).getInt("contacts_tutorial", 1));
	}

	/** A long-pressed row offers e-mail and dial with the contact's own meta, and message. */
	@Test
	public void rowOptionsMailDialAndMessage() {
		bob.work("Acme", "Engineer", "555-0100");
		ann.work("", "", "555-0199");
		LockTalkHost host = signUpBobThenAnn();
		showPending(host, annAsksBob(host)).get(1).findViewById(R.id.iv_accept).performClick();
		host.idle();
		LTContactsActivity contacts = switchTo(host, ann);
		View row = contactRows(host, contacts).get(0);
		host.longPress(row.findViewById(R.id.ll_contact));
		assertEquals(View.VISIBLE, row.findViewById(R.id.rl_contact_options).getVisibility());

		// The mail option goes through a chooser, and the dial option below starts its intent
		// without one.
		row.findViewById(R.id.iv_email).performClick();
		Intent mail = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("bob@example.com", mail.getData().getSchemeSpecificPart());
		host.idle();
		assertEquals("an option closes the row", View.GONE, row.findViewById(R.id.rl_contact_options).getVisibility());
		row.findViewById(R.id.iv_phone).performClick();
		Intent dial = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI carries the phone number exactly as it was typed, dash included.
		assertEquals("tel:555-0100", dial.getDataString());

		// Choosing an option closed the option strip, so the row is long-pressed again before
		// message is tapped.
		host.longPress(row.findViewById(R.id.ll_contact));
		row.findViewById(R.id.iv_message).performClick();
		LTContactsActivity from = contacts;
		// Message makes the service create a conversation first, and the chat screen follows once
		// the binder holds it.
		host.idleUntil(() -> from.binder.getConversation() != null);
		assertEquals(LTConversationChatActivity.class, host.follow().getClass());
		AROConversationListAction conversation = ((AROFragmentActivity) host.current).binder.getConversation();
		// The two contributors are the user and her only friend, whose id must be a key of the
		// map.
		assertEquals(2, conversation.contributorMap.size());
		assertTrue(conversation.contributorMap.containsKey(contacts.binder.getFriend(0).userID));
	}

	/** Rule: LTService.addFriend moves a user between pending and friends by the newest action only. */
	@Test
	public void addFriendMovesBetweenPendingAndFriends() {
		// Binds directly to a new host's service, with no screen involved, so addFriend can be
		// called on its own.
		LTService.LTServiceBinder binder = (LTService.LTServiceBinder) new LockTalkHost().service.onBind(null);
		AROid bob = new AROid(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		AROid feed = new AROid(new byte[] {16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1});
		// The first action, with time 10 and both booleans true, puts the user in pending and
		// returns false.
		assertFalse(binder.addFriend(new ARONetworkFeedFriend(10, 1, bob, null, true, true)));
		assertTrue(binder.checkPendingMap(bob));
		// An action with time 5 is older than the 10 already held, so it is ignored and the user
		// does not become a friend.
		assertFalse(binder.addFriend(new ARONetworkFeedFriend(5, 2, bob, feed, true, false)));
		assertFalse(binder.checkFriendsMap(bob));
		// At 20 with true,false the user moves from pending to friends. The call returns true, and
		// here it does so only when the user enters friends.
		assertTrue(binder.addFriend(new ARONetworkFeedFriend(20, 3, bob, feed, true, false)));
		assertFalse(binder.checkPendingMap(bob));
		assertTrue(binder.checkFriendsMap(bob));
		// At 30 with both booleans true, the user goes back to pending and leaves friends.
		assertFalse(binder.addFriend(new ARONetworkFeedFriend(30, 4, bob, feed, true, true)));
		assertTrue(binder.checkPendingMap(bob));
		assertFalse(binder.checkFriendsMap(bob));
		// At 40 with false,true, the user also leaves pending.
		assertFalse(binder.addFriend(new ARONetworkFeedFriend(40, 5, bob, feed, false, true)));
		assertFalse(binder.checkPendingMap(bob));
		// At 50 with true,false the user becomes a friend again, and at 60 with false,false the
		// user is taken out of both maps.
		assertTrue(binder.addFriend(new ARONetworkFeedFriend(50, 6, bob, feed, true, false)));
		assertFalse(binder.addFriend(new ARONetworkFeedFriend(60, 7, bob, feed, false, false)));
		assertFalse(binder.checkFriendsMap(bob));
		assertFalse(binder.checkPendingMap(bob));
	}

	// ---- the user's steps -------------------------------------------------------------------

	static class User {
		/**
		 * Every user has the same password.
		 */
		final String first, last, email, password = "secret1";
		String work = "", title = "", phone = "";
		boolean photo;
		/**
		 * Set by signUp from the PIN dialog, and null until then.
		 */
		String pin;

		User(String first, String last, String email) {
			this.first = first;
			this.last = last;
			this.email = email;
		}

		/**
		 * Returns this, so it can be chained onto the constructor.
		 */
		User work(String work, String title, String phone) {
			this.work = work;
			this.title = title;
			this.phone = phone;
			return this;
		}

		User photo() {
			photo = true;
			return this;
		}
	}

	/** From the login screen: the sign-up form filled in (photo from the camera) and confirmed; keeps the PIN the app then shows. */
	static void signUp(LockTalkHost host, User u) {
		// Starts the app if the host has no activity yet. In both cases the form must be opened
		// from the login screen.
		assertEquals(LTLoginActivity.class, (host.current == null ? host.start() : host.current).getClass());
		host.fillSignUp(u.first, u.last, u.email, u.password);
		host.type(R.id.edt_work, u.work);
		host.type(R.id.edt_title, u.title);
		host.type(R.id.edt_phone, u.phone);
		if (u.photo)
			host.signUpPhoto(0x3366CC);
		host.confirmSignUp();
		assertEquals(LTConversationActivity.class, host.current.getClass());
		// Sign-up ends with a dialog that shows the new PIN. The PIN is read and the dialog
		// dismissed so the conversation screen is free for the next step.
		Dialog pin = ShadowDialog.getLatestDialog();
		u.pin = text(pin.findViewById(R.id.tv_pin));
		pin.findViewById(R.id.tv_okay).performClick();
	}

	static void logIn(LockTalkHost host, User u) {
		Activity login = host.current;
		assertEquals(LTLoginActivity.class, login.getClass());
		host.logIn(u.email, u.password);
		// Login completes asynchronously, so the test waits for the current activity to change
		// before checking its class.
		host.until(() -> host.current != login);
		assertEquals(LTConversationActivity.class, host.current.getClass());
	}

	/** On one device: Bob signs up and logs out, then Ann signs up; ends on her conversation screen. */
	private LockTalkHost signUpBobThenAnn() {
		LockTalkHost host = new LockTalkHost();
		signUp(host, bob);
		host.logout();
		signUp(host, ann);
		return host;
	}

	/** From Ann's conversation screen: she asks Bob from her contacts; Bob logs in and is left on his contacts. */
	private LTContactsActivity annAsksBob(LockTalkHost host) {
		sendRequest(host, openContacts(host), bob);
		return switchTo(host, bob);
	}

	/** From the contacts screen: back, logout, the user logs in and opens contacts. */
	static LTContactsActivity switchTo(LockTalkHost host, User u) {
		host.pressBack();
		host.logout();
		logIn(host, u);
		return openContacts(host);
	}

	/** Drawer item 1 of the conversation screen. */
	static LTContactsActivity openContacts(LockTalkHost host) {
		return (LTContactsActivity) host.drawer(1);
	}

	/** The contacts menu's "add". */
	static LTSearchDialog searchFromContacts(Activity contacts) {
		shadowOf(contacts).clickMenuItem(R.id.add_contacts);
		return (LTSearchDialog) ShadowDialog.getLatestDialog();
	}

	/** Drawer item 2 of the conversation screen. */
	static LTSearchDialog searchFromDrawer(LockTalkHost host) {
		// Drawer item 2 opens a dialog instead of an activity, so the dialog is taken from the
		// shadow.
		host.drawer(2);
		return (LTSearchDialog) ShadowDialog.getLatestDialog();
	}

	/** The query typed and Search tapped; returns the dialog on top once the answer is in. */
	static Dialog search(LockTalkHost host, LTSearchDialog search, String query) {
		((EditText) search.findViewById(R.id.edt_search)).setText(query);
		// The tap checks the query and starts the search, and awaitAnswer then waits for the
		// result.
		search.findViewById(R.id.tv_search).performClick();
		return awaitAnswer(host, search);
	}

	static Dialog awaitAnswer(LockTalkHost host, LTSearchDialog search) {
		View loading = search.findViewById(R.id.pb_loading);
		// One idle first lets a started search show its loader before the wait for it to hide. A
		// query refused without loading returns at once.
		host.idle();
		host.idleUntil(() -> loading.getVisibility() != View.VISIBLE);
		// On a hit the latest dialog is the card. On a miss or a refusal it is the search dialog
		// itself.
		return ShadowDialog.getLatestDialog();
	}

	/** Search by PIN, then the card's add label and "Yes". */
	static void sendRequest(LockTalkHost host, LTContactsActivity contacts, User to) {
		LTContactDialog card = (LTContactDialog) search(host, searchFromContacts(contacts), to.pin);
		card.ll_label.performClick();
		// The confirmation text shows the label was in its send state, not the pending or friend
		// state.
		assertEquals("Are you sure you want to send this friend request?", text(card.tv_message));
		card.tv_yes.performClick();
		host.idle();
	}

	/** The contacts menu's pending item; returns the rows once every name is in. */
	static List<View> showPending(LockTalkHost host, LTContactsActivity contacts) {
		// The menu item is tapped only when the pending view is not already showing, so a repeated
		// call does not tap it again.
		if (!contacts.fragment.isShowPending())
			shadowOf(contacts).clickMenuItem(R.id.pending_contacts);
		ListView list = (ListView) contacts.findViewById(R.id.pending_lv);
		// Rows show Loading… until their names are bound. The wait also needs at least one row to
		// be present.
		host.idleUntil(() -> {
			layout(list);
			for (View row : children(list))
				if (row.findViewById(R.id.tv_name) != null && text(row.findViewById(R.id.tv_name)).equals("Loading…"))
					return false;
			return list.getChildCount() > 0;
		});
		return children(list);
	}

	/** The contact rows of the list (not its header, tutorial or footer), once every name and work line is in. */
	static List<View> contactRows(LockTalkHost host, LTContactsActivity contacts) {
		ListView list = (ListView) contacts.findViewById(R.id.contacts_lv);
		List<View> rows = new ArrayList<View>();
		host.idleUntil(() -> {
			layout(list);
			// The list is cleared on each poll, so only the rows from the last complete pass are
			// returned.
			rows.clear();
			for (View row : children(list))
				if (row.findViewById(R.id.ll_contact) != null) {
					if (text(row.findViewById(R.id.tv_name)).equals("Loading…"))
						return false;
					rows.add(row);
				}
			// An empty list also counts as done, so a list with no contacts returns no rows
			// straight away.
			return true;
		});
		return rows;
	}

	private static View tutorial(ListView list) {
		layout(list);
		// The tutorial is the row that has a hide icon, and the method returns null once that row
		// is gone.
		for (View row : children(list))
			if (row.findViewById(R.id.iv_hide) != null)
				return row;
		return null;
	}

	private static void layout(ListView list) {
		// Moves the main looper's clock forward 20 ms so posted layout and data updates reach the
		// list's child views before they are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static List<View> children(ListView list) {
		List<View> views = new ArrayList<View>();
		// Only the children the ListView currently holds are returned, which are the rows it has
		// laid out.
		for (int i = 0; i < list.getChildCount(); i++)
			views.add(list.getChildAt(i));
		return views;
	}

	static String toast() {
		// The toast uses its own layout, so its text is read from the toast_textview inside that
		// layout.
		return text(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_textview));
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
