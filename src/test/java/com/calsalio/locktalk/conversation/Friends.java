/*
 * Test helpers that drive LockTalk users from sign-up to chatting, each call acting on the
 * LockTalkHost it is given. A user first gets a host that ends on its conversation list, then the
 * hosts are befriended pairwise, and idle devices are put away before another device is used.
 * Screen gestures work the views of host.current, and service actions go through binder, which
 * reads the service off that same screen. Each call therefore needs its host on the screen it
 * expects. Every gesture ends with idle or until, so its effects have run before the next call.
 */
package com.calsalio.locktalk.conversation;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalio.android.AROUtil;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.AROFragmentActivity;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LockTalkHost;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.conversation.chat.LTConversationChatActivity;
import com.calsalio.locktalk.conversation.create.LTConversationCreateActivity;
import com.calsalio.locktalk.service.LTService;

import androidx.test.platform.app.InstrumentationRegistry;

/**
 * Setup and gestures shared by the conversation tests. Users are signed up through the screens,
 * each on a device of their own (a LockTalkHost), and made friends through their services as the
 * contacts screens do. A device not in use is put away (its screen stopped): it then binds nothing
 * and hears no broadcast of the others, and its user acts through its service, as its screens
 * would. Only the device made last uses its screens: Robolectric hands every bindService the
 * binder of the last LockTalkHost made.
 */
public class Friends {

	/** Signs up "<first> Lee" from the start on a new device; ends on the conversation list. */
	public static LockTalkHost signUp(String first) {
		LockTalkHost host = LockTalkHost.otherDevice();
		host.signUp(first, "Lee", first.toLowerCase() + "@example.com", "secret1");
		// Returning only once the conversation list is current lets later helpers read
		// host.current as that screen.
		host.until(() -> host.current instanceof LTConversationActivity);
		return host;
	}

	/** Logs "<first> Lee" in from the start on a new device; ends on the conversation list, loaded. */
	static LockTalkHost logIn(String first) {
		LockTalkHost host = LockTalkHost.otherDevice();
		host.start();
		host.logIn(first.toLowerCase() + "@example.com", "secret1");
		// The && stops binder from being read before the list screen is current. A request counter
		// of 0 on its binder means no request is outstanding, which is what makes the list count
		// as loaded.
		host.until(() -> host.current instanceof LTConversationActivity && binder(host).getRequestCounter() == 0);
		return host;
	}

	/** Every user given sends each later one a friend request, which that one accepts. */
	public static void befriend(LockTalkHost... hosts) {
		// Each pair is linked once, earlier host to later. For hosts A, B, C that is A to B, A to
		// C, then B to C. With fewer than two hosts nothing happens.
		for (int i = 0; i + 1 < hosts.length; i++) {
			for (int j = i + 1; j < hosts.length; j++) {
				LTService.LTServiceBinder from = binder(hosts[i]), to = binder(hosts[j]);
				// The request goes out from the sender's own feed to the recipient's user id, with
				// an empty message.
				from.ARONetworkFeed_friendRequest(from.getFeedId().getNativeHandle(), to.getUserId().getNativeHandle(), "", LTGlobalVariable.newFriendActions);
				// Pending work after the request runs here, before the recipient looks up that
				// pending request by the sender's user id.
				hosts[i].idle();
				// The syncId and hash of the pending entry say which request is accepted.
				to.ARONetworkFeed_friendRespond(to.getFeedId().getNativeHandle(), "", true, to.getPendingByUserId(from.getUserId()).syncId,
						to.getPendingByUserId(from.getUserId()).hash, LTGlobalVariable.newFriendActions);
				// The loop waits until the sender sees the friend and both binders have no request
				// outstanding, so the next pair starts from a settled state.
				hosts[i].until(() -> from.checkFriendsMap(to.getUserId()) && from.getRequestCounter() == 0 && to.getRequestCounter() == 0);
			}
		}
	}

	/**
	 * host.current must be an AROFragmentActivity, or the cast throws ClassCastException.
	 */
	static LTService.LTServiceBinder binder(LockTalkHost host) {
		return ((AROFragmentActivity) host.current).binder;
	}

