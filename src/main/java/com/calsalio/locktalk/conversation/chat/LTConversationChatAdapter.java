/*
 * Turns a time-ordered list of conversation actions into chat rows for a list view: messages,
 * typing placeholders, "left" markers and one empty-state row. Timestamps are in microseconds.
 * add, removeTyping, checkLeft and clearUpTo change the list and then call notifyDataSetChanged.
 * getItemViewType sorts each row into one of seven layouts. getView builds or reuses the row and
 * reads the activity's conversation, binder, metaMap, bundleMap and fragment. The count of
 * trailing typing rows in typing must match the list, because add relies on it.
 */
package com.calsalio.locktalk.conversation.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.LTContributorDialog;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LTMaskedImageView;
import com.calsalio.locktalk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class LTConversationChatAdapter extends BaseAdapter {

	/**
	 * Shared by the touch listener of every picture row, so only one gesture can be tracked at a
	 * time. It turns true once a finger moves more than 10 px and is reset on ACTION_UP.
	 */
	boolean scrolling = false;
	/**
	 * Offset applied to each bubble row's timestamp column in getView, with the user's own bubbles
	 * shifted the other way at 1/2.5 of it.
	 */
	float translateX = 0;
	float init_x, init_y;
	
	/**
	 * One hour in microseconds: 60 * 60 * 1,000,000 = 3,600,000,000. It matches the microsecond
	 * timestamps that getView divides by 1000 before formatting.
	 */
	long ONE_HOUR = 60L * 60 * 1000000;
	
	/**
	 * Number of typing placeholders in newData. add increments it, removeTyping decrements it and
	 * clearUpTo resets it to zero.
	 */
	int typing;
	
	ArrayList<AROConversationAction> newData;
	
	LTConversationChatActivity activity;
	
	LayoutInflater inflater;
	
	public LTConversationChatAdapter(LTConversationChatActivity act) {
		
		activity = act;
		newData = new ArrayList<AROConversationAction>();
		
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		typing = 0;
		
	}

	/**
	 * Merges one action into newData. An "amsg" message first drops its author's typing row, then
	 * goes in by timestamp order. An "atyp" typing action adds a placeholder stamped
	 * DISTANT_FUTURE. Other tags change nothing but still cause seen markers to be recomputed.
	 */
	public void add(AROConversationAction action) {
		
		if (action.actionTag.equals("amsg")) {
			
			removeTyping(action.authorId);
				
			// Inserts before the first entry whose timestamp is not earlier. An entry with the
			// same timestamp and the same hash is replaced, not duplicated. An entry with the same
			// timestamp but a different hash gets the new action placed before it.
			boolean added = false;
			for (int i = 0; i < newData.size(); i++) {
				// find position
				if (newData.get(i).timestamp < action.timestamp) {
					continue;
				}
				else if (newData.get(i).timestamp == action.timestamp && newData.get(i).hash == action.hash) {
					newData.set(i, action);
				}
				else {
					newData.add(i, action);
				}
				added = true;
				break;
			}
			
			// Reached only when every existing entry is older than the message.
			if (!added) {
				
				if (typing > 0) {
					newData.add(newData.size()-(typing+1), action);
				}
				
				newData.add(action);
				
			}
			
		}
		else if (action.actionTag.equals("atyp")) {
			
			// Typing actions are ignored while the list is empty.
			if (newData.size() > 0) {
				// A placeholder already sits at the end. Walk back through entries not older than
				// the action. If one of them belongs to the same author, stop and add nothing. At
				// the first older entry, append the placeholder. The comparison uses the action's
				// real timestamp, which is overwritten only after that.
				if (newData.get(newData.size() - 1).timestamp == LTGlobalVariable.DISTANT_FUTURE) {
					// check if another user is after
					for (int i = newData.size() - 1; i >= 0; i--) {
						if (newData.get(i).timestamp < action.timestamp) {
							// add typing now
							action.timestamp = LTGlobalVariable.DISTANT_FUTURE;
							newData.add(action);
							typing++;
							break;
						}
						else {
							if (newData.get(i).authorId.equals(action.authorId)) {
								break;
							}
						}
					}
				}
				else {
					// add typing now
					action.timestamp = LTGlobalVariable.DISTANT_FUTURE;
					newData.add(action);
					typing++;
				}
			}
		}
		
		// reset our viewed stamp
		for (int i = 0; i < newData.size(); i++) {
			newData.get(i).clearViewedContributor();
			for (AROid uuid : activity.conv.contributorMap.keySet()) {
				if (uuid.equals(activity.binder.getUserId())) {
					continue;
				}
				if (uuid.equals(newData.get(i).authorId)) {
					continue;
				}
				AROConversationContributorAction contributor = activity.conv.contributorMap.get(uuid);
				if (contributor.viewedTime == newData.get(i).timestamp) {
					newData.get(i).addViewedContributor(contributor);
				}
			}
		}
		
		notifyDataSetChanged();
		
	}

	/**
	 * Scans backward from the end over entries whose timestamp lies after now (current millis
	 * times 1000, in microseconds). The first such entry by authorId is removed. The scan stops at
	 * the first entry that is not in the future. Index 0 is never examined because the loop runs
	 * while i > 0.
	 */
	public void removeTyping(AROid authorId) {
		
		long cTime = System.currentTimeMillis() * 1000;
		for (int i = newData.size() - 1; i > 0; i--) {
			if (newData.get(i).timestamp > cTime) {
				if (newData.get(i).authorId.equals(authorId)) {
					// remove typing
					typing--;
					newData.remove(i);
					notifyDataSetChanged();
					break;
				}
			}
			else {
				break;
			}
		}
		
	}

	/**
	 * The action argument is not read. The whole list is dropped and the typing count goes back to
	 * zero.
	 */
	public void clearUpTo(AROConversationAction action) {
		
		newData.clear();
		typing = 0;
		notifyDataSetChanged();
		
	}

	/**
	 * Inserts a "leave" row at each hidden contributor's syncId. Visible contributors are skipped.
	 * So is any contributor when the list is empty or when the syncId is not after the first
	 * entry's timestamp. A contributor is also skipped when the current user is hidden and has an
	 * older syncId than that contributor.
	 */
	public void checkLeft() {
		
		for (AROid uuid : activity.conv.contributorMap.keySet()) {
			
			boolean added = false;
			
			AROConversationContributorAction contributor = activity.conv.contributorMap.get(uuid);
			if (contributor.visible) {
				continue;
			}
			else {
				if (newData.size() > 0) {
					if (contributor.syncId > newData.get(0).timestamp) {
						if (activity.conv.contributorMap.get(activity.binder.getUserId()).syncId < contributor.syncId) {
							if (!activity.conv.contributorMap.get(activity.binder.getUserId()).visible) {
								continue;
							}
						}
					}
					else {
						continue;
					}
				}
				else {
					continue;
				}
			}
			
			// An entry already at exactly syncId counts as present, so repeated calls do not add a
			// second "leave" row for the same contributor. Otherwise the row is inserted before
			// the first later entry, or appended when none is later.
			for (int i = 0; i < newData.size(); i++) {
				
				if (newData.get(i).timestamp == contributor.syncId) {
					added = true;
					break;
				}
				else if (newData.get(i).timestamp > contributor.syncId) {
					AROConversationAction item = new AROConversationAction("leave", contributor.syncId, contributor.hash, activity.conv.objectId, uuid, null, null);
					newData.add(i, item);
					added = true;
					break;
				}
				
			}
			
			if (!added) {
				AROConversationAction item = new AROConversationAction("leave", contributor.syncId, contributor.hash, activity.conv.objectId, uuid, null, null);
				newData.add(item);
			}
			
		}
		
		notifyDataSetChanged();
		
	}

	/**
	 * Linear search for an exact timestamp. When nothing matches, it returns newData.size(), one
	 * past the last index.
	 */
	public int getItemPosition(long timestamp) {
		
		int i;
		for (i = 0; i < newData.size(); i++) {
			if (newData.get(i).timestamp == timestamp) {
				break;
			}
		}
		return i;
		
	}

	public int getViewTypeCount() {
		
		return 7;
		
	}

	/**
	 * Types 0 and 2 are the user's own and others' standalone bubbles. Types 1 and 3 are the same
	 * bubbles drawn flat because the next row continues them. Type 4 is typing, 5 is a leave row
	 * and 6 is the empty placeholder. For example, two own messages ten minutes apart give the
	 * first type 1 and the second type 0.
	 */
	public int getItemViewType(int position) {
		
		if (newData.size() == 0) {
			return 6;
		}
		else if (newData.get(position).actionTag.equals("leave")) {
			return 5;
		}
		else if (newData.get(position).timestamp == LTGlobalVariable.DISTANT_FUTURE) {
			return 4;
		}
		else {
			// Grouping needs the next row to be a non-leave entry by the same author, starting
			// less than ONE_HOUR after this one.
			if (newData.size() > position + 1) {
				if (newData.get(position + 1).authorId.equals(getItem(position).authorId)) {
					if (getItem(position).timestamp + ONE_HOUR > getItem(position + 1).timestamp) {
						// next action is imminent
						if (!getItem(position + 1).actionTag.equals("leave")) {
							if (newData.get(position).authorId.equals(activity.binder.getUserId())) {
								// flat bubble
								return 1;
							}
							else {
								// ditto!
								return 3;
							}
						}
					}
				}
			}
			
			// not imminent action
			if (newData.get(position).authorId.equals(activity.binder.getUserId())) {
				// right chat
				return 0;
			}
			else
				// otherwise, left chat
				return 2;
			
		}
		
	}

	/**
	 * Reports one row when empty so that the type-6 empty view is drawn.
	 */
	public int getCount() {
		
		return newData.size() > 0 ? newData.size() : 1;
		
	}

	public AROConversationAction getItem(int position) {
		
		return newData.get(position);
		
	}

	public long getItemId(int position) {
		
		return position;
		
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		
		// The empty row is inflated fresh every time and carries no holder.
		if (getItemViewType(position) == 6) {
			convertView = inflater.inflate(R.layout.item_conversation_empty, parent, false);
			return convertView;
		}
		
		if (convertView == null) {
			
			// If convertView is null we inflate the view as usual...
			if (getItemViewType(position) <= 3) {
				
				if (getItemViewType(position) == 0) {
					convertView = inflater.inflate(R.layout.item_conversation_self, parent, false);
				}
				else if (getItemViewType(position) == 1) {
					convertView = inflater.inflate(R.layout.item_conversation_self_flat, parent, false);
				}
				else {
					convertView = inflater.inflate(R.layout.item_conversation_other, parent, false);
				}
				
				holder = new ViewHolder();
				holder.ll_conv_timestamp = (RelativeLayout) convertView.findViewById(R.id.conv_time_stamp_rl);
				holder.tv_timestamp = (TextView) convertView.findViewById(R.id.conv_message_time);
				holder.rl_timestamp = (RelativeLayout) convertView.findViewById(R.id.timestamp_rl);
				holder.tv_timestamp_header = (TextView) convertView.findViewById(R.id.timestamp);
				holder.tv_message = (TextView) convertView.findViewById(R.id.conv_message);
				holder.tv_seen = (TextView) convertView.findViewById(R.id.chat_seen);
				holder.iv_pic_message = (LTMaskedImageView) convertView.findViewById(R.id.backgroundImage);
				holder.rl_chat_seen = (RelativeLayout) convertView.findViewById(R.id.chat_seen_rl);
				holder.ll_chat_seen = (LinearLayout) convertView.findViewById(R.id.chat_seen_ll);
				
				if (getItemViewType(position) == 0) {
					holder.tv_not_sent = (TextView) convertView.findViewById(R.id.tv_not_sent);
				}
				else if (getItemViewType(position) >= 2) {
					holder.rl_conversation = (RelativeLayout) convertView.findViewById(R.id.conversation_rl);
					holder.tv_name = (TextView) convertView.findViewById(R.id.chat_name);
					holder.tv_initial = (TextView) convertView.findViewById(R.id.chat_initial);
				}
				
				convertView.setTag(holder);
				
			}
			else if (getItemViewType(position) == 4) {
				
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_conversation_type, parent, false);
				holder.tv_message = (TextView) convertView.findViewById(R.id.conv_message);
				holder.tv_name = (TextView) convertView.findViewById(R.id.chat_name);
				
				convertView.setTag(holder);
				
			}
			else {
				
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_conversation_leave, parent, false);
				holder.tv_left = (TextView) convertView.findViewById(R.id.conv_left);
				
				convertView.setTag(holder);
				
			}
			
		}
		else {
			// ...otherwise, we can reuse the old view
			holder = (ViewHolder) convertView.getTag();
		}
			
		// Rest of the method will do everything like usual
		
		if (getItemViewType(position) <= 3) {
			
			// The timestamp column moves by translateX. Own bubbles move the opposite way at 1/2.5
			// of it: translateX = -100 moves the message 40 px right. Others' bubbles are reset to
			// 0 because views are recycled.
			holder.ll_conv_timestamp.setTranslationX(translateX);
			
			if (getItemViewType(position) <= 1) {
				holder.tv_message.setTranslationX(-(translateX / 2.5f));
				holder.iv_pic_message.setTranslationX(-(translateX / 2.5f));
			}
			else {
				holder.tv_message.setTranslationX(0);
				holder.iv_pic_message.setTranslationX(0);
			}
			
			// Own messages stamped later than the binder's online time get the warning background.
			// Type 0 also shows the not-sent label. Type 1 has no such label, so only its
			// background changes.
			if (getItemViewType(position) <= 1 && getItem(position).timestamp > activity.binder.getOnlineTime()) {
				// warning
				if (getItemViewType(position) == 0) {
					holder.tv_message.setBackgroundResource(R.drawable.background_grey_chat_warning);
					holder.tv_not_sent.setVisibility(LinearLayout.VISIBLE);
				}
				else if (getItemViewType(position) == 1) {
					holder.tv_message.setBackgroundResource(R.drawable.background_grey_no_warning);
				}
			}
			else {
				if (getItemViewType(position) == 0) {
					holder.tv_message.setBackgroundResource(R.drawable.background_grey_chat);
					holder.tv_not_sent.setVisibility(LinearLayout.GONE);
				}
				else if (getItemViewType(position) == 1) {
					holder.tv_message.setBackgroundResource(R.drawable.background_grey_no);
				}
				else if (getItemViewType(position) == 2) {
					holder.tv_message.setBackgroundResource(R.drawable.background_white_chat);
				}
				else if (getItemViewType(position) == 3) {
					holder.tv_message.setBackgroundResource(R.drawable.background_white_no);
				}
			}
			
			if (getItemViewType(position) >= 2) {
				holder.tv_initial.setVisibility(LinearLayout.GONE);
			}
			
			holder.tv_message.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {
					
					return false;
					
				}
				
			});
			
			// Sender names appear only in group chats (more than two contributors) and only on
			// others' bubbles. They show on the first row, after a gap of more than ONE_HOUR from
			// the previous row, or when the previous row has a different author.
			if ((getItemViewType(position) == 2) || (getItemViewType(position) == 3)) {
				
				if (activity.conv.contributorMap.size() > 2) {
					
					holder.tv_name.setVisibility(TextView.GONE);
					
					if (position == 0) {
						activity.metaMap.getFullName(newData.get(position).authorId, holder.tv_name);
						holder.tv_name.setVisibility(TextView.VISIBLE);
					}
					else if ((position != 0) && (getItem(position - 1).timestamp + ONE_HOUR < getItem(position).timestamp)) {
						activity.metaMap.getFullName(newData.get(position).authorId, holder.tv_name);
						holder.tv_name.setVisibility(TextView.VISIBLE);
					}
					else if (!getItem(position - 1).authorId.equals(getItem(position).authorId)) {
						activity.metaMap.getFullName(newData.get(position).authorId, holder.tv_name);
						holder.tv_name.setVisibility(TextView.VISIBLE);
					}
					
				}
				
			}
			
			// Timestamps are microseconds, so dividing by 1000 gives the milliseconds
			// SimpleDateFormat expects.
			SimpleDateFormat conv_time_format = new SimpleDateFormat("h:mm a", java.util.Locale.CANADA);
			String time = conv_time_format.format(getItem(position).timestamp / 1000);
			holder.tv_timestamp.setText(time);
			
			// A date header opens the list and any row more than ONE_HOUR after its predecessor.
			// Otherwise it is hidden, since recycled views may still show one.
			if (position == 0) {
				holder.rl_timestamp.setVisibility(TextView.VISIBLE);
				SimpleDateFormat s = new SimpleDateFormat("MMM dd, h:mm a", java.util.Locale.CANADA);
				String timeString = s.format(getItem(position).timestamp / 1000);
				holder.tv_timestamp_header.setText(timeString);
			}
			else {
				if (getItem(position).timestamp > (getItem(position - 1).timestamp + ONE_HOUR)) {
					holder.rl_timestamp.setVisibility(TextView.VISIBLE);
					SimpleDateFormat s = new SimpleDateFormat("MMM dd, h:mm a", java.util.Locale.CANADA);
					String timeString = s.format(getItem(position).timestamp / 1000);
					holder.tv_timestamp_header.setText(timeString);
				}
				else {
					holder.rl_timestamp.setVisibility(TextView.GONE);
				}
			}
			
			if (AROPicture.class.isInstance(getItem(position).value)) {
				
				final AROPicture pic = (AROPicture) getItem(position).value;
				final boolean myself = getItem(position).authorId.equals(activity.binder.getUserId());
				final boolean haveNext;
				
				holder.tv_message.setVisibility(TextView.VISIBLE);
				// haveNext tells the masked image whether content follows it. A caption always
				// counts. Without a caption, only the grouped types 1 and 3 count.
				if (pic.message == null || TextUtils.isEmpty(pic.message.toString().trim())) {
					holder.tv_message.setVisibility(TextView.GONE);
					if (getItemViewType(position) == 1 || getItemViewType(position) == 3) {
						haveNext = true;
					}
					else {
						haveNext = false;
					}
				}
				else {
					haveNext = true;
					if (SpannableString.class.isInstance(pic.message)) {
						holder.tv_message.setText((SpannableString) pic.message);
					}
					else {
						holder.tv_message.setText(pic.message.toString());
					}
				}
				
				holder.iv_pic_message.setVisibility(RelativeLayout.VISIBLE);
				
				final ViewHolder hold = holder;
				
				// When a bitmap arrives, it is stored in the binder's image cache and drawn with
				// the same self and haveNext flags, and the image view is tagged with the bitmap's
				// hash.
				AROHashedRunnable hashedRunnable = new AROHashedRunnable(holder.iv_pic_message.hashCode()) {
					
					public void run(Object result) {
						
						if (result != null) {
							if (Bitmap.class.isInstance(result)) {
								
								Bitmap bmp = (Bitmap) result;
								
								activity.binder.putImageCache(pic, bmp);
								
								hold.iv_pic_message.setOriginalImage(bmp, myself, haveNext);
								
								hold.iv_pic_message.setTag(bmp.hashCode());
								
							}
						}
						
					}
					
				};
				
				// display image
				activity.bundleMap.getBundleMaskedImageView(pic, hashedRunnable, holder.iv_pic_message, myself, haveNext);
				
				// ACTION_DOWN records the start point in the fragment and returns true so that
				// later events arrive. Once the finger moves more than 10 px on either axis, moves
				// and the final up go to the fragment's move and up. A release without that
				// movement opens the gallery.
				holder.iv_pic_message.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							activity.fragment.init_x = event.getRawX();
							activity.fragment.init_y = event.getRawY();
						}
						else {
							if (scrolling) {
								if (event.getAction() == MotionEvent.ACTION_MOVE) {
									activity.fragment.move(event);
								}
								if (event.getAction() == MotionEvent.ACTION_UP) {
									scrolling = false;
									activity.fragment.up(event);
								}
							}
							else {
								if (event.getAction() == MotionEvent.ACTION_MOVE) {
									// check for scrolling
									float diff_x = Math.abs(activity.fragment.init_x - event.getRawX());
									float diff_y = Math.abs(activity.fragment.init_y - event.getRawY());
									if (diff_x > 10 || diff_y > 10) {
										scrolling = true;
									}
								}
								if (event.getAction() == MotionEvent.ACTION_UP) {
									scrolling = false;
									
									// The gallery gets every picture row in list order. pos is
									// this row's index among pictures, matched by hash, and stays
									// 0 if no hash matches.
									ArrayList<AROConversationAction> convActions = new ArrayList<AROConversationAction>();
									
									int pos = 0;
									
									for (AROConversationAction aca : newData) {
										if (AROPicture.class.isInstance(aca.value)) {
											convActions.add(aca);
											if (aca.hash == getItem(position).hash) {
												pos = convActions.size() - 1;
											}
										}
									}
									
									activity.fragment.openGallery(convActions, pos);
									
									v.performClick();
									
								}
							}
							return false;
						}
						return true;
					}
					
				});
				
			}
			else {
				// Text rows clear the image so a recycled picture row shows no stale bitmap. The
				// value must be a SpannableString for this cast.
				holder.iv_pic_message.setVisibility(RelativeLayout.GONE);
				holder.iv_pic_message.setImageBitmap(null);
				holder.tv_message.setVisibility(TextView.VISIBLE);
				holder.tv_message.setText((SpannableString) getItem(position).value);
			}
			
			holder.rl_chat_seen.setVisibility(TextView.GONE);
			
			// add viewed stamp to text
			if (!(getItem(position).viewedStamp.isEmpty())) {
				
				// Counts contributors other than the current user who are still visible.
				int presentContributors = activity.conv.contributorMap.size() - 1;
				
				for (Map.Entry<AROid, AROConversationContributorAction> con : activity.conv.contributorMap.entrySet()) {
					if (con.getKey().equals(activity.binder.getUserId())) {
						continue;
					}
					if (con.getValue().visible == false) {
						presentContributors--;
					}
				}
				
				holder.tv_seen.setVisibility(TextView.VISIBLE);
				
				holder.tv_seen.setText("Seen by ");
					
				// In a two-person chat only the first viewer's first name is appended.
				if (activity.conv.contributorMap.size() == 2) {
					
					final ViewHolder hold = holder;
					
					AROHashedRunnable runName = new AROHashedRunnable(holder.tv_seen.hashCode()) {
						
						public void run(Object result) {
							
							hold.tv_seen.append(result.toString());
							
						}
						
					};
					
					activity.metaMap.getMeta("metaFirstName", getItem(position).viewedStamp.get(0).contributorId, runName);
					
				}
				else {
					// The author is never recorded as a viewer of their own row. So "all" means
					// every present contributor for own messages and one fewer for others'
					// messages.
					if ((getItem(position).authorId.equals(activity.binder.getUserId()) && getItem(position).viewedStamp.size() == presentContributors)
						|| (!getItem(position).authorId.equals(activity.binder.getUserId()) && getItem(position).viewedStamp.size() == presentContributors - 1)) {
						holder.tv_seen.append("all.");
					}
					else {
						for (int i = 0; i < getItem(position).viewedStamp.size(); i++) {
							
							final ViewHolder hold = holder;
							final int num = i;
							
							AROHashedRunnable runName = new AROHashedRunnable(holder.tv_seen.hashCode()) {
								
								public void run(Object result) {
									
									// Only the first two names are written, comma-separated. The
									// third callback writes the remainder instead, so five viewers
									// read "Seen by A, B +3". Later callbacks add nothing.
									if (num < 2) {
									
										if (num > 0) {
											hold.tv_seen.append(", ");
										}
										
										hold.tv_seen.append(result.toString());
										
									}
									else if (num == 2) {
										
										hold.tv_seen.append(" +" + (getItem(position).viewedStamp.size() - 2));
										
									}
									
								}
								
							};
							
							activity.metaMap.getMeta("metaFirstName", getItem(position).viewedStamp.get(i).contributorId, runName);
							
						}
					}
				}
				
				holder.tv_seen.setClickable(true);
				// Tapping the seen line opens a contributor dialog listing this row's viewers.
				holder.tv_seen.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						LTContributorDialog cDialog = new LTContributorDialog(activity, activity.binder, activity.metaMap, activity.bundleMap);
						cDialog.setVariables(getItem(position).viewedStamp);
						cDialog.show();
					}
					
				});
				
			}
			else {
				holder.tv_seen.setVisibility(TextView.GONE);
			}
			
		}
		else if (getItemViewType(position) == 4) {
			
			// Typing rows name the typist only in group chats.
			holder.tv_name.setVisibility(TextView.GONE);
			
			if (activity.conv.contributorMap.size() > 2) {
				holder.tv_name.setVisibility(TextView.VISIBLE);
				activity.metaMap.getFullName(newData.get(position).authorId, holder.tv_name);
			}
			
			holder.tv_message.setText("...");
			
		}
		else {
			
			// The current user is shown with a fixed string. For others, a fallback string is set
			// first and the full-name lookup then writes into the same view.
			if (getItem(position).authorId.equals(activity.binder.getUserId())) {
				holder.tv_left.setText(R.string.you);
			}
			else {
				holder.tv_left.setText(R.string.someone);
				activity.metaMap.getFullName(getItem(position).authorId, holder.tv_left);
			}
			
		}
		
		return convertView;
		
	}
	
	/**
	 * Caches child views per row. Which fields are set depends on the view type that inflated the
	 * row, and the rest stay null.
	 */
	class ViewHolder {
        TextView tv_timestamp;
        TextView tv_timestamp_header;
        RelativeLayout rl_timestamp;
        TextView tv_name;
        TextView tv_initial;
        TextView tv_message;
        TextView tv_seen;
        TextView tv_not_sent;
        LTMaskedImageView iv_pic_message;
        RelativeLayout rl_chat_seen;
        RelativeLayout rl_conversation;
        LinearLayout ll_chat_seen;
        RelativeLayout ll_conv_timestamp;
        TextView tv_left;
    }
	
}
