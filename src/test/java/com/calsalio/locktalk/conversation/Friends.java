package com.calsalio.locktalk.conversation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Setup and gestures shared by the conversation tests. Users are signed up through the screens,
 * each on a device of their own (a LockTalkHost), and made friends through their services as the
 * contacts screens do. A device not in use is put away (its screen stopped): it then binds nothing
 * and hears no broadcast of the others, and its user acts through its service, as its screens
 * would. Only the device made last uses its screens: Robolectric hands every bindService the
 * binder of the last LockTalkHost made.
 */
class Friends {

	/** Signs up "<first> Lee" from the start on a new device; ends on the conversation list. */
	static LockTalkHost signUp(String first) {
		RuntimeEnvironment.getApplication().getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		LockTalkHost host = new LockTalkHost();
		host.start().findViewById(R.id.signup).performClick();
		Activity form = host.follow();
		type(form, R.id.edt_firstname, first);
		type(form, R.id.edt_lastname, "Lee");
		type(form, R.id.edt_email, first.toLowerCase() + "@example.com");
		type(form, R.id.edt_password, "secret1");
		type(form, R.id.edt_repassword, "secret1");
		form.findViewById(R.id.tv_comfirm).performClick();
		until(host, () -> host.current instanceof LTConversationActivity);
		return host;
	}

	/** Logs "<first> Lee" in from the start on a new device; ends on the conversation list, loaded. */
	static LockTalkHost logIn(String first) {
		RuntimeEnvironment.getApplication().getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		LockTalkHost host = new LockTalkHost();
		Activity login = host.start();
		type(login, R.id.email, first.toLowerCase() + "@example.com");
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.signin).performClick();
		until(host, () -> host.current instanceof LTConversationActivity && binder(host).getRequestCounter() == 0);
		return host;
	}

	/** Every user given sends each later one a friend request, which that one accepts. */
	static void befriend(LockTalkHost... hosts) {
		for (int i = 0; i + 1 < hosts.length; i++) {
			for (int j = i + 1; j < hosts.length; j++) {
				LTService.LTServiceBinder from = binder(hosts[i]), to = binder(hosts[j]);
				from.ARONetworkFeed_friendRequest(from.getFeedId().getNativeHandle(), to.getUserId().getNativeHandle(), "", 20L);
				hosts[i].idle();
				to.ARONetworkFeed_friendRespond(to.getFeedId().getNativeHandle(), "", true, to.getPendingByUserId(from.getUserId()).syncId,
						to.getPendingByUserId(from.getUserId()).hash, 20L);
				until(hosts[i], () -> from.checkFriendsMap(to.getUserId()) && from.getRequestCounter() == 0 && to.getRequestCounter() == 0);
			}
		}
	}

	static LTService.LTServiceBinder binder(LockTalkHost host) {
		return ((AROFragmentActivity) host.current).binder;
	}

	/** The device's screen goes to the background: stopped, so nothing of it is bound. */
	static void away(LockTalkHost host) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.current);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(host.current);
		host.idle();
	}

	/** The user of that device sends texts, as its chat screen does. */
	static void say(LockTalkHost host, AROid conv, String... texts) {
		LTService.LTServiceBinder b = binder(host);
		for (String text : texts)
			b.AROConversation_mergeMessageFromText(conv.getNativeHandle(), b.getConvMap(conv).aes256key, AROUtil.encodeStringToUTF(text),
					b.getFirstNameForUser(b.getUserId()) + " Lee", 31L);
		host.idle();
	}

	/** The user of that device types in the conversation, as its chat screen reports it. */
	static void typeIn(LockTalkHost host, AROid conv) {
		binder(host).AROConversation_notifyTypingInConversation(conv.getNativeHandle());
		host.idle();
	}

	/** From the list: the create menu, a tap on each friend row given (a label for a group), the create menu again; ends in the chat. */
	static void create(LockTalkHost host, String label, int... rows) {
		shadowOf(host.current).clickMenuItem(R.id.create_conversation);
		until(host, () -> host.current instanceof LTConversationCreateActivity && host.current.findViewById(R.id.contacts_lv) != null);
		ListView friends = host.current.findViewById(R.id.contacts_lv);
		for (int row : rows)
			friends.performItemClick(null, row, 0);
		if (label != null)
			type(host.current, R.id.edt_group_name, label);
		shadowOf(host.current).clickMenuItem(R.id.create_conversation);
		until(host, () -> host.current instanceof LTConversationChatActivity && chat(host) != null);
	}

	/** Row i of the conversation list (the help row is row 0 of the adapter), as drawn. */
	static View row(LockTalkHost host, int i) {
		LTConversationListFragmentAdapter rows = ((LTConversationActivity) host.current).fragment.convListAdapter;
		return rows.getView(i + rows.conversationTutorial, null, ((LTConversationActivity) host.current).fragment.lv_convList);
	}

	/** Taps row i of the conversation list; ends in its chat. */
	static void open(LockTalkHost host, int i) {
		tap(row(host, i).findViewById(R.id.ll_conv));
		until(host, () -> host.current instanceof LTConversationChatActivity && chat(host) != null);
	}

	/** Holds row i of the conversation list until its options show. */
	static View press(LockTalkHost host, int i) {
		View row = row(host, i);
		View conv = row.findViewById(R.id.ll_conv);
		conv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		conv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		return row;
	}

	/** In the chat: types the text and taps send. */
	static void send(LockTalkHost host, CharSequence text) {
		type(host.current, R.id.edt_message, text);
		host.current.findViewById(R.id.btn_send).performClick();
		host.idle();
	}

	/** The chat's rows, as its list holds them (null before the chat is shown). */
	static ListAdapter chat(LockTalkHost host) {
		ListView lv = host.current.findViewById(R.id.lv_conversation);
		return lv == null ? null : lv.getAdapter();
	}

	/** What row i of the chat says. */
	static CharSequence said(LockTalkHost host, int i) {
		ListView lv = host.current.findViewById(R.id.lv_conversation);
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.conv_message)).getText();
	}

	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Follows the device until the condition holds (engine threads and HTTP calls included), for at most 10 s. */
	static void until(LockTalkHost host, BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); host.follow())
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out on " + host.current.getClass().getSimpleName());
	}

	static void type(Activity a, int id, CharSequence text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
