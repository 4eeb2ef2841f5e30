/*
 * Exercises the conversation screens end to end under Robolectric, always acting as Ann while Bob
 * and Cat act from their own hosts through the Friends helpers and their binders. Each test begins
 * from a reset Engine, builds its users with friends() (or signs them up directly), then drives
 * Ann's activities and checks both what her views show and what the other users' binder maps hold,
 * so every change is seen arriving on the far side too. friends() must run before conv() or any
 * helper that reads ann, since it assigns the shared host fields.
 */
package com.calsalio.locktalk.conversation;

import static com.calsalio.locktalk.conversation.Friends.away;
import static com.calsalio.locktalk.conversation.Friends.befriend;
import static com.calsalio.locktalk.conversation.Friends.binder;
import static com.calsalio.locktalk.conversation.Friends.chat;
import static com.calsalio.locktalk.conversation.Friends.create;
import static com.calsalio.locktalk.conversation.Friends.open;
import static com.calsalio.locktalk.conversation.Friends.press;
import static com.calsalio.locktalk.conversation.Friends.row;
import static com.calsalio.locktalk.conversation.Friends.said;
import static com.calsalio.locktalk.conversation.Friends.say;
import static com.calsalio.locktalk.conversation.Friends.send;
import static com.calsalio.locktalk.conversation.Friends.signUp;
import static com.calsalio.locktalk.conversation.Friends.typeIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.LTContributorDialog;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LockTalkHost;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.contacts.LTContactsActivity;
import com.calsalio.locktalk.conversation.chat.LTConversationChatActivity;
import com.calsalio.locktalk.conversation.contributors.LTConversationContributorActivity;
import com.calsalio.locktalk.conversation.create.LTConversationCreateActivity;
import com.calsalio.locktalk.service.GcmBroadcastReceiver;
import com.calsalio.standin.Conversations;
import com.calsalio.standin.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The conversation jobs, each from the screens of a signed-up user whose friends use other devices. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {
	/**
	 * Reassigned by friends() in every test that uses it; cat stays unset when a test asks for Bob
	 * only.
	 */
	LockTalkHost ann, bob, cat;

	@Before
	public void emptyServers() {
		// Runs before every test so no users, friendships or conversations carry over from an
		// earlier test.
		Engine.reset();
	}

	/** Bob (and Cat, when asked) sign up and go away; Ann signs up, befriends them and stays on her list. */
	void friends(boolean withCat) {
		// Bob and Cat sign up first and are sent away so that Ann, signing up last, holds the
		// foreground screens the helpers act on.
		bob = away(signUp("Bob"));
		if (withCat)
			cat = away(signUp("Cat"));
		ann = signUp("Ann");
		if (withCat)
			befriend(ann, bob, cat);
		else
			befriend(ann, bob);
	}

	/**
	 * Reads the id of the conversation Ann's binder has open, so it is only valid after create()
	 * or open() has run for Ann.
	 */
	AROid conv() {
		return binder(ann).getConversation().objectId;
	}

	@Test
	public void createOneToOneThenReopenIt() {
		friends(false);
		create(ann, null, 0);
		AROConversationListAction conv = binder(ann).getConversation();
		assertEquals(2, conv.contributorMap.size());
		// In a one-to-one conversation the asserted peerId is Ann's own user id, not Bob's.
		assertEquals(binder(ann).getUserId(), conv.peerId);
		assertEquals("Bob Lee", ann.current.getActionBar().getTitle().toString());
		// Bob is away, yet his binder already holds the conversation, so creation reaches the
		// other side without him opening anything.
		assertNotNull("Bob hears of it live", binder(bob).getConvMap(conv.objectId));

		ann.pressBack();
		create(ann, null, 0);
		// Creating again with the same single friend must hand back the very same list object, so
		// no second conversation appears for that pair.
		assertSame(conv, binder(ann).getConversation());
	}

	@Test
	public void createLabelledGroup() {
		friends(true);
		// The label ends in a surrogate pair that makes one emoji character; the span check below
		// expects it drawn as exactly one image span.
		create(ann, "Trip \uD83D\uDE00", 0, 1);
		AROConversationListAction conv = binder(ann).getConversation();
		assertEquals(3, conv.contributorMap.size());
		assertEquals("Trip \uD83D\uDE00", ann.current.getActionBar().getTitle().toString());
		assertEquals(1, conv.label.getSpans(0, conv.label.length(), DynamicDrawableSpan.class).length);
		// Cat's copy of the conversation carries the same label text, so the label travels with
		// the creation.
		assertEquals("Trip \uD83D\uDE00", binder(cat).getConvMap(conv.objectId).label.toString());
	}

	@Test
	public void listShowsNamePreviewDateUnreadCountAndDrawer() {
		// Cat signs up before friends() but is never befriended, so she can send Ann a friend
		// request later in this test.
		cat = away(signUp("Cat"));
		friends(false);
		create(ann, null, 0);
		send(ann, "Hi Bob");
		AROid conv = conv();
		ann.pressBack();
		say(bob, conv, "Hello Ann");

		View row = row(ann, 0);
		assertEquals("Bob Lee", ((TextView) row.findViewById(R.id.tv_conv_name)).getText().toString());
		assertEquals("Hello Ann", ((TextView) row.findViewById(R.id.tv_preview)).getText().toString());
		// Dividing lastUpdateGlobal by 1000 gives the millisecond value SimpleDateFormat formats,
		// so the row's date must match the last update time as a Canadian-style hour and minute.
		assertEquals(new SimpleDateFormat("h:mm a", Locale.CANADA).format(binder(ann).getConvMap(conv).lastUpdateGlobal / 1000),
				((TextView) row.findViewById(R.id.tv_date)).getText().toString());
		// Bob's reply arrived while Ann was on the list, so the row's unread marker must be
		// visible.
		assertEquals(View.VISIBLE, row.findViewById(R.id.v_new_msg).getVisibility());
		assertEquals("1 Conversation", ((LTConversationActivity) ann.current).fragment.footer_tv.getText().toString());

		LTConversationActivity list = (LTConversationActivity) ann.current;
		// Cat's friend request goes out through her own binder, and after Ann's looper runs, entry
		// 1 of the left drawer must show a badge of 1; tapping that entry then leads to the
		// contacts screen.
		binder(cat).ARONetworkFeed_friendRequest(binder(cat).getFeedId().getNativeHandle(), binder(ann).getUserId().getNativeHandle(), "", LTGlobalVariable.newFriendActions);
		ann.idle();
		assertEquals("1", ((TextView) list.lv_leftDrawer.getAdapter().getView(1, null, list.lv_leftDrawer).findViewById(R.id.new_msg_badge)).getText().toString());
		ann.drawer(1);
		ann.until(() -> ann.current instanceof LTContactsActivity);
	}

	@Test
	public void openAndPullToLoadTheNextFifty() {
		friends(false);
		create(ann, null, 0);
		AROid conv = conv();
		ann.pressBack();
		// Sixty messages named m1 to m60 make the screen hold more than one page: a page is 50, so
		// the first row shown is m11 (60 - 50 + 1).
		String[] sixty = new String[60];
		for (int i = 0; i < 60; i++)
			sixty[i] = "m" + (i + 1);
		say(bob, conv, sixty);
		open(ann, 0);
		assertEquals(50, chat(ann).getCount());
		assertEquals("m11", said(ann, 0).toString());
		ListView lines = ann.current.findViewById(R.id.lv_conversation);
		say(bob, conv, "m61");
		// After m61 arrives the chat has 51 rows and the list must scroll so row 50, the newest,
		// is the last visible one.
		assertEquals("the newest is on screen", chat(ann).getCount() - 1, lines.getLastVisiblePosition());

		lines.setSelection(0);
		ann.idle();
		// SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
		// on it acts as a pull-down, which must load the remaining ten older messages.
		ReflectionHelpers.<android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener>getField(ann.current.findViewById(R.id.swipe_container), "mListener").onRefresh();
		ann.idle();
		assertEquals(61, chat(ann).getCount());
		assertEquals("m1", said(ann, 0).toString());
		// With m1 to m10 put above, m11 lands at position 10 and must still be the first visible
		// row, so loading older messages does not jump the view.
		assertEquals("m11 keeps its place", 10, lines.getFirstVisiblePosition());
	}

	@Test
	public void sendAndReceiveTextWithEmoji() {
		friends(false);
		create(ann, null, 0);
		AROid conv = conv();
		EditText edit = ann.current.findViewById(R.id.edt_message);
		edit.setText("Hi ");
		// Putting the cursor after "Hi " makes each emoticon key insert at the end of the text.
		edit.setSelection(3);
		ann.current.findViewById(R.id.iv_emoticons_btn).performClick();
		View keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		TabHost tabs = keyboard.findViewById(android.R.id.tabhost);
		ViewPager pages = keyboard.findViewById(R.id.emoticons_pager);
		// Each of the five emoticon tabs must move the pager to the same page, and tapping that
		// page's first key adds one emoticon, giving five image spans in total.
		for (int tab = 0; tab < 5; tab++) {
			tabs.setCurrentTab(tab);
			assertEquals(tab, pages.getCurrentItem());
			GridView grid = ((View) pages.getAdapter().instantiateItem(pages, tab)).findViewById(R.id.emoticons_grid);
			grid.getAdapter().getView(0, null, grid).findViewById(R.id.key).performClick();
		}
		assertEquals(5, edit.getText().getSpans(0, edit.length(), DynamicDrawableSpan.class).length);
		String typed = edit.getText().toString();
		send(ann, edit.getText());
		// Bob's preview must hold the sent text exactly as the edit box had it, emoticons
		// included.
		assertEquals(typed, binder(bob).getConvMap(conv).previewMessage.toString());

		say(bob, conv, "Ok \uD83D\uDE00");
		// Position 1 is Bob's reply, since Ann's own message sits at position 0.
		CharSequence received = said(ann, 1);
		assertEquals("Ok \uD83D\uDE00", received.toString());
		assertEquals(1, ((Spanned) received).getSpans(0, received.length(), DynamicDrawableSpan.class).length);
	}

	@Test
	public void draftsAreKeptPerConversation() {
		friends(true);
		create(ann, null, 0);
		// A draft with an emoji is left in the conversation with Bob; the conversation with Cat
		// must open with an empty box, and reopening Bob's must bring the draft back with its
		// image span rebuilt.
		ann.type(R.id.edt_message, "see you \uD83D\uDE00");
		ann.pressBack();
		create(ann, null, 1);
		assertEquals("", ((EditText) ann.current.findViewById(R.id.edt_message)).getText().toString());
		ann.pressBack();
		create(ann, null, 0);
		CharSequence draft = ((EditText) ann.current.findViewById(R.id.edt_message)).getText();
		assertEquals("see you \uD83D\uDE00", draft.toString());
		assertEquals(1, ((Spanned) draft).getSpans(0, draft.length(), DynamicDrawableSpan.class).length);
	}

	@Test
	public void sendPictureFromTheCameraAndViewItFullSize() {
		friends(false);
		create(ann, null, 0);
		// The camera button opens the preview, tapping the preview takes the black test photo, and
		// the test waits until the picture preview area shows before sending.
		ann.current.findViewById(R.id.btn_camera).performClick();
		ann.current.findViewById(R.id.rl_camera_preview).performClick();
		ann.takePhoto(Color.BLACK);
		ann.until(() -> ann.current.findViewById(R.id.rl_preview_img).getVisibility() == View.VISIBLE);

		// The typed text becomes the picture's caption, so the sent item's value is an AROPicture
		// whose message holds it.
		send(ann, "Our view");
		ListView lv = ann.current.findViewById(R.id.lv_conversation);
		AROConversationAction sent = (AROConversationAction) chat(ann).getItem(0);
		assertEquals("Our view", ((AROPicture) sent.value).message.toString());
		View row = chat(ann).getView(0, null, lv);
		// The looper must run after the row is built so the picture's bundle is loaded and the
		// background image shown.
		ann.idle();
		assertEquals(View.VISIBLE, row.findViewById(R.id.backgroundImage).getVisibility());
		assertNotNull("the picture's bundle was loaded", binder(ann).getImageCache((AROPicture) sent.value));

		ann.tap(row.findViewById(R.id.backgroundImage));
		assertEquals(View.VISIBLE, ann.current.findViewById(R.id.rl_gallery).getVisibility());
		// Tapping the picture opens a full-size gallery; with one picture in the chat its subtitle
		// reads "1 of 1".
		assertEquals("1 of 1", ann.current.getActionBar().getSubtitle().toString());
		ViewPager viewer = ann.current.findViewById(R.id.vp_gallery);
		assertNotNull(((ImageView) viewer.getAdapter().instantiateItem(viewer, 0)).getDrawable());
		assertEquals("Our view", binder(bob).getConvMap(conv()).previewMessage.toString());
	}

	@Test
	public void typingShowsThreeDotsAndGoes() throws Exception {
		friends(false);
		create(ann, null, 0);
		AROid conv = conv();
		say(bob, conv, "Hi");
		// Bob's typing adds a "..." row after his message, and waiting until the count falls back
		// to 1 shows the row is taken away again without any further message.
		typeIn(bob, conv);
		assertEquals(2, chat(ann).getCount());
		assertEquals("...", said(ann, 1).toString());
		ann.until(() -> chat(ann).getCount() == 1);

		ann.type(R.id.edt_message, "typing");
		// Real time must pass, not only looper time, for any typing signal from Ann to have been
		// sent and come back; her chat must still hold only her one row.
		Thread.sleep(1500);
		ann.idle();
		assertEquals("Ann's own typing is not shown to her", 1, chat(ann).getCount());
	}

	@Test
	public void seenByOpensTheViewers() {
		friends(false);
		create(ann, null, 0);
		send(ann, "Seen?");
		AROid conv = conv();
		AROConversationAction mine = (AROConversationAction) chat(ann).getItem(0);
		// Bob marks Ann's message viewed at its own timestamp, which Ann's row must then show as
		// "Seen by Bob"; clicking that text opens the contributor dialog listing him.
		binder(bob).AROConversation_mergeViewedAction(conv.getNativeHandle(), mine.timestamp, LTGlobalVariable.gettingConversationActions);
		ann.idle();
		ListView lv = ann.current.findViewById(R.id.lv_conversation);
		TextView seen = chat(ann).getView(0, null, lv).findViewById(R.id.chat_seen);
		assertEquals("Seen by Bob", seen.getText().toString());
		seen.performClick();
		LTContributorDialog viewers = (LTContributorDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bob Lee", ((TextView) viewers.findViewById(R.id.seen_name)).getText().toString());

		say(bob, conv, "Yes");
		long his = ((AROConversationAction) chat(ann).getItem(1)).timestamp;
		// Because Ann's chat is still open when Bob replies, her viewed time in Bob's copy must
		// equal the timestamp of his reply.
		assertEquals("Ann's open chat marked it seen", his, binder(bob).getConvMap(conv).contributorMap.get(binder(ann).getUserId()).viewedTime);
	}

	@Test
	public void clearHidesTheConversationUntilANewMessage() {
		friends(false);
		create(ann, null, 0);
		send(ann, "Hi");
		AROid conv = conv();
		ann.pressBack();
		// A long press on the row shows its options; Clear and then the dialog's confirm button
		// empty Ann's list.
		press(ann, 0).findViewById(R.id.tv_clear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_update).performClick();
		ann.idle();
		assertEquals(0, binder(ann).getConversationSize());

		say(bob, conv, "Back again");
		// A new message from Bob brings the cleared conversation back, and opening it shows only
		// that message, not the history cleared earlier.
		assertEquals("Back again", ((TextView) row(ann, 0).findViewById(R.id.tv_preview)).getText().toString());
		open(ann, 0);
		assertEquals(1, chat(ann).getCount());
	}

	@Test
	public void leaveAGroup() {
		friends(true);
		create(ann, null, 0, 1);
		send(ann, "Bye all");
		AROid conv = conv();
		ann.pressBack();
		View row = press(ann, 0);
		// The leave option is checked only for this group of three; Ann leaves through the same
		// confirm dialog used for clear.
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_leave).getVisibility());
		row.findViewById(R.id.tv_leave).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_update).performClick();
		ann.idle();
		// After leaving, the row's preview begins with "You left at " and its date is hidden,
		// while Bob's copy marks Ann not visible and Ann's chat disables the message box.
		assertTrue(((TextView) row(ann, 0).findViewById(R.id.tv_preview)).getText().toString().startsWith("You left at "));
		assertEquals(View.GONE, row(ann, 0).findViewById(R.id.tv_date).getVisibility());
		assertFalse("Bob sees Ann gone", binder(bob).getConvMap(conv).contributorMap.get(binder(ann).getUserId()).visible);
		open(ann, 0);
		assertFalse(ann.current.findViewById(R.id.edt_message).isEnabled());
	}

	@Test
	public void contributorsScreenMarksWhoLeftAndOpensTheCard() {
		friends(true);
		create(ann, null, 0, 1);
		send(ann, "Hi");
		AROid conv = conv();
		AROConversationListAction catsView = binder(cat).getConvMap(conv);
		// Cat hides herself from the group through her own binder, giving her contributor entry's
		// sync id and hash, which Ann's contributor screen must then show as left.
		binder(cat).AROConversation_hideContributor(conv.getNativeHandle(), catsView.contributorMap.get(binder(cat).getUserId()).syncId,
				catsView.contributorMap.get(binder(cat).getUserId()).hash, LTGlobalVariable.gettingConversationActions);
		ann.idle();
		shadowOf(ann.current).clickMenuItem(R.id.check_contributor);
		ann.until(() -> ann.current instanceof LTConversationContributorActivity && ann.current.findViewById(R.id.conv_cont_lv) != null);
		ListView people = ann.current.findViewById(R.id.conv_cont_lv);
		// The adapter holds four rows, and Cat's row is looked for only at positions 1 and 2; the
		// test needs it there, as left stays null otherwise.
		assertEquals(4, people.getAdapter().getCount());
		View left = null;
		for (int i = 1; i <= 2; i++) {
			View row = people.getAdapter().getView(i, null, people);
			if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals("Cat Lee"))
				left = row;
		}
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.left), ((TextView) left.findViewById(R.id.tv_work)).getText().toString());
		// A long press stores the pressed row in the activity's selectedListItem, and a touch
		// scroll reported through the hidden AbsListView method reportScrollStateChange must clear
		// it again.
		ann.longPress(left.findViewById(R.id.ll_contact));
		assertNotNull(ReflectionHelpers.getField(ann.current, "selectedListItem"));
		ReflectionHelpers.callInstanceMethod(AbsListView.class, people, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
		assertNull("a scroll closes the options", ReflectionHelpers.getField(ann.current, "selectedListItem"));
		// A plain tap on Cat's row opens her card dialog with her name.
		ann.tap(left.findViewById(R.id.ll_contact));
		assertEquals("Cat Lee", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void newMessageToastOnTheCreateScreenOpensTheConversation() {
		friends(true);
		create(ann, null, 0);
		AROid conv = conv();
		ann.pressBack();
		shadowOf(ann.current).clickMenuItem(R.id.create_conversation);
		ann.until(() -> ann.current instanceof LTConversationCreateActivity);
		// A message arriving while Ann is on the create screen shows a toast with a button instead
		// of opening anything; the button must open the chat of that conversation with the message
		// in it.
		say(bob, conv, "Are you there?");
		assertEquals("You recieved a new message.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_textview)).getText().toString());
		ShadowToast.getLatestToast().getView().findViewById(R.id.toast_button).performClick();
		ann.until(() -> ann.current instanceof LTConversationChatActivity && chat(ann) != null);
		assertEquals(conv, binder(ann).getConversation().objectId);
		assertEquals("Are you there?", said(ann, 0).toString());
	}

	@Test
	public void pushWhileNothingIsBoundBringsTheMessageAndANotification() {
		friends(false);
		create(ann, null, 0);
		AROid conv = conv();
		ann.pressBack();
		away(ann);
		// Ann's host is sent away and told connectivity is gone, so Bob's message must not reach
		// her binder live, which the zero lastUpdate confirms.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		ann.idle();
		say(bob, conv, "Wake up");
		assertEquals(0, binder(ann).getConvMap(conv).lastUpdate);

		// The last push sent out is delivered to GcmBroadcastReceiver; the started services are
		// then searched for the intent with the GCM receive action, since other services may have
		// been started first.
		RuntimeEnvironment.getApplication().sendBroadcast(Conversations.lastPush().setClass(RuntimeEnvironment.getApplication(), GcmBroadcastReceiver.class));
		ann.idle();
		Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!"com.google.android.c2dm.intent.RECEIVE".equals(delivered.getAction()))
			delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Handing that intent to the service must bring in Bob's message and post notification 1,
		// whose text, sound resource and tap target are checked next.
		ann.service.onStartCommand(delivered, 0, 1);
		// The service's 3-minute idle timer would otherwise reach the engine runs of later tests.
		ReflectionHelpers.<java.util.Timer>getField(ann.service, "timer").cancel();
		ann.idle();
		assertEquals("Wake up", binder(ann).getConvMap(conv).previewMessage.toString());
		Notification note = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("New message from Bob Lee", shadowOf(note).getContentText().toString());
		assertEquals("android.resource://com.calsalio.locktalk/" + R.raw.push_notification, note.sound.toString());
		Intent tapped = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(LTConversationActivity.class.getName(), tapped.getComponent().getClassName());

		// Starting the intent saved in the notification must open the conversation list showing
		// Bob's message as the first row's preview.
		ann.launch(tapped);
		assertEquals("Wake up", ((TextView) row(ann, 0).findViewById(R.id.tv_preview)).getText().toString());
	}
}
