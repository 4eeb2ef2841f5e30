/*
 * Keeps two parallel lists, contributor actions and hidden flags, which add grows together, and
 * binds each recycled item_contacts row from them. getView first resets a row to placeholders. It
 * then requests name, work line and phone through callbacks keyed by the row's view hashCodes, so
 * a reused row's new requests replace its old ones. A press runs a scale and a cover-color
 * animation. Letting go early cancels them and opens the contact; holding until the color ends
 * shows the options and marks a long click. All three option icons call the fragment's
 * contactOptions with a code.
 */
package com.calsalio.locktalk.conversation.contributors;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;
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
import android.widget.TextView;

import com.calsalio.android.AROAnimationListener;
import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;

import java.util.ArrayList;

/**
 * Contributor rows in the item_contacts layout, with the same press, long-press and option code as
 * the contacts list (LTContactsListFragmentAdapter). A contributor who left shows "left" in place of
 * the work line.
 */
public class LTConversationContributorAdapter extends BaseAdapter {

    LTConversationContributorActivity act;
    LTConversationContributorFragment frag;
    /**
     * Indexed in step with hidden; add is the only shown way to grow either list, so their sizes
     * stay equal.
     */
    ArrayList<AROConversationContributorAction> data;
    // 1 = hidden (left the conversation), 0 = visible, one per row of data
    ArrayList<Integer> hidden;
    LayoutInflater inflater;
    /**
     * Shared by all rows. It is set when a hold completes, cleared by a fresh press, and checked
     * on finger up to stop the contact from opening.
     */
    boolean longClick;
    /**
     * Also shared by all rows: each ACTION_DOWN replaces it, so the up or cancel that follows
     * cancels the latest press's animation.
     */
    ValueAnimator colorAnimation;

    public LTConversationContributorAdapter(LTConversationContributorActivity act, LTConversationContributorFragment frag) {
        this.act = act;
        this.frag = frag;

        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        data = new ArrayList<AROConversationContributorAction>();
        hidden = new ArrayList<Integer>();
    }

    public void add(int isHidden, AROConversationContributorAction contributor) {
        data.add(contributor);
        hidden.add(isHidden);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public AROConversationContributorAction getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // ViewHolder pattern
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contacts, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.ll_contact = (LinearLayout) convertView.findViewById(R.id.ll_contact);
            holder.rl_contact = (RelativeLayout) convertView.findViewById(R.id.rl_contact);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_work = (TextView) convertView.findViewById(R.id.tv_work);
            holder.v_contactCover = convertView.findViewById(R.id.v_contact_cover);
            holder.rl_contactOptions = (RelativeLayout) convertView.findViewById(R.id.rl_contact_options);
            holder.iv_phone = (ImageView) convertView.findViewById(R.id.iv_phone);
            holder.iv_email = (ImageView) convertView.findViewById(R.id.iv_email);
            holder.iv_message = (ImageView) convertView.findViewById(R.id.iv_message);
            convertView.setTag(holder);
            holder.ll_contact.setTag(holder);
        }

        final ViewHolder hold = (ViewHolder) convertView.getTag();

        // Placeholders are set before any request, so a reused row does not show the previous
        // contributor's text while loading.
        hold.tv_name.setText(R.string.loading);
        hold.tv_work.setText(R.string.no_work);

        act.metaMap.getFullName(getItem(position).contributorId, hold.tv_name);

        // Display priority is work, then title, then email; blank results are ignored.
        AROHashedRunnable runField = new AROHashedRunnable(hold.tv_work.hashCode()) {
            // These fields persist between calls because work, title and email arrive as separate
            // results into this one runnable; school holds the metaTitle value.
            String work = null, school = null, email = null;

            public void run(Object result) {
                ARONetworkFeedAction meta = (ARONetworkFeedAction) result;
                // Blank results are dropped before the field is checked, so a later blank value
                // cannot clear one already stored.
                if (!TextUtils.isEmpty(result.toString().trim())) {
                    if (meta.field.equals("metaWork")) {
                        work = result.toString();
                    } else if (meta.field.equals("metaTitle")) {
                        school = result.toString();
                    } else if (meta.field.equals("metaEmail")) {
                        email = result.toString();
                    }
                }

                // This is re-evaluated on every result. For example, if email arrives first it is
                // shown, and a later work value replaces it.
                if (work != null) {
                    hold.tv_work.setText(work);
                } else if (school != null) {
                    hold.tv_work.setText(school);
                } else if (email != null) {
                    hold.tv_work.setText(email);
                }
            }
        };
        // Cancelling works because runField's hash is tv_work's, equal to the hash of any earlier
        // request made for this view.
        if (hidden.get(position) == 1) {
            // A recycled row's open work requests are cancelled so they cannot overwrite "left".
            act.metaMap.clearRequestsForRunnable(runField);
            hold.tv_work.setText(R.string.left);
        } else {
            act.metaMap.getWorkTitleEmail(getItem(position).contributorId, runField);
        }

        // The phone icon shows only once a non-blank phone number arrives.
        hold.iv_phone.setVisibility(View.GONE);
        // The listener is reset along with visibility, so a reused row keeps no phone listener
        // from its previous contributor.
        hold.iv_phone.setOnClickListener(null);

