/*
 * Backs the contacts list. It holds friends sorted by last name, builds a letter index for fast
 * scrolling, and renders one of three things: a single empty-state row, an optional dismissible
 * tutorial row at the top, or one contact row per friend. The tutorial flag read from shared
 * preferences doubles as the row offset, so list row r shows data item r minus that flag in
 * getView and getPositionForSection. init must run before the index methods are used, since it
 * creates the section arrays. Contact rows fill their name, work line and phone icon through
 * asynchronous metaMap callbacks, and a press-and-hold gesture animates the row, vibrates and
 * reveals option buttons.
 */
package com.calsalio.locktalk.contacts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calsalio.android.AROAnimationListener;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class LTContactsListFragmentAdapter extends BaseAdapter implements
		SectionIndexer {

	LTContactsActivity act;
	LTContactsListFragment frag;
	ArrayList<ARONetworkFeedFriend> data;
	LayoutInflater inflater;
	/**
	 * 1 while the tutorial row is shown and 0 once it is hidden; used both as a flag and as the
	 * number of extra rows before the contacts.
	 */
	int contactsTutorial;
	/**
	 * Shared by every row's touch listener: set true once a press-and-hold completes so the
	 * following finger-up does not also open the contact, and reset on the next press.
	 */
	boolean longClick;
	float[] hsv = new float[3];
	/**
	 * The most recently started press animation; finger-up or cancel on any row cancels whichever
	 * animation this field holds.
	 */
	ValueAnimator colorAnimation;
	/**
	 * Upper-cased first letter of a last name, mapped to the data index of the first contact with
	 * that letter; filled by init.
	 */
	HashMap<String, Integer> alphaIndexer;
	/**
	 * Sorted keys of alphaIndexer, returned as the fast-scroll sections.
	 */
	String[] sections;

	public LTContactsListFragmentAdapter(LTContactsActivity act,
			LTContactsListFragment frag) {
		this.act = act;
		this.frag = frag;

		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		data = new ArrayList<ARONetworkFeedFriend>();

		// A missing preference means the tutorial has never been dismissed, so it starts shown.
		contactsTutorial = act.getSharedPreferences(
				LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE).getInt(
				LTGlobalVariable.PROPERTY_CONTACTS_TUTORIAL, 1);

	}

	/**
	 * Sorts the given list in place, makes it the backing data, then rebuilds the letter index
	 * from the sorted order.
	 */
	public void init(ArrayList<ARONetworkFeedFriend> data) {
		// Sort contacts by last name
		Collections.sort(data, new Comparator<ARONetworkFeedFriend>() {

			@Override
			public int compare(ARONetworkFeedFriend data1,
					ARONetworkFeedFriend data2) {
				int compareResult = 0;
				ARONetworkFeedAction lastName1 = act.binder
						.getLastNameForUser(data1.userID);
				ARONetworkFeedAction lastName2 = act.binder
						.getLastNameForUser(data2.userID);

				// Contacts with no last name yet go after those with one.
				if (lastName1 != null && lastName2 != null) {
					String name1 = lastName1.toString();
					String name2 = lastName2.toString();
					// Case-insensitive, so two last names that differ only in case compare equal
					// and keep their relative order under the stable sort.
					compareResult = name1.compareToIgnoreCase(name2);
				} else if (lastName1 != lastName2) {
					compareResult = lastName1 == null ? 1 : -1;
				}

				return compareResult;
			}

		});

		// Add data
		this.data = data;
		this.notifyDataSetChanged();

		// Create alpha indices
		alphaIndexer = new HashMap<String, Integer>();
		String key;
		for (int x = 0; x < this.data.size(); x++) {
			final ARONetworkFeedAction lastName = act.binder
					.getLastNameForUser(this.data.get(x).userID);

			// Contacts with no last name get no section.
			if (lastName != null) {
				key = lastName.toString();
				// An empty last name is kept as it is instead of being passed to substring.
				key = key.isEmpty() ? key : key.substring(0, 1);
				key = key.toUpperCase(Locale.getDefault());
				// Because the list is sorted, the first index seen for a letter is where its group
				// starts; e.g. last names Baker, Brown, Cole give B at 0 and C at 2.
				if (!alphaIndexer.containsKey(key)) {
					alphaIndexer.put(key, x);
				}
			}
		}
		Set<String> sectionLetters = alphaIndexer.keySet();
		// create a list from the set to sort
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	@Override
	public int getCount() {
		// With no friends at all the list shows one empty-state row; otherwise one row per contact
		// plus the tutorial row if shown, e.g. 5 contacts with tutorial 1 give 6 rows.
		return (act.binder.friendSize() == 0) ? 1 : data.size()
				+ contactsTutorial;
	}

	@Override
	public ARONetworkFeedFriend getItem(int position) {
		// Indexes data directly, so callers must pass a data index rather than a list row; getView
		// subtracts the tutorial offset first.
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
		// Depends only on whether any friends exist, not on position: 0 for contact rows and 1 for
		// the empty-state row. The tutorial row reports 0 too, but it is inflated without a tag,
		// so it is never reused as a contact row.
		return (act.binder.friendSize() != 0) ? 0 : 1;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Converts the list row to a data index; with the tutorial shown, row 0 gives -1, which
		// only the tutorial branch sees.
		final int position = pos - contactsTutorial;
		boolean empty = getItemViewType(position) == 1;

		View result;

		if (empty) {
			result = inflater.inflate(R.layout.item_list_empty, parent, false);
			TextView tv_help = (TextView) result.findViewById(R.id.tv_help);
			TextView tv_noItems = (TextView) result
					.findViewById(R.id.tv_no_items);
			tv_noItems.setText(R.string.no_contacts);
			String text = "Tap + to add a contact";
			Drawable contacts = act.getResources().getDrawable(
					R.drawable.icon_add_contact_disabled);
			// Gives a 24 dp square icon, pushed 4 dp down.
			contacts.setBounds(0, LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4f),
					LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 24f), LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 28f));
			SpannableString ss_message = new SpannableString(text);
			// Characters 4 to 5 cover the plus sign, so the icon replaces it inline.
			ss_message.setSpan(new ImageSpan(contacts,
					ImageSpan.ALIGN_BOTTOM), 4, 5,
					SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_help.setText(ss_message);
		} else if (contactsTutorial == 1 && pos == 0) {
			result = inflater.inflate(R.layout.item_conversation_help, parent,
					false);
			TextView tv_help = (TextView) result.findViewById(R.id.tv_message);
			tv_help.setText(R.string.tutorial_contacts_list);

			ImageView iv_hide = (ImageView) result.findViewById(R.id.iv_hide);
			iv_hide.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hiding drops the offset to 0 and saves it so the tutorial stays hidden
					// later. The refresh then makes getCount shrink by one, so the contacts move
					// up a row.
					contactsTutorial = 0;
					SharedPreferences.Editor edit = act.getSharedPreferences(
							LTGlobalVariable.SHARED_PREFS_NAME,
							Context.MODE_PRIVATE).edit();
					edit.putInt(LTGlobalVariable.PROPERTY_CONTACTS_TUTORIAL, contactsTutorial).commit();
					notifyDataSetChanged();
				}

			});
		} else {
			// ViewHolder pattern
			if (convertView == null || convertView.getTag() == null) {
				// Views without a tag, such as the tutorial or empty-state row, are not reused,
				// because their layouts lack the contact fields.
				convertView = inflater.inflate(R.layout.item_contacts, parent,
						false);

				final ViewHolder holder = new ViewHolder();
				holder.ll_contact = (LinearLayout) convertView
						.findViewById(R.id.ll_contact);
				holder.rl_contact = (RelativeLayout) convertView
						.findViewById(R.id.rl_contact);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_work = (TextView) convertView
						.findViewById(R.id.tv_work);
				holder.v_contactCover = convertView
						.findViewById(R.id.v_contact_cover);
				holder.rl_contactOptions = (RelativeLayout) convertView
						.findViewById(R.id.rl_contact_options);
				holder.iv_phone = (ImageView) convertView
						.findViewById(R.id.iv_phone);
				holder.iv_email = (ImageView) convertView
						.findViewById(R.id.iv_email);
				holder.iv_message = (ImageView) convertView
						.findViewById(R.id.iv_message);
				convertView.setTag(holder);
				holder.ll_contact.setTag(holder);
			}

			final ViewHolder hold = (ViewHolder) convertView.getTag();

			// Placeholder text is reset first because a recycled view still shows the previous
			// contact until the asynchronous lookups answer.
			hold.tv_name.setText(R.string.loading);
			hold.tv_work.setText(R.string.no_work);

			act.metaMap.getFullName(getItem(position).userID, hold.tv_name);

			// Get work status
			// Watch for metaWork, metaTitle
			AROHashedRunnable runField = new AROHashedRunnable(hold.tv_work
					.hashCode()) {
				// Kept across callbacks, since each call may deliver only one of the three fields.
				// The line shows work if known, else title, else email; e.g. an email arriving
				// first is shown, is replaced when work arrives, and a later title does not
				// override work.
				String work = null, title = null, email = null;

				public void run(Object result) {
					ARONetworkFeedAction meta = (ARONetworkFeedAction) result;
					// Blank values are not stored, leaving any earlier field in place.
					if (!TextUtils.isEmpty(result.toString().trim())) {
						if (meta.field.equals("metaWork")) {
							work = result.toString();
						} else if (meta.field.equals("metaTitle")) {
							title = result.toString();
						} else if (meta.field.equals("metaEmail")) {
							email = result.toString();
						}
					}

					if (work != null) {
						hold.tv_work.setText(work);
					} else if (title != null) {
						hold.tv_work.setText(title);
					} else if (email != null) {
						hold.tv_work.setText(email);
					}
				}
			};
			act.metaMap.getWorkTitleEmail(getItem(position).userID, runField);

			// Hidden and detached first so a recycled row does not keep the previous contact's
			// phone button; it returns only if a non-blank phone number arrives.
			hold.iv_phone.setVisibility(View.GONE);
			hold.iv_phone.setOnClickListener(null);

			// Get phone
			AROHashedRunnable runPhone = new AROHashedRunnable(hold.iv_phone
					.hashCode()) {

				@Override
				public void run(Object result) {
					if (!TextUtils.isEmpty(result.toString().trim())) {
						hold.iv_phone.setVisibility(View.VISIBLE);
						hold.iv_phone.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The second argument tells contactOptions which icon was tapped:
								// 2 here for phone, 0 for message and 1 for email below.
								frag.contactOptions(getItem(position), 2);
							}

						});
					}
				}
			};
			act.metaMap.getMeta("metaPhone", getItem(position).userID,
					runPhone);

			// Set options
			hold.iv_message.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					frag.contactOptions(getItem(position), 0);
				}

			});

			hold.iv_email.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					frag.contactOptions(getItem(position), 1);
				}

			});

			// Set touch listener
			hold.ll_contact.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(final View view, MotionEvent event) {
					// On go down
					boolean result = true;

					// On press, start a delayed shrink and a fade of the cover colour; if the fade
					// finishes without being canceled, the press counts as a long press.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Perform small vibrate onLongPress
						final int dpBack = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4f);
						// Works out to (w - d) / w, so the row shrinks by d pixels; e.g. a width
						// of 400 px with d = 8 px gives 0.98.
						float scaleX = 1 / (hold.rl_contact.getMeasuredWidth() / (hold.rl_contact.getMeasuredWidth() - (float) dpBack));
						float scaleY = 1 / (hold.rl_contact.getMeasuredHeight() / (hold.rl_contact.getMeasuredHeight() - (float) dpBack));
						final ScaleAnimation scale = new ScaleAnimation(1,scaleX,1,scaleY,
								ScaleAnimation.RELATIVE_TO_SELF, .5f,
								ScaleAnimation.RELATIVE_TO_SELF, .5f);
						// With the 200 ms delay, a tap released sooner is canceled before the row
						// starts to shrink.
						scale.setStartOffset(200);
						scale.setDuration(300);
						scale.setFillAfter(true);

						Integer colorFrom = act
								.getApplicationContext()
								.getResources()
								.getColor(R.color.grey_dark_transparent_heavy);
						Integer colorTo = act
								.getApplicationContext()
								.getResources()
								.getColor(R.color.grey_light_transparent);
						colorAnimation = ValueAnimator.ofObject(
								new ArgbEvaluator(), colorFrom, colorTo);
						colorAnimation
								.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

									@Override
									public void onAnimationUpdate(
											ValueAnimator animator) {
										hold.v_contactCover
												.setBackgroundColor((Integer) animator
														.getAnimatedValue());
									}

								});

						colorAnimation
								.addListener(new AnimatorListenerAdapter() {
									// onAnimationEnd also runs after a cancel, so this flag tells
									// a completed hold apart from an early release.
									boolean canceled = false;

									@Override
									public void onAnimationCancel(
											Animator animation) {
										canceled = true;
									}

									@Override
									public void onAnimationEnd(
											Animator animation) {
										// Long press: vibrate, mark this row selected, and slide
										// the option bar down from one row-height above over 200
										// ms, with a shorter vibration at the end. Setting
										// longClick keeps the coming finger-up from opening the
										// contact.
										if (!canceled) {
											// Vibrate first
											Vibrator v = (Vibrator) act
													.getSystemService(Context.VIBRATOR_SERVICE);
											v.vibrate(21);

											// Select the long clicked item
											frag.setSelection(view);
											hold.rl_contactOptions
													.setVisibility(View.VISIBLE);
											final TranslateAnimation anim = new TranslateAnimation(
													0,
													0,
													-hold.ll_contact
															.getMeasuredHeight(),
													0);
											anim.setDuration(200);
											anim.setInterpolator(new DecelerateInterpolator());
											anim.setAnimationListener(new AROAnimationListener() {

												@Override
												public void onAnimationEnd(
														Animation animation) {
													Vibrator vibrator = (Vibrator) act
															.getSystemService(Context.VIBRATOR_SERVICE);
													vibrator.vibrate(10);
												}

											});
											hold.rl_contactOptions
													.startAnimation(anim);
											longClick = true;
										} else {
											// Early release or cancel: undo the shrink and the
											// cover colour, and drop the selection unless this row
											// is the selected one.
											scale.cancel();
											hold.v_contactCover
													.setBackgroundColor(act
															.getResources()
															.getColor(
																	android.R.color.transparent));
											hold.rl_contact.clearAnimation();
											if (act.selectedListItem != view)
												frag.setSelection(null);
										}
									}

								});

						// Pressing an unselected row clears any other selection and starts the
						// gesture; pressing the selected row only deselects it and returns false,
						// so the touch is not consumed.
						if (act.selectedListItem != view) {
							frag.setSelection(null);
							colorAnimation.start();
							hold.rl_contact.startAnimation(scale);
							longClick = false;
						} else {
							frag.setSelection(null);
							result = false;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						// Ends the hold timer; if the fade has not finished yet, this takes the
						// canceled branch above.
						colorAnimation.cancel();
					}

					// On finger up
					if (event.getAction() == MotionEvent.ACTION_UP
							&& !longClick) {
						frag.openContact(getItem(position).userID);
						view.performClick();
						longClick = false;

						result = false;
					}

					return result;
				}
			});

			result = convertView;
		}

		return result;
	}

	/**
	 * E.g. with sections A and C, where C starts at data index 3, section 1 maps to row 4 while
	 * the tutorial is shown.
	 */
	@Override
	public int getPositionForSection(int section) {
		// Throws if section is outside the sections array. The tutorial row shifts every contact.
		return alphaIndexer.get(sections[section]) + contactsTutorial;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	/**
	 * Caches one contact row's child views; stored as the tag of both the row and ll_contact.
	 */
	class ViewHolder {
		LinearLayout ll_contact;
		RelativeLayout rl_contact, rl_contactOptions;
		TextView tv_name, tv_work;
		View v_contactCover;
		ImageView iv_phone, iv_email, iv_message;
	}

}
