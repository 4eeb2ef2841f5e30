/*
 * Looks up profile fields for a user id (names, work, title, email, picture and others) and hands
 * each value to an AROHashedRunnable callback. A value the binder already holds goes to the
 * callback at once, before the method returns; a missing one becomes an AROMetaRequest issued
 * through the binder. Every fetch first cancels whatever requests viewReuseMap holds for the same
 * runnable, then records the newly issued ones under it. This lets a callback that is reused for
 * another user drop stale requests. The target feed is the caller's own feed, then a friend's
 * feed, then a pending entry's feed, and otherwise the user id itself.
 */
package com.calsalio.locktalk;

import android.app.ActionBar;
import android.widget.TextView;

import com.calsalio.android.object.AROBundleRequest;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.AROMetaRequest;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.service.LTService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class LTMetaMap {

	/**
	 * Supplies cached profile values, the current user and feed ids, friend and pending lookups,
	 * and the issue and cancel calls for requests.
	 */
	LTService.LTServiceBinder binder;
	/**
	 * A value is either one AROMetaRequest (from getMeta and getMetaPicture) or an ArrayList of
	 * them (from getFullName, getWorkTitleEmail and getMetaGroup); clearRequestsForRunnable
	 * handles both shapes.
	 */
	private Map<AROHashedRunnable, Object> viewReuseMap;
	
	public LTMetaMap(LTService.LTServiceBinder bind) {
		// Weak keys let an entry disappear once nothing else holds its runnable, and the
		// synchronized wrapper makes each single map call atomic.
		viewReuseMap = Collections.synchronizedMap(new WeakHashMap<AROHashedRunnable, Object>());
		binder = bind;
	}
	
	/**
	 * The callback keeps both names across calls, because they may arrive separately, some from
	 * cache and some from requests. A last name alone never changes the text. Example: "Lee"
	 * arrives first and nothing is shown; "Ann" then arrives and the text becomes "Ann Lee".
	 */
	public void getFullName(AROid uuid, final TextView v) {
		 AROHashedRunnable runName = new AROHashedRunnable(v.hashCode()) {
			 
	       String firstName = null;
	       String lastName = null;
	       
	       @Override
	       public void run(Object result) {
	       	// Each result is cast to ARONetworkFeedAction; a field other than the two names fills
	       	// no slot but still re-runs the display check below.
	       	ARONetworkFeedAction meta = (ARONetworkFeedAction) result;
	       	if (meta.field.equals("metaFirstName")) {
		          firstName = meta.toString();
	       	} else if (meta.field.equals("metaLastName")) {
		          lastName = meta.toString();
		       }
	        
	       	if (firstName != null && lastName != null) {
		             v.setText(firstName + " " + lastName);
	       	} else if (firstName != null) {
		       			v.setText(firstName);
	       	}
		}
		};
	   
		getFullName(uuid, runName);
	}
	
	
	/**
	 * Same collection logic as the TextView overload, but the name is written to the action bar
	 * title.
	 */
	public void getFullName(AROid uuid, final ActionBar v) {
		 AROHashedRunnable runName = new AROHashedRunnable(v.hashCode()) {
			 
	       String firstName = null;
	       String lastName = null;
	       
	       @Override
	       public void run(Object result) {
	       	ARONetworkFeedAction meta = (ARONetworkFeedAction) result;
	       	if (meta.field.equals("metaFirstName")) {
		          firstName = meta.toString();
	       	} else if (meta.field.equals("metaLastName")) {
		          lastName = meta.toString();
		       }
	        
	       	if (firstName != null && lastName != null) {
		             v.setTitle(firstName + " " + lastName);
	       	} else if (firstName != null) {
		       			v.setTitle(firstName);
	       	}
		}
		};
	   
		getFullName(uuid, runName);
	}
	
	/**
	 * Keeps the first character of each name plus a period and shows nothing until both are
	 * present: "Ann" and "Lee" give "A.L.". An empty name string makes charAt(0) throw.
	 */
	public void getFullInitial(AROid uuid, final TextView v) {
		 AROHashedRunnable runName = new AROHashedRunnable(v.hashCode()) {
	       String firstName = null;
	       String lastName = null;
	       @Override
	       public void run(Object result) {
	       	ARONetworkFeedAction meta = (ARONetworkFeedAction) result;
	       	if (meta.field.equals("metaFirstName")) {
	       		firstName = String.valueOf(meta.toString().charAt(0)) + ".";
	       	} else if (meta.field.equals("metaLastName")) {
	       		lastName = String.valueOf(meta.toString().charAt(0)) + ".";
	       	}
	        
	        if (firstName != null && lastName != null) {
	             v.setText(firstName + lastName);
	        }
		}
		};
		// Uses the runnable overload, so the cache checks, requests and cancellation are the same
		// as for full names.
		getFullName(uuid, runName);
	}
	
	
	/**
	 * Handles three fields, so the callback can run up to three times, some synchronously for
	 * cached values and the rest when requests complete.
	 */
	public void getWorkTitleEmail(AROid uuid, AROHashedRunnable run) {
		
		// Cancels the previous requests before new ones are made; the put at the end then replaces
		// the removed entry with only this call's requests.
		clearRequestsForRunnable(run);
		
		ArrayList<AROMetaRequest> requests = new ArrayList<AROMetaRequest>();
		AROid feedId;
		// Feed choice by precedence: own feed for the current user, else the friend's feed, else
		// the feed of a pending entry, else null.
		if (uuid.equals(binder.getUserId())) {
			 feedId = binder.getFeedId();
		}
		else {
			ARONetworkFeedFriend anff = binder.getFriendAROid(uuid);
			if (anff == null) {
				if (binder.checkPendingMap(uuid)) {
					feedId = binder.getPendingByUserId(uuid).feedID;
				}
				else
					feedId = null;
			}
			else
				feedId = anff.feedID;
		}
		
		//GET WORK
		ARONetworkFeedAction workMeta = binder.getWorkForUser(uuid);
		if (workMeta == null) {
			// A null feed sends the request to the user id with flag false; otherwise the feed id
			// is used with flag true. A stranger with no friend or pending entry therefore gets
			// (uuid, false).
			AROMetaRequest metaReq = new AROMetaRequest("metaWork", feedId == null ? uuid : feedId, feedId != null, run, 0);
				requests.add(metaReq);
				binder.issueMetaRequest(metaReq);
		} else {
				run.run(workMeta);
		}
		
		//GET TITLE
		ARONetworkFeedAction titleMeta = binder.getTitleForUser(uuid);
		if (titleMeta == null) {
			AROMetaRequest metaReq = new AROMetaRequest("metaTitle", feedId == null ? uuid : feedId, feedId != null, run, 0);
				requests.add(metaReq);
				binder.issueMetaRequest(metaReq);
		} else {
				run.run(titleMeta);
		}
		
		//GET EMAIL
		ARONetworkFeedAction emailMeta = binder.getEmailForUser(uuid);
		if (emailMeta == null) {
			AROMetaRequest metaReq = new AROMetaRequest("metaEmail", feedId == null ? uuid : feedId, feedId != null, run, 0);
				requests.add(metaReq);
				binder.issueMetaRequest(metaReq);
		} else {
				run.run(emailMeta);
		}
				
        
        // The map is only written when something is outstanding. If every value was cached, the
        // runnable has no entry.
        if (requests.size() > 0)
        		viewReuseMap.put(run, requests);
	}
	
	/**
	 * Core of every full-name and initials lookup, with first name handled before last name.
	 * Example: with the first name cached and the last missing, the callback runs once now and
	 * once more when the last-name request answers.
	 */
	public void getFullName(AROid uuid, AROHashedRunnable runName) {
		//VIEW REUSAGE REPAIR
		//------------------------------------------------------------------
		clearRequestsForRunnable(runName); //CLEAR ALL REQUESTS FOR runName, FOR REUSED VIEWS
		//------------------------------------------------------------------
		
		
		ArrayList<AROMetaRequest> requests = new ArrayList<AROMetaRequest>();
		AROid feedId;
		if (uuid.equals(binder.getUserId())) {
			 feedId = binder.getFeedId();
		}
		else {
			ARONetworkFeedFriend anff = binder.getFriendAROid(uuid);
			if (anff == null) {
				if (binder.checkPendingMap(uuid)) {
					feedId = binder.getPendingByUserId(uuid).feedID;
				}
				else
					feedId = null;
			}
			else
				feedId = anff.feedID;
		}
		
		//FIRSTNAME
		ARONetworkFeedAction fnMeta = binder.getFirstNameForUser(uuid);
		// A cache miss is recorded in the list and issued immediately; the whole list is stored
		// only after both fields are checked.
		if (fnMeta == null) {
			AROMetaRequest metaReq = new AROMetaRequest("metaFirstName", feedId == null ? uuid : feedId, feedId != null, runName, 0);
				requests.add(metaReq);
				binder.issueMetaRequest(metaReq);
		} else {
				// This call can update a view synchronously, before any request for the other
				// field is issued.
				runName.run(fnMeta);
		}
		
		//LAST NAME
		ARONetworkFeedAction lnMeta = binder.getLastNameForUser(uuid);
		if (lnMeta == null) {
			AROMetaRequest metaReq = new AROMetaRequest("metaLastName", feedId == null ? uuid : feedId, feedId != null, runName, 0);
				requests.add(metaReq);
				binder.issueMetaRequest(metaReq);
		} else {
				runName.run(lnMeta);
		}
				
        
        if (requests.size() > 0)
        		viewReuseMap.put(runName, requests);
	}
	
	/**
	 * Fetches one field for many users and stores all the requests for the group as a single list,
	 * so reusing the runnable cancels the whole group. An empty list issues nothing and stores
	 * nothing, but still cancels the previous requests. A field name not listed here leaves meta
	 * null, so it is requested every time.
	 */
	public void getMetaGroup(String metaField, ArrayList<AROid> uuids, AROHashedRunnable runnable) {
		
		//VIEW REUSAGE REPAIR
		//------------------------------------------------------------------
		clearRequestsForRunnable(runnable); //CLEAR ALL REQUESTS FOR runnable, FOR REUSED VIEWS
		//------------------------------------------------------------------
		
		ArrayList<AROMetaRequest> requests = new ArrayList<AROMetaRequest>();
		for (AROid uuid : uuids) {
			ARONetworkFeedAction meta = null;
			if (metaField.equals("metaName")) {
				meta = binder.getNameForUser(uuid);
			} else if (metaField.equals("metaFirstName")) {
				meta = binder.getFirstNameForUser(uuid);
    		} else if (metaField.equals("metaLastName")) {
    			meta = binder.getLastNameForUser(uuid);
    		} else if (metaField.equals("metaBday")) {
    			meta = binder.getBirthdayForUser(uuid);
    		} else if (metaField.equals("metaCity")) {
    			meta = binder.getCityForUser(uuid);
    		} else if (metaField.equals("metaRelationship")) {
    			meta = binder.getRelationshipForUser(uuid);
    		} else if (metaField.equals("metaTitle")) {
    			meta = binder.getTitleForUser(uuid);
    		} else if (metaField.equals("metaWork")) {
    			meta = binder.getWorkForUser(uuid);
    		} else if (metaField.equals("metaSchool")) {
    			meta = binder.getSchoolForUser(uuid);
    		} else if (metaField.equals("metaEmail")) {
    			meta = binder.getEmailForUser(uuid);
    		} else if (metaField.equals("metaPhone")) {
    			meta = binder.getPhoneForUser(uuid);
    		} else if (metaField.equals("metaStatus")) {
    			meta = binder.getStatusForUser(uuid);
    		} else if (metaField.equals("metaPin")) {
    			meta = binder.getPinForUser(uuid);
    		} else if (metaField.equals("metaPK")) {
    			meta = binder.getPubKeyForUser(uuid);
    		} else if (metaField.equals("mpic")) {
    			meta = binder.getPictureForUser(uuid);
    		}
			
			// Same feed precedence as getFullName, resolved per user: own feed, friend feed,
			// pending feed, else the user id with flag false.
			if (meta == null) {
				if (uuid.equals(binder.getUserId())) {
    				AROMetaRequest metaReq = new AROMetaRequest(metaField, binder.getFeedId(), true, runnable, 0);
    					requests.add(metaReq);
    					binder.issueMetaRequest(metaReq);
    			} else {
    				ARONetworkFeedFriend anff = binder.getFriendAROid(uuid);
    				if (anff == null) {
    					AROid pendFeedID;
    					if (binder.checkPendingMap(uuid))
    						pendFeedID = binder.getPendingByUserId(uuid).feedID;
    					else
    						pendFeedID = null;
    					if (pendFeedID == null) {
        					AROMetaRequest metaReq = new AROMetaRequest(metaField, uuid, false, runnable, 0);
        						requests.add(metaReq);
        						binder.issueMetaRequest(metaReq);
        					} else {
        						AROMetaRequest metaReq = new AROMetaRequest(metaField, pendFeedID, true, runnable, 0);
        						requests.add(metaReq);
        						binder.issueMetaRequest(metaReq);
        					}
    				} else {
    					AROMetaRequest metaReq = new AROMetaRequest(metaField, anff.feedID, true, runnable, 0);
    						requests.add(metaReq);
    						binder.issueMetaRequest(metaReq);
    				}
    			}
			} else {
				// The callback runs once for each user whose value is cached, in list order, mixed
				// with later request results.
				runnable.run(meta);
			}				
		}
        
        if (requests.size() > 0)
        		viewReuseMap.put(runnable, requests);
	}
	
	/**
	 * Cancels what is stored for this runnable and removes its map entry, so the next put stores
	 * the new runnable as the key.
	 */
	public void clearRequestsForRunnable(AROHashedRunnable newRunnable) {
		
		// remove returns the stored value and drops the entry in one call; a runnable with no
		// entry makes this a no-op.
		Object oldReq = viewReuseMap.remove(newRunnable);
		
		if (oldReq != null) {
			if (ArrayList.class.isInstance(oldReq)) {
				@SuppressWarnings("unchecked")
				ArrayList<AROMetaRequest> oldReqAROMeta = (ArrayList<AROMetaRequest>) oldReq;

				// Every request in a list is cancelled without the target check that a single
				// request gets below.
				for (AROMetaRequest oldAroMeta : oldReqAROMeta) {
					binder.cancelMetaRequest(oldAroMeta);
				}
				
			} else {
				// A single stored request is cancelled only when its target is still set.
				if (((AROMetaRequest) oldReq).target != null)
					binder.cancelMetaRequest((AROMetaRequest) oldReq);
			}
		}
	}
	
	/**
	 * Unlike the group and name methods, a cache miss here yields exactly one request, which is
	 * stored directly rather than in a list. "mpic" and any unlisted field are never found in the
	 * cache, so they are always requested.
	 */
	public void getMeta(String metaField, AROid uuid, AROHashedRunnable runnable) {
		//VIEW REUSAGE REPAIR
		//------------------------------------------------------------------
		clearRequestsForRunnable(runnable); //CLEAR ALL REQUESTS FOR runnable, FOR REUSED VIEWS
		//------------------------------------------------------------------
		
		ARONetworkFeedAction meta = null;
		if (metaField.equals("metaName")) {
			meta = binder.getNameForUser(uuid);
		} else if (metaField.equals("metaFirstName")) {
			meta = binder.getFirstNameForUser(uuid);
		} else if (metaField.equals("metaLastName")) {
			meta = binder.getLastNameForUser(uuid);
		} else if (metaField.equals("metaBday")) {
			meta = binder.getBirthdayForUser(uuid);
		} else if (metaField.equals("metaCity")) {
			meta = binder.getCityForUser(uuid);
		} else if (metaField.equals("metaRelationship")) {
			meta = binder.getRelationshipForUser(uuid);
		} else if (metaField.equals("metaTitle")) {
			meta = binder.getTitleForUser(uuid);
		} else if (metaField.equals("metaWork")) {
			meta = binder.getWorkForUser(uuid);
		} else if (metaField.equals("metaSchool")) {
			meta = binder.getSchoolForUser(uuid);
		} else if (metaField.equals("metaEmail")) {
			meta = binder.getEmailForUser(uuid);
		} else if (metaField.equals("metaPhone")) {
			meta = binder.getPhoneForUser(uuid);
		} else if (metaField.equals("metaStatus")) {
			meta = binder.getStatusForUser(uuid);
		} else if (metaField.equals("metaPin")) {
			meta = binder.getPinForUser(uuid);
		} else if (metaField.equals("metaPK")) {
			meta = binder.getPubKeyForUser(uuid);
		}
		
		// Each miss branch stores the request in the map before issuing it.
		if (meta == null) {
			if (uuid.equals(binder.getUserId())) {
				AROMetaRequest metaReq = new AROMetaRequest(metaField, binder.getFeedId(), true, runnable, 0);
					
					viewReuseMap.put(runnable, metaReq);
					binder.issueMetaRequest(metaReq);
			} else {
				ARONetworkFeedFriend anff = binder.getFriendAROid(uuid);
				if (anff == null) {
					AROid puuid;
					if (binder.checkPendingMap(uuid))
						puuid = binder.getPendingByUserId(uuid).feedID;
					else
						puuid = null;
					if (puuid == null) {
						puuid = uuid;
						AROMetaRequest metaReq = new AROMetaRequest(metaField, uuid, false, runnable, 0);
							
							viewReuseMap.put(runnable, metaReq);
							binder.issueMetaRequest(metaReq);
						
					} else {
							AROMetaRequest metaReq = new AROMetaRequest(metaField, puuid, true, runnable, 0);
							
							viewReuseMap.put(runnable, metaReq);
							binder.issueMetaRequest(metaReq);
							
					}
				} else {
					AROMetaRequest metaReq = new AROMetaRequest(metaField, anff.feedID, true, runnable, 0);
					
					viewReuseMap.put(runnable, metaReq);
					binder.issueMetaRequest(metaReq);
				}
			}
		} else {
			runnable.run(meta);
		}				
		
	}

	/**
	 * Besides the meta requests, this also cancels a bundle request that bundleMap holds for the
	 * runnable, if its target is set. The cache check always uses the picture value, and metaField
	 * only names the field that is requested.
	 */
	public void getMetaPicture(String metaField, AROid uuid, AROHashedRunnable runnable, LTBundleMap bundleMap) {
	
		//VIEW REUSAGE REPAIR
		//------------------------------------------------------------------
		clearRequestsForRunnable(runnable); //CLEAR META REQUESTS FOR runnable
		AROBundleRequest oldBundleReq = bundleMap.get(runnable);
		if (oldBundleReq != null && oldBundleReq.target != null)
			binder.cancelBundleRequest(oldBundleReq);
		//------------------------------------------------------------------
		
		ARONetworkFeedAction meta = null;
		
		meta = binder.getPictureForUser(uuid);
		
		if (meta == null) {
			if (uuid.equals(binder.getUserId())) {
				AROMetaRequest metaReq = new AROMetaRequest(metaField, binder.getFeedId(), true, runnable, 0);
					
					viewReuseMap.put(runnable, metaReq);
					binder.issueMetaRequest(metaReq);
			} else {
				ARONetworkFeedFriend anff = binder.getFriendAROid(uuid);
				if (anff == null) {
					AROid puuid;
					if (binder.checkPendingMap(uuid))
						puuid = binder.getPendingByUserId(uuid).feedID;
					else
						puuid = null;
					if (puuid == null) {
						puuid = uuid;
						AROMetaRequest metaReq = new AROMetaRequest(metaField, uuid, false, runnable, 0);
							
							viewReuseMap.put(runnable, metaReq);
							binder.issueMetaRequest(metaReq);
						
					} else {
							AROMetaRequest metaReq = new AROMetaRequest(metaField, puuid, true, runnable, 0);
							
							viewReuseMap.put(runnable, metaReq);
							binder.issueMetaRequest(metaReq);
							
					}
				} else {
					AROMetaRequest metaReq = new AROMetaRequest(metaField, anff.feedID, true, runnable, 0);
					
					viewReuseMap.put(runnable, metaReq);
					binder.issueMetaRequest(metaReq);
				}
			}
		} else {
			runnable.run(meta);
		}				
		
	}
	
	
}
