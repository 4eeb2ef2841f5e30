/*
 * Bridges an Android service to a native engine. Clients bind, register AROEventDispatch listeners
 * through AROServiceBinder, and call the binder's native methods to query or change feeds,
 * conversations, albums and the server connection. Events are wrapped in small Runnable classes
 * that capture their fields and, when run, forward them to this service's own AROEventDispatch
 * methods, which a concrete subclass supplies. Bitmap requests are queued per content id in
 * bundleRequestMap so that one load serves every waiting request, and bundleResult drains that
 * queue. Stored identity and preference values come from the subclass through the abstract pref
 * methods.
 */
package com.calsalio.android.service;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.util.Log;

import com.calsalio.android.object.AROAccountAction;
import com.calsalio.android.object.AROBasicUserProfile;
import com.calsalio.android.object.AROBundleRequest;
import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedComment;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.ARONetworkFeedLike;
import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROPictureAction;
import com.calsalio.android.object.AROid;
import com.calsalio.android.object.AROidListAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract because the preference accessors are left to a subclass, and so are the
 * AROEventDispatch callbacks other than bundleResult; the runnables below invoke those callbacks
 * on this instance.
 */
public abstract class AROService extends Service implements AROEventDispatch {

	protected Handler handler;
	
	//pending bitmap requests, indexed by the contentID of the requested bundle; each value is the list of
	//requests waiting for that content
	protected Map<AROid,ArrayList<AROBundleRequest>> bundleRequestMap = Collections.synchronizedMap(new HashMap<AROid,ArrayList<AROBundleRequest>>());
		
	/**
	 * Registered clients. The synchronized wrapper guards each single add, remove and size call,
	 * but iterating over the set still needs a lock on the set itself.
	 */
	protected Set<AROEventDispatch> listeners = java.util.Collections.synchronizedSet(new HashSet<AROEventDispatch>());
	
	/**
	 * Returned to binding clients. As a non-static inner class, each instance reaches this
	 * service's listeners, its bundle queue and its native methods.
	 */
	public class AROServiceBinder extends Binder  {	
	
		public void addListener(AROEventDispatch client)
		{
			// A null client is not stored, but the log line below still records the attempt.
			if (client != null)
				listeners.add(client);
			
			Log.v("SERVICE","Added listener " + client);
		}
		
		public void removeListener(AROEventDispatch client)
		{
			listeners.remove(client);
			
			// When the last listener leaves, a one-shot Timer waits 5000 ms. Its task checks the
			// set again because a client may register during that window, then cancels its own
			// Timer so the timer thread ends. Each removal that empties the set starts a separate
			// Timer.
			if (listeners.size() == 0)
			{
				final Timer cleanUpTimer = new Timer();
				cleanUpTimer.schedule(new TimerTask()
				{
					public void run()
					{
						if (listeners.size() == 0) 
						{
							Log.v("SERVICE","Time to clean up I think!");
						}
						cleanUpTimer.cancel();
					}					
				}, 5000);
			} 
			
			Log.v("SERVICE","Removed listener " + client);
		}
		
		/**
		 * Coalesces loads by content id. The first request for an id creates its queue and calls
		 * queueOnLoader; later requests for that id only join the queue until bundleResult removes
		 * it. Example: requests A and B for content C give one queueOnLoader call and the queue
		 * [A, B], and when C's bitmap arrives both targets run. A request whose pic is null is
		 * dropped with no callback.
		 */
		public void issueBundleRequest(AROBundleRequest req)
		{						
			if (req.pic != null)
			{
				ArrayList<AROBundleRequest> q = bundleRequestMap.get(req.pic.getContentId());						
				if (q != null) 
				{
					q.add(req);
				} else {
					q = new ArrayList<AROBundleRequest>();
					q.add(req);
					bundleRequestMap.put(req.pic.getContentId(), q);
					req.pic.queueOnLoader();
				}
			}
		}
		
		/**
		 * The request stays in its queue. bundleResult skips entries with a null target, so the
		 * load still completes for the other requests.
		 */
		public void cancelBundleRequest(AROBundleRequest req)
		{
			//cancellation clears the target so the result is not delivered to it
			req.target = null;
		}
		
