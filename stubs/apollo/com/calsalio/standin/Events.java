/*
 * Stand-in for libApollo's event delivery: builds AROService's private event Runnables the way the
 * native engine does, and posts them to the Handler given to AROSystem_run. Every event the
 * stand-in sends goes through post(). Also turns the servers' JSON actions into the Java values
 * the app reads (String, ARORichText, AROPicture, AROPKey).
 */
package com.calsalio.standin;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;

import com.calsalio.android.object.AROPKey;
import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.ARORichText;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.AROid;
import com.calsalio.android.service.AROService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

final class Events {
	static final byte NONE = 0, FIRST = 1, LAST = 2, EMPTY = 4, LIVE = 8;

	/** Flags of item i of n in a counted answer: exactly one LAST, at the end (EMPTY when n is 0). */
	static byte flags(int i, int n) {
		return n == 0 ? EMPTY : i == n - 1 ? LAST : i == 0 ? FIRST : NONE;
	}

	/** Builds AROService$event(service, params...) and posts it to the session's Handler. */
	static void post(Session s, String event, ClassParameter<?>... params) {
		ClassParameter<?>[] all = new ClassParameter<?>[params.length + 1];
		all[0] = from(AROService.class, s.service);
		System.arraycopy(params, 0, all, 1, params.length);
		@SuppressWarnings("unchecked")
		Class<Runnable> type = (Class<Runnable>) ReflectionHelpers.loadClass(AROService.class.getClassLoader(), AROService.class.getName() + "$" + event);
		s.post(ReflectionHelpers.callConstructor(type, all));
	}

	static void serviceLevel(Session s, int level, int code, long tag) {
		post(s, "newServiceEvent", from(int.class, level), from(boolean.class, false), from(int.class, code), from(long.class, tag));
	}

	static void account(Session s, int type, int code, String message, AROid self, long tag) {
		post(s, "newAccountAction", from(byte.class, (byte) type), from(short.class, (short) code), from(String.class, message),
				from(AROid.class, self), from(AROid.class, null), from(long.class, tag));
	}

	static void feed(Session s, JSONObject a, AROid objectId, long tag, byte flags) {
		post(s, "newFeedAction", from(long.class, a.optLong("ts")), from(int.class, a.optInt("hash")), from(AROid.class, id(a.optString("author"))),
				from(AROid.class, null), from(AROid.class, null), from(String.class, a.optString("field")), from(Object.class, value(a)),
				from(boolean.class, a.optBoolean("visible")), from(boolean.class, false), from(int.class, 0), from(int.class, 0),
				from(AROid.class, objectId), from(long.class, tag), from(byte.class, flags));
	}

	static void feedEmpty(Session s, AROid objectId, long tag) {
		post(s, "newFeedAction", from(AROid.class, objectId), from(long.class, tag), from(byte.class, EMPTY));
	}

	/** One friendship as the viewer sees it: the other user, and their feed unless it is the viewer's own request. */
	static void friend(Session s, Store.Friendship f, Store.Account viewer, long tag, byte flags) {
		Store.Account other = f.from == viewer ? f.to : f.from;
		AROid feed = f.request && f.from == viewer ? null : other.feed;
		post(s, "newFriendAction", from(long.class, f.ts), from(int.class, f.hash), from(AROid.class, other.id), from(AROid.class, feed),
				from(boolean.class, f.visible), from(boolean.class, f.request), from(AROid.class, viewer.feed), from(long.class, tag), from(byte.class, flags));
	}

	static void friendEmpty(Session s, AROid objectId, long tag) {
		post(s, "newFriendAction", from(AROid.class, objectId), from(long.class, tag), from(byte.class, EMPTY));
	}

	/** A user-record entry; the Runnable's ownerId becomes AROidListAction.objectId, the listed object. */
	static void list(Session s, long ts, int hash, String type, AROid listed, AROid objectId, long tag, byte flags) {
		post(s, "newListAction", from(long.class, ts), from(int.class, hash), from(String.class, type), from(Object.class, null),
				from(AROid.class, listed), from(boolean.class, true), from(AROid.class, objectId), from(long.class, tag), from(byte.class, flags));
	}

	static void pictureEmpty(Session s, AROid objectId, long tag) {
		post(s, "newPictureAction", from(AROid.class, objectId), from(long.class, tag), from(byte.class, EMPTY));
	}

	static void conversationListEmpty(Session s, AROid objectId, long tag) {
		post(s, "newConversationListAction", from(AROid.class, objectId), from(long.class, tag), from(byte.class, EMPTY));
	}

	/** A decoded picture, or (bmp null) a failure for that content. */
	static void bundle(Session s, Bitmap bmp, AROid objectId, AROid contentId) {
		if (bmp != null)
			post(s, "newBundleResult", from(Bitmap.class, bmp), from(AROid.class, objectId), from(AROid.class, contentId));
		else
			post(s, "newBundleResult", from(AROid.class, objectId), from(AROid.class, contentId));
	}

	// ---- values ---------------------------------------------------------------------------

	static AROid id(String hex) {
		try {
			return new AROid(hex);
		} catch (Exception e) {
			return null;
		}
	}

	static ARONetworkFeedAction action(JSONObject a) {
		return a == null ? null : new ARONetworkFeedAction(a.optLong("ts"), a.optInt("hash"), id(a.optString("author")), null, null,
				a.optString("field"), value(a), a.optBoolean("visible"), false, 0, 0);
	}

	static Object value(JSONObject a) {
		String kind = a.optString("kind");
		if (kind.equals("rich"))
			return new ARORichText(a.optString("text"), a.optInt("colour"));
		if (kind.equals("pk"))
			return new AROPKey(a.optLong("key"));
		if (kind.equals("pic")) {
			AROPicture pic = new AROPicture((float) a.optDouble("x"), (float) a.optDouble("y"), (float) a.optDouble("w"), (float) a.optDouble("h"),
					a.isNull("message") ? null : a.optString("message"));
			JSONArray bundles = a.optJSONArray("bundles");
			for (int i = 0; bundles != null && i < bundles.length(); i++) {
				JSONObject b = bundles.optJSONObject(i);
				pic.addBundle(id(b.optString("object")), id(b.optString("content")), b.optLong("start"), b.optLong("end"));
			}
			return pic;
		}
		return a.optString("text");
	}
}
