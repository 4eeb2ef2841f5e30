/*
 * Stand-in for libApollo's AROService.AROServiceBinder natives, as a Robolectric shadow. Only the
 * natives the Java code calls; each forwards to Engine (conversations: Conversations) for the
 * service that owns the binder. Where a native's parameter names and its callers disagree, the
 * callers' meaning is used.
 */
package com.calsalio.standin;

import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;
import com.calsalio.android.service.AROService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@Implements(className = "com.calsalio.android.service.AROService$AROServiceBinder")
public class ShadowAROServiceBinder {
	@RealObject
	Object binder;

	private AROService service() {
		return ReflectionHelpers.getField(binder, "this$0");
	}

	@Implementation
	protected void ARONetworkFeed_enumerateConversationListActions(byte[] feedID, long tag) {
		Conversations.lists(service(), feedID, tag);
	}

	/** limits: the contributors' AROPKey handles, which would wrap the conversation key. */
	@Implementation
	protected void ARONetworkFeed_createConversationWithPeers(byte[] feedObjectID, byte[] convID, ArrayList<byte[]> peerIDArray, long[] limits, String label, long tag) {
		Conversations.create(service(), feedObjectID, convID, peerIDArray, label, tag);
	}

	/** Kept with the feeds' network tags: the tag the conversation's live events carry. */
	@Implementation
	protected void AROConversation_setNetworkTag(byte[] convID, long tag) {
		Engine.tag(service(), "network", convID, tag);
	}

	@Implementation
	protected void AROConversation_enumerateContributors(byte[] conversationID, long tag) {
		Conversations.contributors(service(), conversationID, tag);
	}

	@Implementation
	protected void AROConversation_countMessagesInConversation(byte[] conversationID, long tag) {
		Conversations.count(service(), conversationID, null, 0, tag);
	}

	@Implementation
	protected void AROConversation_countUnreadMessagesForContributor(byte[] conversationID, byte[] userID, long syncID, long tag) {
		Conversations.count(service(), conversationID, userID, syncID, tag);
	}

	/** Callers pass (conversation, action tag, contributor, tag). */
	@Implementation
	protected void AROConversation_reverseSearchForActionTagForContributor(byte[] contributorID, String actionTag, byte[] excludeContributorID, long tag) {
		Conversations.reverseSearch(service(), contributorID, actionTag, excludeContributorID, tag);
	}

	/** Callers pass tag 0 and the answer's tag last (mask). */
	@Implementation
	protected void AROConversation_enumerateConversationActionsAfterAction(byte[] parentID, long beforeSyncId, int beforeHash, int limit, long tag, long mask) {
		Conversations.page(service(), parentID, beforeSyncId, limit, mask);
	}

	/** Callers pass (conversation, its AES key, UTF-8 text, sender's name, tag). */
	@Implementation
	protected void AROConversation_mergeMessageFromText(byte[] objectID, byte[] conversationId, byte[] userID, String text, long syncId) {
		Conversations.message(service(), objectID, conversationId, Conversations.text(userID), text, syncId);
	}

	/** Callers pass (conversation, its AES key, UTF-8 caption, picture, sender's name, tag). */
	@Implementation
	protected void AROConversation_mergeMessageFromPicture(byte[] objectID, byte[] conversationID, byte[] userID, AROPicture picture, String tt, long tag) {
		Conversations.message(service(), objectID, conversationID, Conversations.picture(picture, userID), tt, tag);
	}

	@Implementation
	protected void AROConversation_mergeViewedAction(byte[] objectID, long syncId, long tag) {
		Conversations.viewed(service(), objectID, syncId, tag);
	}

	@Implementation
	protected void AROConversation_mergeClearedAction(byte[] convID, long syncId, long tag) {
		Conversations.cleared(service(), convID, tag);
	}

	@Implementation
	protected void AROConversation_notifyTypingInConversation(byte[] objectID) {
		Conversations.typing(service(), objectID);
	}

	@Implementation
	protected void AROConversation_hideContributor(byte[] objectID, long syncId, int hash, long tag) {
		Conversations.hide(service(), objectID, syncId, hash, tag);
	}

