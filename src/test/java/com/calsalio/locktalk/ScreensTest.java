/*
 * Opens each screen with the same taps a user would make from the launcher, and checks that the
 * expected activity class comes up with its key views of the right type. present checks only that
 * a view with the id exists and is an instance of the type. shown also requires isShown, so fields
 * that may be hidden when the screen first opens are checked with present. Every test starts after
 * Engine.reset and uses the host field, which chat() replaces with a host that Friends.signUp
 * returns.
 */
package com.calsalio.locktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.calsalio.locktalk.contacts.LTContactsActivity;
import com.calsalio.locktalk.conversation.Friends;
import com.calsalio.locktalk.conversation.LTConversationActivity;
import com.calsalio.locktalk.conversation.chat.LTConversationChatActivity;
import com.calsalio.locktalk.conversation.contributors.LTConversationContributorActivity;
import com.calsalio.locktalk.conversation.create.LTConversationCreateActivity;
import com.calsalio.locktalk.login.LTLoginActivity;
import com.calsalio.locktalk.login.LTSignUpActivity;
import com.calsalio.locktalk.profile.LTEulaActivity;
import com.calsalio.locktalk.profile.LTProfileActivity;
import com.calsalio.locktalk.profile.settings.LTSettingsActivity;
import com.calsalio.standin.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen, opened the way the app opens it, reaches its first screen with its views in place. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Not final, because chat() replaces it with the host returned for Ann.
	 */
	private LockTalkHost host = new LockTalkHost();

	@Before
	public void emptyServers() {
		Engine.reset();
	}

	@Test
	public void login() {
		Activity login = host.start();
		assertEquals(LTLoginActivity.class, login.getClass());
		// After Engine.reset the launcher lands on the login screen.
		shown(login, R.id.email, EditText.class);
		shown(login, R.id.password, EditText.class);
		shown(login, R.id.signin, TextView.class);
		shown(login, R.id.signup, TextView.class);
	}

	@Test
	public void signUp() {
		// follow returns the activity that the tap on sign-up started.
		host.start().findViewById(R.id.signup).performClick();
		Activity form = host.follow();
		assertEquals(LTSignUpActivity.class, form.getClass());
		shown(form, R.id.iv_profile_picture, ImageView.class);
		shown(form, R.id.tv_picture_caption, TextView.class);
		// These fields are checked with present only, so the test passes whether or not they are
		// visible when the form first opens.
		for (int id : new int[] {R.id.edt_firstname, R.id.edt_lastname, R.id.edt_email, R.id.edt_password, R.id.edt_repassword, R.id.edt_work, R.id.edt_title, R.id.edt_phone})
			present(form, id, EditText.class);
		shown(form, R.id.tv_comfirm, TextView.class);
	}

	@Test
	public void conversation() {
		Activity conversations = signedUp().current;
		assertEquals(LTConversationActivity.class, conversations.getClass());
		present(conversations, R.id.drawer_layout, DrawerLayout.class);
		// The drawer holds three entries; the other tests open items 0, 1 and 2 as profile,
		// contacts and search.
		assertEquals(3, ((ListView) present(conversations, R.id.left_drawer, ListView.class)).getAdapter().getCount());
		// The content frame must be shown and must already hold at least one child view.
		assertTrue(((RelativeLayout) shown(conversations, R.id.content_frame, RelativeLayout.class)).getChildCount() > 0);
	}

	@Test
	public void profile() {
		Activity profile = signedUp().drawer(0);
		assertEquals(LTProfileActivity.class, profile.getClass());
		present(profile, R.id.rl_status_bar, RelativeLayout.class);
		shown(profile, R.id.iv_image, ImageView.class);
		for (int id : new int[] {R.id.tv_first_name, R.id.tv_email, R.id.tv_pin, R.id.tv_settings, R.id.tv_privacy, R.id.tv_chg_pass, R.id.tv_logout})
			shown(profile, id, TextView.class);
		for (int id : new int[] {R.id.edt_work, R.id.edt_title, R.id.edt_phone})
			present(profile, id, EditText.class);
	}

	@Test
	public void settings() {
		signedUp().drawer(0).findViewById(R.id.tv_settings).performClick();
		Activity settings = host.follow();
		assertEquals(LTSettingsActivity.class, settings.getClass());
		shown(settings, R.id.push_notification_toggle, Switch.class);
	}

	@Test
	public void eula() {
		signedUp().drawer(0).findViewById(R.id.tv_privacy).performClick();
		Activity eula = host.follow();
		assertEquals(LTEulaActivity.class, eula.getClass());
		shown(eula, R.id.signup_eula_webview, WebView.class);
	}

	@Test
	public void contacts() {
		Activity contacts = signedUp().drawer(1);
		assertEquals(LTContactsActivity.class, contacts.getClass());
		// The contacts list is the app's own LTOverScrollListView, not a plain ListView.
		present(contacts, R.id.contacts_lv, LTOverScrollListView.class);
		shown(contacts, R.id.edt_filter, EditText.class);
	}

	@Test
	public void conversationCreate() {
		// Creating a conversation is done through a menu item on the conversation screen.
		shadowOf(signedUp().current).clickMenuItem(R.id.create_conversation);
		Activity create = host.follow();
		assertEquals(LTConversationCreateActivity.class, create.getClass());
		present(create, R.id.contacts_lv, LTOverScrollListView.class);
		shown(create, R.id.edt_search, EditText.class);
		shown(create, R.id.fl_added, LTFlowLayout.class);
	}

	@Test
	public void conversationChat() {
		Activity chat = chat();
		assertEquals(LTConversationChatActivity.class, chat.getClass());
		shown(chat, R.id.lv_conversation, ListView.class);
		shown(chat, R.id.edt_message, EditText.class);
		present(chat, R.id.btn_send, ImageView.class);
		shown(chat, R.id.btn_camera, ImageButton.class);
		shown(chat, R.id.iv_emoticons_btn, ImageView.class);
	}

	@Test
	public void conversationContributor() {
		Activity chat = chat();
		shadowOf(chat).clickMenuItem(R.id.check_contributor);
		// Instead of follow, this waits until the host's current activity has the contributor list
		// view.
		Activity people = host.until(() -> host.current.findViewById(R.id.conv_cont_lv) != null);
		assertEquals(LTConversationContributorActivity.class, people.getClass());
		// The list must hold at least two entries, one for each of the two friends in the
		// conversation.
		assertTrue(((ListView) shown(people, R.id.conv_cont_lv, ListView.class)).getAdapter().getCount() >= 2);
	}

	@Test
	public void emojiKeyboardOpensWithFiveTabs() {
		chat().findViewById(R.id.iv_emoticons_btn).performClick();
		host.idle();
		// The emoji keyboard is a PopupWindow, not an activity, so it is taken from the
		// application's shadow.
		PopupWindow keyboard = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(keyboard.isShowing());
		// Robolectric's TabHost keeps the added tabs as specs, by tag (the tab's drawable name).
		TabHost tabs = (TabHost) keyboard.getContentView().findViewById(android.R.id.tabhost);
		// Every tab must have a spec tagged with the full resource name of its selector drawable.
		for (int tab : new int[] {R.drawable.emoji_smile_selector, R.drawable.emoji_flower_selector, R.drawable.emoji_bell_selector, R.drawable.emoji_car_selector, R.drawable.emoji_questionmark_selector})
			assertNotNull(shadowOf(tabs).getSpecByTag(host.app.getResources().getResourceName(tab)));
		// The pager's adapter has one page for each of the five tabs.
		assertEquals(5, ((ViewPager) keyboard.getContentView().findViewById(R.id.emoticons_pager)).getAdapter().getCount());
	}

	/**
	 * Bob signs up on a device of his own, which then goes to the background; Ann signs up on this
	 * one, they become friends (as the contacts screens make them), and she starts their
	 * conversation from the create screen. Ends in the chat.
	 */
	private Activity chat() {
		LockTalkHost bob = Friends.away(Friends.signUp("Bob"));
		host = Friends.signUp("Ann");
		Friends.befriend(host, bob);
		Friends.create(host, null, 0);
		return host.current;
	}

	/** Signs Ann up from the app's start; the host ends on the conversation screen. */
	private LockTalkHost signedUp() {
		host.signUp("Ann", "Lee", "ann@example.com", "secret1");
		return host;
	}

	/**
	 * The failure message names the id's resource entry, so it shows which view was wrong. A view
	 * that is not found fails here as not being an instance of the type.
	 */
	private static View present(Activity a, int id, Class<? extends View> type) {
		View v = a.findViewById(id);
		assertTrue(a.getResources().getResourceEntryName(id) + " is a " + type.getSimpleName(), type.isInstance(v));
		return v;
	}

	private static View shown(Activity a, int id, Class<? extends View> type) {
		View v = present(a, id, type);
		// isShown is false when the view or any of its ancestors is not visible, or when the view
		// is not attached to a window.
		assertTrue(a.getResources().getResourceEntryName(id) + " is shown", v.isShown());
		return v;
	}
}
