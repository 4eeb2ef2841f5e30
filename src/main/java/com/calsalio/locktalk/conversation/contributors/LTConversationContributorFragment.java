/*
 * Shows the contributors of the activity's conversation in a ListView with a non-selectable header
 * and footer, leaving out the current user. The fragment keeps almost no data of its own and reads
 * the conversation, binder, meta and bundle maps and the selected row from the hosting
 * LTConversationContributorActivity. For that reason onAttach must run before onCreate and
 * onCreateView. setSelection records the newly selected row on the activity and animates the
 * previously selected row's option panel closed. Both contactOptions and the start of a touch
 * scroll clear the selection.
 */
package com.calsalio.locktalk.conversation.contributors;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalio.android.AROAnimationListener;
import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.LTContactDialog;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;

import java.util.ArrayList;
import java.util.Arrays;

public class LTConversationContributorFragment extends Fragment implements AbsListView.OnScrollListener {
    LTConversationContributorActivity act;
    LTGlobalVariable app;

    LTContactDialog cardDialog;

    // These are the Rows that will be shown in our ListView.
    LTConversationContributorAdapter contributorAdapter;
    ListView lv_conv_contributor;

    TextView tv_footer;

    View v_header;
    View v_footer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast requires the host to be an LTConversationContributorActivity, and any other
        // host fails here with a ClassCastException. Every later method reaches the conversation
        // and binder through act.
        act = (LTConversationContributorActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach has already run, so act is set by this point.
        app = (LTGlobalVariable) act.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversation_contributor, container, false);

        // declareView must come first, because setVariables attaches the header and footer views
        // that declareView inflates.
        declareView(v);
        setVariables();

