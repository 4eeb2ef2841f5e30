/*
 * Lets the user pick up to seven friends for a new conversation and then start it. The friend list
 * comes from act.binder and fills the adapter; tapping a row adds or removes that friend in added,
 * and each entry is shown as a removable chip in fl_added. Typing in edt_search filters the list
 * by name, or by email, which may be fetched asynchronously and counted through queue. Every
 * change ends in updateView, which re-syncs row check marks and the contributor count. Reaching
 * two contributors reveals the group name field, and openCreateConversation sends the chosen ids.
 */
package com.calsalio.locktalk.conversation.create;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalio.android.AROAnimationListener;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.AROMetaRequest;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.LTFlowLayout;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LTOverScrollListView;
import com.calsalio.locktalk.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment is its own item-click and scroll listener for the contact list, registered in
 * setVariables.
 */
public class LTConversationCreateFragment extends Fragment implements OnItemClickListener, OnScrollListener {

	// Views
	LTOverScrollListView lv_convCreate;
	/**
	 * edt_search both filters the list and receives key input that chips forward to it.
	 */
	EditText edt_groupName, edt_search;
	
	// Background views
	RelativeLayout rl_mainBack, rl_loading, rl_create;
	
	TextView tv_contributorSize;

	/**
	 * Chips are expected to sit at the same index as their friend in added, because removeAdded
	 * finds a chip with added.indexOf then getChildAt.
	 */
	LTFlowLayout fl_added;
	LTConversationCreateActivity act;
	LTConversationCreateAdapter conversationCreateAdapter;
	LayoutInflater inflater;
	/**
	 * Selected friends in insertion order; onItemClick stops additions once MAX_CONTRIBUTORS is
	 * reached.
	 */
	ArrayList<ARONetworkFeedFriend> added;
	
	private Handler handler = new Handler();
	/**
	 * Hides the fast-scroll thumb; posted 1600 ms after scrolling goes idle and cancelled when
	 * scrolling resumes.
	 */
	private Runnable fastScrollRunnable = new Runnable() {
	    public void run() {
			lv_convCreate.setFastScrollAlwaysVisible(false);
	    }
	};

	/**
	 * Returned by every chip's key listener as its consumed flag.
	 */
	boolean changingText;
	/**
	 * Counts other people only, so the label in checkContributorSize shows it plus one, giving 7 +
	 * 1 = 8.
	 */
	static int MAX_CONTRIBUTORS = 7;
	/**
	 * Index in added of the chip that currently has focus, or -1 when none does.
	 */
	int selectAdded = -1;
	
