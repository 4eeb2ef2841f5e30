/*
 * Groups one author's conversation actions into a display cell kept in timestamp order, with
 * startTime and endTime always refreshed from the first and last entries of actionList after each
 * change. New actions are inserted in order, and an action with the same timestamp and hash as one
 * already held is dropped. A cell can be split at the first gap larger than 3600000000 or at a
 * given syncId, each returning the detached tail for a new cell. A cell can also absorb a
 * following cell, and it renders its messages as one text. viewedArray collects viewer records
 * independently of the actions.
 */
package com.calsalio.locktalk.object;

import android.text.SpannableString;
import android.text.TextUtils;

import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.AROid;

import java.util.ArrayList;

public class LTConversationItem {
	
	/**
	 * Both hold timestamps of the first and last actions, or one shared instant for the
	 * single-instant constructors.
	 */
	public long startTime, 						endTime;
	public int hash;
	public AROid authorId;
	public String actionType;
	public ArrayList<AROConversationAction> actionList;
	/**
	 * Starts empty and is filled only through addViewedContributor; it has no link to actionList.
	 */
	public ArrayList<AROConversationContributorAction> viewedArray = new ArrayList<AROConversationContributorAction>();
	/**
	 * Builds a single-instant "leave" item whose start and end are both the contributor's syncId;
	 * no action list is set.
	 */
	@SuppressWarnings("unused")
	public LTConversationItem(AROConversationContributorAction contributor){
		 this.startTime = contributor.syncId;
		 this.endTime = contributor.syncId;
		 this.hash = contributor.hash;
		 this.authorId = contributor.contributorId;
		 this.actionType = "leave";
	}
	/**
	 * Builds a single-instant item at viewedTime taking author, hash and tag from the action; no
	 * action list is set.
	 */
	@SuppressWarnings("unused")
	public LTConversationItem(AROConversationAction convAct, long viewedTime){
		startTime = viewedTime;
		endTime = viewedTime;
		this.hash = convAct.hash; 
		 authorId = convAct.authorId;
		 actionType = convAct.actionTag;
	}
	
	/**
	 * Seeds an empty list through addAction, so only an "amsg" action is stored; for any other tag
	 * the list stays empty and both times stay 0.
	 */
	public LTConversationItem(AROConversationAction convAct){
		this.authorId = convAct.authorId;
		this.hash = convAct.hash;
		this.actionType = convAct.actionTag;
		actionList = new ArrayList<AROConversationAction>();
		addAction(convAct);
	}
	
	/**
	 * Keeps the caller's list itself and takes its times from the first and last entries, so the
	 * list must be non-empty and already in timestamp order.
	 */
	@SuppressWarnings("unused")
	public LTConversationItem(ArrayList<AROConversationAction> actionList){
		this.authorId = actionList.get(0).authorId;
		this.actionType = actionList.get(0).actionTag;
		this.hash = actionList.get(0).hash;
		this.actionList = actionList;
		startTime = this.actionList.get(0).timestamp;
		endTime = this.actionList.get(this.actionList.size()-1).timestamp;
	}
	
	/**
	 * Only "amsg" cells accept actions. The scan walks past earlier timestamps and same-timestamp
	 * entries with other hashes, then inserts. Example: with timestamps 10 and 20, a new 15 stops
	 * at index 1 and is inserted there, while a second 20 with a matching hash is rejected.
	 */
	public void addAction(AROConversationAction action){
		if(actionType.equals("amsg")){
			boolean isDuplicate = false;
			int i=0;
			while(i<actionList.size()){
				if(actionList.get(i).timestamp < action.timestamp || actionList.get(i).timestamp == action.timestamp && actionList.get(i).hash != action.hash){
					i++;
				}else if(actionList.get(i).timestamp == action.timestamp && actionList.get(i).hash == action.hash){
					isDuplicate = true;
					break;
				}else{
					break;
				}
			}
			if(!isDuplicate){
				actionList.add(i, action);
				startTime = actionList.get(0).timestamp;
				endTime = actionList.get(actionList.size()-1).timestamp;
			}
		}
	}
	