	/** The device's screen goes to the background: stopped, so nothing of it is bound. */
	public static LockTalkHost away(LockTalkHost host) {
		// Pause comes before stop, the order an activity leaves the foreground in; idle then runs
		// what the stop posts.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.current);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(host.current);
		host.idle();
		return host;
	}

	/** The user of that device sends texts, as its chat screen does. */
	static void say(LockTalkHost host, AROid conv, String... texts) {
		LTService.LTServiceBinder b = binder(host);
		for (String text : texts)
			b.AROConversation_mergeMessageFromText(conv.getNativeHandle(), b.getConvMap(conv).aes256key, AROUtil.encodeStringToUTF(text),
					b.getFirstNameForUser(b.getUserId()) + " Lee", LTGlobalVariable.gettingConversationActions);
		// One idle after all texts, not one after each.
		host.idle();
	}

	/** The user of that device types in the conversation, as its chat screen reports it. */
	static void typeIn(LockTalkHost host, AROid conv) {
		binder(host).AROConversation_notifyTypingInConversation(conv.getNativeHandle());
		host.idle();
	}

	/** From the list: the create menu, a tap on each friend row given (a label for a group), the create menu again; ends in the chat. */
	public static void create(LockTalkHost host, String label, int... rows) {
		// The same menu id opens the create screen here and, below, confirms the new conversation.
		shadowOf(host.current).clickMenuItem(R.id.create_conversation);
		// The wait covers both the screen and its contacts list, since the list is read next.
		host.until(() -> host.current instanceof LTConversationCreateActivity && host.current.findViewById(R.id.contacts_lv) != null);
		ListView friends = host.current.findViewById(R.id.contacts_lv);
		// Rows are adapter positions, clicked with no view and id 0.
		for (int row : rows)
			friends.performItemClick(null, row, 0);
		// A null label creates without naming, as for a one-to-one chat.
		if (label != null)
			host.type(R.id.edt_group_name, label);
		shadowOf(host.current).clickMenuItem(R.id.create_conversation);
		// chat(host) is non-null only once the chat's list view exists.
		host.until(() -> host.current instanceof LTConversationChatActivity && chat(host) != null);
	}

	/** Row i of the conversation list (the help row is row 0 of the adapter), as drawn. */
	static View row(LockTalkHost host, int i) {
		LTConversationListFragmentAdapter rows = ((LTConversationActivity) host.current).fragment.convListAdapter;
		// Row i is shifted by conversationTutorial. If that is 1, row 0 is adapter position 1; if
		// it is 0, there is no shift. A null convertView makes the adapter build a fresh view on
		// each call.
		return rows.getView(i + rows.conversationTutorial, null, ((LTConversationActivity) host.current).fragment.lv_convList);
	}

	/** Taps row i of the conversation list; ends in its chat. */
	static void open(LockTalkHost host, int i) {
		host.tap(row(host, i).findViewById(R.id.ll_conv));
		host.until(() -> host.current instanceof LTConversationChatActivity && chat(host) != null);
	}

	/** Holds row i of the conversation list until its options show. */
	static View press(LockTalkHost host, int i) {
		View row = row(host, i);
		// The row is returned so the caller can look at it after the long press.
		host.longPress(row.findViewById(R.id.ll_conv));
		return row;
	}

	/** In the chat: types the text and taps send. */
	static void send(LockTalkHost host, CharSequence text) {
		host.type(R.id.edt_message, text);
		host.current.findViewById(R.id.btn_send).performClick();
		host.idle();
	}

	/** The chat's rows, as its list holds them (null before the chat is shown). */
	static ListAdapter chat(LockTalkHost host) {
		ListView lv = host.current.findViewById(R.id.lv_conversation);
		// This gives null whenever the current screen has no lv_conversation, which until relies
		// on.
		return lv == null ? null : lv.getAdapter();
	}

	/** What row i of the chat says. */
	static CharSequence said(LockTalkHost host, int i) {
		ListView lv = host.current.findViewById(R.id.lv_conversation);
		// The current screen must hold the chat list, or lv is null and this throws. i is an
		// adapter position.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.conv_message)).getText();
	}
}