        AROHashedRunnable runPhone = new AROHashedRunnable(hold.iv_phone.hashCode()) {

            @Override
            public void run(Object result) {
                if (!TextUtils.isEmpty(result.toString().trim())) {
                    hold.iv_phone.setVisibility(View.VISIBLE);
                    hold.iv_phone.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // position is fixed by this getView call; a reused row gets new
                            // listeners the next time it is bound.
                            frag.contactOptions(getItem(position), 2);
                        }

                    });
                }
            }
        };
        // Keyed by iv_phone's hashCode, so this request replaces one made earlier for the same
        // reused view.
        act.metaMap.getMeta("metaPhone", getItem(position).contributorId, runPhone);

        // Set options: 0 message, 1 email, 2 phone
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

        // Press: the row shrinks and its cover fades; a press held until the fade ends opens the
        // options, a shorter one opens the contact.
        hold.ll_contact.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                boolean result = true;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final int dpBack = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4f);
                    // 1 / (w / (w - d)) equals (w - d) / w, so each side shrinks by dpBack pixels.
                    // For example, a 400 px row with d = 8 gives a scale of 0.98.
                    float scaleX = 1 / (hold.rl_contact.getMeasuredWidth() / (hold.rl_contact.getMeasuredWidth() - (float) dpBack));
                    float scaleY = 1 / (hold.rl_contact.getMeasuredHeight() / (hold.rl_contact.getMeasuredHeight() - (float) dpBack));
                    final ScaleAnimation scale = new ScaleAnimation(1, scaleX, 1, scaleY, ScaleAnimation.RELATIVE_TO_SELF, .5f,
                            ScaleAnimation.RELATIVE_TO_SELF, .5f);
                    // The 200 ms offset means a release before then cancels the scale before the
                    // row moves; fillAfter keeps the row shrunk until clearAnimation.
                    scale.setStartOffset(200);
                    scale.setDuration(300);
                    scale.setFillAfter(true);

                    Integer colorFrom = act.getApplicationContext().getResources()
                            .getColor(R.color.grey_dark_transparent_heavy);
                    Integer colorTo = act.getApplicationContext().getResources()
                            .getColor(R.color.grey_light_transparent);
                    // No duration is set, so ValueAnimator's default duration is how long a press
                    // must be held to count as a long press.
                    colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            hold.v_contactCover.setBackgroundColor((Integer) animator.getAnimatedValue());
                        }

                    });

                    colorAnimation.addListener(new AnimatorListenerAdapter() {
                        // Cancel is delivered before end, so this flag lets onAnimationEnd tell a
                        // release apart from a completed hold.
                        boolean canceled = false;

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            canceled = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!canceled) {
                                Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(21);

                                // Select the long clicked item
                                frag.setSelection(view);
                                hold.rl_contactOptions.setVisibility(View.VISIBLE);
                                // Slides the options panel down into place from one row height
                                // above.
                                final TranslateAnimation anim = new TranslateAnimation(0, 0,
                                        -hold.ll_contact.getMeasuredHeight(), 0);
                                anim.setDuration(200);
                                anim.setInterpolator(new DecelerateInterpolator());
                                anim.setAnimationListener(new AROAnimationListener() {

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        Vibrator vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
                                        vibrator.vibrate(10);
                                    }

                                });
                                hold.rl_contactOptions.startAnimation(anim);
                                // Makes the coming ACTION_UP skip opening the contact.
                                longClick = true;
                            } else {
                                scale.cancel();
                                hold.v_contactCover.setBackgroundColor(act.getResources().getColor(
                                        android.R.color.transparent));
                                hold.rl_contact.clearAnimation();
                                // The selection is kept only if the released row is the selected
                                // one.
                                if (act.selectedListItem != view)
                                    frag.setSelection(null);
                            }
                        }

                    });

                    // Touching the already selected row only clears the selection.
                    if (act.selectedListItem != view) {
                        frag.setSelection(null);
                        colorAnimation.start();
                        hold.rl_contact.startAnimation(scale);
                        longClick = false;
                    } else {
                        frag.setSelection(null);
                        // Returning false lets the view's own onTouchEvent handle this event.
                        result = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // On up or cancel, cancelling the animation sends the listener to its canceled
                    // branch, unless the hold already finished; cancelling an animator that has
                    // ended does nothing.
                    colorAnimation.cancel();
                }

                // On finger up
                if (event.getAction() == MotionEvent.ACTION_UP && !longClick) {
                    frag.openContact(getItem(position));
                    // performClick also fires any click listener and the accessibility click event
                    // for the row.
                    view.performClick();
                    longClick = false;

                    result = false;
                }

                return result;
            }
        });

        return convertView;
    }

    /**
     * Cached child views, stored as the tag on both the row and ll_contact.
     */
    class ViewHolder {
        LinearLayout ll_contact;
        RelativeLayout rl_contact, rl_contactOptions;
        TextView tv_name, tv_work;
        View v_contactCover;
        ImageView iv_phone, iv_email, iv_message;
    }

}