        return v;
    }

    /*
     * Start of our initialization helper functions
     */
    public void declareView(View v) {

        lv_conv_contributor = (ListView) v.findViewById(R.id.conv_cont_lv);

        // The header uses the same layout as the footer but hides its counter, so it shows the
        // layout without any text.
        v_header = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.item_footer_tv, lv_conv_contributor, false);
        v_header.findViewById(R.id.tv_counter).setVisibility(View.GONE);

        v_footer = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.item_footer_tv, lv_conv_contributor, false);
        tv_footer = (TextView) v_footer.findViewById(R.id.tv_counter);

    }

    public void setVariables() {
        // The header and footer are added with isSelectable false and before setAdapter, which
        // older Android versions require for header and footer views.
        lv_conv_contributor.addHeaderView(v_header, null, false);
        lv_conv_contributor.addFooterView(v_footer, null, false);
        lv_conv_contributor.setOnScrollListener(this);
        contributorAdapter = new LTConversationContributorAdapter(act, this);
        lv_conv_contributor.setAdapter(contributorAdapter);

        // The current user is skipped. Contributors whose visible flag is false are passed to add
        // with index 1, and all others with index 0.
        for (AROid uuid : act.conv.contributorMap.keySet()) {
            AROConversationContributorAction contributor = act.conv.contributorMap.get(uuid);
            if (!contributor.contributorId.equals(act.binder.getUserId())) {
                if (!contributor.visible) {
                    contributorAdapter.add(1, contributor);
                } else {
                    contributorAdapter.add(0, contributor);
                }
            }
        }

        // Arithmetic binds before string concatenation here, so a map of 5 entries yields (5 - 1)
        // + " People", which reads "4 People". The subtraction accounts for the current user left
        // out above.
        tv_footer.setText(act.conv.contributorMap.size() - 1 + " People");
    }

    /**
     * Passing null only closes the previous selection. If nothing was selected before, nothing is
     * animated.
     */
    protected void setSelection(final View item) {
        final View temp = act.selectedListItem;
        act.selectedListItem = item;

        if (temp != null) {

            // A row without a ViewHolder tag is not animated, but the selection has already been
            // replaced.
            final LTConversationContributorAdapter.ViewHolder hold = (LTConversationContributorAdapter.ViewHolder) temp
                    .getTag();
            if (hold != null) {
                // The panel is made visible so the slide can play on it, and it is hidden again
                // when the slide ends.
                hold.rl_contactOptions.setVisibility(View.VISIBLE);

                // The panel slides up by the height of ll_contact over 100 ms, accelerating as it
                // goes.
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -hold.ll_contact.getMeasuredHeight());
                anim.setDuration(100);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setAnimationListener(new AROAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        hold.rl_contactOptions.setVisibility(View.GONE);

                        Integer colorFrom = act.getApplicationContext().getResources()
                                .getColor(R.color.grey_light_transparent);
                        Integer colorTo = act.getApplicationContext().getResources().getColor(android.R.color.transparent);
                        // The cover view fades from grey_light_transparent to transparent over 40
                        // ms. The end listener then sets plain transparent again, so the final
                        // colour is exact.
                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                hold.v_contactCover.setBackgroundColor((Integer) animator.getAnimatedValue());
                            }

                        });
                        colorAnimation.addListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (temp != null) {
                                    hold.v_contactCover.setBackgroundColor(act.getResources().getColor(
                                            android.R.color.transparent));
                                }
                            }

                        });

                        colorAnimation.setDuration(40);
                        colorAnimation.start();

                        int dpBack = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4.0F);

                        // The start scale is (width - dpBack) / width. For example, a 400 px width
                        // with an 8 px dpBack gives 392 / 400 = 0.98, so the row grows back to
                        // full size about its centre.
                        float w = 1 / (((float) hold.rl_contact.getMeasuredWidth())
                                / ((float) (hold.rl_contact.getMeasuredWidth() - dpBack)));
                        float h = 1 / (((float) hold.rl_contact.getMeasuredHeight())
                                / ((float) (hold.rl_contact.getMeasuredHeight() - dpBack)));

                        ScaleAnimation scale = new ScaleAnimation(w, 1f, h, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        // The scale is started inside the slide's end callback, so this offset
                        // adds another 100 ms after the slide has already finished.
                        scale.setStartOffset(100);
                        scale.setDuration(100);
                        hold.rl_contact.startAnimation(scale);

                    }
                });

                hold.rl_contactOptions.startAnimation(anim);

            }

        }

    }

    /**
     * A new dialog is built on every call, replacing any earlier cardDialog reference.
     */
    public void openContact(AROConversationContributorAction item) {
        cardDialog = new LTContactDialog(act, act.binder, act.metaMap, act.bundleMap);
        cardDialog.showContact(item.contributorId);
    }

    /**
     * The option codes work as follows: 0 starts a conversation with a friend, 1 opens an email
     * chooser, and 2 opens the dialer. Every option is skipped for the current user, and any other
     * code only clears the selection.
     */
    public void contactOptions(AROConversationContributorAction item, int option) {

        if (option == 0) {
            if (!act.binder.getUserId().equals(item.contributorId) && act.binder.checkFriendsMap(item.contributorId)) {
                // The new conversation is started with a one-element list holding just this
                // contributor.
                ArrayList<AROid> Ids = new ArrayList<AROid>(Arrays.asList(new AROid[] { item.contributorId }));
                LTGlobalVariable.openCreateConversation(act, Ids, null);
            }
        } else if (option == 1) {
            if (!act.binder.getUserId().equals(item.contributorId)) {
                ARONetworkFeedAction email = act.binder.getEmailForUser(item.contributorId);
                if (email != null) {
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                    // email.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email.toString(), null));
                    act.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
            }
        } else if (option == 2) {
            if (!act.binder.getUserId().equals(item.contributorId) && act.binder.checkFriendsMap(item.contributorId)) {
                ARONetworkFeedAction phone = act.binder.getPhoneForUser(item.contributorId);
                if (phone != null && !TextUtils.isEmpty(phone.toString().trim())) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phone.toString().trim()));
                    act.startActivity(intent);
                }
            }
        }

        // This runs whichever option was taken, including when a check above failed.
        setSelection(null);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the start of a finger-driven scroll closes the open row; fling and idle states
        // leave it open.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            setSelection(null);
        }
    }

}