		/**
		 * Clears the native identity first, then has the subclass overwrite the stored user, id
		 * and certificate with null.
		 */
		public void clearIdentity()
		{
			AROAuthenticator_clearIdentityForUser();
			writePrefIdentity(null, null, null);
		}
		
		/**
		 * These native methods are reached through the binder a client holds. Most take a long
		 * tag, the same type as the tag that each event runnable below carries to its callback.
		 */
		public native void AROConversation_countMessagesInConversation(byte [] conversationID, long tag);    
	    public native void AROConversation_countUnreadMessagesForContributor(byte [] conversationID, byte [] userID, long syncID, long tag);
	    public native void AROConversation_enumerateContributors(byte [] conversationID, long tag);
	    public native void AROConversation_enumerateConversationActionsAfterAction(byte [] parentID, long beforeSyncId, int beforeHash, int limit, long tag, long mask);
	    public native void AROConversation_hideContributor(byte [] objectID, long syncId, int hash, long tag);
	    public native void AROConversation_mergeClearedAction(byte [] convID, long syncId, long tag);
	    public native void AROConversation_mergeMessageFromPicture(byte [] objectID, byte[] conversationID, byte[] userID, AROPicture picture, String tt, long tag);
	    public native void AROConversation_mergeMessageFromText(byte [] objectID, byte[] conversationId, byte[] userID, String text, long syncId);
	    public native void AROConversation_mergeViewedAction(byte [] objectID, long syncId, long tag);
	    public native void AROConversation_notifyTypingInConversation(byte[] objectID);
	    public native void AROConversation_reverseSearchForActionTagForContributor(byte [] contributorID, String actionTag, byte [] excludeContributorID, long tag);
	    public native void AROConversation_setNetworkTag(byte [] convID, long tag);    
	    
	    public native void ARONetworkFeed_clearConversationsWithPeer(byte [] userID, byte [] peerID, long tag);
	    public native void ARONetworkFeed_createConversationWithPeers(byte [] feedObjectID, byte[] convID, ArrayList<byte []> peerIDArray, long [] limits, String label, long tag);
	    public native void ARONetworkFeed_enumerateCommentsAfterCommentAction(byte [] parentID, long afterSyncId, int afterHash, int limit, long tag);
	    public native void ARONetworkFeed_enumerateCommentsForNetworkAction(byte [] networkID, long parentSyncId, int parentHash, int length, long tag);
	    public native void ARONetworkFeed_enumerateConversationListActions(byte [] feedID, long tag);
	    public native void ARONetworkFeed_enumerateFriendActions(byte [] feedID, long tag);
	    public native void ARONetworkFeed_enumerateLikeActionsForNetworkAction(byte [] networkID, long parentSyncId, int parentHash, long tag);
	    public native void ARONetworkFeed_enumerateNetworkActionsAfterAction(byte [] parentID, long afterSyncId, int afterHash, int limit, long tag);
	    public native void ARONetworkFeed_enumerateNetworkActionsAfterActionUntil(byte [] parentID, long afterSyncId, int afterHash, long beforeSyncId, long tag);
	    public native void ARONetworkFeed_friendRequest(byte [] feedID, byte [] userID, String label, long tag);
	    public native void ARONetworkFeed_friendRespond(byte [] feedID, String actionTag, boolean acceted, long hideSyncId, int hideHash, long tag);
	    public native void ARONetworkFeed_hideAction(byte [] parentID, long syncId, int hash, long tag);
	    public native void ARONetworkFeed_mergeComment(byte [] objectID, long syncId, int parentHash, byte [] comment, long tag);
	    public native void ARONetworkFeed_mergeLikeAction(byte [] networkID, long parentSyncId, int parentHash, boolean isLike, long tag);
	    public native void ARONetworkFeed_metaCustom(byte [] objectID, long tag, String metaKey, byte [] metaValue, int metaValueType, long syncId);
	    public native void ARONetworkFeed_reverseSearchActionTag(byte [] ownerID, String actionTag, long tag);
	    public native void ARONetworkFeed_reshareNetworkActionToFeed(byte [] objectID, byte [] networkID, long syncId, int hash, long tag);
	    public native void ARONetworkFeed_sharePicture(byte [] objectID, byte[] userID, byte[] deviceID, AROPicture picture, long tag);
	    public native void ARONetworkFeed_setNetworkTag(byte [] feedID, long callbackPassthrough);
	    public native void ARONetworkFeed_setFriendTag(byte [] feedID, long callbackPassthrough);
	    public native void ARONetworkFeed_setOwnerId(byte [] objectID, byte [] userID);
	    public native void ARONetworkFeed_setConversationTag(byte [] feedID, long callbackPassthrough);
	    public native void ARONetworkFeed_setProfilePicture(byte [] objectID, AROPicture picture, long tag);
	    