	/**
	 * Converted from 10 dp and 2 dp to pixels once, when the class loads.
	 */
	static int iconSize = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 10);
	static int tvPad = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 2);
	/**
	 * Number of email lookups still pending for the current search.
	 */
	int queue = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an LTConversationCreateActivity, or this cast throws
		// ClassCastException.
		act = (LTConversationCreateActivity)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_conversation_create, container, false);
		// The field inflater is taken from the activity and kept for building chips in
		// insertAdded; the parameter of the same name is used only for this layout.
		this.inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		// Views must be looked up before setVariables attaches the adapter and listeners to them.
		declareView(view);
		setVariables();
		return view;
	}

	public void declareView(View view) {
		lv_convCreate = (LTOverScrollListView) view.findViewById(R.id.contacts_lv);
		edt_groupName = (EditText) view.findViewById(R.id.edt_group_name);
		rl_create = (RelativeLayout) view.findViewById(R.id.rl_create);
		fl_added = (LTFlowLayout) view.findViewById(R.id.fl_added);
		edt_search = (EditText) view.findViewById(R.id.edt_search);
		tv_contributorSize = (TextView) view.findViewById(R.id.tv_contributor_count);
		rl_mainBack = (RelativeLayout) view.findViewById(R.id.main_rl);
		rl_loading = (RelativeLayout) view.findViewById(R.id.rl_loading);
	}

	public void setVariables() {
		conversationCreateAdapter = new LTConversationCreateAdapter(act);
		added = new ArrayList<ARONetworkFeedFriend>();
		lv_convCreate.setAdapter(conversationCreateAdapter);
		lv_convCreate.setOnItemClickListener(this);
		lv_convCreate.setOnScrollListener(this);
		
		fl_added.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				postFocusEditText(edt_search,"");
			}
		});
		
		edt_search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				if(act.binder!=null)
					searchContacts(s.toString());
				
			}
		});
		
		// With chips present, a DEL with the caret at position 0 moves focus to the last chip,
		// which marks it selected through its focus listener. A DEL while that last chip is the
		// selected one removes it. Returning false lets the EditText still delete text normally.
		edt_search.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_DEL && event.getAction()==KeyEvent.ACTION_DOWN){
					int index = added.size()-1;
					if(index>=0){
						if(selectAdded==index){
							removeAdded(added.get(index));
							selectAdded=-1;
						}else if(edt_search.getSelectionStart()==0){
							fl_added.getChildAt(index).requestFocus();
						}
						
					}else if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode != KeyEvent.KEYCODE_BACK){
						// With no chips, a DEL key-down only refreshes the list and the count.
						updateView();
					}
				}
				return false;
			}
		});
		

		// Clears the search box and, after a delay, taps it so it gains focus.
		postFocusEditText(edt_search,"");
		
		updateView();
		
		// Only on KitKat exactly, fast scroll is enabled after the first layout pass; the listener
		// removes itself so this runs once.
		if (act.binder.friendSize() >= LTGlobalVariable.LISTVIEW_FAST_SCROLL) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				lv_convCreate.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						lv_convCreate.setFastScrollEnabled(true);
						lv_convCreate.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			}
		}
	}

	/**
	 * With no one added, only the toast is shown. A label is passed only for more than one
	 * contributor and a non-blank name, and it is passed untrimmed, so "  Team " is sent as "
	 * Team ".
	 */
	public void openCreateConversation() {
		if (added.size() != 0) {
			rl_loading.setVisibility(View.VISIBLE);
			ArrayList<AROid> contributorIds = new ArrayList<AROid>();
			for (ARONetworkFeedFriend anff : added) {
				contributorIds.add(anff.userID);
			}

			String conversationLabel = null;
			if (contributorIds.size() > 1) {
				if (TextUtils.isEmpty(edt_groupName.getText().toString().trim())) {
					conversationLabel = null;
				} else {
					conversationLabel = edt_groupName.getText().toString();
				}
			}
			// Returning here skips the empty-list toast.
			LTGlobalVariable.openCreateConversation(act, contributorIds, conversationLabel);
			return;
		}
		
		Toast.makeText(act.getBaseContext(), "No one in the list.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles three cases: a new friend with room left is added; a friend already added is
	 * removed; otherwise the row's check is undone and a toast is shown. For example, with 7
	 * already added, tapping an eighth friend only shows the toast. Clearing the search then
	 * triggers afterTextChanged, which rebuilds the full list.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == lv_convCreate) {
			if (!added.contains(conversationCreateAdapter.getItem(position)) && added.size() < MAX_CONTRIBUTORS) {
				insertAdded(conversationCreateAdapter.getItem(position));
			} else if (added.contains(conversationCreateAdapter.getItem(position))) {
				// removeAdded only drops the friend from added once its 150 ms animation ends, so
				// the updateView below still sees it; the deferred runnable calls updateView
				// again.
				removeAdded(conversationCreateAdapter.getItem(position));
			} else {
				lv_convCreate.setItemChecked(position, false);
				// Cannot have more then MAX_CONTRIBUTORS in a group
				Toast.makeText(act, "Cannot have more then " + MAX_CONTRIBUTORS + " other people in a conversation",
						Toast.LENGTH_SHORT).show();
			}
			
			edt_search.setText("");

			updateView();
		}
	}

	/**
	 * Matches on the first and last name joined without a space, then on email. For first name Ann
	 * and last name Lee the text is "annlee", so "annl" matches but "ann lee" does not.
	 */
	private void searchContacts(final String s) {
		final ArrayList<ARONetworkFeedFriend> matches = new ArrayList<ARONetworkFeedFriend>();
		final String search = s.trim().toLowerCase(Locale.getDefault());
		// Callbacks from an earlier search return before touching queue, because their captured
		// search no longer equals the box text.
		queue = 0;
		if (!TextUtils.isEmpty(search)) {
			for (int i = 0; i < act.binder.friendSize(); i++) {
				boolean matched = false;

				String name = act.binder.getFirstNameForUser(act.binder.getFriend(i).userID).toString()
						+ act.binder.getLastNameForUser(act.binder.getFriend(i).userID).toString();
				name = name.toLowerCase(Locale.getDefault());
				if (name != null && name.contains(search)) {
					matches.add(act.binder.getFriend(i));
					matched = true;
				}

				if (!matched) {
					final int index = i;
					final ARONetworkFeedAction email = act.binder.getEmailForUser(act.binder.getFriend(i).userID);
					if (email == null) {
						// queue counts this search's email lookups still pending. All callbacks
						// share matches, and the adapter is only refilled once the last callback brings
						// queue back to zero; callbacks of an earlier search are dropped.
						queue++;
						AROMetaRequest emailRequest = new AROMetaRequest("metaEmail", act.binder.getFriend(index).feedID, true,
								new AROHashedRunnable(act.binder.getFriend(index).hash + 12) {

									@Override
									public void run(Object result) {
										// Compares the captured search with the current box text,
										// trimmed and lowercased the same way.
										if (!search.equals(edt_search.getText().toString().trim().toLowerCase(Locale.getDefault())))
											return;
										queue--;
										if (result.toString().toLowerCase(Locale.getDefault()).contains(search)) {
											matches.add(act.binder.getFriend(index));
										}
										
										// The last pending callback publishes matches, which by
										// then holds both the immediate matches and the email
										// matches found so far.
										if (queue <= 0) {
											conversationCreateAdapter.init(matches);
											conversationCreateAdapter.notifyDataSetChanged();
										}
									}

								}, 0);

						act.binder.issueMetaRequest(emailRequest);
						
					} else {
						if ((email.toString().toLowerCase(Locale.getDefault())).contains(search)) {
							matches.add(act.binder.getFriend(index));
						}
					}
				}
			}

			// If no lookups were issued, matches is published here; otherwise the final callback
			// publishes it.
			if (queue <= 0) {
				conversationCreateAdapter.init(matches);
				conversationCreateAdapter.notifyDataSetChanged();
			}

		} else {
			// An empty search restores every friend, but only when the adapter's count differs
			// from the friend total.
			if (conversationCreateAdapter.getCount() != act.binder.friendSize()) {
				for (int i = 0; i < act.binder.friendSize(); i++) {
					String name = act.binder.getFirstNameForUser(act.binder.getFriend(i).userID).toString()
							+ act.binder.getLastNameForUser(act.binder.getFriend(i).userID).toString();
					name = name.toLowerCase(Locale.getDefault());
					if (name != null) {
						matches.add(act.binder.getFriend(i));
					}
				}
				conversationCreateAdapter.init(matches);
				conversationCreateAdapter.notifyDataSetChanged();
			}
			
			// With an empty search, fast scroll follows the LISTVIEW_FAST_SCROLL threshold.
			if (act.binder.friendSize() >= LTGlobalVariable.LISTVIEW_FAST_SCROLL) {
				lv_convCreate.setFastScrollEnabled(true);
			}else{
				lv_convCreate.setFastScrollEnabled(false);
			}
		}
		// Positions have changed, so check marks are re-applied from added.
		updateSelected();
	}

	/**
	 * anff must be in added; otherwise index is -1 and nameView is null. The chip fades and
	 * collapses vertically over 150 ms, and only after that is it taken out of added and fl_added.
	 */
	public void removeAdded(final ARONetworkFeedFriend anff) {
		final int index = added.indexOf(anff);
		final View nameView = fl_added.getChildAt(index);

		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(1.0f, 0.1f);
		animation.setDuration(150);
		set.addAnimation(animation);

		// Scales height from 1.0 to 0.1 around a pivot at x = 0 and y = half the chip's height in
		// pixels, leaving the width unchanged.
		Animation scale = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.1f, 0, nameView.getHeight() / 2);
		scale.setDuration(150);
		scale.setAnimationListener(new AROAnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// The removal runs in a later message rather than inside the animation-end
				// callback.
				nameView.post(new Runnable() {
					public void run() {
						nameView.clearAnimation();
						added.remove(anff);
						fl_added.removeView(nameView);
						updateView();
						
						// Going from two contributors to one hides the group name field again.
						if(added.size() == 1) {
							toggleGroupName(false);
						} 
						
						// The hint is blank when there are no chips or the limit is reached.
						if (added.size() == 0 || added.size() == MAX_CONTRIBUTORS) {
							edt_search.setHint("");
						} else {
							edt_search.setHint(R.string.and);
						}
					}
				});
			}
		});
		set.addAnimation(scale);
		nameView.startAnimation(set);
	}
	
	/**
	 * The friend is appended to added before the chip is built, so added.size() - 1 is this chip's
	 * index.
	 */
	public void insertAdded(final ARONetworkFeedFriend anff) {
		added.add(anff);

		// set up names
		final View nameView = inflater.inflate(R.layout.item_conversation_create_added, fl_added, false);

		String contactName = act.binder.getFirstNameForUser(anff.userID).toString() + " "
				+ act.binder.getLastNameForUser(anff.userID).toString();

		final TextView tv_name = (TextView) nameView.findViewById(R.id.tv_name);
		tv_name.setText(contactName);
		
		final ImageView remove = (ImageView) nameView.findViewById(R.id.iv_remove);
		// This index is captured once at insert time and compared with selectAdded in the focus
		// listener.
		final int index = added.size() - 1;
		
		nameView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				removeAdded(anff);
				postFocusEditText(edt_search,edt_search.getText().toString());
			}
		});
		

		// A focused chip turns red with white text and records itself in selectAdded; losing focus
		// restores the grey look and clears the selection.
		nameView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if(selectAdded!=index){
						nameView.setBackgroundColor(act.getResources().getColor(R.color.red));
						selectAdded = index;		
						remove.setImageResource(R.drawable.icon_cancel_white);
						tv_name.setTextColor(act.getResources().getColor(R.color.white));
						
						nameView.requestFocus();
					}
				} else {
					selectAdded = -1;
					nameView.setBackgroundColor(act.getResources().getColor(R.color.grey_light));
					remove.setImageResource(R.drawable.icon_cancel);
					tv_name.setTextColor(act.getResources().getColor(R.color.grey_dark));
				}
			}
		});
		
		// On a chip, DEL removes it and returns focus to the search box; any other key-down
		// replaces the search text with the typed character.
		nameView.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_DEL && event.getAction()==KeyEvent.ACTION_DOWN){
					removeAdded(anff);
					postFocusEditText(edt_search,"");
				}else if(event.getAction()==KeyEvent.ACTION_DOWN){
					postFocusEditText(edt_search,String.valueOf((char)event.getUnicodeChar()));
				}

				return changingText;
			}
		});

		// With one child, the chip goes at index 0; otherwise it goes before the last child, so
		// that child always stays last.
		fl_added.addView(nameView, fl_added.getChildCount() == 1 ? 0 : fl_added.getChildCount() - 1);
		// The group name field is shown exactly when the count reaches two.
		if(added.size() == 2) {
			toggleGroupName(true);
		}
		
		if (added.size() == 0 || added.size() == MAX_CONTRIBUTORS) {
			edt_search.setHint("");
		} else {
			edt_search.setHint(R.string.and);
		}
		
		// The animation starts after layout, so nameView.getHeight() is already measured for the
		// pivot; the listener removes itself so it runs once.
		fl_added.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			public void onGlobalLayout() {
				fl_added.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				AnimationSet set = new AnimationSet(true);

				Animation animation = new AlphaAnimation(0.1f, 1.0f);
				animation.setDuration(150);
				set.addAnimation(animation);
				
				Animation scale = new ScaleAnimation(1.0f, 1.0f, 0.1f, 1.0f, 0,nameView.getHeight()/2);
				scale.setDuration(150);
				set.addAnimation(scale);

				nameView.startAnimation(set);
			}
		});
	}

	/**
	 * Sets each visible row's check state from whether its friend is in added, matching by adapter
	 * position.
	 */
	private void updateSelected() {
		for (int i = 0; i < conversationCreateAdapter.getCount(); i++) {
			if (added.contains(conversationCreateAdapter.getItem(i))) {
				lv_convCreate.setItemChecked(i, true);
			} else {
				lv_convCreate.setItemChecked(i, false);
			}
		}
	}

	/**
	 * Refills the adapter with all friends only when its count differs from the friend total, for
	 * example after a filtered search. It then refreshes the check marks and the count label.
	 */
	private void updateView() {
		if (conversationCreateAdapter.getCount() != act.binder.friendSize()) {
			ArrayList<ARONetworkFeedFriend> friends = new ArrayList<ARONetworkFeedFriend>();
			for (int i = 0; i < act.binder.friendSize(); i++) {
				String name = act.binder.getFirstNameForUser(act.binder.getFriend(i).userID).toString()
						+ act.binder.getLastNameForUser(act.binder.getFriend(i).userID).toString();
				name = name.toLowerCase(Locale.getDefault());
				if (name != null) {
					friends.add(act.binder.getFriend(i));
				}
			}
			conversationCreateAdapter.init(friends);
		}
		conversationCreateAdapter.notifyDataSetChanged();
		updateSelected();
		checkContributorSize();
	}
	
	/**
	 * Showing the field anchors rl_create below edt_groupName; after layout, rl_create and the
	 * list slide from minus the field's height to 0. Hiding slides them from plus that height to
	 * 0.
	 */
	private void toggleGroupName(boolean show) {
		if (show) {
			((RelativeLayout.LayoutParams) rl_create.getLayoutParams()).addRule(RelativeLayout.BELOW, edt_groupName.getId());
			rl_create.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					rl_create.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					TranslateAnimation translate = new TranslateAnimation(0, 0, -edt_groupName.getMeasuredHeight(), 0);
					translate.setDuration(150);
					translate.setInterpolator(new DecelerateInterpolator());
					rl_create.startAnimation(translate);
					lv_convCreate.startAnimation(translate);
				}
			});
		} else {
			((RelativeLayout.LayoutParams) rl_create.getLayoutParams()).addRule(RelativeLayout.BELOW, -1);
			rl_create.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					rl_create.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					rl_mainBack.setBackgroundResource(R.color.grey_light);
					TranslateAnimation translate = new TranslateAnimation(0, 0, edt_groupName.getMeasuredHeight(), 0);
					translate.setDuration(150);
					translate.setInterpolator(new DecelerateInterpolator());
					translate.setAnimationListener(new AROAnimationListener() {
						public void onAnimationEnd(Animation animation) {
							rl_mainBack.setBackgroundResource(R.color.grey_light);
						}
					});
					rl_create.startAnimation(translate);
					lv_convCreate.startAnimation(translate);
				}
			});
		}
	}
	
	/**
	 * The label counts the user plus added out of 8, so 3 added shows "4/8". It is grey when there
	 * is no one (and create is disabled), green for 1–4, orange for 5–6 and red for 7.
	 */
	public void checkContributorSize() {
		// update contributorSize text view
		tv_contributorSize.setText(added.size() + 1 + "/8");
		if (added.size() == 0) {
			tv_contributorSize.setTextColor(act.getResources().getColor(R.color.grey_light));
			act.setEnabled(false);
		} else if (added.size() > 0 && added.size() < 5) {
			tv_contributorSize.setTextColor(act.getResources().getColor(R.color.green));
		} else if (added.size() > 4 && added.size() < 7) {
			tv_contributorSize.setTextColor(act.getResources().getColor(R.color.orange));
		}else if(added.size() == 7){
			tv_contributorSize.setTextColor(act.getResources().getColor(R.color.red));
		}
		
		if (added.size() > 0) {
			act.setEnabled(true);	
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	/**
	 * A touch scroll hides the keyboard and moves focus to the background, which also unselects
	 * any chip. From KitKat on, above the threshold, the thumb stays visible while scrolling and
	 * hides 1600 ms after the list goes idle.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			InputMethodManager keyboard=(InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(edt_search.getWindowToken(),0);
			rl_mainBack.requestFocus();
		}

		if (act.binder.friendSize() >= LTGlobalVariable.LISTVIEW_FAST_SCROLL) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
					lv_convCreate.setFastScrollAlwaysVisible(true);
					handler.removeCallbacks(fastScrollRunnable);
				} else {
					handler.postDelayed(fastScrollRunnable, 1600);
				}
			}
		}
	}
	
	/**
	 * Setting the text fires edt_search's watcher, so a new search runs at once. After 200 ms, a
	 * synthetic tap down and up at (0, 0) focuses the field, and the caret moves to the end of
	 * edt_search's text. For example, typing "a" on a chip leaves "a" in the box with the caret
	 * after it.
	 */
	public void postFocusEditText(final EditText editText, final String character) {
		
		if (character != null) {
			editText.setText(character);	
		}else{
			editText.setText("");
		}
		
		editText.postDelayed(new Runnable(){
			public void run(){
				MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
				MotionEvent release = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
				editText.dispatchTouchEvent(tap);
				editText.dispatchTouchEvent(release);
				tap.recycle();
				release.recycle();
				edt_search.setSelection(edt_search.getText().length());
			}
		},200);
	}
	
}
