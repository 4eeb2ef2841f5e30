/*
 * Shows the user's contacts and pending requests in two stacked lists, filled from the hosting
 * activity's binder, with a text filter above them. onCreateView inflates the layout, wires views,
 * listeners and adapters, then loads both lists through invalidateContacts. Typing in the filter
 * narrows whichever list is shown, and toggleShowPending slides between the two lists. Row taps
 * open a contact dialog, row option buttons call contactOptions, and the selected row is tracked
 * in the activity's selectedListItem, which setSelection animates back when it changes.
 */
package com.calsalio.locktalk.contacts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsalio.android.AROAnimationListener;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.LTContactDialog;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LTOverScrollListView;
import com.calsalio.locktalk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LTContactsListFragment extends Fragment
		implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener
{
	/**
	 * Fed by invalidateContacts and the filter watcher; its positions are one lower than the
	 * list's because of the header view.
	 */
	LTContactsListFragmentAdapter contactAdapter;
	LTContactsPendingAdapter pendingAdapter;
	LTGlobalVariable app;
	/**
	 * Set in onAttach; onCreate and every later method read binder, maps and system services
	 * through it, so onAttach must run first.
	 */
	LTContactsActivity act;
	LTOverScrollListView lv_contacts;
	ListView lv_pending;
	LTContactDialog cardDialog;
	RelativeLayout rl_filter;
	EditText edt_contactFilter;
	/**
	 * False shows the contacts list, true the pending list; the filter and toggleShowPending both
	 * branch on it.
	 */
	boolean showPending;
	TextView tv_footer;
	View v_header;
	View v_footer;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		act = (LTContactsActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (LTGlobalVariable) act.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);
		declareView(view);
		setVariables();
		return view;
	}

	public void declareView(View view)
	{
		lv_contacts = (LTOverScrollListView) view.findViewById(R.id.contacts_lv);
		lv_pending = (ListView) view.findViewById(R.id.pending_lv);
		// The header reuses the footer layout with its counter hidden, so it only adds spacing
		// above the first contact.
		v_header = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_footer_tv, lv_contacts, false);
		v_header.findViewById(R.id.tv_counter).setVisibility(View.GONE);
		v_footer = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_footer_tv, lv_contacts, false);
		tv_footer = (TextView) v_footer.findViewById(R.id.tv_counter);
		rl_filter = (RelativeLayout) view.findViewById(R.id.rl_filter);
		edt_contactFilter = (EditText) view.findViewById(R.id.edt_filter);
	}

	public void setVariables()
	{
		// Header and footer are added as non-selectable, so taps on them reach no click handling.
		lv_contacts.addHeaderView(v_header, null, false);
		lv_contacts.addFooterView(v_footer, null, false);
		// With no friends the count footer starts hidden; invalidateContacts later sets its
		// visibility from the loaded list.
		if (act.binder.friendSize() == 0) v_footer.setVisibility(View.GONE);
		contactAdapter = new LTContactsListFragmentAdapter(act, this);
		pendingAdapter = new LTContactsPendingAdapter(act);
		lv_contacts.setAdapter(contactAdapter);
		lv_pending.setAdapter(pendingAdapter);
		lv_pending.setOnItemClickListener(this);
		lv_contacts.setOnScrollListener(this);
		lv_pending.setOnScrollListener(this);
		rl_filter.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Taps anywhere on the filter row move focus into the edit text, but only when
					// it lacks focus already.
					if (!edt_contactFilter.hasFocus()) app.postFocusSelectEditText(edt_contactFilter);
				}
			});
		edt_contactFilter.addTextChangedListener(new TextWatcher()
			{
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				public void afterTextChanged(Editable s)
				{
					// Matches the lowercased first name joined to the last name with no space, so
					// "Ann Lee" matches "annlee" but not "ann lee"; an empty filter matches every
					// entry.
					ArrayList<ARONetworkFeedFriend> al = new ArrayList<ARONetworkFeedFriend>();
					if (!showPending)
					{
						for (int i = 0; i < act.binder.friendSize(); i++)
						{
							String name = new StringBuilder(act.binder.getFirstNameForUser(act.binder.getFriend(i).userID).toString()).append(act.binder.getLastNameForUser(act.binder.getFriend(i).userID).toString()).toString().toLowerCase(Locale.getDefault());
							if (name != null)
							{
								if (name.contains(s.toString().toLowerCase(Locale.getDefault()))) al.add(act.binder.getFriend(i));
							}
						}
						contactAdapter.init(al);
					}
					else
					{
						for (int i = 0; i < act.binder.pendingSize(); i++)
						{
							// Both name parts must be known to build a name for a pending request.
							ARONetworkFeedAction fn = act.binder.getFirstNameForUser(act.binder.getPending(i).userID);
							ARONetworkFeedAction ln = act.binder.getLastNameForUser(act.binder.getPending(i).userID);
							String name = null;
							if ((fn != null) && (ln != null)) name = new StringBuilder(fn.toString()).append(ln.toString()).toString().toLowerCase(Locale.getDefault());
							if ((name != null) && (name.contains(s.toString().toLowerCase(Locale.getDefault())))) al.add(act.binder.getPending(i));
							// pending requests without a known name are always listed
							else if ((fn == null) || (ln == null)) al.add(act.binder.getPending(i));
						}
						pendingAdapter.init(al);
					}
					// The footer shows the filtered count of whichever list is visible, e.g. 3
					// matches gives "3 Contacts" and 1 gives "1 Contact".
					if (act.binder.friendSize() > 0) tv_footer.setText(new StringBuilder(String.valueOf(al.size())).append(al.size() == 1 ? " Contact" : " Contacts").toString());
				}
			});
		edt_contactFilter.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// The search key only hides the keyboard; returning false leaves the default
					// editor action handling in place.
					if (actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						InputMethodManager in = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(edt_contactFilter.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					return false;
				}
			});
		invalidateContacts();
		if (act.binder.friendSize() >= LTGlobalVariable.LISTVIEW_FAST_SCROLL)
		{
			// On KitKat only, fast scroll is enabled again after the first layout pass; the
			// listener removes itself, so this runs once.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
			{
				lv_contacts.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@SuppressWarnings("deprecation")
						public void onGlobalLayout()
						{
							lv_contacts.setFastScrollEnabled(true);
							lv_contacts.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					});
			}
		}
	}

	protected void setSelection(View item)
	{
		// The new item is only recorded here; animation runs on the previously selected row, and
		// passing null just deselects it.
		final View temp = act.selectedListItem;
		act.selectedListItem = item;
		if (temp != null)
		{
			final LTContactsListFragmentAdapter.ViewHolder holder = (LTContactsListFragmentAdapter.ViewHolder) temp.getTag();
			// Rows without a ViewHolder tag get no animation.
			if (holder != null)
			{
				// slide the options of the previously selected item away
				holder.rl_contactOptions.setVisibility(View.VISIBLE);
				// Slides the options panel up by the contact row's measured height over 100 ms
				// before hiding it.
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -holder.ll_contact.getMeasuredHeight());
				anim.setDuration(100);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setAnimationListener(new AROAnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation animation)
						{
							holder.rl_contactOptions.setVisibility(View.GONE);
							Integer colorFrom = act.getApplicationContext().getResources().getColor(R.color.grey_light_transparent);
							Integer colorTo = act.getApplicationContext().getResources().getColor(android.R.color.transparent);
							ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
							colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
								{
									public void onAnimationUpdate(ValueAnimator animator)
									{
										holder.v_contactCover.setBackgroundColor(((Integer) animator.getAnimatedValue()).intValue());
									}
								});
							colorAnimation.addListener(new AnimatorListenerAdapter()
								{
									@Override
									public void onAnimationEnd(Animator animation)
									{
										if (temp != null) holder.v_contactCover.setBackgroundColor(act.getResources().getColor(android.R.color.transparent));
									}
								});
							colorAnimation.setDuration(40);
							colorAnimation.start();
							// scale the contact back up from a size shrunk by dpBack on each axis
							int dpBack = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4);
							// Equals (W - dpBack) / W, e.g. width 400 and dpBack 8 gives 392 / 400
							// = 0.98, so the row grows back from that scale to full size around
							// its centre.
							float w = 1 / (holder.rl_contact.getMeasuredWidth() / (holder.rl_contact.getMeasuredWidth() - (float) dpBack));
							float h = 1 / (holder.rl_contact.getMeasuredHeight() / (holder.rl_contact.getMeasuredHeight() - (float) dpBack));
							ScaleAnimation scale = new ScaleAnimation(w, 1f, h, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
							// Starts 100 ms later, once the slide-out just finished, so the
							// shrink-back runs after the options are gone.
							scale.setStartOffset(100);
							scale.setDuration(100);
							holder.rl_contact.startAnimation(scale);
						}
					});
				holder.rl_contactOptions.startAnimation(anim);
			}
		}
	}

	private Handler handler = new Handler();
	/**
	 * Posted 1600 ms after scrolling goes idle to hide the always-visible fast scroll thumb again.
	 */
	private Runnable fastScrollRunnable = new Runnable()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void run()
			{
				lv_contacts.setFastScrollAlwaysVisible(false);
			}
		};
	int footerPadding = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 10);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// A finger drag hides the keyboard, takes focus off the filter, and on the contacts list
		// clears the selected row.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
		{
			InputMethodManager keyboard = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(edt_contactFilter.getWindowToken(), 0);
			rl_filter.requestFocus();
			if (view == lv_contacts) setSelection(null);
		}
		if (act.binder.friendSize() >= LTGlobalVariable.LISTVIEW_FAST_SCROLL)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// keep the fast scroll thumb visible while scrolling, hide it after a delay once idle
				if (scrollState != SCROLL_STATE_IDLE)
				{
					lv_contacts.setFastScrollAlwaysVisible(true);
					// Cancels a pending hide so the thumb stays while scrolling resumes within the
					// delay.
					handler.removeCallbacks(fastScrollRunnable);
				}
				else handler.postDelayed(fastScrollRunnable, 1600);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		AROid uuid = null;
		// Subtracts one for the header view at position 0 of the contacts list; the pending list
		// has no header.
		if (parent == lv_contacts) uuid = contactAdapter.getItem(position - 1).userID;
		if (parent == lv_pending) uuid = pendingAdapter.getItem(position).userID;
		// A new dialog is built for every tap, replacing the previous reference.
		cardDialog = new LTContactDialog(act, act.binder, act.metaMap, act.bundleMap);
		cardDialog.showContact(uuid);
	}

	public void openContact(AROid id)
	{
		cardDialog = new LTContactDialog(act, act.binder, act.metaMap, act.bundleMap);
		cardDialog.showContact(id);
	}

	/**
	 * Option 0 opens a conversation, 1 an email chooser, 2 the dialer; each skips the user's own
	 * entry, and 0 and 2 also need checkFriendsMap to pass.
	 */
	public void contactOptions(ARONetworkFeedFriend friend, int option)
	{
		if (option == 0)
		{
			if (!act.binder.getUserId().equals(friend.userID))
			{
				if (act.binder.checkFriendsMap(friend.userID))
				{
					LTGlobalVariable.openCreateConversation(act, new ArrayList<AROid>(Arrays.asList(new AROid[] { friend.userID })), null);
				}
			}
		}
		else if (option == 1)
		{
			if (!act.binder.getUserId().equals(friend.userID))
			{
				ARONetworkFeedAction email = act.binder.getEmailForUser(friend.userID);
				if (email != null)
				{
					// ACTION_SENDTO with a mailto URI limits the chooser to email apps.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email.toString(), null));
					act.startActivity(Intent.createChooser(emailIntent, "Send email..."));
				}
			}
		}
		else if (option == 2)
		{
			if (!act.binder.getUserId().equals(friend.userID))
			{
				if (act.binder.checkFriendsMap(friend.userID))
				{
					ARONetworkFeedAction phone = act.binder.getPhoneForUser(friend.userID);
					// A missing or blank phone number does nothing; ACTION_DIAL only fills the
					// dialer and places no call.
					if ((phone != null) && (!TextUtils.isEmpty(phone.toString().trim())))
					{
						Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
						phoneIntent.setData(Uri.parse("tel:" + phone.toString().trim()));
						act.startActivity(phoneIntent);
					}
				}
			}
		}
		// Runs for every option, even when no action started, so the row always closes.
		setSelection(null);
	}

	public boolean toggleShowPending()
	{
		if (!showPending)
		{
			// Contacts slide down and out while pending slides in from above; the reverse branch
			// mirrors this, with each outgoing list set GONE only after its 200 ms slide ends.
			TranslateAnimation translateOut = new TranslateAnimation(0, 0, 0, lv_contacts.getMeasuredHeight());
			translateOut.setDuration(200);
			translateOut.setAnimationListener(new AROAnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						lv_contacts.setVisibility(View.GONE);
					}
				});
			lv_contacts.startAnimation(translateOut);
			lv_pending.setVisibility(View.VISIBLE);
			TranslateAnimation translateIn = new TranslateAnimation(0, 0, -lv_contacts.getMeasuredHeight(), 0);
			translateIn.setDuration(200);
			translateIn.setInterpolator(new DecelerateInterpolator());
			lv_pending.startAnimation(translateIn);
		}
		else
		{
			TranslateAnimation translateOut = new TranslateAnimation(0, 0, 0, -lv_pending.getMeasuredHeight());
			translateOut.setDuration(200);
			translateOut.setAnimationListener(new AROAnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						lv_pending.setVisibility(View.GONE);
					}
				});
			lv_pending.startAnimation(translateOut);
			lv_contacts.setVisibility(View.VISIBLE);
			TranslateAnimation translateIn = new TranslateAnimation(0, 0, lv_pending.getMeasuredHeight(), 0);
			translateIn.setDuration(200);
			translateIn.setInterpolator(new DecelerateInterpolator());
			lv_contacts.startAnimation(translateIn);
		}
		// The flag flips before the filter is cleared, so the text watcher that fires on clear
		// already filters the newly shown list.
		showPending = !showPending;
		edt_contactFilter.getText().clear();
		// Reloads both adapters in full from the binder after the empty filter has run.
		invalidateContacts();
		return showPending;
	}

	public boolean isShowPending()
	{
		return showPending;
	}

	/**
	 * Copies every friend and pending entry from the binder into the two adapters, ignoring the
	 * filter text.
	 */
	public void invalidateContacts()
	{
		ArrayList<ARONetworkFeedFriend> friends = new ArrayList<ARONetworkFeedFriend>();
		for (int i = 0; i < act.binder.friendSize(); i++)
			friends.add(act.binder.getFriend(i));
		contactAdapter.init(friends);
		// Fast scroll is on only at or above the LISTVIEW_FAST_SCROLL count.
		if (act.binder.friendSize() >= LTGlobalVariable.LISTVIEW_FAST_SCROLL) lv_contacts.setFastScrollEnabled(true);
		else lv_contacts.setFastScrollEnabled(false);
		if (friends.size() > 0) v_footer.setVisibility(View.VISIBLE);
		else v_footer.setVisibility(View.GONE);
		// Uses the full friend count, e.g. 1 gives "1 Contact"; with zero the footer is hidden and
		// the hint becomes "No Contacts".
		tv_footer.setText(new StringBuilder(String.valueOf(friends.size())).append(friends.size() == 1 ? " Contact" : " Contacts").toString());
		edt_contactFilter.setHint(friends.size() == 0 ? "No Contacts" : " Search");
		ArrayList<ARONetworkFeedFriend> pending = new ArrayList<ARONetworkFeedFriend>();
		for (int i = 0; i < act.binder.pendingSize(); i++)
			pending.add(act.binder.getPending(i));
		pendingAdapter.init(pending);
	}
}
