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
	 * @param objectId
	 * @param tag
	 * @param flags - flags of the event
	 */
    public void newFeedAction(ARONetworkFeedAction action, AROid objectId, long tag, byte flags);  	
    /** Dispatch a new comment action.
	 * 
	 * @param action
	 * @param objectId
	 * @param tag
	 * @param flags - flags of the event
	 */
    public void newCommentAction(ARONetworkFeedComment action, AROid objectId, long tag, byte flags);
    /** Dispatch a new like action.
	 * 
	 * @param action
	 * @param objectId
	 * @param tag
	 * @param flags - flags of the event
	 */
    public void newLikeAction(ARONetworkFeedLike action, AROid objectId, long tag, byte flags);  
    /** Dispatch a new friend action.
	 * 
	 * @param action
	 * @param objectId
	 * @param tag
	 * @param flags - flags of the event
	 */
    public void newFriendAction(ARONetworkFeedFriend action, AROid objectId, long tag, byte flags);
    /** Dispatch a new picture action.
	 * 
	 * @param action
	 * @param objectId
	 * @param tag
	 * @param flags - flags of the event
	 */
    public void newPictureAction(AROPictureAction action, AROid objectId, long tag, byte flags);
    /** Dispatch a new list action.
	 * 
	 * @param action
	 * @param objectId
	 * @param tag
	 * @param flags - flags of the event
	 */
    public void newListAction(AROidListAction action, AROid objectId, long tag, byte flags);
    /** Dispatch a new conversation action.
	 * 
	 * @param action
	 * @param objectId
	 * @param tag
	 * @param flags - flags of the event
	 */
    public void newConversationAction(AROConversationAction action, AROid objectId, long tag, byte flags);
    /** Dispatch a new conversation list action.
	 * 
	 * @param action
	 * @param objectId
	 * @param tag
	 * @param flags - flags of the event
	 */
    public void newConversationListAction(AROConversationListAction action, AROid objectId, long tag, byte flags);
    /** Dispatch a new conversation contributor action.
	 * 
	 * @param action
	 * @param objectId
	 * @param tag
	 * @param flags - flags of the event
	 */
    public void newConversationContributorAction(AROConversationContributorAction action, AROid objectId, long tag, byte flags);
    /** Dispatch a new account action.
	 * 
	 * @param action
	 * @param tag
	 */
    public void newAccountAction(AROAccountAction action, long tag);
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
	 * @param deadlinePassed
	 * @param code
	 * @param tag
	 */
	public void serviceLevelHandler(int serviceLevel, boolean deadlinePassed, int code, long tag);
}
