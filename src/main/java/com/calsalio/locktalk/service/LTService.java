/*
 * Runs the background messaging service that keeps a native object system alive, talks to its
 * server connection, and mirrors friends, conversations, pictures and profile fields into
 * in-memory maps and lists. Native events arrive through the new*Action and serviceLevelHandler
 * overrides; each one updates local state, may start further enumerations, and is then forwarded
 * to every attached listener. Activities reach the state through LTServiceBinder. The shared
 * requestCounter counts outstanding initial enumerations and triggers the finished-loading
 * broadcast when it returns to zero. Push messages, notifications and push registration are
 * handled at the end of the class.
 */
package com.calsalio.locktalk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;

import com.calsalio.android.emoji.AROEmojiVariable;
import com.calsalio.android.object.AROAccountAction;
import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.AROImageCache;
import com.calsalio.android.object.AROMetaRequest;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedComment;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.ARONetworkFeedLike;
import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROPictureAction;
import com.calsalio.android.object.AROUserMeta;
import com.calsalio.android.object.AROid;
import com.calsalio.android.object.AROidListAction;
import com.calsalio.android.service.AROEventDispatch;
import com.calsalio.android.service.AROService;
import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.conversation.LTConversationActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Binding activities register here as listeners. The requestCounter, the friend and conversation
 * maps and the meta request queues are shared by the binder methods and the event callbacks below.
 */
public class LTService extends AROService {
	/**
	 * Set true only by broadcastFinishedLoading and back to false by reset.
	 */
	boolean finishedLoading;
	
	private final LTServiceBinder mBinder = new LTServiceBinder();

	/**
	 * Pending profile field requests, keyed by the feed or user id they target, each with its
	 * queue and an in-flight flag. The synchronizedMap wrapper makes single get and put calls
	 * synchronized.
	 */
	private Map<AROid, AROMetaRequestList> metaRequestMap = Collections
			.synchronizedMap(new HashMap<AROid, AROMetaRequestList>());
	/**
	 * Newest known profile fields per author id, filled by newFeedAction and read by the binder's
	 * get*ForUser methods.
	 */
	private Map<AROid, AROUserMeta> userMap = Collections
			.synchronizedMap(new HashMap<AROid, AROUserMeta>());

	private AROid myUserId = null;
	private AROid myFeedId = null;
	private AROid myPictureId = null;
	/**
	 * Count of initial enumerations still outstanding: -1 means idle, and each requested
	 * enumeration adds one. Each final or empty event with the matching tag removes one, and
	 * reaching 0 sends the finished-loading broadcast.
	 */
	private int requestCounter;
	private AROImageCache imageCache = new AROImageCache(0.85f);
	private AROImageCache profileThumbnailCache = new AROImageCache(0.15f);

	private Handler handler;
	
	private int connectionStatus = LTGlobalVariable.CONNECTION_ONLINE;
	/**
	 * Microsecond timestamp of when the connection went offline, or DISTANT_FUTURE while online.
	 * It is persisted in shared preferences.
	 */
	private long onlineTime;
	
	/**
	 * Visible conversations, ordered by lastUpdateGlobal from newest to oldest.
	 * updateConversationList keeps this order.
	 */
	private ArrayList<AROConversationListAction> conversationListAction = new ArrayList<AROConversationListAction>();
	/**
	 * Picture actions, ordered by descending syncId. insertPictureAction keeps this order.
	 */
	private ArrayList<AROPictureAction> actList = new ArrayList<AROPictureAction>();
	/**
	 * Every known conversation by object id, including ones hidden from conversationListAction
	 * because they were cleared.
	 */
	private HashMap<AROid, AROConversationListAction> convmap = new HashMap<AROid, AROConversationListAction>();
	/**
	 * Friend requests by user id, in insertion order, so position lookups stay stable between
	 * calls.
	 */
	private LinkedHashMap<AROid, ARONetworkFeedFriend> pending = new LinkedHashMap<AROid, ARONetworkFeedFriend>();
	private LinkedHashMap<AROid, ARONetworkFeedFriend> friends = new LinkedHashMap<AROid, ARONetworkFeedFriend>();
	
	private Timer timer;

	private AROConversationListAction convListAction;

	private AROPicture profilePicture;
	
	private String gcm_regid;
	private GoogleCloudMessaging gcm;
	/**
	 * Delay in milliseconds before the next registration retry. It is doubled after each failure.
	 */
	private int gcm_timeout;
	
