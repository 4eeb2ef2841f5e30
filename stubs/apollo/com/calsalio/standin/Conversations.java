/*
 * Stand-in for the conversation part of libApollo and of the sync server behind it: conversations
 * (listed in their creator's feed) with an AES-256 key, contributors and actions. Messages are kept
 * encrypted with the conversation's key (javax.crypto) and handed out as "asmsg"; views ("avst"),
 * clears ("aclr"), leaves and typing ("atyp", never kept) go live to the contributors' runs that
 * listen and are connected. A message also queues a GCM push ("blk" + "alert") to the devices of the
 * other contributors; a "blk" block turns back into live events through AROUtil_processRawPayload.
 */
package com.calsalio.standin;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Intent;

import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;
import com.calsalio.android.service.AROService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Conversations {
	/** First byte of a message's clear bytes: what follows is UTF-8 text, or a picture as JSON. */
	static final byte TEXT = 0, PICTURE = 1;

	static class Conversation {
		AROid id;
		byte[] key;
		String label;
		Store.Account creator;
		long ts;
		int hash;
		final List<Contributor> contributors = new ArrayList<Contributor>();
		final List<Action> actions = new ArrayList<Action>();
	}

	static class Contributor {
		Store.Account account;
		long ts;
		int hash;
		boolean visible;
	}

	static class Action {
		String tag;
		long ts;
		int hash;
		Store.Account author;
		byte[] iv, data;
	}

	final Map<AROid, Conversation> all = new LinkedHashMap<AROid, Conversation>();
	/** GCM messages sent to devices, oldest first: {token, blk, alert}. */
	final List<String[]> pushes = new ArrayList<String[]>();

	private static Conversation find(byte[] id) {
		return Engine.store.conversations.all.get(new AROid(id.clone()));
	}

	private static Contributor contributor(Conversation c, Store.Account a) {
		for (Contributor k : c.contributors)
			if (k.account == a)
				return k;
		return null;
	}

	/** The tag a run hears an object's live events on: the caller's own, or the one the run gave the object while connected. */
	private static Long tag(Session s, Session caller, long tag, Map<AROid, Long> tags, AROid object) {
		return s == caller ? Long.valueOf(tag) : s.level > 0 ? tags.get(object) : null;
	}

	// ---- events ----------------------------------------------------------------------------

	private static void list(Session s, Conversation c, long tag, byte flags) {
		Events.post(s, "newConversationListAction", from(long.class, c.ts), from(int.class, c.hash), from(AROid.class, c.id),
				from(AROid.class, c.creator.id), from(byte[].class, c.key.clone()), from(String.class, c.label), from(boolean.class, true),
				from(AROid.class, c.creator.feed), from(long.class, tag), from(byte.class, flags));
	}

	private static void contributor(Session s, Conversation c, Contributor k, long tag, byte flags) {
		Events.post(s, "newConversationContributorAction", from(long.class, k.ts), from(int.class, k.hash), from(AROid.class, k.account.id),
				from(boolean.class, k.visible), from(AROid.class, c.id), from(long.class, tag), from(byte.class, flags));
	}

	private static void action(Session s, AROid conv, String actionTag, long ts, int hash, AROid author, byte[] iv, Object value, long tag, byte flags) {
		Events.post(s, "newConversationAction", from(String.class, actionTag), from(long.class, ts), from(int.class, hash), from(AROid.class, conv),
				from(AROid.class, author), from(byte[].class, iv), from(Object.class, value), from(AROid.class, conv), from(long.class, tag),
				from(byte.class, flags));
	}

	private static void action(Session s, Conversation c, Action a, long tag, byte flags) {
		action(s, c.id, a.tag, a.ts, a.hash, a.author.id, a.iv == null ? null : a.iv.clone(), a.data == null ? null : a.data.clone(), tag, flags);
	}

	private static void none(Session s, AROid conv, long tag) {
		Events.post(s, "newConversationAction", from(AROid.class, conv), from(long.class, tag), from(byte.class, Events.EMPTY));
	}

	/** A kept action to every run that listens to the conversation (only the author's runs when mine is true). */
	private static void live(Session caller, Conversation c, Action a, long tag, boolean mine) {
		for (Session s : Engine.sessions) {
			Long t = tag(s, caller, tag, s.networkTags, c.id);
			if (t != null && (!mine || s.user == a.author))
				action(s, c, a, t, Events.LIVE);
		}
	}

	// ---- lists and creation ----------------------------------------------------------------

	/** ARONetworkFeed_enumerateConversationListActions: the conversations the feed's owner made that the caller is in. */
	static void lists(AROService service, byte[] feed, long tag) {
		synchronized (Engine.class) {
			Session s = Engine.session(service);
			if (s == null)
				return;
			AROid owner = new AROid(feed.clone());
			List<Conversation> list = new ArrayList<Conversation>();
			for (Conversation c : Engine.store.conversations.all.values())
				if (c.creator.feed.equals(owner) && contributor(c, s.user) != null)
					list.add(c);
			for (int i = 0; i < list.size(); i++)
				list(s, list.get(i), tag, Events.flags(i, list.size()));
			if (list.isEmpty())
				Events.conversationListEmpty(s, owner, tag);
		}
	}

	/**
	 * ARONetworkFeed_createConversationWithPeers: a new conversation in the creator's feed with a
	 * fresh AES-256 key (the peers' public keys would wrap it; the stand-in hands it out as it is).
	 * The caller hears it on its tag; the contributors' other runs on the tag they gave the feed.
	 */
	static void create(AROService service, byte[] feed, byte[] id, ArrayList<byte[]> peers, String label, long tag) {
		synchronized (Engine.class) {
			Store store = Engine.store;
			Store.Account creator = store.byFeed(new AROid(feed.clone()));
			if (creator == null)
				return;
			Conversation c = new Conversation();
			c.id = new AROid(id.clone());
			c.key = store.bytes(32);
			c.label = label;
			c.creator = creator;
			c.ts = store.now();
			c.hash = store.random.nextInt();
			for (byte[] peer : peers) {
				Store.Account a = store.account(new AROid(peer.clone()));
				if (a != null && contributor(c, a) == null) {
					Contributor k = new Contributor();
					k.account = a;
					k.ts = store.now();
					k.hash = store.random.nextInt();
					k.visible = true;
					c.contributors.add(k);
				}
			}
			store.conversations.all.put(c.id, c);
			Session caller = Engine.session(service);
			for (Session s : Engine.sessions) {
				Long t = tag(s, caller, tag, s.conversationTags, creator.feed);
				if (t != null && contributor(c, s.user) != null)
					list(s, c, t, Events.LIVE);
			}
		}
	}

	// ---- contributors ----------------------------------------------------------------------

	static void contributors(AROService service, byte[] conv, long tag) {
		synchronized (Engine.class) {
			Session s = Engine.session(service);
			Conversation c = find(conv);
			if (s == null)
				return;
			int n = c == null ? 0 : c.contributors.size();
			for (int i = 0; i < n; i++)
				contributor(s, c, c.contributors.get(i), tag, Events.flags(i, n));
			if (n == 0)
				Events.post(s, "newConversationContributorAction", from(AROid.class, new AROid(conv.clone())), from(long.class, tag),
						from(byte.class, Events.EMPTY));
		}
	}

	/** AROConversation_hideContributor: that contributor leaves; syncId becomes the time left. */
	static void hide(AROService service, byte[] conv, long ts, int hash, long tag) {
		synchronized (Engine.class) {
			Conversation c = find(conv);
			Session caller = Engine.session(service);
			for (Contributor k : c == null ? new ArrayList<Contributor>() : c.contributors) {
				if (k.ts == ts && k.hash == hash) {
					k.visible = false;
					k.ts = Engine.store.now();
					k.hash = Engine.store.random.nextInt();
					for (Session s : Engine.sessions) {
						Long t = tag(s, caller, tag, s.networkTags, c.id);
						if (t != null)
							contributor(s, c, k, t, Events.LIVE);
					}
					return;
				}
			}
		}
	}

	// ---- searches and counts ---------------------------------------------------------------

	/** AROConversation_reverseSearchForActionTagForContributor: the contributor's latest action with that tag. */
	static void reverseSearch(AROService service, byte[] conv, String actionTag, byte[] user, long tag) {
		synchronized (Engine.class) {
			Session s = Engine.session(service);
			Conversation c = find(conv);
			if (s == null)
				return;
			Store.Account author = Engine.store.account(new AROid(user.clone()));
			for (int i = c == null ? -1 : c.actions.size() - 1; i >= 0; i--) {
				Action a = c.actions.get(i);
				if (a.tag.equals(actionTag) && a.author == author) {
					action(s, c, a, tag, Events.LAST);
					return;
				}
			}
			none(s, new AROid(conv.clone()), tag);
		}
	}

	/** The counts come back as one "a#u" action carrying the count in its timestamp. */
	static void count(AROService service, byte[] conv, byte[] user, long since, long tag) {
		synchronized (Engine.class) {
			Session s = Engine.session(service);
			Conversation c = find(conv);
			if (s == null)
				return;
			Store.Account reader = user == null ? null : Engine.store.account(new AROid(user.clone()));
			int count = 0;
			for (Action a : c == null ? new ArrayList<Action>() : c.actions)
				if (a.tag.equals("asmsg") && (user == null || a.author != reader && a.ts > since))
					count++;
			action(s, new AROid(conv.clone()), "a#u", count, 0, s.user == null ? null : s.user.id, null, null, tag, Events.LAST);
		}
	}

	/** AROConversation_enumerateConversationActionsAfterAction: up to limit messages older than the anchor (0: the newest), oldest first. */
	static void page(AROService service, byte[] conv, long before, int limit, long tag) {
		synchronized (Engine.class) {
			Session s = Engine.session(service);
			Conversation c = find(conv);
			if (s == null)
				return;
			List<Action> page = new ArrayList<Action>();
			for (Action a : c == null ? new ArrayList<Action>() : c.actions)
				if (a.tag.equals("asmsg") && (before == 0 || a.ts < before))
					page.add(a);
			page = page.subList(Math.max(0, page.size() - limit), page.size());
			for (int i = 0; i < page.size(); i++)
				action(s, c, page.get(i), tag, Events.flags(i, page.size()));
			if (page.isEmpty())
				none(s, new AROid(conv.clone()), tag);
		}
	}

	// ---- messages, views, clears, typing ---------------------------------------------------

	/** mergeMessageFromText / mergeMessageFromPicture: kept encrypted with the key the caller holds. */
	static void message(AROService service, byte[] conv, byte[] key, byte[] clear, String name, long tag) {
		synchronized (Engine.class) {
			Session caller = Engine.session(service);
			Conversation c = find(conv);
			if (caller == null || caller.user == null || c == null)
				return;
			Action a = keep(c, "asmsg", Engine.store.now(), caller.user);
			a.iv = Engine.store.bytes(16);
			a.data = crypt(Cipher.ENCRYPT_MODE, key, a.iv, clear);
			live(caller, c, a, tag, false);
			String blk = block(c, a).toString();
			for (Contributor k : c.contributors) {
				if (k.account == caller.user || !k.visible)
					continue;
				String alert = "false".equals(k.account.prefs.optString("pnSenderPreview")) ? "New message" : "New message from " + name;
				for (String token : k.account.push.values())
					Engine.store.conversations.pushes.add(new String[] {token, blk, alert});
			}
		}
	}

	static byte[] text(byte[] utf8) {
		byte[] clear = new byte[utf8.length + 1];
		clear[0] = TEXT;
		System.arraycopy(utf8, 0, clear, 1, utf8.length);
		return clear;
	}

	static byte[] picture(AROPicture pic, byte[] caption) {
		byte[] json = Store.json(Store.picture(pic), "message", new String(caption, StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8);
		byte[] clear = new byte[json.length + 1];
		clear[0] = PICTURE;
		System.arraycopy(json, 0, clear, 1, json.length);
		return clear;
	}

	/** AROConversation_mergeViewedAction: "avst" stamped with the timestamp of the message viewed. */
	static void viewed(AROService service, byte[] conv, long viewed, long tag) {
		synchronized (Engine.class) {
			Session caller = Engine.session(service);
			Conversation c = find(conv);
			if (caller != null && caller.user != null && c != null)
				live(caller, c, keep(c, "avst", viewed, caller.user), tag, false);
		}
	}

	/** AROConversation_mergeClearedAction: "aclr" now, heard by the clearer's own runs only. */
	static void cleared(AROService service, byte[] conv, long tag) {
		synchronized (Engine.class) {
			Session caller = Engine.session(service);
			Conversation c = find(conv);
			if (caller != null && caller.user != null && c != null)
				live(caller, c, keep(c, "aclr", Engine.store.now(), caller.user), tag, true);
		}
	}

	/** AROConversation_notifyTypingInConversation: "atyp" now, to everyone else listening; not kept. */
	static void typing(AROService service, byte[] conv) {
		synchronized (Engine.class) {
			Session caller = Engine.session(service);
			Conversation c = find(conv);
			if (caller == null || caller.user == null || c == null)
				return;
			long ts = Engine.store.now();
			int hash = Engine.store.random.nextInt();
			for (Session s : Engine.sessions) {
				Long t = s.level > 0 ? s.networkTags.get(c.id) : null;
				if (t != null && s.user != caller.user)
					action(s, c.id, "atyp", ts, hash, caller.user.id, null, null, t, Events.LIVE);
			}
		}
	}

	private static Action keep(Conversation c, String actionTag, long ts, Store.Account author) {
		Action a = new Action();
		a.tag = actionTag;
		a.ts = ts;
		a.hash = Engine.store.random.nextInt();
		a.author = author;
		c.actions.add(a);
		return a;
	}

	// ---- crypto and push blocks ------------------------------------------------------------

	private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** AROUtil_decryptByteArray(key, iv, data): the String or AROPicture a message holds. */
	static Object decrypt(byte[] key, byte[] iv, byte[] data) {
		byte[] clear = crypt(Cipher.DECRYPT_MODE, key, iv, data);
		String body = new String(clear, 1, clear.length - 1, StandardCharsets.UTF_8);
		try {
			return clear[0] == PICTURE ? Events.value(new JSONObject(body)) : body;
		} catch (JSONException e) {
			return null;
		}
	}

	private static JSONObject block(Conversation c, Action a) {
		JSONObject action = Store.json(new JSONObject(), "tag", a.tag, "ts", a.ts, "hash", a.hash, "author", a.author.id.toString(),
				"iv", Base64.getEncoder().encodeToString(a.iv), "data", Base64.getEncoder().encodeToString(a.data));
		return Store.json(new JSONObject(), "conversation", c.id.toString(), "actions", new JSONArray().put(action));
	}

	/** A GCM "blk" block (AROUtil_processRawPayload): its conversation actions as live events on the tag given. */
	static void payload(Session s, JSONObject block, long tag) throws JSONException {
		AROid conv = Events.id(block.getString("conversation"));
		JSONArray actions = block.getJSONArray("actions");
		for (int i = 0; i < actions.length(); i++) {
			JSONObject a = actions.getJSONObject(i);
			action(s, conv, a.getString("tag"), a.getLong("ts"), a.getInt("hash"), Events.id(a.getString("author")),
					Base64.getDecoder().decode(a.getString("iv")), Base64.getDecoder().decode(a.getString("data")), tag, Events.LIVE);
		}
	}

	/** For tests, as the host delivers it: the GCM message intent the servers sent last (extras blk and alert), or null. */
	public static Intent lastPush() {
		synchronized (Engine.class) {
			List<String[]> pushes = Engine.store.conversations.pushes;
			if (pushes.isEmpty())
				return null;
			String[] p = pushes.get(pushes.size() - 1);
			return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("blk", p[1]).putExtra("alert", p[2]);
		}
	}
}
