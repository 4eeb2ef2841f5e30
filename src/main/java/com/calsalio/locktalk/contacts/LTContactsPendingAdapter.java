/*
 * Backs the pending friend requests list: incoming requests (those with a feedID) and outgoing
 * ones, each group sorted by last name and preceded by a null header entry. init sorts the
 * caller's list in place and inserts the headers, so data indices and list rows match one to one.
 * getView renders headers with a title chosen from the entry after them. Request rows get an
 * asynchronously filled name plus accept and decline controls, which answer through the activity's
 * binder.
 */
package com.calsalio.locktalk.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.AROMetaRequest;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LTContactsPendingAdapter extends BaseAdapter {

	LTContactsActivity act;
	ArrayList<ARONetworkFeedFriend> data;
	LayoutInflater inflater;

	public LTContactsPendingAdapter(LTContactsActivity act) {
		this.act = act;

		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		data = new ArrayList<ARONetworkFeedFriend>();
	}

	public void init(ArrayList<ARONetworkFeedFriend> data) {
		// Sorts the caller's list in place. Incoming requests come before outgoing ones, and each
		// group is ordered by last name ignoring case. A missing last name goes after known ones.
		Collections.sort(data, new Comparator<ARONetworkFeedFriend>() {

			@Override
			public int compare(ARONetworkFeedFriend data1,
					ARONetworkFeedFriend data2) {
				boolean incoming1 = data1.feedID != null;
				boolean incoming2 = data2.feedID != null;

				if (incoming1 && !incoming2) {
					return -1;
				} else if (!incoming1 && incoming2) {
					return 1;
				} else {
					int compareResult = 0;
					ARONetworkFeedAction lastName1 = act.binder
							.getLastNameForUser(data1.userID);
					ARONetworkFeedAction lastName2 = act.binder
							.getLastNameForUser(data2.userID);

					if (lastName1 != null && lastName2 != null) {
						String name1 = lastName1.toString();
						String name2 = lastName2.toString();
						compareResult = name1.compareToIgnoreCase(name2);
					} else if (lastName1 != lastName2) {
						compareResult = lastName1 == null ? 1 : -1;
					}

					return compareResult;
				}
			}

		});

		// Add header
		if (data.size() > 0) {
			// Null entries mark headers: one always goes first, and a second goes before the first
			// outgoing request only when the list starts with incoming ones. E.g. [in A, in B, out
			// C] becomes [null, A, B, null, C], while an all-incoming or all-outgoing list gets a
			// single header.
			data.add(0, null);

			if (data.get(1).feedID != null) {
				for (int x = 1; x < data.size(); x++) {
					if (data.get(x).feedID == null) {
						data.add(x, null);
						// Stops after one insert, since the list has just grown and there is only
						// one group boundary.
						break;
					}
				}
			}
		}

		this.data = data;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ARONetworkFeedFriend getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Headers are type 0 and requests type 1, so a recycled view comes with the holder fields
		// for its own layout.
		return (getItem(position) != null) ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return getItemViewType(position) != 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// ViewHolder pattern
		if (convertView == null) {
			final ViewHolder holder = new ViewHolder();

			if (getItemViewType(position) == 0) {
				convertView = inflater.inflate(
						R.layout.item_contacts_pending_header, parent, false);
				holder.tv_header = (TextView) convertView
						.findViewById(R.id.tv_header);
			} else {
				convertView = inflater.inflate(R.layout.item_contacts_pending,
						parent, false);

				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.iv_remove = (ImageView) convertView
						.findViewById(R.id.iv_decline);
				holder.iv_accept = (ImageView) convertView
						.findViewById(R.id.iv_accept);
			}

			convertView.setTag(holder);
		}

		final ViewHolder hold = (ViewHolder) convertView.getTag();

		if (getItemViewType(position) == 0) {
			// The entry after a header is a request of the group it titles, so its feedID picks
			// the heading.
			if (data.get(position + 1).feedID != null) {
				hold.tv_header.setText("Pending Requests");
			} else {
				hold.tv_header.setText("Outgoing Requests");
			}
		} else {

			hold.tv_name.setText(R.string.loading);

			act.metaMap.getFullName(getItem(position).userID, hold.tv_name);

			// Incoming requests can be accepted or declined; outgoing ones get only the remove
			// control.
			if (getItem(position).feedID != null) {
				hold.iv_accept.setVisibility(View.VISIBLE);

				hold.iv_accept.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Read at click time and kept final so the delayed callback still answers
						// the same request.
						final ARONetworkFeedFriend request = getItem(position);
						// Accepting sends the user's own first name. If the binder has none
						// cached, it is fetched with a meta request and the response is sent from
						// its callback.
						ARONetworkFeedAction firstName = act.binder
								.getFirstNameForUser(act.binder.getUserId());
						if (firstName == null) {
							// Initialize the metaRequest (get the user's first
							// name)
							// Set the callback for when this metaRequest is
							// complete
							AROMetaRequest q = new AROMetaRequest(
									"metaFirstName", act.binder.getFeedId(),
									true, new AROHashedRunnable(1) {

										public void run(Object result) {
											act.binder
													.ARONetworkFeed_friendRespond(
															act.binder
																	.getFeedId()
																	.getNativeHandle(),
															result.toString(),
															true,
															request.syncId,
															request.hash,
															LTGlobalVariable.newFriendActions);

										}
									}, 0);
							act.binder.issueMetaRequest(q);
						} else {
							act.binder.ARONetworkFeed_friendRespond(act.binder
									.getFeedId().getNativeHandle(), firstName
									.toString(), true,
									getItem(position).syncId,
									getItem(position).hash, LTGlobalVariable.newFriendActions);
						}
					}

				});

				hold.iv_remove.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Declining passes no name and false.
						act.binder.ARONetworkFeed_friendRespond(act.binder
								.getFeedId().getNativeHandle(), null, false,
								getItem(position).syncId,
								getItem(position).hash, LTGlobalVariable.newFriendActions);
					}

				});
			} else {
				hold.iv_accept.setVisibility(View.GONE);

				hold.iv_remove.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Withdrawing an outgoing request uses the same negative response call.
						act.binder.ARONetworkFeed_friendRespond(act.binder
								.getFeedId().getNativeHandle(), null, false,
								getItem(position).syncId,
								getItem(position).hash, LTGlobalVariable.newFriendActions);
					}

				});
			}

		}

		return convertView;
	}

	/**
	 * Header rows use only tv_header; request rows use the other three fields.
	 */
	class ViewHolder {
		ImageView iv_accept, iv_remove;
		TextView tv_name, tv_header;
	}

}
