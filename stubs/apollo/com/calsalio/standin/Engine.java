/*
 * Stand-in for libApollo, the native engine behind AROService: what each native called by the
 * Java code does, answered from the in-process LockTalk servers' store (Store) and delivered as
 * events (Events). The shadows only forward here. One store per JVM; each AROSystem_start begins an
 * engine run (Session). Runs of one application live side by side as separate devices (a user's
 * change reaches the others live); a run signing in with a device identity another run holds
 * replaces it (a restart). Static natives act on the latest run.
 */
package com.calsalio.standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.calsalio.android.object.AROBasicUserProfile;
import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;
import com.calsalio.android.service.AROConnectivity;
import com.calsalio.android.service.AROService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {
	static final long CONNECTIVITY_HANDLE = 1;

	static volatile Store store = new Store();
	static final List<Session> sessions = new ArrayList<Session>();
	private static Session current;
	/** Set by AROAuthenticator_setCredentials; used (and dropped) by the next connection. */
	private static String[] credentials;
	/** The device identity handed over in a signup block, used when that account signs in. */
	private static String[] signedUp;

	/** For tests: empty servers, as on a fresh JVM. */
	public static synchronized void reset() {
		store = new Store();
		credentials = null;
		signedUp = null;
	}

	private static void end(Session s) {
		s.end();
		sessions.remove(s);
	}

	static Session session(AROService service) {
		for (Session s : sessions)
			if (s.service == service)
				return s;
		return null;
	}

	// ---- AROSystem ------------------------------------------------------------------------

	static synchronized void start(AROService service) {
		for (Session old : new ArrayList<Session>(sessions))
			if (old.service.getApplication() != service.getApplication())
				end(old);
		current = new Session(service);
		sessions.add(current);
		try {
			Servers.start();
		} catch (Exception e) {
			throw new RuntimeException("LockTalk server stand-in could not start", e);
		}
		AROConnectivity.deleteListener(CONNECTIVITY_HANDLE);
		AROConnectivity.createListener(CONNECTIVITY_HANDLE, 0);
	}

	static void run(AROService service, Handler handler) {
		Session s;
		synchronized (Engine.class) {
			s = session(service);
		}
		if (s != null)
			s.run(handler);
	}

	static synchronized void stop(AROService service) {
		Session s = session(service);
		if (s != null)
			s.stop();
	}

	// ---- connection and sign-in -----------------------------------------------------------

	static synchronized void setCredentials(String user, String password) {
		credentials = new String[] {user, password};
	}

	static synchronized boolean checkCredentials() {
		return credentials != null || current != null && identified(current) != null;
	}

	private static Store.Account identified(Session s) {
		return store.identify(s.pref("getPrefKey"), s.pref("getPrefCert"), s.pref("getPrefDID"));
	}

	/** Levels 1..8 connecting, 9 ready, 10 open, on the tag given; code 11 when sign-in fails. */
	static synchronized void setServiceLevel(int level, long tag) {
		Session s = current;
		if (s == null)
			return;
		if (tag == 1 || tag == -1)
			s.connectionTag = tag;
		s.wanted = level;
		if (level <= 0 || !s.online) {
			s.level = 0;
			Events.serviceLevel(s, 0, 0, tag);
		} else if (s.user != null && s.level >= 9 && credentials == null) {
			Events.serviceLevel(s, Math.min(level, 10), 0, tag);
		} else {
			connect(s, Math.min(level, 10), tag);
		}
	}

	private static void connect(Session s, int level, long tag) {
		Events.serviceLevel(s, 1, 0, tag);
		boolean password = credentials != null;
		Store.Account a;
		if (password) {
			a = store.login(credentials[0], hash(credentials[1]));
			credentials = null;
			if (a != null) {
				s.writeIdentity(signedUp != null && signedUp[1].equals(a.id.toString()) ? signedUp : store.newDevice(a));
				signedUp = null;
			}
		} else {
			a = identified(s);
		}
		if (a == null) {
			s.user = null;
			s.level = 0;
			s.deferred.clear();
			Events.serviceLevel(s, 0, 11, tag);
			return;
		}
		s.user = a;
		s.device = s.pref("getPrefDID");
		for (Session old : new ArrayList<Session>(sessions))
			if (old != s && s.device.equals(old.device))
				end(old);
		s.level = level;
		for (int l = 9; l <= level; l++)
			Events.serviceLevel(s, l, 0, tag);
		if (password)
			Events.account(s, 0, 0, null, a.id, tag);
		for (long[] oc : s.deferred)
			Events.serviceLevel(s, (int) oc[0], 0, oc[1]);
		s.deferred.clear();
	}

	static synchronized void objectController(AROService service, int level, long tag) {
		Session s = session(service);
		if (s == null)
			return;
		if (level >= 2 && s.user == null)
			s.deferred.add(new long[] {level, tag});
		else
			Events.serviceLevel(s, level, 0, tag);
	}

	/** AROConnectivity's listener: connectivity lost (level 0 on the connection tag) or back (reconnect). */
	static synchronized void connectivity(boolean up) {
		Session s = current;
		if (s == null || s.online == up)
			return;
		s.online = up;
		if (!up && s.level > 0) {
			s.level = 0;
			Events.serviceLevel(s, 0, 0, s.connectionTag);
		} else if (up && s.wanted > 0 && s.user != null) {
			connect(s, Math.min(s.wanted, 10), s.connectionTag);
		}
	}

	static synchronized void clearIdentity(AROService service) {
		Session s = session(service);
		if (s != null && s.user != null) {
			store.forgetDevice(s.user, s.device);
			s.user = null;
			s.level = 0;
		}
	}

	static synchronized void signupBlock(byte[] block, int length) {
		if (length < 2 || block[0] != '1')
			return;
		try {
			JSONObject b = new JSONObject(new String(block, 1, length - 1, StandardCharsets.UTF_8));
			signedUp = new String[] {b.getString("token"), b.getString("user"), b.getString("device")};
		} catch (JSONException e) {
		}
	}

	static String hash(String s) {
		return s == null ? null : Store.sha256(s);
	}

	static synchronized AROid selfId(AROService service) {
		Session s = session(service);
		return s == null || s.user == null ? null : new AROid(s.user.id.getNativeHandle().clone());
	}

	static synchronized String selfPin(AROService service) {
		Session s = session(service);
		return s == null || s.user == null ? null : s.user.pin;
	}

	// ---- account ---------------------------------------------------------------------------

	static synchronized void changePassword(AROService service, String oldPassword, String newPassword) {
		Session s = session(service);
		if (s == null || s.user == null)
			return;
		boolean ok = store.changePassword(s.user, hash(oldPassword), hash(newPassword));
		Events.account(s, ok ? 6 : 7, ok ? 0 : 1, ok ? "Password changed" : "Current password is wrong", s.user.id, 0);
	}

	static synchronized void readPrefs(AROService service) {
		Session s = session(service);
		if (s != null && s.user != null)
			Events.account(s, 8, 0, s.user.prefs.toString(), s.user.id, 0);
	}

	static synchronized void writePrefs(AROService service, String json) {
		Session s = session(service);
		if (s == null || s.user == null)
			return;
		try {
			Events.account(s, 9, 0, store.writePrefs(s.user, new JSONObject(json)).toString(), s.user.id, 0);
		} catch (Exception e) {
			Events.account(s, 10, 0, Store.json(new JSONObject(), "error", String.valueOf(e.getMessage())).toString(), s.user.id, 0);
		}
	}

	static synchronized void pushToken(AROService service, String token) {
		Session s = session(service);
		if (s != null && s.user != null)
			store.push(s.user, s.device, token);
	}

	/** For tests: how many devices the servers would send this account's pushes to. */
	public static synchronized int pushTokens(String email) {
		Store.Account a = store.byEmail(email);
		return a == null ? 0 : a.push.size();
	}

	// ---- user record, feeds, meta ----------------------------------------------------------

	/** The album comes first: LTService takes the album only while it has no feed yet. */
	static synchronized void loadUserRecord(AROService service, long tag) {
		Session s = session(service);
		if (s == null || s.user == null)
			return;
		Store.Account a = s.user;
		Events.list(s, a.created, a.albumHash, "ApolloPictureAlbum", a.album, a.id, tag, Events.FIRST);
		Events.list(s, a.created, a.feedHash, "ApolloNetworkFeed", a.feed, a.id, tag, Events.LAST);
	}

	static synchronized void loadAlbum(AROService service, byte[] album, long tag) {
		Session s = session(service);
		if (s != null)
			Events.pictureEmpty(s, new AROid(album.clone()), tag);
	}

	/** The tags live events for an object carry: kind is "network", "friend" or "conversation". */
	static synchronized void tag(AROService service, String kind, byte[] object, long tag) {
		Session s = session(service);
		if (s == null)
			return;
		AROid id = new AROid(object.clone());
		(kind.equals("network") ? s.networkTags : kind.equals("friend") ? s.friendTags : s.conversationTags).put(id, tag);
	}

	static synchronized void untag(AROService service, byte[] object) {
		Session s = session(service);
		if (s == null)
			return;
		AROid id = new AROid(object.clone());
		s.networkTags.remove(id);
		s.friendTags.remove(id);
		s.conversationTags.remove(id);
	}

	static synchronized void reverseSearch(AROService service, byte[] feed, String field, long tag) {
		Session s = session(service);
		if (s == null)
			return;
		AROid id = new AROid(feed.clone());
		JSONObject a = store.latest(id, field);
		if (a != null)
			Events.feed(s, a, id, tag, Events.LAST);
		else
			Events.feedEmpty(s, id, tag);
	}

	static synchronized void metaCustom(AROService service, byte[] feed, String key, byte[] value, int colour, long tag) {
		Store.Account owner = store.byFeed(new AROid(feed.clone()));
		if (owner != null)
			changed(session(service), owner, store.addAction(owner, key, Store.rich(new String(value, StandardCharsets.UTF_8), colour)), tag);
	}

	static synchronized void profilePicture(AROService service, byte[] feed, AROPicture pic, long tag) {
		Store.Account owner = store.byFeed(new AROid(feed.clone()));
		if (owner != null && pic != null)
			changed(session(service), owner, store.addAction(owner, "mpic", Store.picture(pic)), tag);
	}

	static synchronized void hide(AROService service, byte[] feed, long ts, int hash, long tag) {
		Store.Account owner = store.byFeed(new AROid(feed.clone()));
		JSONObject a = owner == null ? null : store.hide(owner.feed, ts, hash);
		if (a != null)
			changed(session(service), owner, a, tag);
	}

	/** A live feed action: to the caller on the tag it gave, to other runs on the tag they gave that feed. */
	private static void changed(Session caller, Store.Account owner, JSONObject a, long tag) {
		if (caller != null)
			Events.feed(caller, a, owner.feed, tag, Events.LIVE);
		for (Session s : sessions)
			if (s != caller && s.networkTags.containsKey(owner.feed))
				Events.feed(s, a, owner.feed, s.networkTags.get(owner.feed), Events.LIVE);
	}

	/** A payload from the servers (GET /ApolloUserProfile; a GCM "blk" is a conversation block) as events on the tag given. */
	static synchronized void rawPayload(AROService service, byte[] payload, int length, byte[] certificate, long tag) {
		Session s = session(service);
		if (s == null || payload == null)
			return;
		try {
			JSONObject block = new JSONObject(new String(payload, 0, length, StandardCharsets.UTF_8));
			if (block.has("conversation")) {
				Conversations.payload(s, block, tag);
				return;
			}
			JSONArray actions = block.getJSONArray("actions");
			AROid objectId = certificate == null ? null : new AROid(certificate.clone());
			for (int i = 0; i < actions.length(); i++)
				Events.feed(s, actions.getJSONObject(i), objectId, tag, Events.flags(i, actions.length()));
		} catch (JSONException e) {
		}
	}

	/** A /p_search answer: one AROBasicUserProfile per user. */
	static void searchBlock(byte[] block, int length, ArrayList<AROBasicUserProfile> results) {
		try {
			JSONArray users = new JSONArray(new String(block, 0, length, StandardCharsets.UTF_8));
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				JSONArray actions = user.getJSONArray("actions");
				Map<String, JSONObject> meta = new HashMap<String, JSONObject>();
				for (int j = 0; j < actions.length(); j++)
					meta.put(actions.getJSONObject(j).optString("field"), actions.getJSONObject(j));
				results.add(new AROBasicUserProfile(Events.action(meta.get("mpic")), Events.action(meta.get("metaName")),
						Events.action(meta.get("metaFirstName")), Events.action(meta.get("metaLastName")), Events.action(meta.get("metaSchool")),
						Events.action(meta.get("metaEmail")), Events.action(meta.get("metaWork")), Events.action(meta.get("metaTitle")),
						Events.action(meta.get("metaPin")), Events.id(user.getString("user"))));
			}
		} catch (JSONException e) {
		}
	}

	// ---- friends ---------------------------------------------------------------------------

	static synchronized void enumerateFriends(AROService service, byte[] feed, long tag) {
		Session s = session(service);
		Store.Account owner = store.byFeed(new AROid(feed.clone()));
		if (s == null)
			return;
		List<Store.Friendship> list = owner == null ? new ArrayList<Store.Friendship>() : store.friendsOf(owner);
		for (int i = 0; i < list.size(); i++)
			Events.friend(s, list.get(i), owner, tag, Events.flags(i, list.size()));
		if (list.isEmpty())
			Events.friendEmpty(s, new AROid(feed.clone()), tag);
	}

	static synchronized void friendRequest(AROService service, byte[] feed, byte[] user, long tag) {
		Store.Account me = store.byFeed(new AROid(feed.clone()));
		Store.Account to = store.account(new AROid(user.clone()));
		if (me != null && to != null && me != to)
			friendChanged(session(service), store.request(me, to), tag);
	}

	static synchronized void friendRespond(AROService service, byte[] feed, boolean accepted, long ts, int hash, long tag) {
		Store.Account me = store.byFeed(new AROid(feed.clone()));
		Store.Friendship f = me == null ? null : store.respond(me, ts, hash, accepted);
		if (f != null)
			friendChanged(session(service), f, tag);
	}

	/** Both users see the change live: the caller on the tag it gave, other runs on their feed's friend tag. */
	private static void friendChanged(Session caller, Store.Friendship f, long tag) {
		for (Session s : sessions) {
			for (Store.Account party : new Store.Account[] {f.from, f.to}) {
				if (s.user != party)
					continue;
				Long t = s == caller ? Long.valueOf(tag) : s.friendTags.get(party.feed);
				if (t != null)
					Events.friend(s, f, party, t, Events.LIVE);
			}
		}
	}

	// ---- pictures and keys -----------------------------------------------------------------

	static AROid putContent(byte[] data) {
		return store.putContent(data);
	}

	/**
	 * The bundle loader: decodes the kept bytes, or answers a failure when the content is unknown.
	 * The bundle does not say which run asked, so every run gets the answer; only the one waiting
	 * for that content uses it.
	 */
	static synchronized void loadBundle(AROid objectId, AROid contentId, long start, long end) {
		byte[] content = store.content(contentId);
		Bitmap bmp = content == null || end > content.length ? null : BitmapFactory.decodeByteArray(content, (int) start, (int) (end - start));
		for (Session s : sessions)
			Events.bundle(s, bmp, objectId, contentId);
	}

	static String key(long handle) {
		return store.key(handle);
	}
}
