/*
 * Stand-in for the LockTalk servers' state (the sync server behind libApollo and the HTTP(S)
 * endpoints): accounts with hashed passwords, PINs, device identities, push tokens and
 * preferences; feeds of meta actions; friendships; picture contents; public keys. One store per
 * JVM, in memory. Feed actions are kept as JSON, the same form the HTTP answers carry.
 * Conversations are kept in Conversations.
 */
package com.calsalio.standin;

import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Store {
	static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	/** Meta anyone may read through GET /ApolloUserProfile and /p_search; the rest only through the feed. */
	static final List<String> PUBLIC = Arrays.asList("metaFirstName", "metaLastName", "metaEmail", "metaPin", "metaPK", "metaWork", "metaTitle", "mpic");
	static final String PIN_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	static class Account {
		AROid id, feed, album;
		String email, pin, salt, password;
		long created, key;
		int albumHash, feedHash;
		final Map<String, String> devices = new HashMap<String, String>();
		final Map<String, String> push = new HashMap<String, String>();
		JSONObject prefs = new JSONObject();
	}

	static class Friendship {
		Account from, to;
		long ts;
		int hash;
		boolean visible, request;
	}

	final SecureRandom random = new SecureRandom();
	final Map<AROid, Account> accounts = new LinkedHashMap<AROid, Account>();
	final Map<AROid, List<JSONObject>> feeds = new HashMap<AROid, List<JSONObject>>();
	final List<Friendship> friendships = new ArrayList<Friendship>();
	final Map<AROid, byte[]> contents = new HashMap<AROid, byte[]>();
	final Map<Long, byte[]> keys = new HashMap<Long, byte[]>();
	final Conversations conversations = new Conversations();
	private long clock;

	/** Microseconds since the epoch, strictly increasing, so (timestamp, hash) names one action. */
	synchronized long now() {
		clock = Math.max(clock + 1, System.currentTimeMillis() * 1000L);
		return clock;
	}

	byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	AROid newId() {
		return new AROid(bytes(16));
	}

	static String hex(byte[] b) {
		return new AROid(b).toString();
	}

	static String sha256(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---- accounts -------------------------------------------------------------------------

	/** POST /p_register: '1' + signup block, or '0' 'U' (email in use or malformed), or '0' 'S'. */
	synchronized byte[] register(String body) {
		String email, hash, first, last;
		try {
			JSONObject b = new JSONObject(body);
			email = URLDecoder.decode(b.getString("username"), "UTF-8");
			hash = URLDecoder.decode(b.getString("password"), "UTF-8");
			first = URLDecoder.decode(b.getString("firstname"), "UTF-8");
			last = URLDecoder.decode(b.getString("lastname"), "UTF-8");
		} catch (Exception e) {
			return "0S".getBytes(StandardCharsets.US_ASCII);
		}
		if (!EMAIL.matcher(email).matches() || byEmail(email) != null)
			return "0U".getBytes(StandardCharsets.US_ASCII);
		Account a = new Account();
		a.id = newId();
		a.feed = newId();
		a.album = newId();
		a.email = email;
		a.pin = newPin();
		a.salt = hex(bytes(16));
		a.password = sha256(a.salt + hash);
		a.created = now();
		a.albumHash = random.nextInt();
		a.feedHash = random.nextInt();
		a.key = keys.size() + 1;
		keys.put(a.key, bytes(32));
		accounts.put(a.id, a);
		feeds.put(a.feed, new ArrayList<JSONObject>());
		addAction(a, "metaFirstName", text(first));
		addAction(a, "metaLastName", text(last));
		addAction(a, "metaEmail", text(email));
		addAction(a, "metaPin", text(a.pin));
		addAction(a, "metaPK", json(new JSONObject(), "kind", "pk", "key", a.key));
		String[] device = newDevice(a);
		JSONObject block = json(new JSONObject(), "user", a.id.toString(), "feed", a.feed.toString(), "album", a.album.toString(),
				"pin", a.pin, "token", device[0], "device", device[2]);
		return ("1" + block).getBytes(StandardCharsets.UTF_8);
	}

	private String newPin() {
		while (true) {
			StringBuilder pin = new StringBuilder();
			for (int i = 0; i < 6; i++)
				pin.append(PIN_CHARS.charAt(random.nextInt(PIN_CHARS.length())));
			if (byPin(pin.toString()) == null)
				return pin.toString();
		}
	}

	synchronized Account account(AROid id) {
		return accounts.get(id);
	}

	synchronized Account byEmail(String email) {
		for (Account a : accounts.values())
			if (a.email.equalsIgnoreCase(email))
				return a;
		return null;
	}

	synchronized Account byPin(String pin) {
		for (Account a : accounts.values())
			if (a.pin.equalsIgnoreCase(pin))
				return a;
		return null;
	}

	synchronized Account byFeed(AROid feed) {
		for (Account a : accounts.values())
			if (a.feed.equals(feed))
				return a;
		return null;
	}

	synchronized Account login(String email, String hash) {
		Account a = byEmail(email);
		return a != null && a.password.equals(sha256(a.salt + hash)) ? a : null;
	}

	synchronized boolean changePassword(Account a, String oldHash, String newHash) {
		if (!a.password.equals(sha256(a.salt + oldHash)))
			return false;
		a.password = sha256(a.salt + newHash);
		return true;
	}

	/** A device identity: {key, cert, device id}, the order LTService.writePrefIdentity stores them in. */
	synchronized String[] newDevice(Account a) {
		String device = hex(bytes(16));
		String token = hex(bytes(32));
		a.devices.put(device, token);
		return new String[] {token, a.id.toString(), device};
	}

	synchronized Account identify(String key, String cert, String device) {
		for (Account a : accounts.values())
			if (a.id.toString().equals(cert) && key != null && key.equals(a.devices.get(device)))
				return a;
		return null;
	}

	synchronized void forgetDevice(Account a, String device) {
		a.devices.remove(device);
	}

	synchronized void push(Account a, String device, String token) {
		if (token == null)
			a.push.remove(device);
		else
			a.push.put(device, token);
	}

	synchronized JSONObject writePrefs(Account a, JSONObject prefs) throws JSONException {
		for (java.util.Iterator<String> i = prefs.keys(); i.hasNext(); ) {
			String k = i.next();
			a.prefs.put(k, prefs.get(k));
		}
		return a.prefs;
	}

	// ---- feeds ----------------------------------------------------------------------------

	/** Puts key/value pairs into o (org.json's put throws a checked exception). */
	static JSONObject json(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1]);
			return o;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	static JSONObject text(String s) {
		return json(new JSONObject(), "kind", "text", "text", s);
	}

	static JSONObject rich(String s, int colour) {
		return json(new JSONObject(), "kind", "rich", "text", s, "colour", colour);
	}

	static JSONObject picture(AROPicture pic) {
		JSONArray bundles = new JSONArray();
		for (int i = 0; i < pic.getBundleCount(); i++) {
			AROPicture.AROPictureBundle b = pic.getBundle(i);
			bundles.put(json(new JSONObject(), "object", b.getObjectId().toString(), "content", b.getContentId().toString(),
					"start", b.getStart(), "end", b.getEnd()));
		}
		return json(new JSONObject(), "kind", "pic", "x", pic.x, "y", pic.y, "w", pic.w, "h", pic.h,
				"message", pic.message == null ? JSONObject.NULL : pic.message.toString(), "bundles", bundles);
	}

	/** Appends a visible action by the feed's owner; value is one of text, rich, picture or a key. */
	synchronized JSONObject addAction(Account owner, String field, JSONObject value) {
		json(value, "ts", now(), "hash", random.nextInt(), "author", owner.id.toString(), "field", field, "visible", true);
		feeds.get(owner.feed).add(value);
		return value;
	}

	synchronized JSONObject latest(AROid feed, String field) {
		List<JSONObject> actions = feeds.get(feed);
		for (int i = actions == null ? -1 : actions.size() - 1; i >= 0; i--)
			if (actions.get(i).optString("field").equals(field))
				return actions.get(i);
		return null;
	}

	synchronized JSONObject hide(AROid feed, long ts, int hash) {
		List<JSONObject> actions = feeds.get(feed);
		for (int i = actions == null ? -1 : actions.size() - 1; i >= 0; i--)
			if (actions.get(i).optLong("ts") == ts && actions.get(i).optInt("hash") == hash)
				return json(actions.get(i), "visible", false);
		return null;
	}

	/** A user's public meta, latest action per field: the payload of GET /ApolloUserProfile and one /p_search hit. */
	synchronized JSONObject profile(Account a) {
		JSONArray actions = new JSONArray();
		for (String field : PUBLIC) {
			JSONObject action = latest(a.feed, field);
			if (action != null)
				actions.put(action);
		}
		return json(new JSONObject(), "user", a.id.toString(), "feed", a.feed.toString(), "actions", actions);
	}

	/** POST /p_search: the users whose PIN or email is the query. */
	synchronized byte[] search(String body) {
		JSONArray hits = new JSONArray();
		try {
			String query = new JSONArray(body).getJSONObject(0).getString("meta").trim();
			for (Account a : accounts.values())
				if (a.pin.equalsIgnoreCase(query) || a.email.equalsIgnoreCase(query))
					hits.put(profile(a));
		} catch (JSONException e) {
		}
		return hits.toString().getBytes(StandardCharsets.UTF_8);
	}

	// ---- friends --------------------------------------------------------------------------

	synchronized Friendship request(Account from, Account to) {
		Friendship f = null;
		for (Friendship x : friendships)
			if (x.from == from && x.to == to || x.from == to && x.to == from)
				f = x;
		if (f != null && f.visible && !f.request)
			return f;
		if (f == null) {
			f = new Friendship();
			friendships.add(f);
		}
		f.from = from;
		f.to = to;
		f.visible = true;
		f.request = true;
		stamp(f);
		return f;
	}

	/** Accept (only the receiver of a request may), or decline/cancel (either side). */
	synchronized Friendship respond(Account me, long ts, int hash, boolean accept) {
		for (Friendship f : friendships) {
			if (f.ts == ts && f.hash == hash && (f.from == me || f.to == me)) {
				if (accept && (!f.request || f.to != me))
					return null;
				if (accept)
					f.request = false;
				else
					f.visible = false;
				stamp(f);
				return f;
			}
		}
		return null;
	}

	synchronized List<Friendship> friendsOf(Account a) {
		List<Friendship> list = new ArrayList<Friendship>();
		for (Friendship f : friendships)
			if (f.visible && (f.from == a || f.to == a))
				list.add(f);
		return list;
	}

	private void stamp(Friendship f) {
		f.ts = now();
		f.hash = random.nextInt();
	}

	// ---- pictures and keys ----------------------------------------------------------------

	/** Keeps a picture's bytes; the content id is the first 16 bytes of their SHA-256. */
	synchronized AROid putContent(byte[] data) {
		try {
			AROid id = new AROid(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(data), 16));
			contents.put(id, data.clone());
			return id;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	synchronized byte[] content(AROid id) {
		return contents.get(id);
	}

	synchronized String key(long handle) {
		return keys.containsKey(handle) ? hex(keys.get(handle)) : null;
	}
}