	    public native void AROUserRecord_load(long tag);
	    public native void AROUserRecord_setNetworkTag(long tag);
	    
	    public native void AROPictureAlbum_hideEntry(byte [] albumID,  long syncId, int hash, long tag);
	    public native void AROPictureAlbum_load(byte [] albumID, long tag);
		public native void AROPictureAlbum_newPicture(byte [] albumID, long tag, byte [] rawPicture, byte [] pin, int width, long syncId);
	    public native void AROPictureAlbum_setNetworkTag(byte [] albumID, long tag);
	        
	    public native void AROServerConnection_logout();
	    /**
	     * These two return their value directly instead of through an event callback.
	     */
	    public native String AROServerConnection_SelfPin();
	    public native AROid AROServerConnection_SelfID();
	    
	    public native void AROServerConnection_changePassword(String oldPassword, String newPassword);
	    
	    public native void AROServerConnection_reportAction(byte [] objectID, byte [] contentID, long actionSyncId, int actionHash, char reporting);
	    
	    public native void AROServerConnection_unregisterPushToken();
	    public native void AROServerConnection_readPrefs();
	    public native void AROServerConnection_writePrefs(String json);	    
	}	
	
	/**
	 * Declared on the service rather than on the binder, so callers need a service reference, not
	 * a bound client.
	 */
	public native void AROServerConnection_SendPushDeviceGoogleID(String GID);

	
	/**
	 * Holds the arguments of a service-level event. run() passes them unchanged to
	 * serviceLevelHandler on this service, on whichever thread executes it.
	 */
	private class newServiceEvent implements Runnable
	{
		int serviceLevel;
		boolean deadlinePassed;
		int code;
		long tag;
		
        public newServiceEvent(int serviceLevel, boolean deadlinePassed, int code, long tag)
        {
        	this.serviceLevel = serviceLevel;
        	this.deadlinePassed = deadlinePassed;
    		this.code = code;
    		this.tag = tag;
        }
        
        public void run()
        {
        	serviceLevelHandler(serviceLevel, deadlinePassed, code, tag);
        }
	}
	
	/**
	 * Wraps a feed action for deferred delivery to newFeedAction on this service.
	 */
	private class newFeedAction implements Runnable
	{
		protected ARONetworkFeedAction action;
		protected AROid objectId;
		protected long tag;
		protected byte flags;
		
        /**
         * The payload object is built in this constructor. An invisible action is still built and
         * delivered, with visible set to false.
         */
        public newFeedAction(long timestamp, int hash, AROid authorId, AROid originalAuthorId, AROid shareToId, String type, Object value, boolean visible, boolean iLike, int likes, int comments, AROid objectId, long tag, byte flags)
        {             	
        	//if the action is not visible, we call clearBundles() on any AROPicture value so that no bundle references persist
        	if (!visible && AROPicture.class.isInstance(value))
        	{
        		((AROPicture) value).clearBundles();
        	}
        	action = new ARONetworkFeedAction(timestamp, hash, authorId, originalAuthorId, shareToId, type, value, visible, iLike, likes, comments);
    		this.objectId = objectId;
    		this.tag = tag;
    		this.flags = flags;
        }
        
        /**
         * Id-only form: action stays null, so the callback receives null along with just objectId,
         * tag and flags, and must handle that case.
         */
        public newFeedAction(AROid objectId, long tag, byte flags)
        {
        	action = null;
        	this.objectId = objectId;
    		this.tag = tag;
    		this.flags = flags;
        }
        