	@Implementation
	protected void ARONetworkFeed_enumerateFriendActions(byte[] feedID, long tag) {
		Engine.enumerateFriends(service(), feedID, tag);
	}

	/** label: the sender's first name, which the servers do not need. */
	@Implementation
	protected void ARONetworkFeed_friendRequest(byte[] feedID, byte[] userID, String label, long tag) {
		Engine.friendRequest(service(), feedID, userID, tag);
	}

	/** actionTag: the responder's first name (or null); hideSyncId/hideHash name the pending entry. */
	@Implementation
	protected void ARONetworkFeed_friendRespond(byte[] feedID, String actionTag, boolean acceted, long hideSyncId, int hideHash, long tag) {
		Engine.friendRespond(service(), feedID, acceted, hideSyncId, hideHash, tag);
	}

	@Implementation
	protected void ARONetworkFeed_hideAction(byte[] parentID, long syncId, int hash, long tag) {
		Engine.hide(service(), parentID, syncId, hash, tag);
	}

	/** Callers pass tag 0 and the answer's tag last (syncId); metaValueType is the text colour. */
	@Implementation
	protected void ARONetworkFeed_metaCustom(byte[] objectID, long tag, String metaKey, byte[] metaValue, int metaValueType, long syncId) {
		Engine.metaCustom(service(), objectID, metaKey, metaValue, metaValueType, syncId);
	}

	@Implementation
	protected void ARONetworkFeed_reverseSearchActionTag(byte[] ownerID, String actionTag, long tag) {
		Engine.reverseSearch(service(), ownerID, actionTag, tag);
	}

	@Implementation
	protected void ARONetworkFeed_setNetworkTag(byte[] feedID, long callbackPassthrough) {
		Engine.tag(service(), "network", feedID, callbackPassthrough);
	}

	@Implementation
	protected void ARONetworkFeed_setFriendTag(byte[] feedID, long callbackPassthrough) {
		Engine.tag(service(), "friend", feedID, callbackPassthrough);
	}

	@Implementation
	protected void ARONetworkFeed_setConversationTag(byte[] feedID, long callbackPassthrough) {
		Engine.tag(service(), "conversation", feedID, callbackPassthrough);
	}

	/** The servers know each feed's owner already. */
	@Implementation
	protected void ARONetworkFeed_setOwnerId(byte[] objectID, byte[] userID) {
	}

	@Implementation
	protected void ARONetworkFeed_setProfilePicture(byte[] objectID, AROPicture picture, long tag) {
		Engine.profilePicture(service(), objectID, picture, tag);
	}

	@Implementation
	protected void AROUserRecord_load(long tag) {
		Engine.loadUserRecord(service(), tag);
	}

	/** Nothing is ever added to a user record, so no live events come for it. */
	@Implementation
	protected void AROUserRecord_setNetworkTag(long tag) {
	}

	@Implementation
	protected void AROPictureAlbum_load(byte[] albumID, long tag) {
		Engine.loadAlbum(service(), albumID, tag);
	}

	/** Nothing adds pictures to an album, so no live events come for it. */
	@Implementation
	protected void AROPictureAlbum_setNetworkTag(byte[] albumID, long tag) {
	}

	@Implementation
	protected String AROServerConnection_SelfPin() {
		return Engine.selfPin(service());
	}

	@Implementation
	protected AROid AROServerConnection_SelfID() {
		return Engine.selfId(service());
	}

	/** Plain text from the caller; compared as AROUtil_hashStringToString, as p_register stored it. */
	@Implementation
	protected void AROServerConnection_changePassword(String oldPassword, String newPassword) {
		Engine.changePassword(service(), oldPassword, newPassword);
	}

	@Implementation
	protected void AROServerConnection_unregisterPushToken() {
		Engine.pushToken(service(), null);
	}

	@Implementation
	protected void AROServerConnection_readPrefs() {
		Engine.readPrefs(service());
	}

	@Implementation
	protected void AROServerConnection_writePrefs(String json) {
		Engine.writePrefs(service(), json);
	}
}