	/**
	 * Loads the native library, starts the native system with a cache folder on external storage,
	 * then runs a supervisor thread. In each of five rounds that thread starts four workers
	 * running AROSystem_run, waits for all four to return, and calls reset. After the fifth round
	 * no worker threads are started again.
	 */
	@Override
	public void onCreate() {
		System.loadLibrary("Apollo");
		handler = new Handler();

		AROSystem_start(Environment.getExternalStorageDirectory() + "/ApolloObjectCache");

		new Thread(new Runnable() {
			public void run() {
				for (int j = 0; j < 5; j++) {
					int i;
					Thread threads[] = new Thread[4];

					for (i = 0; i < 4; i++) {
						threads[i] = new Thread(new Runnable() {
							public void run() {
								AROSystem_run(handler);
							}
						});
						threads[i].start();
					}

					// Join all the threads
					for (i = 0; i < 4; i++) {
						try {
							threads[i].join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Reset once the worker threads have exited.
					reset();
				}
			}
		}).start();
	}

	/**
	 * Cancels the idle timer first, so it cannot lower service levels after the native system has
	 * been stopped.
	 */
	@Override
	public void onDestroy() {
		if (timer != null)
			timer.cancel();
		AROSystem_stop();
	}

	/**
	 * Acts only on push-message intents. When no activity is attached, a successful credential
	 * check raises both service levels. The idle timer is still started either way, so the levels
	 * drop back after the timeout. START_STICKY asks the platform to recreate the service if it is
	 * killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String act = intent.getAction();
			if (act != null && act.equals("com.google.android.c2dm.intent.RECEIVE")) {
				// An empty listener list means no activity is bound; in that case the push is
				// handled headless.
				if (listeners.size() == 0) {
					// no activity attached - try to log in
					if (AROAuthenticator_checkCredentials()) {
						AROServerConnection_setServiceLevel(LTGlobalVariable.SERVICE_LEVEL_OPEN, LTGlobalVariable.SERV_LVL_CONT);
						mBinder.setObjectControllerServiceLevel(LTGlobalVariable.OC_SERVICE_LEVEL_STARTED, LTGlobalVariable.SERV_LVL_OBJ_CONT);
					}

					setTimer();
				}

				gcmHandleIntent(intent);
			}
		}
		return START_STICKY;
	}
	
	/**
	 * Each bind clears notifications and the idle timer and restarts loading before the binder is
	 * handed out.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		bindService();
		return mBinder;
	}
	
	/**
	 * Called instead of onBind on later binds, because onUnbind returns true.
	 */
	@Override
	public void onRebind(Intent intent) {
		bindService();
	}
	
	/**
	 * Resets requestCounter to -1 so the next incReqCount starts counting at 1. With valid
	 * credentials it opens the connection and starts the object controller; otherwise it
	 * broadcasts a logout so the UI can leave.
	 */
	private void bindService() {
		cancelNotification();
		if (timer != null) {
			timer.cancel();
		}

		mBinder.setRequestCounter(-1);
		if (AROAuthenticator_checkCredentials()) {
			AROServerConnection_setServiceLevel(LTGlobalVariable.SERVICE_LEVEL_OPEN, LTGlobalVariable.SERV_LVL_CONT);
			mBinder.setObjectControllerServiceLevel(LTGlobalVariable.OC_SERVICE_LEVEL_STARTED, LTGlobalVariable.SERV_LVL_OBJ_CONT);
		} else {
			mBinder.broadcastLogout();
		}
	}
	
	/**
	 * Replaces any running timer, so only one drop-to-offline task is ever pending.
	 */
	private void setTimer() {
		// start a timer when all activities unbind
		// if there is no activity in 3 minutes, set the service level to 0
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The levels are set with the EMPTY tags, which serviceLevelHandler does not act
				// on, so this drop does not restart loading.
				AROServerConnection_setServiceLevel(LTGlobalVariable.SERVICE_LEVEL_OFFLINE, LTGlobalVariable.SERV_LVL_CONT_EMPTY);
				mBinder.setObjectControllerServiceLevel(LTGlobalVariable.OC_SERVICE_LEVEL_PAUSED, LTGlobalVariable.SERV_LVL_OBJ_CONT_EMPTY);
			}
		}, 180000);
	}
	
	/**
	 * Returning true makes the platform call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		setTimer();
		return true;
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onTrimMemory(int level) {
	}

	/**
	 * In-process binder that exposes the service's state and the inherited native calls to
	 * activities. Its methods read and change the outer service's fields directly.
	 */
	public class LTServiceBinder extends AROService.AROServiceBinder 
	{
		public Handler handler = null;
		
		// Class used for the client Binder. Because we know it's actually
		// the same process, we can do this. In another process we can
		// marshall this ourselves.
		/**
		 * Callbacks registration from client activities
		 */
		
		public void addListener(AROServiceListener client) 
		{
			// A null client is ignored, so the listener list never holds null.
			if (client != null)
				listeners.add(client);
		}

		public void removeListener(AROServiceListener client) 
		{
			listeners.remove(client);
		}
		
		/**
		 * Queues the request under its uuid and then starts one of two lookups. A feed request
		 * searches the feed for the tag. Any other request starts one HTTP thread per queue, and
		 * the queue's state flag keeps a second thread from starting while one is active. Results
		 * come back through newFeedAction, which matches them to the queue.
		 */
		public void issueMetaRequest(AROMetaRequest meta) 
		{
			AROMetaRequestList q = metaRequestMap.get(meta.uuid);
			
			if (q == null) 
			{
				q = new AROMetaRequestList();
				metaRequestMap.put(meta.uuid, q);
			}

			q.list.add(meta);
			
			if (meta.fromFeed)
				ARONetworkFeed_reverseSearchActionTag(meta.uuid.getNativeHandle(), meta.metaTag, LTGlobalVariable.TAG_SEARCH_META);
			else
			{
				// The state flag stays true while a lookup is active. AROMetaHTTPRequest sets it
				// back to false only on failure.
				if (q.state == false) 
				{
					q.state = true;
					(new Thread(new AROMetaHTTPRequest(meta.uuid, meta.fromFeed, q)))
						.start();
				}
			}
		}

		/**
		 * Only detaches the callback. The request stays queued, and processMetaResult skips it
		 * once the result arrives.
		 */
		public void cancelMetaRequest(AROMetaRequest meta) 
		{
			meta.target = null;
		}

		public AROUserMeta getMetaForUser(AROid userId) 
		{
			return userMap.get(userId);
		}

		public ARONetworkFeedAction getNameActionForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return (meta != null && meta.name != null)? meta.name : null;
		}
		
		public ARONetworkFeedAction getNameForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.name;
		}
		
		public ARONetworkFeedAction getFirstNameForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.firstName;
		}
		
		public ARONetworkFeedAction getLastNameForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.lastName;
		}
		
		public ARONetworkFeedAction getBirthdayForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.bday;
		}
		
		public ARONetworkFeedAction getCityForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.city;
		}
		
		public ARONetworkFeedAction getRelationshipForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.relationship;
		}
		
		public ARONetworkFeedAction getTitleForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.title;
		}
		
		public ARONetworkFeedAction getWorkForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.work;
		}
		
		public ARONetworkFeedAction getSchoolForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.school;
		}
		
		public ARONetworkFeedAction getEmailForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.email;
		}
		
		public ARONetworkFeedAction getPhoneForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.phone;
		}
		
		public ARONetworkFeedAction getStatusForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.status;
		}
		
		public ARONetworkFeedAction getPinForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.pin;
		}
		
		public ARONetworkFeedAction getPictureForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.pictureAction;
		}
		
		public ARONetworkFeedAction getPubKeyForUser(AROid uuid) 
		{
			AROUserMeta meta = userMap.get(uuid);
			
			return meta == null ? null : meta.pkey;
		}
		
		public int getRequestCounter() 
		{
			return requestCounter;
		}
		
		public void setRequestCounter(int count)
		{
			requestCounter = count;
		}
		
		/**
		 * A negative counter means idle, so the first increment sets it to 1 rather than to 0. For
		 * example, from -1 one call gives 1, and a second call gives 2.
		 */
		public void incReqCount() 
		{
			if (requestCounter < 0)
				requestCounter = 1;
			else
				requestCounter++;
		}
		
		public void decReqCount() 
		{
			requestCounter--;
		}
		
		public void callReset() 
		{
			reset();
		}
		
		public AROid getUserId() 
		{
			return myUserId;
		}
		
		public AROid getFeedId() 
		{
			return myFeedId;
		}
		
		public AROid getPictureId() 
		{
			return myPictureId;
		}
		
		public AROConversationListAction getConversation() 
		{
			return convListAction;
		}
		
		public void putConversation(AROConversationListAction conv) 
		{
			convListAction = conv;
		}
		
		public int getPictureSize() 
		{
			return actList.size();
		}
		
		public AROPictureAction getPicture(int position) 
		{
			return actList.get(position);
		}
		
		public void removePicture(int position) 
		{
			actList.remove(position);
		}
		
		/**
		 * Ignores the position when a picture with the same syncId and hash is already in the
		 * list. Otherwise the picture is inserted at the given index, without checking the
		 * descending syncId order.
		 */
		public void putPicture(int position, AROPictureAction act) 
		{
			boolean contains = false;
			
			for (int i = 0; i < actList.size(); i++) 
			{
				if (actList.get(i).syncId == act.syncId &&
					actList.get(i).hash == act.hash)
					contains = true;
			}
			
			if (!contains)
				actList.add(position, act);
		}
		
		/**
		 * Walks the list in its descending syncId order, taking syncId / 1000 as milliseconds. It
		 * stops at the first picture not after from, because every later picture is older still.
		 * Of the pictures passed, it counts those before to.
		 */
		public int getPictureCountBetween(Calendar from, Calendar to) 
		{
			int count = 0;

			for (int i = 0; i < getPictureSize(); i++) 
			{
				Calendar picDate = Calendar.getInstance();
				picDate.setTimeInMillis(getPicture(i).syncId / 1000);
				
				if (!picDate.after(from))
					break;
				
				if (picDate.before(to))
					count++;
			}
			
			return count;
		}
		
		/**
		 * Hands out the picture stored while no listener was attached, and clears it, so each
		 * stored action is delivered only once.
		 */
		public AROPictureAction getTempAROPictureAction()
		{
			AROPictureAction temp = tempPictureAction;
			
			tempPictureAction = null;
					
			return temp;
		}
		
		public ArrayList<AROConversationListAction> getWholeConvList() 
		{
			return conversationListAction;
		}
		
		public AROConversationListAction getConversation(int position) 
		{
			return conversationListAction.get(position);
		}
		
		public int getConversationSize() 
		{
			return conversationListAction.size();
		}
		
		public AROConversationListAction getConvMap(AROid convID) 
		{
			return convmap.containsKey(convID) ? convmap.get(convID) : null;
		}
		
		/**
		 * Finds the two-person conversation that includes userId. Since && binds tighter than ||,
		 * the first match is always taken. A later match replaces it only if that match is newer
		 * by lastUpdateGlobal and has been updated since it was last cleared.
		 */
		public AROConversationListAction convMapContains(AROid userId) 
		{
			AROConversationListAction retval = null;
			
			for (Map.Entry<AROid, AROConversationListAction> entry : convmap.entrySet()) 
			{
				if (entry.getValue().contributorMap.size() == 2 &&
					entry.getValue().contributorMap.containsKey(userId) &&
					(retval == null ||
						retval.lastUpdateGlobal < entry.getValue().lastUpdateGlobal &&
						entry.getValue().lastUpdateGlobal > entry.getValue().lastCleared
					)
				   )
					retval = entry.getValue();
			}
			
			return retval;
		}
		
		public void setToBeProfilePicture(AROPicture pic) 
		{
			profilePicture = pic;
		}
		
		public AROPicture getToBeProfilePicture() 
		{
			return profilePicture;
		}
		
		public int pendingSize() 
		{
			return pending.size();
		}
		
		public int friendSize() 
		{
			return friends.size();
		}
		
		/**
		 * Copies the values into a list on each call, so the position follows the insertion order
		 * of the LinkedHashMap.
		 */
		public ARONetworkFeedFriend getPending(int position) 
		{
			return new ArrayList<ARONetworkFeedFriend>(pending.values()).get(position);
		}
		
		public ARONetworkFeedFriend getPendingByUserId(AROid userId) 
		{
			return pending.get(userId);
		}
		
		public ARONetworkFeedFriend getFriend(int position) 
		{
			return new ArrayList<ARONetworkFeedFriend>(friends.values()).get(position);
		}
		
		public ARONetworkFeedFriend getFriendAROid(AROid usid) 
		{
			return friends.get(usid);
		}
		
		public boolean checkFriendsMap(AROid uuid) 
		{
			return friends.containsKey(uuid);
		}
		
		/**
		 * Returns the index of the friend in insertion order, and falls back to 0 when no friend
		 * matches.
		 */
		public int getFriendPosition(AROid userId) 
		{
			for (int i = 0; i < new ArrayList<ARONetworkFeedFriend>(friends.values()).size(); i++) 
			{
				if (new ArrayList<ARONetworkFeedFriend>(friends.values()).get(i).userID.equals(userId))
					return i;
			}

			return 0;
		}
		
		public boolean checkPendingMap(AROid uuid) 
		{
			return pending.containsKey(uuid);
		}
		
		/**
		 * Moves a user between pending and friends based on the incoming record. An entry stored
		 * with a larger syncId wins, and an older record is ignored. A hidden record removes the
		 * entry, an accepted record goes to friends, and a request goes to pending. Returns true
		 * only when the user has just been stored as an accepted friend, which tells
		 * newFriendAction to load that friend's feed.
		 */
		public boolean addFriend(ARONetworkFeedFriend frnd) 
		{
			// Visible, accepted records with no feed id fall through unchanged and return false.
			if (!frnd.visible || frnd.request || frnd.feedID != null) 
			{
				ARONetworkFeedFriend currentFriend = pending.get(frnd.userID);
				
				if (currentFriend != null) 
				{
					// Equal syncIds still apply, so a repeated record with the same syncId
					// replaces the stored one.
					if (currentFriend.syncId <= frnd.syncId) 
					{
						if (!frnd.visible)
							pending.remove(frnd.userID);
						else 
						{
							if (!frnd.request) 
							{
								pending.remove(frnd.userID);
								friends.put(frnd.userID, frnd);
								
								return true;
							}
							else
								pending.put(frnd.userID, frnd);
						}
					}
				}
				else 
				{
					ARONetworkFeedFriend currentFriendinFriends = friends.get(frnd.userID);
					
					if (currentFriendinFriends != null) 
					{
						if (currentFriendinFriends.syncId <= frnd.syncId) 
						{
							if (!frnd.visible) 
							{
								// Before an accepted friend is dropped, listeners get an empty
								// feed event for that feed, and the feed's object controller level
								// is set to stopped.
								for (AROEventDispatch x : listeners) 
									x.newFeedAction(null, currentFriendinFriends.feedID, 0, LTGlobalVariable.EVENT_FLAG_EMPTY);
								
								AROObjectController_setServiceLevelOnApplication(currentFriendinFriends.feedID.getNativeHandle(), LTGlobalVariable.OC_SERVICE_LEVEL_STOPPED, 0);
								
								friends.remove(frnd.userID);
							}
							else 
							{
								if (!frnd.request) 
								{
									friends.put(frnd.userID, frnd);
									
									return true;
								}
								else 
								{
									friends.remove(frnd.userID);
									pending.put(frnd.userID, frnd);
								}
							}
						}
					}
					else 
					{
						// An unknown user that arrives hidden is ignored.
						if (frnd.visible) 
						{
							if (!frnd.request) 
							{
								friends.put(frnd.userID, frnd);
								
								return true;
							}
							else
								pending.put(frnd.userID, frnd);
						}
					}
				}

			}

			return false;
		}
		
		public void putImageCache(AROPicture pic, Bitmap bmp) 
		{
			imageCache.put(pic, bmp);
		}
		
		public Bitmap getImageCache(AROPicture pic) 
		{
			return imageCache.get(pic);
		}
		
		public void putProfileThumbnailCache(AROPicture pic, Bitmap bmp) 
		{
			profileThumbnailCache.put(pic, bmp);
		}
		
		public Bitmap getProfileThumbnailCache(AROPicture pic) 
		{
			return profileThumbnailCache.get(pic);
		}
		
		public void logout() 
		{
			AROSystem_stop();
		}
		
		public long getOnlineTime()
		{
			return onlineTime;
		}
		
		/**
		 * Reloads onlineTime from shared preferences as a side effect, so getOnlineTime afterwards
		 * reflects the stored value.
		 */
		public int getConnectionStatus()
		{
			SharedPreferences settings = getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			onlineTime = settings.getLong(LTGlobalVariable.PROPERTY_ONLINE_TIME, onlineTime);
			
			return connectionStatus;
		}
		
		/**
		 * Going online stores DISTANT_FUTURE. Going offline stamps the current time in
		 * microseconds (milliseconds × 1000) only if no offline time is stored yet. Repeated
		 * offline calls therefore keep the first offline moment.
		 */
		public void setConnectionStatus(int status)
		{
			if (status == LTGlobalVariable.CONNECTION_ONLINE)
				onlineTime = LTGlobalVariable.DISTANT_FUTURE;
			else
				if(onlineTime == 0 || onlineTime == LTGlobalVariable.DISTANT_FUTURE)
					onlineTime = (System.currentTimeMillis() * 1000);

			SharedPreferences settings = getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			settings.edit().putLong(LTGlobalVariable.PROPERTY_ONLINE_TIME, onlineTime).commit();
			
			connectionStatus = status;
		}
		
		public void setObjectControllerServiceLevel(
				int serviceLevel, long tag) 
		{
			AROObjectController_setServiceLevel(serviceLevel,
					tag);
		}
		
		/**
		 * Marks loading as done and notifies the app through a broadcast intent instead of the
		 * listener list.
		 */
		public void broadcastFinishedLoading()
		{
			finishedLoading = true;
			
			Intent i = new Intent();
			i.setAction(LTGlobalVariable.BROADCAST_FINISHED);
			sendBroadcast(i);
		}
		
		public void broadcastLogout()
		{
			Intent i = new Intent();
			i.setAction(LTGlobalVariable.BROADCAST_LOGOUT);
			sendBroadcast(i);
		}
	}

	/**
	 * Scans the entries with syncId ≥ the new one. A match on both syncId and hash is replaced if
	 * visible or removed if hidden. If there is no match, a visible action is inserted at the
	 * first smaller syncId. For example, syncIds [50, 40, 20] plus a new 30 gives [50, 40, 30,
	 * 20].
	 */
	public void insertPictureAction(AROPictureAction action)
	{	
		int position = 0;
		boolean inserted = false;
		
		for(position=0; position< actList.size() && actList.get(position).syncId >= action.syncId; position++)
		{
			if (actList.get(position).syncId == action.syncId && actList.get(position).hash == action.hash)
			{
				if (action.visible)
					actList.set(position, action);
				else
					actList.remove(position);
				
				inserted = true;
				
				break;
			}
		}
		
		// A hidden action with no match is dropped, because there is nothing to remove.
		if (!inserted && action.visible)
			actList.add(position, action);
	}
	
	/**
	 * Records the contributor in its conversation and asks for that contributor's existing
	 * actions. Each search adds one to requestCounter, and each is closed by newConversationAction
	 * with the gettingInitialConversationActions tag.
	 */
	@Override
	public void newConversationContributorAction(
			AROConversationContributorAction act, AROid objectId, long tag,
			byte flags) 
	{
		if (act != null) 
		{
			// The conversation must already be in convmap, which newConversationListAction fills
			// before it enumerates contributors.
			AROConversationListAction conv = convmap.get(objectId);
			conv.contributorMap.put(act.contributorId, act);

			// Clear actions are looked up only for the signed-in user, because
			// newConversationAction uses only the user's own clears for lastCleared.
			if (act.contributorId.equals(mBinder.getUserId())) 
			{
				mBinder.incReqCount();
				mBinder.AROConversation_reverseSearchForActionTagForContributor(
						objectId.getNativeHandle(), "aclr",
						act.contributorId.getNativeHandle(),
						LTGlobalVariable.gettingInitialConversationActions);
			}

			mBinder.incReqCount();
			mBinder.AROConversation_reverseSearchForActionTagForContributor(
					objectId.getNativeHandle(), "asmsg",
					act.contributorId.getNativeHandle(),
					LTGlobalVariable.gettingInitialConversationActions);
			mBinder.incReqCount();
			mBinder.AROConversation_reverseSearchForActionTagForContributor(
					objectId.getNativeHandle(), "amsg",
					act.contributorId.getNativeHandle(),
					LTGlobalVariable.gettingInitialConversationActions);
			mBinder.incReqCount();
			mBinder.AROConversation_reverseSearchForActionTagForContributor(
					objectId.getNativeHandle(), "avst",
					act.contributorId.getNativeHandle(),
					LTGlobalVariable.gettingInitialConversationActions);
		}

		// Ends the contributor enumeration started in newConversationListAction. A null act with
		// an empty flag still counts down.
		if ((flags == LTGlobalVariable.EVENT_FLAG_LAST || flags == LTGlobalVariable.EVENT_FLAG_EMPTY) && tag == LTGlobalVariable.firstConversationContributor) 
		{
			mBinder.decReqCount();
			if (mBinder.getRequestCounter() == 0) 
				mBinder.broadcastFinishedLoading();
		}

		if (act != null)
		{
			for (AROEventDispatch x : listeners)
				x.newConversationContributorAction(act, objectId, tag, flags);
		}
	}
	
	@Override
	public void newConversationListAction(AROConversationListAction conv,
			AROid objectId, long tag, byte flags) 
	{
		// Empty events carry no conversation. They skip the update but still reach the counter
		// check and the listeners.
		if (flags != LTGlobalVariable.EVENT_FLAG_EMPTY 
				&& conv.objectId != null) 
		{
			// A hidden conversation is removed from the list by its timestamp and hash, dropped
			// from convmap, and its object controller level is set to stopped.
			if (!conv.visible) 
			{
				for (int i = 0; i < conversationListAction.size(); i++) 
				{
					if (conv.timestamp == conversationListAction.get(i).timestamp
							&& conv.hash == conversationListAction.get(i).hash) 
					{
						conversationListAction.remove(i);
						break;
					}
				}
				
				if (convmap.containsKey(conv.objectId))
					convmap.remove(conv.objectId);
				
				AROObjectController_setServiceLevelOnApplication(conv.objectId.getNativeHandle(), LTGlobalVariable.OC_SERVICE_LEVEL_STOPPED, 0);
			} 
			else 
			{
				// Keeps lastCleared and lastUpdateGlobal from the earlier entry, so times learned
				// from conversation actions survive when the list action is replaced.
				AROConversationListAction tmp = convmap.get(conv.objectId);
				
				if (tmp != null) 
				{
					conv.lastCleared = tmp.lastCleared;
					conv.lastUpdateGlobal = tmp.lastUpdateGlobal;
				}

				if (conv.label != null)
				{
					// The label is rebuilt with emoji icons sized to 18 sp.
					int iconSize = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_SP, 18.0f);
					
					conv.label = AROEmojiVariable.buildEmojiString(
							conv.label.toString(), 
							this, 
							iconSize);
				}
				
				convmap.put(conv.objectId, conv);
				
				mBinder.AROConversation_setNetworkTag(
						conv.objectId.getNativeHandle(), 
						LTGlobalVariable.gettingConversationActions);
				
				// Two enumerations are started here, so the counter rises by two. The contributor
				// enumeration and the message count each count it down once when they end.
				mBinder.incReqCount();
				mBinder.AROConversation_enumerateContributors(
						conv.objectId.getNativeHandle(), 
						LTGlobalVariable.firstConversationContributor);

				mBinder.incReqCount();
				mBinder.AROConversation_countMessagesInConversation(
						conv.objectId.getNativeHandle(), 
						LTGlobalVariable.gettingInitialConversationActions);
				
				// Runs after convmap is updated, so the list order uses the carried-over times.
				updateConversationList(conv);
			}
		}

		// The counter is decremented once for the whole conversation-list enumeration, not once
		// per conversation.
		if ((flags == LTGlobalVariable.EVENT_FLAG_LAST
				|| flags == LTGlobalVariable.EVENT_FLAG_EMPTY)
				&& tag == LTGlobalVariable.firstLoadListOfConversation) 
		{
			mBinder.decReqCount();
			if (mBinder.getRequestCounter() == 0)
				mBinder.broadcastFinishedLoading();
		}
		
		for (AROEventDispatch x : listeners)
			x.newConversationListAction(conv, objectId, tag, flags);
	}
	
	/**
	 * Applies a message, view or clear action to its conversation and re-sorts the list. The
	 * action is applied when the user has no contributor record, when that record is visible, or
	 * when the action is no newer than the record's syncId.
	 */
	@Override
	public void newConversationAction(AROConversationAction act,
			AROid objectId, long tag, byte flags) 
	{
		if (flags != LTGlobalVariable.EVENT_FLAG_EMPTY) 
		{
			AROConversationListAction conv = convmap.get(act.convId);
			AROConversationContributorAction convContAct = conv == null ? null : conv.contributorMap.get(mBinder.getUserId());
			
			if (convContAct == null ||
				convContAct.visible ||
				act.timestamp <= convContAct.syncId
				) 
			{
				// Encrypted messages are decrypted with the conversation key and then handled as
				// plain "amsg" actions. Listeners also receive the changed action.
				if(act.actionTag.equals("asmsg") && conv != null)
				{
					act.value = AROUtil_decryptByteArray(conv.aes256key, act.iv, (byte[])act.value);	
					act.actionTag = "amsg";
				}
				
				if(act.actionTag.equals("amsg"))
				{
					if(AROPicture.class.isInstance(act.value))
					{
						AROPicture picture = (AROPicture)act.value;
						
						if(picture.message != null)
						{
							int iconSize = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_SP, 18.0f);
							
							picture.message = AROEmojiVariable.buildEmojiString(
									picture.message.toString(), 
									this, 
									iconSize);
						}
						
						// The picture gets a user hint for every contributor of the conversation.
						for (AROConversationContributorAction contrib : conv.contributorMap.values())
							picture.addUserHint(contrib.contributorId);
					}
					else if(act.value != null)
					{
						int iconSize = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_SP, 18.0f);
						
						act.value = AROEmojiVariable.buildEmojiString(
								act.value.toString(), 
								this, 
								iconSize);
					}
				}
	
				if (conv != null) 
				{
					// Only the user's own clears move lastCleared, and only forward.
					if (act.actionTag.equals("aclr")
							&& act.authorId.equals(mBinder.getUserId())
							&& conv.lastCleared < act.timestamp) 
					{
						conv.lastCleared = act.timestamp;
					}
	
					// Both views and messages advance the author's viewedTime, and never move it
					// back.
					if (act.actionTag.equals("avst") || act.actionTag.equals("amsg")) 
					{
						AROConversationContributorAction acca = conv.contributorMap.get(act.authorId);
						
						if (acca != null && acca.viewedTime < act.timestamp)
							acca.viewedTime = act.timestamp;
					}
	
					// lastUpdate tracks only messages from others, while lastUpdateGlobal tracks
					// any message. The preview text changes only when lastUpdateGlobal moves
					// forward, so older messages arriving later do not replace it.
					if (act.actionTag.equals("amsg")) 
					{
						if (!act.authorId.equals(mBinder.getUserId()) && conv.lastUpdate < act.timestamp)
							conv.lastUpdate = act.timestamp;
	
						if (conv.lastUpdateGlobal < act.timestamp) 
						{
							conv.lastUpdateGlobal = act.timestamp;
							
							if (AROPicture.class.isInstance(act.value)) 
							{
								AROPicture pic = (AROPicture) act.value;
								
								if(pic.message == null || TextUtils.isEmpty(pic.message.toString().trim()))
								{
									if(!act.authorId.equals(mBinder.getUserId()))
										conv.previewMessage = new SpannableString("Received a Photo");
									else
										conv.previewMessage = new SpannableString("Sent a Photo");
								}
								else
								{
									conv.previewMessage = (SpannableString)pic.message;
								}
							} 
							else if (SpannableString.class.isInstance(act.value)) 
							{
								conv.previewMessage = (SpannableString) act.value;	
							}
						}
					}
					
					// Re-stored and re-sorted for every action, including ones that changed
					// nothing.
					convmap.put(conv.objectId, conv);
					
					updateConversationList(conv);	
					
					// For the "a#u" tag the timestamp field holds the message count. It is set
					// after the list update, which does not depend on it.
					if (act.actionTag.equals("a#u"))
						conv.messageCount = (int)act.timestamp;

				}
			}
		}

		// Closes one of the per-contributor or count requests started earlier.
		if ((flags == LTGlobalVariable.EVENT_FLAG_LAST || flags == LTGlobalVariable.EVENT_FLAG_EMPTY)
				&& tag == LTGlobalVariable.gettingInitialConversationActions) 
		{
			mBinder.decReqCount();
			if (mBinder.getRequestCounter() == 0)
				mBinder.broadcastFinishedLoading();
		}
		
		for (AROEventDispatch x : listeners)
			x.newConversationAction(act, objectId, tag, flags);
	}
	
	/**
	 * Moves or inserts a conversation so the list stays in descending lastUpdateGlobal order. A
	 * conversation is visible only if it is visible and updated after its last clear. Walking back
	 * from the tail, entries not newer than act are shifted one place toward the tail once act's
	 * old slot is found. For example, [30, 20, 10] with the 10 entry updated to 25 gives [30, 20,
	 * 20], then act goes to index 1: [30, 25, 20].
	 */
	public void updateConversationList(AROConversationListAction act) 
	{
		int i = conversationListAction.size() - 1;
		boolean found = false;
		
		boolean visible = 
			act.visible && act.lastUpdateGlobal > act.lastCleared;
		
		// Stops at the first entry newer than act, so act lands just after it.
		while (i >= 0 
				&& conversationListAction.get(i).lastUpdateGlobal 
					<= act.lastUpdateGlobal) 
		{
			// An entry is recognised by its timestamp and hash, not by object id.
			if (found)
				conversationListAction.set(i + 1, conversationListAction.get(i));
			else if (conversationListAction.get(i).timestamp == act.timestamp 
					&& conversationListAction.get(i).hash == act.hash) 
			{
				found = true;
				
				if (!visible) 
				{
					conversationListAction.remove(i);
					return;
				}
			} 
			
			i--;
		}
		
		// If act was found, i + 1 is the slot freed by the shifting. If not, it is the insertion
		// point.
		if (!found) 
		{
			if (visible)
				conversationListAction.add(i + 1, act);
		} 
		else
			conversationListAction.set(i + 1, act);
	}
	
	/**
	 * Sets the owner of the friend's feed. If addFriend accepts the friend, it tags the feed,
	 * counts and starts its conversation-list enumeration, and requests the friend's name, key and
	 * picture fields.
	 */
	@Override
	public void newFriendAction(ARONetworkFeedFriend frnd, AROid objectId,
			long tag, byte flags) 
	{
		if (flags != LTGlobalVariable.EVENT_FLAG_EMPTY) 
		{
			if (frnd.feedID != null)
				mBinder.ARONetworkFeed_setOwnerId(frnd.feedID.getNativeHandle(),
						frnd.userID.getNativeHandle());

			if (mBinder.addFriend(frnd)) 
			{
				mBinder.ARONetworkFeed_setNetworkTag(
						frnd.feedID.getNativeHandle(),
						LTGlobalVariable.gettingNetworkFeedActions);
				mBinder.ARONetworkFeed_setConversationTag(
						frnd.feedID.getNativeHandle(),
						LTGlobalVariable.gettingListOfConversation);
				mBinder.incReqCount();
				mBinder.ARONetworkFeed_enumerateConversationListActions(
						frnd.feedID.getNativeHandle(),
						LTGlobalVariable.firstLoadListOfConversation);

				// The meta requests are issued as feed searches, so results arrive through
				// newFeedAction.
				mBinder.issueMetaRequest(new AROMetaRequest(
						"metaFirstName", frnd.feedID,
						true, null, 0));
				mBinder.issueMetaRequest(new AROMetaRequest(
						"metaLastName", frnd.feedID,
						true, null, 0));
				mBinder.issueMetaRequest(new AROMetaRequest(
						"metaPK", frnd.feedID, true,
						null, 0));
				mBinder.issueMetaRequest(new AROMetaRequest(
						"mpic",
						frnd.feedID, true, null, 0));
			}
		}

		// Ends the friend enumeration started in newListAction.
		if ((flags == LTGlobalVariable.EVENT_FLAG_LAST || flags == LTGlobalVariable.EVENT_FLAG_EMPTY)
				&& tag == LTGlobalVariable.friendActions) 
		{
			mBinder.decReqCount();
			if (mBinder.getRequestCounter() == 0)
				mBinder.broadcastFinishedLoading();
		}
		
		for (AROEventDispatch x : listeners)
			x.newFriendAction(frnd, objectId, tag, flags);
	}
	
	/**
	 * Handles the user record's list. The feed entry sets up the user's own feed: it tags the feed
	 * and enumerates friends and conversations, adding one to the counter for each, and requests
	 * the profile fields. The album entry loads the user's pictures. Both branches run only while
	 * myFeedId is unset. After the feed is found, all later list actions are only forwarded.
	 */
	@Override
	public void newListAction(AROidListAction action, AROid objectId,
			long tag, byte flags) 
	{
		if (action != null && myFeedId == null) 
		{
			if (action.actionTag.equals("ApolloNetworkFeed")) 
			{
				myFeedId = action.objectId;
				mBinder.ARONetworkFeed_setOwnerId(myFeedId.getNativeHandle(),
						mBinder.getUserId().getNativeHandle());
				mBinder.ARONetworkFeed_setNetworkTag(
						myFeedId.getNativeHandle(),
						LTGlobalVariable.setupProfile);
				mBinder.ARONetworkFeed_setFriendTag(myFeedId.getNativeHandle(),
						LTGlobalVariable.newFriendActions);
				mBinder.ARONetworkFeed_setConversationTag(
						myFeedId.getNativeHandle(),
						LTGlobalVariable.gettingListOfConversation);
				mBinder.incReqCount();
				mBinder.ARONetworkFeed_enumerateFriendActions(
						myFeedId.getNativeHandle(),
						LTGlobalVariable.friendActions);
				mBinder.incReqCount();
				mBinder.ARONetworkFeed_enumerateConversationListActions(
						myFeedId.getNativeHandle(),
						LTGlobalVariable.firstLoadListOfConversation);

				mBinder.issueMetaRequest(new AROMetaRequest(
						"metaFirstName",
						action.objectId, true, null, 0));
				mBinder.issueMetaRequest(new AROMetaRequest(
						"metaLastName",
						action.objectId, true, null, 0));
				mBinder.issueMetaRequest(new AROMetaRequest(
						"metaPK", action.objectId,
						true, null, 0));
				mBinder.issueMetaRequest(new AROMetaRequest(
						"mpic",
						action.objectId, true, null, 0));
			} 
			else if (action.actionTag.equals("ApolloPictureAlbum")) 
			{
				myPictureId = action.objectId;
				mBinder.AROPictureAlbum_setNetworkTag(
						myPictureId.getNativeHandle(),
						LTGlobalVariable.setupPicture);
				mBinder.AROPictureAlbum_load(myPictureId.getNativeHandle(),
						LTGlobalVariable.TAG_LOAD_PICTURE);
			}
		}
		
		for (AROEventDispatch x : listeners)
			x.newListAction(action, objectId, tag, flags);
	}
	
	/**
	 * Every picture action updates actList. A picture-load event is forwarded only when its flags
	 * have a bit of mask 0xe set, while events with other tags are always forwarded.
	 */
	@Override
	public void newPictureAction(AROPictureAction action, AROid objectId,
			long tag, byte flags) 
	{
		if (action != null)
			insertPictureAction(action);
		
		
		if(tag != LTGlobalVariable.TAG_LOAD_PICTURE || (flags & 0xe) != 0)
		{
			// With no listener attached, only the most recent action is kept, for
			// getTempAROPictureAction.
			if(listeners.size() > 0)
			{
				for (AROEventDispatch x : listeners)
					x.newPictureAction(action, objectId, tag, flags);
			}
			else
				tempPictureAction = action;
		}
	}
	
	AROPictureAction tempPictureAction;

	/**
	 * No account event type changes local state. All of them are only forwarded.
	 */
	@Override
	public void newAccountAction(AROAccountAction action, long tag) 
	{
		if (action.type == LTGlobalVariable.SERVER_EVENT_PREFS)
		{
		} 
		else if (action.type == LTGlobalVariable.SERVER_EVENT_PREFS_UPDATE_ACK) 
		{
		} 
		else if (action.type == LTGlobalVariable.SERVER_EVENT_PREFS_UPDATE_ERR) 
		{
		}
		
		for (AROEventDispatch x : listeners)
			x.newAccountAction(action, tag);
	}

	/**
	 * Routes profile field results. First it answers queued meta requests for the object, or for
	 * the author when objectId is null. Then it stores the field in userMap if it is newer than
	 * the stored one.
	 */
	@Override
	public void newFeedAction(ARONetworkFeedAction action, AROid objectId,
			long tag, byte flags) 
	{
		AROid contentId = objectId != null ? objectId : action.authorId;
		AROMetaRequestList requests = metaRequestMap
				.get(contentId);

		// Spawn Thread to HTTP Request
		if (requests != null) 
		{
			// An empty search result means the feed had no value, so the HTTP lookup starts as a
			// fallback, at most once while the queue's flag is set.
			if ((flags & LTGlobalVariable.EVENT_FLAG_EMPTY) != 0) 
			{
				if (tag == LTGlobalVariable.TAG_SEARCH_META
						&& requests.state == false) 
				{
					requests.state = true;
					(new Thread(new AROMetaHTTPRequest(objectId, true, requests)))
							.start();
				}
			} 
			else 
			{
				int i = 0;
				// Removes every queued request whose tag matches the action's field. The index
				// advances only when nothing was removed. The map entry is dropped once its queue
				// is empty.
				while (i < requests.list.size()) 
				{
					AROMetaRequest x = requests.list.get(i);
					
					if (x.metaTag.equals((action.field))) 
					{
						requests.list.remove(i);
						
						if (requests.list.size() == 0)
							metaRequestMap.remove(contentId);

						x.result = action;
						processMetaResult(x);
					} 
					else 
						i++;
				}
			}
		}

		// Each field keeps the action with the newest timestamp. A tie keeps the stored one,
		// except for "mpic", where a tie replaces it.
		if ((flags & LTGlobalVariable.EVENT_FLAG_EMPTY) == 0) 
		{
			AROUserMeta meta = userMap.get(action.authorId);
			
			if (meta == null)
				meta = new AROUserMeta();

			if (action.field.equals("metaName")) 
			{
				if (meta.name == null || meta.name.timestamp < action.timestamp)
					meta.name = action;
			} 
			else if (action.field.equals("metaPK")) 
			{
				if (meta.pkey == null || meta.pkey.timestamp < action.timestamp)
					meta.pkey = action;

				if (action.value != null)
					;
			} 
			else if (action.field.equals("metaFirstName")) 
			{
				if (meta.firstName == null
						|| meta.firstName.timestamp < action.timestamp)
					meta.firstName = action;
			} 
			else if (action.field.equals("metaLastName")) 
			{
				if (meta.lastName == null
						|| meta.lastName.timestamp < action.timestamp)
					meta.lastName = action;
			} 
			else if (action.field.equals("metaBday")) 
			{
				if (meta.bday == null || meta.bday.timestamp < action.timestamp)
					meta.bday = action;
			} 
			else if (action.field.equals("metaCity")) 
			{
				if (meta.city == null || meta.city.timestamp < action.timestamp)
					meta.city = action;
			} 
			else if (action.field.equals("metaRelationship")) 
			{
				if (meta.relationship == null
						|| meta.relationship.timestamp < action.timestamp)
					meta.relationship = action;
			} 
			else if (action.field.equals("metaTitle")) 
			{
				if (meta.title == null
						|| meta.title.timestamp < action.timestamp)
					meta.title = action;
			} 
			else if (action.field.equals("metaWork")) 
			{
				if (meta.work == null || meta.work.timestamp < action.timestamp)
					meta.work = action;
			} 
			else if (action.field.equals("metaSchool")) 
			{
				if (meta.school == null
						|| meta.school.timestamp < action.timestamp)
					meta.school = action;
			} 
			else if (action.field.equals("metaEmail")) 
			{
				if (meta.email == null || meta.email.timestamp < action.timestamp)
					meta.email = action;
			} 
			else if (action.field.equals("metaPhone")) 
			{
				if (meta.phone == null || meta.phone.timestamp < action.timestamp)
					meta.phone = action;
			} 
			else if (action.field.equals("metaStatus")) 
			{
				if (meta.status == null
						|| meta.status.timestamp < action.timestamp)
					meta.status = action;
			} 
			else if (action.field.equals("metaPin")) 
			{
				if (meta.pin == null || meta.pin.timestamp < action.timestamp)
					meta.pin = action;
			} 
			else if (action.field.equals("mpic"))
			{
				// The picture value gets the author as a user hint.
				if (meta.pictureAction == null || meta.pictureAction.timestamp <= action.timestamp) 
				{
					meta.pictureAction = action;
					((AROPicture) action.value).addUserHint(action.authorId);
				}
			}

			// Written back every time, so a first field for a new author creates its entry.
			userMap.put(action.authorId, meta);
		}
		
		for (AROEventDispatch x : listeners)
			x.newFeedAction(action, objectId, tag, flags);
	}
	
	@Override
	public void newLikeAction(ARONetworkFeedLike action, AROid objectId,
			long tag, byte flags) {
	}

	@Override
	public void newCommentAction(ARONetworkFeedComment action,
			AROid objectId, long tag, byte flags) {
	}

	/**
	 * Runs the login sequence through service-level tags. When the connection is ready, or the
	 * object controller has started with valid credentials, it reads the user's id and reopens the
	 * connection with the load tag. When the connection opens, push registration starts. When the
	 * object controller starts, the user record is loaded, or loading is marked done if the feed
	 * is already known. Authentication failures and cancellations skip all of this.
	 */
	@Override
	public void serviceLevelHandler(int serviceLevel, boolean deadline,
			int error, long tag) 
	{
		if (error != LTGlobalVariable.CODE_AUTHENTICATION_FAILED && error != LTGlobalVariable.CODE_CANCELLED) 
		{
			if (myUserId == null) 
			{
				if (tag == LTGlobalVariable.SERV_LVL_CONT
						&& serviceLevel == LTGlobalVariable.SERVICE_LEVEL_READY) 
				{
					myUserId = mBinder.AROServerConnection_SelfID();
					AROServerConnection_setServiceLevel(LTGlobalVariable.SERVICE_LEVEL_OPEN, LTGlobalVariable.SERV_LVL_CONT_LOAD);
				}

				// This path covers starts where the connection-ready event gave no id.
				if (AROAuthenticator_checkCredentials()
						&& serviceLevel == LTGlobalVariable.OC_SERVICE_LEVEL_STARTED
						&& tag == LTGlobalVariable.SERV_LVL_OBJ_CONT) 
				{
					myUserId = mBinder.AROServerConnection_SelfID();

					AROServerConnection_setServiceLevel(LTGlobalVariable.SERVICE_LEVEL_OPEN, LTGlobalVariable.SERV_LVL_CONT_LOAD);
				}
			}

			if (tag == LTGlobalVariable.SERV_LVL_CONT_LOAD && serviceLevel == LTGlobalVariable.SERVICE_LEVEL_OPEN) 
			{
				// Asks again with the EMPTY tag, which none of these branches match, so the
				// handler does not loop.
				AROServerConnection_setServiceLevel(LTGlobalVariable.SERVICE_LEVEL_OPEN, LTGlobalVariable.SERV_LVL_CONT_EMPTY);
				
				gcmRegister();
			} 

			if (tag == LTGlobalVariable.SERV_LVL_OBJ_CONT && serviceLevel == LTGlobalVariable.OC_SERVICE_LEVEL_STARTED) 
			{
				mBinder.setObjectControllerServiceLevel(LTGlobalVariable.OC_SERVICE_LEVEL_STARTED, LTGlobalVariable.SERV_LVL_OBJ_CONT_EMPTY);

				// On a rebind with the feed already known, no new enumerations run. The counter is
				// set to 0 and the finished-loading broadcast is sent at once.
				if(mBinder.getFeedId() == null)
				{
					mBinder.AROUserRecord_setNetworkTag(LTGlobalVariable.TAG_LOAD_USERRECORD);
					mBinder.AROUserRecord_load(LTGlobalVariable.TAG_LOAD_USERRECORD);
				}
				else
				{				
					mBinder.setRequestCounter(0);
		
					mBinder.broadcastFinishedLoading();
				}
			}
		}
		
		for (AROEventDispatch x : listeners)
			x.serviceLevelHandler(serviceLevel, deadline, error, tag);
	}

	/**
	 * Drops all per-account state, including the inherited bundleRequestMap, and sets
	 * requestCounter back to -1. It runs after each round of worker threads in onCreate, and also
	 * through callReset.
	 */
	public void reset() 
	{
		bundleRequestMap.clear();
		metaRequestMap.clear();
		userMap.clear();
		myUserId = null;
		myFeedId = null;
		myPictureId = null;
		requestCounter = -1;
		convListAction = null;
		profilePicture = null;
		imageCache.clear();
		profileThumbnailCache.clear();
		conversationListAction.clear();
		actList.clear();
		convmap.clear();
		pending.clear();
		friends.clear();
		finishedLoading = false;
	}

	/**
	 * A request cancelled through cancelMetaRequest has a null target, so its result is dropped
	 * here.
	 */
	public void processMetaResult(AROMetaRequest meta) 
	{
		if (meta.target != null) 
		{
			meta.target.run(meta.result);
		}
	}

	/**
	 * Fetches a profile payload over HTTP on its own thread. The bytes are passed to the native
	 * parser on the handler's thread, tagged TAG_SEARCH_META.
	 */
	private class AROMetaHTTPRequest implements Runnable 
	{
		private AROid uuid;
		private boolean fromFeed;
		AROMetaRequestList req;

		public AROMetaHTTPRequest(AROid uuid, boolean fromFeed, AROMetaRequestList req) 
		{
			this.uuid = uuid;
			this.fromFeed = fromFeed;
			this.req = req;
		}

		public void run() 
		{
			try 
			{
				// The query key is "feedid" or "uuid", depending on the kind of id being looked
				// up.
				String Url = "https://profile-server.example:443/ApolloUserProfile?"
						+ (fromFeed ? "feedid=" : "uuid=") + uuid.toString();

				HttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet(Url);

				HttpResponse response = httpClient.execute(request);
				final byte[] byteArray = EntityUtils.toByteArray(response.getEntity());

				handler.post(new Runnable() 
				{
					public void run() 
					{
						AROUtil_processRawPayload(byteArray, byteArray.length,
								fromFeed ? uuid.getNativeHandle() : null,
								LTGlobalVariable.TAG_SEARCH_META);
					}
				});

			} 
			catch (Exception e) 
			{
				// Any failure clears the in-flight flag, so a later request for the same id may
				// start a new lookup.
				req.state = false;
			}
		}
	}

	/**
	 * Queue of requests for one id, plus the flag that allows only one HTTP lookup at a time.
	 */
	private class AROMetaRequestList 
	{
		boolean state;
		ArrayList<AROMetaRequest> list;

		public AROMetaRequestList() 
		{
			state = false;
			list = new ArrayList<AROMetaRequest>();
		}
	}

	/**
	 * For a data message, an encrypted "blk" payload is passed to the native parser for the user's
	 * own feed, but only once that feed is known. An "alert" shows a notification only when no
	 * activity is attached.
	 */
	protected void gcmHandleIntent(Intent intent) 
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) 
		{
			/**
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize
			 **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))	
			{
			} 
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
			{
			} 
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
			{
				if (extras.containsKey("blk")) 
				{
					String blk = extras.getString("blk");

					if (myFeedId != null)
						AROUtil_processRawPayload(blk.getBytes(), blk.length(),
								myFeedId.getNativeHandle(),
								LTGlobalVariable.gettingConversationActions);
				}
				
				if (extras.containsKey("alert"))
					if (listeners.size() == 0)
						sendNotification(extras.getString("alert"));
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Builds a notification that opens the conversation screen, plays the app's sound and
	 * vibrates. The fixed id 1 makes each new alert replace the previous one.
	 */
	private void sendNotification(String msg) 
	{
		NotificationManager mNotificationManager = (NotificationManager) 
				this.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, LTConversationActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.icon_notification)
				.setTicker("LockTalk")
				.setContentTitle("LockTalk")
				.setContentText(msg)
				.setSound(Uri.parse("android.resource://" + getPackageName()
						+ "/" + R.raw.push_notification))
				.setAutoCancel(true).setContentIntent(contentIntent);

		Notification note = mBuilder.build();
		note.defaults |= Notification.DEFAULT_VIBRATE;
		mNotificationManager.notify(1, note);
	}

    /**
     * Called on bind, so opening the app clears all of its notifications.
     */
    private void cancelNotification()
    {
    	NotificationManager mNotificationManager = (NotificationManager) 
    			this.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	mNotificationManager.cancelAll();
    }
    
	/**
	 * Stores the three identity strings in one commit. The get methods below read them back, and
	 * return null if they are missing.
	 */
	@Override
	protected void writePrefIdentity(String key, String cert, String did) 
	{
		SharedPreferences.Editor settings = 
				getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME,
						Context.MODE_PRIVATE).edit();
		
		settings.putString(LTGlobalVariable.PROPERTY_PKEY, key); 
		settings.putString(LTGlobalVariable.PROPERTY_CERT, cert);
		settings.putString(LTGlobalVariable.PROPERTY_DID, did);
		settings.commit();
	}
	
	@Override
	protected String getPrefKey() 
	{
		SharedPreferences settings = getSharedPreferences(
				LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		return settings.getString(LTGlobalVariable.PROPERTY_PKEY, null);
	}
	
	@Override
	protected String getPrefCert() 
	{
		SharedPreferences settings = getSharedPreferences(
				LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		return settings.getString(LTGlobalVariable.PROPERTY_CERT, null);
	}
	
	@Override
	protected String getPrefDID() 
	{
		SharedPreferences settings = getSharedPreferences(
				LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		return settings.getString(LTGlobalVariable.PROPERTY_DID, null);
	}
	
	/**
	* Sends the GCM registration ID to the server, registering with GCM
	* first if no valid ID is stored.
	*/
	private void gcmRegister() 
	{
		// Reuses the id held in memory or in preferences. A new registration runs only when
		// neither exists, and it starts with a 500 ms retry delay.
		if(gcm_regid == null)
		{
		    gcm = GoogleCloudMessaging.getInstance(this);
	
		    gcm_regid = getRegistrationId();
	
		    if (gcm_regid == null)
		    {
	            gcm_timeout = 500;
		        gcmRegisterInBackground();
		    }
		    else
		    {
		    	AROServerConnection_SendPushDeviceGoogleID(gcm_regid);
		    }
		}
		else
		{
			AROServerConnection_SendPushDeviceGoogleID(gcm_regid);
		}
	}
	
	/**
	* Gets the current registration ID for application on GCM service, if there is one.
	*
	* @return registration ID, or null if there is no valid stored
	*         registration ID.
	*/
	private String getRegistrationId() 
	{
	    final SharedPreferences prefs = getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	    
	    String registrationId = prefs.getString(LTGlobalVariable.PROPERTY_GCM_REG_ID, null);
	    
	    if (registrationId == null) 
	        return null;
	    
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(LTGlobalVariable.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    // The default of Integer.MIN_VALUE makes a stored id without a version count as stale.
	    int currentVersion = getAppVersion();
	
	    if (registeredVersion != currentVersion) 
	    {
	        return null;
	    }
	    
	    return registrationId;
	}
	
	/**
	* @return Application's version code from the {@code PackageManager}.
	*/
	private int getAppVersion() 
	{
	    try 
	    {
	        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        
	        return packageInfo.versionCode;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        // Failing to find the app's own package is turned into an unchecked exception.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	* Registers the application with GCM servers asynchronously.
	* <p>
	* Stores the registration ID and app versionCode in the application's
	* shared preferences.
	*/
	private void gcmRegisterInBackground() 
	{
        new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) 
	        {
	            String msg = "";
	            try 
	            {
	                if (gcm == null) 
	                { 
	                    gcm = GoogleCloudMessaging.getInstance(LTService.this); 
	                }
	                
	                gcm_regid = gcm.register(LTGlobalVariable.GCM_SENDER_ID);
	                msg = "Device registered, registration ID=" + gcm_regid;

                    // The id is sent to the server before it is stored, so a failed commit still
                    // leaves the server registered.
                    AROServerConnection_SendPushDeviceGoogleID(gcm_regid);

	                // Persist the regID - no need to register again.
	                final SharedPreferences prefs = getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME,
	                        Context.MODE_PRIVATE);
	                
	                int appVersion = getAppVersion();
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putString(LTGlobalVariable.PROPERTY_GCM_REG_ID, gcm_regid);
	                editor.putInt(LTGlobalVariable.PROPERTY_APP_VERSION, appVersion);
	                editor.commit();
	            }
	            catch (IOException ex) 
	            {
	                msg = "Error: " + ex.getMessage();
	                
	                // Retries with a delay that doubles each time: 500, 1000, 2000, 4000 and 8000
	                // ms. When the delay reaches 16000 no more retries are scheduled, which allows
	                // five retries after the first attempt.
	                if(gcm_timeout < 16000)
	                {
	        	        Timer timer = new Timer();
	        			timer.schedule(new TimerTask() {
	        				@Override
	        				public void run() {
	        			        gcmRegisterInBackground();
	        				}
	        			}, gcm_timeout);
	        		
	                	gcm_timeout = gcm_timeout * 2;
	                }
	            }
				return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) 
	        {
	        	
	        }
	    }.execute(null, null, null);
	}
}