        public void run()
        {
        	newFeedAction(action, objectId, tag, flags);       	
        }
	}
	
	/**
	 * Follows the same two-constructor pattern as newFeedAction; the id-only constructor delivers
	 * a null ARONetworkFeedFriend to newFriendAction.
	 */
	private class newFriendAction implements Runnable
	{
		private ARONetworkFeedFriend frnd;
		private AROid objectId;
		private long tag;
		private byte flags;  
		
		public newFriendAction(long timestamp, int hash, AROid userID, AROid feedID, boolean visible, boolean request, AROid objectId, long tag, byte flags)
		{
			frnd = new ARONetworkFeedFriend(timestamp, hash, userID, feedID, visible, request);
			this.objectId = objectId;
    		this.tag = tag;
    		this.flags = flags;
		}
		
		public newFriendAction(AROid objectId, long tag, byte flags)
		{
			frnd = null;
			this.objectId = objectId;
        	this.tag = tag;
        	this.flags = flags;
		}
		
		public void run()
		{
			newFriendAction(frnd, objectId, tag, flags);			
		}
	}
	
	/**
	 * The like payload names its parent by parentSyncId and parentHash, plus the isLike direction;
	 * the id-only constructor yields a null payload.
	 */
	private class newLikeAction implements Runnable
	{
		private ARONetworkFeedLike action;
		private AROid objectId;
		private long tag;
		private byte flags;

        public newLikeAction(AROid ownerId, long parentSyncId, int parentHash, boolean isLike, AROid objectId, long tag, byte flags)
        {
        	action = new ARONetworkFeedLike(ownerId, parentSyncId, parentHash, isLike);
    		this.objectId = objectId;
    		this.tag = tag;
    		this.flags = flags;  
        }
        
        public newLikeAction(AROid objectId, long tag, byte flags)
        {
        	action = null;
        	this.objectId = objectId;
        	this.tag = tag;
        	this.flags = flags; 
        }
        
        public void run()
        {
        	newLikeAction(action, objectId, tag, flags);
        }
	}
	
	/**
	 * The comment payload carries both its own syncId and hash and its parent's; the id-only
	 * constructor leaves action null for newCommentAction.
	 */
	private class newCommentAction implements Runnable
	{
		ARONetworkFeedComment action;
		private AROid objectId;
		private long tag;
		private byte flags; 

        public newCommentAction(AROid authorId, long syncId, int hash, long parentSyncId, int parentHash, boolean visible, boolean iLike, int likes, Object value, AROid objectId, long tag, byte flags)
        {
        	action = new ARONetworkFeedComment(authorId, syncId, hash, parentSyncId, parentHash, visible, iLike, likes, value);
    		this.objectId = objectId;
    		this.tag = tag;
    		this.flags = flags;    
        }
        
        public newCommentAction(AROid objectId, long tag, byte flags)
        {
        	action = null;
        	this.objectId = objectId;
  		    this.tag = tag;
    		this.flags = flags;
        }
        
        public void run()
        {
        	newCommentAction(action, objectId, tag, flags);
        }
	}
	
	/**
	 * Builds an AROidListAction from its timestamp, hash, type, value, owner and visibility, or
	 * passes null from the id-only form to newListAction.
	 */
	private class newListAction implements Runnable
	{
		private AROidListAction action;
		private AROid objectId;
		private long tag;
		private byte flags; 
		
		public newListAction(long timestamp, int hash, String type, Object value, AROid ownerId, boolean visible, AROid objectId, long tag, byte flags)
		{
			action = new AROidListAction(timestamp, hash, type, value, ownerId, visible);
			this.objectId = objectId;
			this.tag = tag;
    		this.flags = flags;			
		}
		
		public newListAction(AROid objectId, long tag, byte flags)
		{
			action = null;
			this.objectId = objectId;
			this.tag = tag;
			this.flags = flags;
		}
		
		public void run()
		{
			newListAction(action, objectId, tag, flags);
		}
	}
	
	/**
	 * The aes256key byte array is handed to AROConversationListAction as given; the id-only
	 * constructor gives newConversationListAction a null conv.
	 */
	private class newConversationListAction implements Runnable 
	{
		AROConversationListAction conv;
		AROid objectId;
		long tag;
		byte flags;
		
