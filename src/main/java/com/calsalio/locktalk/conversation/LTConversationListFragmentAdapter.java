/*
 * Backs the conversation list with rows built from the activity's binder, in three kinds: a help
 * row when there are no conversations, an optional dismissible tutorial row at the top, and one
 * row per conversation. getView shifts each list position by the tutorial flag read from shared
 * preferences, then either inflates a fresh help or tutorial row or binds a recycled conversation
 * row through a ViewHolder. A counter bumped on every notify call tells holders their bound data
 * is stale. Touch handling on each row runs a press animation whose uncancelled end counts as a
 * long press and reveals the leave and clear options.
 */
package com.calsalio.locktalk.conversation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsalio.android.AROAnimationListener;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LTConversationListFragmentAdapter extends BaseAdapter {
    /**
     * Bumped by both notify overrides and copied into each ViewHolder when it is bound, so a
     * holder whose seq is lower than this is rebound even if it still shows the same conversation.
     */
    int seq;
    LTConversationActivity act;
    LayoutInflater inflater;
    LTConversationListFragment frag;
    /**
     * Shared by all rows: set true when a press animation completes, and read on ACTION_UP to
     * decide between opening the conversation and keeping the options shown.
     */
    boolean longClick;
    /**
     * Holds only the most recent press animation; each ACTION_DOWN replaces it, and ACTION_UP or
     * ACTION_CANCEL on any row cancels that one.
     */
    ValueAnimator colorAnimation;
    /**
     * 1 while the tutorial row is shown and 0 after it is dismissed; it is added to the row count
     * and subtracted from each position in getView.
     */
    int conversationTutorial;
    float[] hsv = new float[3];


    public LTConversationListFragmentAdapter(LTConversationActivity act, LTConversationListFragment frag) {
        this.act = act;
        this.frag = frag;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        seq = 0;

        SharedPreferences sharedPreferences = act.getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 1, so the tutorial row shows until the hide button stores 0.
        conversationTutorial = sharedPreferences.getInt(LTGlobalVariable.PROPERTY_CONVERSATION_TUTORIAL, 1);
    }

    public int getCount() {
        // With no conversations the list holds only the help row, and the tutorial is not counted;
        // otherwise, for example, 3 conversations with the tutorial shown give 4 rows.
        return act.binder.getConversationSize() == 0 ? 1 : act.binder.getConversationSize() + conversationTutorial;
    }

    public AROConversationListAction getItem(int position) {
        // Expects a conversation index, already shifted past the tutorial row; getView does that
        // shift before calling it.
        return act.binder.getConversation(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Ignores its position: every row is type 1 (help) when there are no conversations, and
        // type 0 otherwise, including the tutorial row.
        return act.binder.getConversationSize() != 0 ? 0 : 1;
    }

    public void notifyDataSetInvalidated() {
        // Marks every bound holder stale before the list redraws.
        seq++;
        super.notifyDataSetInvalidated();
    }

    public void notifyDataSetChanged() {
        seq++;
        super.notifyDataSetChanged();
    }


    public View getView(int pos, View convertView, ViewGroup parent) {
        // Shift past the tutorial row when it is shown
        int position = pos - conversationTutorial;

        boolean empty = getItemViewType(position) == 1;

        if (empty) {
            // Help and tutorial rows are inflated anew on each call and never get a tag, so the
            // tag test below keeps them from being reused as conversation rows.
            convertView = inflater.inflate(R.layout.item_list_empty, parent, false);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_help);
            if (act.binder.friendSize() == 0) {
                String text = "Tap + to add a contact";
                Drawable contact = act.getResources().getDrawable(R.drawable.icon_add_contact_disabled);
                // Bounds run from 0 to 24dp across and 4dp to 28dp down, a 24dp square pushed 4dp
                // lower to line up with the text.
                contact.setBounds( 0, LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4), LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 24), LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 28));
                SpannableString spannableString = new SpannableString(text);
                ImageSpan image = new ImageSpan(contact, ImageSpan.ALIGN_BOTTOM);
                // Index 4 is the "+" in "Tap + ...", so the icon is drawn in its place.
                spannableString.setSpan(image, 4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(spannableString);
            } else {
                String text = "Tap + to create a conversation";
                Drawable contact = act.getResources().getDrawable(R.drawable.icon_new_message_disabled);
                contact.setBounds( 0, LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4), LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 24), LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 28));
                SpannableString spannableString = new SpannableString(text);
                ImageSpan image = new ImageSpan(contact, ImageSpan.ALIGN_BOTTOM);
                spannableString.setSpan(image, 4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(spannableString);
            }
        } else if (conversationTutorial == 1 && pos == 0) {
            convertView = inflater.inflate(R.layout.item_conversation_help, parent, false);
            ImageView iv_hide = (ImageView) convertView.findViewById(R.id.iv_hide);
            iv_hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Writing 0 and then notifying drops one row from the count and moves every
                    // conversation up one position.
                    conversationTutorial = 0;
                    SharedPreferences.Editor editor = act.getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
                    editor.putInt(LTGlobalVariable.PROPERTY_CONVERSATION_TUTORIAL, conversationTutorial).commit();
                    notifyDataSetChanged();
                }
            });
        } else {
            // Leaving is offered only in a group of more than two contributors where the user is
            // still a visible member whose sync id is not newer than the conversation's last
            // global update.
            boolean canLeaveGroup = (getItem(position).contributorMap.containsKey(act.binder.getUserId())
                && getItem(position).contributorMap.keySet().size() > 2 && getItem(position).contributorMap.get(act.binder.getUserId()).visible && getItem(position).contributorMap.get(act.binder.getUserId()).syncId <= getItem(position).lastUpdateGlobal);

            final ViewHolder hold;
            // A view without a tag came from a help or tutorial row, so it is replaced rather than
            // reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.item_conversation_list, parent, false);

                hold = new ViewHolder();

                hold.ll_conv = (LinearLayout) convertView.findViewById(R.id.ll_conv);
                hold.rl_conv = (RelativeLayout) convertView.findViewById(R.id.rl_conv);
                hold.v_newMsg = (View) convertView.findViewById(R.id.v_new_msg);
                hold.tv_name = (TextView) convertView.findViewById(R.id.tv_conv_name);
                hold.tv_preview = (TextView) convertView.findViewById(R.id.tv_preview);
                hold.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                hold.tv_left = (TextView) convertView.findViewById(R.id.tv_left);
                hold.ll_typingParent = (LinearLayout) convertView.findViewById(R.id.typing_ll);
                hold.iv_type1 = (ImageView) convertView.findViewById(R.id.conversation_typing1);
                hold.iv_type2 = (ImageView) convertView.findViewById(R.id.conversation_typing2);
                hold.iv_type3 = (ImageView) convertView.findViewById(R.id.conversation_typing3);
                hold.v_msgCover = (View) convertView.findViewById(R.id.v_msg_cover);
                hold.rl_convOptions = (RelativeLayout) convertView.findViewById(R.id.rl_conv_options);
                hold.leave = (TextView) convertView.findViewById(R.id.tv_leave);
                hold.clear = (TextView) convertView.findViewById(R.id.tv_clear);

                // A null conversation makes the first bind below always run.
                hold.convAction = null;

                hold.ll_conv.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(final View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                // Press feedback: shrink the row slightly and fade the cover; a completed fade counts as a long press
                                int dpBack = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4);
                                // Works out to (width - 4dp) / width; for a 400px row with 4dp
                                // equal to 4px this gives 396/400 = 0.99, shrinking the row by 4dp
                                // in total around its centre.
                                float scaleX = 1f / (hold.rl_conv.getMeasuredWidth() / (((float) hold.rl_conv.getMeasuredWidth()) - dpBack));
                                float scaleY = 1f / (hold.rl_conv.getMeasuredHeight() / (((float) hold.rl_conv.getMeasuredHeight()) - dpBack));
                                final ScaleAnimation scale = new ScaleAnimation(1, scaleX, 1, scaleY, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                                // The shrink starts after 200ms, so a quick tap releases before it
                                // shows.
                                scale.setStartOffset(200);
                                scale.setDuration(300);
                                scale.setFillAfter(true);

                                Integer colorFrom = act.getApplicationContext().getResources().getColor(R.color.grey_dark_transparent_heavy);
                                Integer colorTo = act.getApplicationContext().getResources().getColor(R.color.grey_light_transparent);
                                colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                                colorAnimation.setDuration(400);
                                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animator) {
                                        hold.v_msgCover.setBackgroundColor((Integer)animator.getAnimatedValue());
                                    }
                                });
                                // The cover fade lasts 400ms; reaching its end without being
                                // cancelled is what makes a press a long press.
                                colorAnimation.addListener(new AnimatorListenerAdapter() {
                                    // Set by ACTION_UP or ACTION_CANCEL through
                                    // colorAnimation.cancel(), which still calls onAnimationEnd
                                    // afterwards, so this flag tells the two endings apart.
                                    boolean canceled = false;

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        canceled = true;
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if (!canceled) {
                                            Vibrator vibrate = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
                                            vibrate.vibrate(21);

                                            frag.setSelection(view);

                                            hold.rl_convOptions.setVisibility(View.VISIBLE);
                                            // Slides the options panel down from one row height
                                            // above its place to its place over 200ms.
                                            TranslateAnimation anim = new TranslateAnimation(0, 0, -hold.ll_conv.getMeasuredHeight(), 0);
                                            anim.setDuration(200);
                                            anim.setInterpolator(new DecelerateInterpolator());
                                            anim.setAnimationListener(new AROAnimationListener() {
                                                public void onAnimationEnd(Animation animation) {
                                                    Vibrator vibrate = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
                                                    vibrate.vibrate(10);
                                                }
                                            });

                                            hold.rl_convOptions.startAnimation(anim);

                                            // Set here so the ACTION_UP that follows the long
                                            // press neither opens the conversation nor clears the
                                            // selection.
                                            longClick = true;
                                        } else {
                                            // A released press undoes the visual feedback; the
                                            // selection is cleared unless this row is the selected
                                            // one.
                                            scale.cancel();
                                            hold.v_msgCover.setBackgroundColor(act.getResources().getColor(android.R.color.transparent));
                                            hold.rl_conv.clearAnimation();
                                            if (act.selectedListItem != view) {
                                                frag.setSelection(null);
                                            }
                                        }
                                    }
                                });

                                // A press on the row that is already selected only clears the
                                // selection and returns without starting any animation.
                                if (act.selectedListItem != view) {
                                    frag.setSelection(null);

                                    colorAnimation.start();

                                    hold.rl_conv.startAnimation(scale);

                                    // Reset on each new press so a long press on an earlier row
                                    // does not block this tap.
                                    longClick = false;
                                } else {
                                    frag.setSelection(null);

                                    return false;
                                }
                            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                                colorAnimation.cancel();
                            }

                            // A short tap opens the conversation bound in the holder at the time
                            // of the touch and returns false; every other event returns true so
                            // the row keeps receiving the gesture.
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP && !longClick) {
                                frag.openConversation(hold.convAction);
                                view.performClick();

                                longClick = false;

                                return false;
                            } else {
                                return true;
                            }
                        }
                    });

                convertView.setTag(hold);
                // The inner layout gets the same holder tag as the row.
                hold.ll_conv.setTag(hold);
            } else {
                hold = (ViewHolder)convertView.getTag();
            }

            // Binding is skipped only when the holder already shows this exact conversation object
            // and was bound after the last notify, which avoids resetting text and animations on
            // every redraw.
            if (hold.seq < seq || hold.convAction != getItem(position)) {
                if (hold.convAction != getItem(position)) {
                    // "Loading" shows only when the row changed conversation, since the name may
                    // arrive later through a callback.
                    hold.tv_name.setText(R.string.loading);
                }

                hold.convAction = getItem(position);
                hold.seq = seq;
                convertView.setTag(hold);

                // Collects every contributor except the current user; these drive the name lookups
                // below.
                final ArrayList<AROid> uuids = new ArrayList<AROid>();
                for (AROid uuid : getItem(position).contributorMap.keySet()) {
                    if (!uuid.equals(act.binder.getUserId())) {
                        uuids.add(uuid);
                    }
                }

                if (canLeaveGroup) {
                    hold.leave.setVisibility(View.VISIBLE);
                    hold.leave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 1 asks the fragment to leave the conversation and 0, below, to clear
                            // it.
                            frag.conversationOption(hold.convAction, 1);
                        }
                    });
                } else {
                    hold.leave.setVisibility(View.GONE);
                }

                hold.clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        frag.conversationOption(hold.convAction, 0);
                    }
                });

                // Groups of more than two contributors show the label if set, otherwise a comma
                // list of first names; a one-to-one conversation shows the other person's full
                // name, and a conversation with no other contributor keeps whatever name text the
                // row already had.
                if (getItem(position).contributorMap.size() > 2) {
                    // Keyed by the hash of this row's name view, so requests made for a recycled
                    // row can be matched to that view.
                    final AROHashedRunnable run_name = new AROHashedRunnable(hold.tv_name.hashCode()) {
                        private ArrayList<Object> responses = new ArrayList<Object>();

                        @Override
                        public void run(Object result) {
                            responses.add(result);
                            String names = "";

                            for (Object resp : responses) {
                                // Each callback adds one result and rebuilds the whole text:
                                // results "A" then "B" show "A", then "A, B".
                                names = new StringBuilder().append(names).append(names.length() > 0 ? ", " + resp : resp).toString();
                            }

                            hold.tv_name.setText(names);
                        }
                    };

                    if (hold.convAction.label != null) {
                        hold.tv_name.setText(hold.convAction.label);

                        // With a label present, the pending group-name requests tied to this
                        // runnable are cleared.
                        act.metaMap.clearRequestsForRunnable(run_name);
                    } else {
                        act.metaMap.getMetaGroup("metaFirstName", uuids, run_name);
                    }
                } else if (uuids.size() > 0) {
                    act.metaMap.getFullName(uuids.get(0), hold.tv_name);
                }

                // When the user is not a contributor, preview, date and background keep their
                // values from the previous binding.
                if (getItem(position).contributorMap.containsKey(act.binder.getUserId())) {
                    // A hidden member entry whose sync id is newer than the conversation's last
                    // global update marks a conversation the user left; the row then shows when
                    // that happened and no date or unread dot.
                    if (!getItem(position).contributorMap.get(act.binder.getUserId()).visible && getItem(position).contributorMap.get(act.binder.getUserId()).syncId > getItem(position).lastUpdateGlobal) {
                        hold.tv_preview.setText("You left " + getTimeDate(getItem(position).contributorMap.get(act.binder.getUserId()).syncId));
                        hold.tv_date.setVisibility(View.GONE);
                        hold.tv_left.setVisibility(View.VISIBLE);
                        hold.v_newMsg.setVisibility(View.INVISIBLE);
                        hold.rl_conv.setBackgroundColor(act.getApplicationContext().getResources().getColor(R.color.grey_light_white_mid));
                    } else {
                        hold.tv_preview.setText(getItem(position).previewMessage);
                        hold.tv_date.setText(getTimeDateLabel(getItem(position).lastUpdateGlobal));
                        hold.tv_date.setVisibility(View.VISIBLE);
                        hold.tv_left.setVisibility(View.GONE);
                        // Unread means the conversation changed after the user's last viewing
                        // time; such rows get the dot and a white background, read rows a light
                        // grey one.
                        if (getItem(position).lastUpdate > getItem(position).contributorMap.get(act.binder.getUserId()).viewedTime) {
                            hold.v_newMsg.setVisibility(View.VISIBLE);
                            hold.rl_conv.setBackgroundColor(act.getApplicationContext().getResources().getColor(R.color.white));
                        } else {
                            hold.v_newMsg.setVisibility(View.INVISIBLE);
                            hold.rl_conv.setBackgroundColor(act.getApplicationContext().getResources().getColor(R.color.grey_light));
                        }
                    }
                }

                if (getItem(position).typing) {
                    hold.ll_typingParent.setVisibility(View.VISIBLE);
                    hold.tv_date.setVisibility(View.GONE);
                    // Offsets of 0, 200 and 400ms make the three dots pulse one after another.
                    setAnimation(hold.iv_type1, 0, position, hold);
                    setAnimation(hold.iv_type2, 200, position, hold);
                    setAnimation(hold.iv_type3, 400, position, hold);
                } else {
                    // Shows the date again unless the row is in the "left" state.
                    hold.tv_date.setVisibility(hold.tv_left.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    hold.ll_typingParent.setVisibility(View.GONE);
                }
            }
        }


        return convertView;
    }

    private String getTimeDate(long timestamp) {
        Calendar cal = Calendar.getInstance();
        // The stored timestamp is divided by 1000 before use as milliseconds, so the value is
        // expected in microseconds; getTimeDateLabel divides the same raw value itself.
        cal.setTimeInMillis(timestamp / 1000);

        Calendar now = Calendar.getInstance();

        // Uses the same same-day test as getTimeDateLabel to choose "at" for today's time and "on"
        // otherwise.
        if (cal.get(Calendar.YEAR) != now.get(Calendar.YEAR) || cal.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR))
            return "on " + getTimeDateLabel(timestamp);
        else
            return "at " + getTimeDateLabel(timestamp);
    }

    private String getTimeDateLabel(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp / 1000);

        Calendar now = Calendar.getInstance();

        SimpleDateFormat s;
        // Today gives a time such as "3:05 PM"; the previous day in the same year gives
        // "Yesterday"; anything else, including December 31 seen on January 1, gives a date such
        // as "Mar 4/24".
        if (cal.get(Calendar.YEAR) != now.get(Calendar.YEAR) || cal.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR)+1 == now.get(Calendar.DAY_OF_YEAR)) {
                return "Yesterday";
            }
            s = new SimpleDateFormat("MMM d/yy", Locale.CANADA);
        } else {
            s = new SimpleDateFormat("h:mm a", Locale.CANADA);
        }

        return s.format(timestamp / 1000);
    }

    /**
     * Loops the typing pulse on one dot: each time the animation ends it restarts without offset
     * while the holder's conversation is still typing, and once typing stops it hides the dots and
     * shows the date.
     */
    public void setAnimation(ImageView v, long offset, int position, final ViewHolder hold) {
        final Animation alphaAnim = AnimationUtils.loadAnimation(act, R.anim.typing);
        alphaAnim.setStartOffset(offset);
        alphaAnim.setAnimationListener(new AROAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Reads the holder's current conversation, which may differ from the one bound
                // when the loop started if the row was recycled.
                if (hold.convAction.typing) {
                    alphaAnim.setStartOffset(0);
                    v.startAnimation(alphaAnim);
                } else {
                    hold.ll_typingParent.setVisibility(View.GONE);
                    hold.tv_date.setVisibility(View.VISIBLE);
                }
            }
        });
        v.startAnimation(alphaAnim);
    }

    /**
     * Caches one conversation row's views, plus the conversation and the seq value it was last
     * bound with, which getView compares to decide whether to rebind.
     */
    class ViewHolder {
        int seq;
        AROConversationListAction convAction;
        View v_msgCover, v_newMsg;
        TextView tv_name, tv_preview, tv_date, tv_left, leave, clear;
        LinearLayout ll_conv, ll_typingParent;
        RelativeLayout rl_conv, rl_convOptions;
        ImageView iv_type1, iv_type2, iv_type3;
    }
}