	/**
	 * Keeps actions up to and including the first one followed by a gap over 3600000000 and
	 * returns the rest. Example: 0, 1000 and 5000000000 split into a kept [0, 1000] and a returned
	 * [5000000000]. An empty list makes get(0) throw.
	 */
	public ArrayList<AROConversationAction> divideCell(){
		ArrayList<AROConversationAction> splitCell = new ArrayList<AROConversationAction>();
		ArrayList<AROConversationAction> theCell = new ArrayList<AROConversationAction>();
		int bigRangeIndex;
		for(bigRangeIndex =0;bigRangeIndex< actionList.size();bigRangeIndex++){
			if(bigRangeIndex == actionList.size()-1 || actionList.get(bigRangeIndex+1).timestamp > actionList.get(bigRangeIndex).timestamp+3600000000L){
				break;
			}
		}
		for(int i=0;i<actionList.size();i++){
			if(i<=bigRangeIndex){
				theCell.add(actionList.get(i));
			}else{
				splitCell.add(actionList.get(i));
			}
		}
		actionList = theCell;
		startTime = actionList.get(0).timestamp;
		endTime = actionList.get(actionList.size()-1).timestamp;
		return splitCell;
	}

	@SuppressWarnings("unused")
	public boolean mergeCells(LTConversationItem botItem, long lastViewedTime){
		// Merges only for the same author, when the bottom cell starts within 3600000000 of this
		// cell's end, and when both starts lie strictly on the same side of lastViewedTime. A
		// start equal to lastViewedTime blocks the merge.
		if(this.authorId.equals(botItem.authorId) 
				&& this.endTime+3600000000L > botItem.startTime 
				&& (( this.startTime > lastViewedTime && botItem.startTime > lastViewedTime)
						|| (this.startTime < lastViewedTime && botItem.startTime<lastViewedTime))
				){
			// Appends without re-sorting or checking for duplicates, so botItem must come after
			// this cell; startTime is left as it was.
			actionList.addAll(botItem.actionList);
			endTime = actionList.get(actionList.size()-1).timestamp;
			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	public ArrayList<AROConversationAction> divideCellAt(long syncId){
	// Splits only when syncId lies strictly between the cell's start and end, so both halves are
	// non-empty; otherwise it returns a new empty list and leaves the cell unchanged.
	if(startTime < syncId && endTime > syncId){
		ArrayList<AROConversationAction> firstHalf = new ArrayList<AROConversationAction>();
		ArrayList<AROConversationAction> lastHalf = new ArrayList<AROConversationAction>();
		for(int i=0;i<actionList.size();i++){
			if(actionList.get(i).timestamp >= syncId){
				lastHalf.add(actionList.get(i));
			}else{
				firstHalf.add(actionList.get(i));
			}
		}
		actionList = firstHalf; 
		startTime = actionList.get(0).timestamp;
		endTime = actionList.get(actionList.size()-1).timestamp;
		return lastHalf;
	}
	return new ArrayList<AROConversationAction>();
}
/**
 * Casts each value to SpannableString and joins the values with a blank line between them. A
 * single action returns its own span object, and an empty list throws.
 */
public SpannableString getString(){
	SpannableString returnSpan = (SpannableString) actionList.get(0).value;
	if(actionList.size()>1){
		for(int i=1;i<actionList.size();i++){
			returnSpan = new SpannableString(TextUtils.concat(returnSpan,"\n\n",((SpannableString)actionList.get(i).value)));
		}
	}
	return returnSpan;
}
public void clearViewedContributor(){
	// Replaces the list rather than emptying it, so a reference held to the old list keeps its
	// entries.
	viewedArray = new ArrayList<AROConversationContributorAction>();
}
public void addViewedContributor(AROConversationContributorAction viewedContributor){
	
	viewedArray.add(viewedContributor);
}
}