		public newConversationListAction(long timestamp, int hash, AROid convId, AROid peerId, byte[] aes256key, String label, boolean visible, AROid objectId, long tag, byte flags)
		{
			conv = new AROConversationListAction(timestamp, hash, convId, peerId, aes256key, label, visible);
			this.objectId = objectId;
			this.tag = tag;
			this.flags = flags;
		}
		
		public newConversationListAction(AROid objectId, long tag, byte flags)
		{
			conv = null;
			this.objectId = objectId;
			this.tag = tag;
			this.flags = flags;
		}
		
		public void run()
		{
			newConversationListAction(conv, objectId, tag, flags);
		}
	}
	
	/**
	 * Carries the message's actionTag, iv and value into AROConversationAction; run() forwards it,
	 * or null from the id-only constructor, to newConversationAction.
	 */
	private class newConversationAction implements Runnable
	{
		private AROConversationAction act;
		private AROid objectId;
		private long tag;
		private byte flags;
		
		public newConversationAction(String actionTag, long timestamp, int hash, AROid convId, AROid contributor, byte[] iv, Object value, AROid objectId, long tag, byte flags)
		{
			act = new AROConversationAction(actionTag, timestamp, hash, convId, contributor, iv, value);
			this.objectId = objectId;
			this.tag = tag;
			this.flags = flags;
		}
		
		public newConversationAction(AROid objectId, long tag, byte flags)
		{
			act = null;
			this.objectId = objectId;
			this.tag = tag;
			this.flags = flags;
		}
		
		public void run()
		{
			newConversationAction(act, objectId, tag, flags);
		}
	}
	
	/**
	 * The contributor payload records only timestamp, hash, contributor id and visibility; a null
	 * act comes from the id-only constructor.
	 */
	private class newConversationContributorAction implements Runnable
	{
		private AROConversationContributorAction act;
		private AROid objectId;
		private long tag;
		private byte flags;
		
		public newConversationContributorAction(long timestamp, int hash, AROid contributorId, boolean visible, AROid objectId, long tag, byte flags)
		{
			act = new AROConversationContributorAction(timestamp, hash, contributorId, visible);
			this.objectId = objectId;
			this.tag = tag;
			this.flags = flags;
		}
		
		public newConversationContributorAction(AROid objectId, long tag, byte flags)
		{
			act = null;
			this.objectId = objectId;
			this.tag = tag;
			this.flags = flags;
		}
		
		public void run()
		{
			newConversationContributorAction(act,  objectId, tag, flags);
		}
	}
	
	/**
	 * Pairs an AROPicture with its timestamp, hash and visibility for newPictureAction, or passes
	 * null when built from the id-only constructor.
	 */
	private class newPictureAction implements Runnable
	{
		private AROPictureAction action;
		private AROid objectId;
		private long tag;
		private byte flags;

        public newPictureAction(long timestamp, int hash, boolean visible, AROPicture pic, AROid objectId, long tag, byte flags)
        {
        	action = new AROPictureAction(timestamp, hash, visible, pic);
    		this.objectId = objectId;
    		this.tag = tag;
    		this.flags = flags;
        }
        
        public newPictureAction(AROid objectId, long tag, byte flags)
        {
        	action = null;
        	this.objectId = objectId;
        	this.tag = tag;
        	this.flags = flags;
        }
        
        public void run()
        {
        	newPictureAction(action, objectId, tag, flags);
        }

	}
	
	/**
	 * Unlike the other wrappers, it has no id-only form and no objectId or flags. The action is
	 * always built, and the constructor logs its type, code and message at verbose level.
	 */
	private class newAccountAction implements Runnable
	{
		AROAccountAction action;
		private long tag;
		
		public newAccountAction(byte type, short code, String message, AROid selfID, AROid peerID, long tag)
		{
			action = new AROAccountAction(type, code, message, selfID, peerID);
			this.tag = tag;
			Log.v("NEW ACCOUNT ACTION", "Create new account action with type " + type + ", code " + code + ", message " + message);
		}
		
		public void run()
		{
			newAccountAction(action, tag);
		}
	}
	
