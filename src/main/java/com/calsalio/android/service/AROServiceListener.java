/*
 * Gives every AROEventDispatch callback an empty body, so a client can subclass it, override only
 * the events it needs, and register the instance through AROServiceBinder.addListener. The three
 * conversation callbacks are plain public methods without @Override.
 */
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

public class AROServiceListener implements AROEventDispatch {

	/**
	 * An event whose method a subclass does not override is silently ignored, because each body
	 * here is empty.
	 */
	@Override
	public void serviceLevelHandler(int serviceLevel, boolean deadlinePassed,
			int code, long tag) {

	}

	@Override
	public void newFeedAction(ARONetworkFeedAction action, AROid objectId,
			long tag, byte flags) {

	}

	@Override
	public void newFriendAction(ARONetworkFeedFriend frnd, AROid objectId,
			long tag, byte flags) {

	}

	@Override
	public void newCommentAction(ARONetworkFeedComment comment, AROid objectId,
			long tag, byte flags) {

	}

	@Override
	public void newLikeAction(ARONetworkFeedLike likeAct, AROid objectId,
			long tag, byte flags) {

	}

	@Override
	public void newListAction(AROidListAction action, AROid objectId, long tag,
			byte flags) {

	}

	@Override
	public void newPictureAction(AROPictureAction action, AROid objectId,
			long tag, byte flags) {

	}
	
	public void newConversationListAction(AROConversationListAction conversation, AROid objectId, long tag, byte flags)
	{
		
	}
	
	public void newConversationAction(AROConversationAction message, AROid objectId, long tag, byte flags)
	{
		
	}
	
	public void newConversationContributorAction(AROConversationContributorAction contributor, AROid objectId, long tag, byte flags)
	{
		
	}
	
	/**
	 * Account events carry only the action and tag, with no objectId or flags.
	 */
	@Override
	public void newAccountAction(AROAccountAction action, long tag) {

	}

	@Override
	public void bundleResult(Bitmap bmp, AROid objectId, AROid contentId) {

	}

}
