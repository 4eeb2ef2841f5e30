package com.calsalio.android.service;

import android.graphics.Bitmap;

import com.calsalio.android.object.AROAccountAction;
import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedComment;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.ARONetworkFeedLike;
import com.calsalio.android.object.AROPictureAction;
import com.calsalio.android.object.AROid;
import com.calsalio.android.object.AROidListAction;

/** Event dispatcher for service API.
 *
 */
public interface AROEventDispatch {
	/** Dispatch a new feed action.
	 * 
	 * @param action
	 * @param requestId
	 * @param nativeHandle
	 * @param actionType - action type of event
	 */
    public void newFeedAction(ARONetworkFeedAction action, AROid requestId, long nativeHandle, byte actionType);  	
    /** Dispatch a new comment action.
	 * 
	 * @param action
	 * @param requestId
	 * @param nativeHandle
	 * @param actionType - action type of event
	 */
    public void newCommentAction(ARONetworkFeedComment action, AROid requestId, long nativeHandle, byte actionType);
    /** Dispatch a new like action.
	 * 
	 * @param action
	 * @param requestId
	 * @param nativeHandle
	 * @param actionType - action type of event
	 */
    public void newLikeAction(ARONetworkFeedLike action, AROid requestId, long nativeHandle, byte actionType);  
    /** Dispatch a new friend action.
	 * 
	 * @param action
	 * @param requestId
	 * @param nativeHandle
	 * @param actionType - action type of event
	 */
    public void newFriendAction(ARONetworkFeedFriend action, AROid requestId, long nativeHandle, byte actionType);
    /** Dispatch a new picture action.
	 * 
	 * @param action
	 * @param requestId
	 * @param nativeHandle
	 * @param actionType - action type of event
	 */
    public void newPictureAction(AROPictureAction action, AROid requestId, long nativeHandle, byte actionType);
    /** Dispatch a new list action.
	 * 
	 * @param action
	 * @param requestId
	 * @param nativeHandle
	 * @param actionType - action type of event
	 */
    public void newListAction(AROidListAction action, AROid requestId, long nativeHandle, byte actionType);
    /** Dispatch a new conversation action.
	 * 
	 * @param action
	 * @param requestId
	 * @param nativeHandle
	 * @param actionType - action type of event
	 */
    public void newConversationAction(AROConversationAction action, AROid requestId, long nativeHandle, byte actionType);
    /** Dispatch a new conversation list action.
	 * 
	 * @param action
	 * @param requestId
	 * @param nativeHandle
	 * @param actionType - action type of event
	 */
    public void newConversationListAction(AROConversationListAction action, AROid requestId, long nativeHandle, byte actionType);
    /** Dispatch a new conversation contributor action.
	 * 
	 * @param action
	 * @param requestId
	 * @param nativeHandle
	 * @param actionType - action type of event
	 */
    public void newConversationContributorAction(AROConversationContributorAction action, AROid requestId, long nativeHandle, byte actionType);
    /** Dispatch a new account action.
	 * 
	 * @param action
	 * @param nativeHandle
	 */
    public void newAccountAction(AROAccountAction action, long nativeHandle);
    /** Dispatch a bundle result.
	 * 
	 * @param bmp
	 * @param objectId
	 * @param contentId
	 */
	public void bundleResult(Bitmap bmp, AROid objectId, AROid contentId);      
    
	/** Pass a network service level result event to the service level handler.
	 * 
	 * @param serviceLevel
	 * @param success
	 * @param reason
	 * @param tag
	 */
	public void serviceLevelHandler(int serviceLevel, boolean success, int reason, long tag);
}