	/**
	 * Wraps the outcome of a bundle load. The two-argument constructor leaves bmp null, which
	 * bundleResult treats as a failed load.
	 */
	private class newBundleResult implements Runnable
	{
		private Bitmap bmp;
		private AROid objectId;
		private AROid contentId;
		
		public newBundleResult(AROid objectId, AROid contentId)
		{
			bmp = null;
			this.objectId = objectId;
			this.contentId = contentId;
		}
		
		public newBundleResult(Bitmap bmp, AROid objectId, AROid contentId)
		{
			this.bmp = bmp;
			this.objectId = objectId;
			this.contentId = contentId;
		}
		
		public void run()
		{
			bundleResult(bmp, objectId, contentId);
		}
	}
	
	/**
	 * On success, runs every waiting target for contentId with the same Bitmap object.
	 */
	public void bundleResult(Bitmap bmp, AROid objectId, AROid contentId)
	{
		if (bmp != null)
		{
			Log.v("SERVICE","Got bmp result " + bmp + " for " + objectId + ":" + contentId);
			ArrayList<AROBundleRequest> q = bundleRequestMap.get(contentId);
			// If no queue exists for contentId, the bitmap is handed to no one.
			if (q != null)
			{
				// The queue is removed before any target runs, so a request issued from inside a
				// target starts a new load instead of joining a queue that is being drained.
				bundleRequestMap.remove(contentId);
				for (int i = 0; i < q.size(); i++)
				{
					// Requests cancelled through cancelBundleRequest have a null target and are
					// skipped here.
					if (q.get(i).target != null)
					{
						q.get(i).target.run(bmp);
					}
				}
			}
		} else {
			// On failure, the queue is dropped and none of its targets is called. A later
			// issueBundleRequest for the same content id starts a fresh load.
			bundleRequestMap.remove(contentId);
			Log.v("SERVICE","Bundle loader failed for " + objectId + ":" + contentId + " (content not found?)");
		}
	}

	/**
	 * clearIdentity calls this with three nulls, so implementations must accept null for each
	 * argument.
	 */
	protected abstract void writePrefIdentity(String user, String id, String cert);
	protected abstract String getPrefDID();
	protected abstract String getPrefCert();
	protected abstract String getPrefKey();
	
	public native void AROUtil_processRawPayload(byte [] rawPayload, int len, byte [] certificate, long tag);
	
	/**
	 * AROSystem_start receives the preferences to restore as a string. These lifecycle calls are
	 * protected, so only the service and its subclasses drive the engine.
	 */
	protected native void AROSystem_start(String restorePrefs);
	protected native void AROSystem_stop();
	protected native void AROSystem_restart();
	protected native void AROSystem_run(Handler recreate);
	
	protected native void AROObjectController_setServiceLevel(int serviceLevel, long tag);
	protected native void AROObjectController_setServiceLevelOnApplication(byte [] objectID, int serviceLevel, long tag);
	/**
	 * Static, so it can be called without a service instance.
	 */
	public static native void AROServerConnection_setServiceLevelWithDeadline(int serviceLevel, long deadline, long tag);
	public static native void AROServerConnection_setServiceLevel(int serviceLevel, long tag);
	
	public static native String AROUtil_hashStringToString(String string);
	public static native void AROUtil_parseSearchBlockToArray(byte [] searchBlock, int decryptedLength, ArrayList<AROBasicUserProfile> searchResultsArray);
	public static native void AROUtil_processSignupBlock(byte [] unencryptedBlock, int status);
	public static native long AROUtil_localTimestamp();
	public static native Object AROUtil_decryptByteArray(byte [] vector, byte [] key, byte [] initialValue);
	
	/**
	 * Instance method, called by the binder's clearIdentity before the stored identity is nulled.
	 */
	public native void AROAuthenticator_clearIdentityForUser();
	public static native void AROAuthenticator_setCredentials(String userName, String userPass);
	public static native boolean AROAuthenticator_checkCredentials();
    
	/**
	 * Casts the WIFI_SERVICE system service to WifiManager and returns the MAC address that
	 * getConnectionInfo reports for the current Wi-Fi connection.
	 */
	public String getMacAddress()
    {
    	WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	return wifiInfo.getMacAddress();
	}
    
}
