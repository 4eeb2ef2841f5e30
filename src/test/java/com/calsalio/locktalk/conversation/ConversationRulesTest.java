/*
 * States the rules the conversation tests lean on, each checked on its own: when loading counts as
 * finished, how the list is ordered, where typing rows go in a chat, and how the picture cache
 * counts its size. The first three drive Ann's screens against other users acting through their
 * binders after a reset Engine; logIn builds a fresh Ann host, so data made earlier on another of
 * her devices must be fetched from the engine. The cache test uses AROImageCache alone, without
 * any screen.
 */
package com.calsalio.locktalk.conversation;

import static com.calsalio.locktalk.conversation.Friends.away;
import static com.calsalio.locktalk.conversation.Friends.befriend;
import static com.calsalio.locktalk.conversation.Friends.binder;
import static com.calsalio.locktalk.conversation.Friends.chat;
import static com.calsalio.locktalk.conversation.Friends.create;
import static com.calsalio.locktalk.conversation.Friends.logIn;
import static com.calsalio.locktalk.conversation.Friends.open;
import static com.calsalio.locktalk.conversation.Friends.row;
import static com.calsalio.locktalk.conversation.Friends.said;
import static com.calsalio.locktalk.conversation.Friends.say;
import static com.calsalio.locktalk.conversation.Friends.send;
import static com.calsalio.locktalk.conversation.Friends.signUp;
import static com.calsalio.locktalk.conversation.Friends.typeIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.calsalio.android.object.AROImageCache;
import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LockTalkHost;
import com.calsalio.locktalk.R;
import com.calsalio.standin.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Rules the conversation jobs rest on: loading is finished once every counted request has had its
 * last (or empty) answer; the list is ordered by latest message; a chat's messages go before the
 * typing rows, which are kept one per typist; the picture cache keeps what it is given within its
 * limit.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationRulesTest {

	@Before
	public void emptyServers() {
		// Runs before every test so no users or conversations carry over from an earlier test.
		Engine.reset();
	}

	@Test
	public void loginWithConversationsFinishesLoadingAndShowsThem() {
		LockTalkHost bob = away(signUp("Bob"));
		LockTalkHost first = signUp("Ann");
		befriend(first, bob);
		create(first, null, 0);
		send(first, "Mine");
		first.pressBack();
		away(first);
		// Bob makes a second conversation, its id 16 random bytes, through his binder, with both
		// user handles as peers and zeroed times, so Ann must learn of it only at her next login.
		byte[] theirs = new byte[16];
		new Random().nextBytes(theirs);
		ArrayList<byte[]> both = new ArrayList<byte[]>(Arrays.asList(binder(first).getUserId().getNativeHandle(), binder(bob).getUserId().getNativeHandle()));
		binder(bob).ARONetworkFeed_createConversationWithPeers(binder(bob).getFeedId().getNativeHandle(), theirs, both, new long[2], null, LTGlobalVariable.makingNewConversationList);
		bob.idle();
		say(bob, new AROid(theirs), "Theirs");

		LockTalkHost ann = logIn("Ann");
		// A request counter of 0 means every request counted during login has had its final
		// answer, and both conversations must then be listed with the newer one, "Theirs", on top.
		assertEquals(0, binder(ann).getRequestCounter());
		assertEquals(2, binder(ann).getConversationSize());
		assertEquals("Theirs", ((TextView) row(ann, 0).findViewById(R.id.tv_preview)).getText().toString());
		assertEquals("Mine", ((TextView) row(ann, 1).findViewById(R.id.tv_preview)).getText().toString());
	}

	@Test
	public void listIsOrderedByLatestMessage() {
		LockTalkHost bob = away(signUp("Bob")), cat = away(signUp("Cat")), ann = signUp("Ann");
		befriend(ann, bob, cat);
		create(ann, null, 0);
		AROid withBob = binder(ann).getConversation().objectId;
		ann.pressBack();
		create(ann, null, 1);
		AROid withCat = binder(ann).getConversation().objectId;
		ann.pressBack();

		// After "one" then "two" Cat's conversation is on top, and "three" must move Bob's back
		// above it, so order follows the latest message, not the order of creation.
		say(bob, withBob, "one");
		say(cat, withCat, "two");
		assertEquals("Cat Lee", name(ann, 0));
		assertEquals("Bob Lee", name(ann, 1));
		say(bob, withBob, "three");
		assertEquals("Bob Lee", name(ann, 0));
		assertEquals("Cat Lee", name(ann, 1));
	}

	@Test
	public void messagesGoBeforeTypingRowsAndEachTypistShows() {
		LockTalkHost bob = away(signUp("Bob")), cat = away(signUp("Cat")), other = signUp("Ann");
		befriend(other, bob, cat);
		create(other, null, 0, 1);
		AROid conv = binder(other).getConversation().objectId;
		String[] page = new String[50];
		for (int i = 0; i < 50; i++)
			page[i] = "m" + (i + 1);
		// Fifty messages fill exactly one page, so Ann's fresh login shows all of them before any
		// typing rows arrive.
		say(bob, conv, page);
		other.pressBack();
		away(other);

		LockTalkHost ann = logIn("Ann");
		open(ann, 0);
		typeIn(cat, conv);
		typeIn(bob, conv);
		// Fifty messages plus one typing row each for Cat and Bob make 52.
		assertEquals("a row for each typist", 52, chat(ann).getCount());
		say(bob, conv, "m51");
		// The new message m51 must go in at position 50, after the other messages and before the
		// typing row that follows it.
		assertEquals("m51", said(ann, 50).toString());
		assertEquals("...", said(ann, 51).toString());

		// Ann clears the conversation on her other device, Cat's typing row showing, a full page loaded.
		binder(other).AROConversation_mergeClearedAction(conv.getNativeHandle(), binder(other).getConvMap(conv).lastUpdateGlobal, LTGlobalVariable.gettingConversationActions);
		other.idle();
		say(bob, conv, "m52");
		assertEquals(1, chat(ann).getCount());
		assertEquals("m52", said(ann, 0).toString());
	}

	/** Rule: the picture cache counts only what it holds, so pictures put after a clear stay. */
	@Test
	public void pictureCacheKeepsWhatIsPutAfterAClear() {
		// The fraction is picked so that, taken of a quarter of the heap, it comes to 100000
		// bytes; each 100 by 100 ARGB_8888 bitmap takes 40000 bytes, so two fit and three do not.
		AROImageCache cache = new AROImageCache(100000f / (Runtime.getRuntime().maxMemory() / 4));
		AROPicture[] pics = new AROPicture[4];
		for (int i = 0; i < 4; i++) {
			pics[i] = new AROPicture(i, 0, 1, 1, null);
			cache.put(pics[i], Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
			// Clearing after the first two puts means the last two, 80000 bytes together, stay
			// only if the cleared pictures are no longer counted against the limit.
			if (i == 1)
				cache.clear();
		}
		assertNotNull(cache.get(pics[2]));
		assertNotNull(cache.get(pics[3]));
	}

	/**
	 * Reads the conversation name shown in row i of the host's conversation list.
	 */
	private static String name(LockTalkHost host, int i) {
		return ((TextView) row(host, i).findViewById(R.id.tv_conv_name)).getText().toString();
	}
}
