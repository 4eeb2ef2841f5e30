/*
 * Shows the conversations held by the activity's binder in a ListView with a footer count, and
 * tracks a typing indicator for each conversation. When the binder is missing, onCreateView
 * finishes the activity. Otherwise it builds the views, attaches the adapter and starts a
 * one-thread scheduler that runs checkForTyping every second until onDestroyView shuts it down.
 * invalidate receives conversation actions: typing actions set a conversation's typing flag and
 * record an expiry in typingMap, and the scheduler thread clears expired entries, resetting the
 * flag on the UI thread. setSelection closes the previously selected row's options with slide,
 * fade and scale animations, and confirmation dialogs clear or leave conversations through the
 * binder.
 */
package com.calsalio.locktalk.conversation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalio.android.AROAnimationListener;
import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.conversation.chat.LTConversationChatActivity;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LTConversationListFragment extends Fragment implements AbsListView.OnScrollListener {
  LTConversationActivity    act;
  public ListView           lv_convList;
  View                      v_footer;
  TextView                  footer_tv;
  LTConversationListFragmentAdapter convListAdapter;
  LTGlobalVariable          app;

  /**
   * Maps a conversation id to the moment its typing indicator expires, in microseconds. It is
   * concurrent because invalidate writes it while the scheduler thread iterates it and removes
   * entries.
   */
  Map<AROid, Long> typingMap = new ConcurrentHashMap<AROid, Long>();
  ScheduledExecutorService scheduleTaskExecutor;

  // onCreateView
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_conversation_list, container, false);
    // Declarations
    act = (LTConversationActivity) getActivity();

    // Without a binder no views, adapter or scheduler are created, so the other lifecycle methods
    // find these fields null; onDestroyView checks for that before shutting down.
    if (act.binder != null) {
      declareView(root);
      setVariables();

      /**
       * Check every second for typing indicators that have expired
       */
      scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
      // No initial delay and a one-second period. The task runs off the UI thread, so
      // checkForTyping changes the list only through runOnUiThread.
      scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
        public void run() {
          checkForTyping();
        }
      }, 0, 1, TimeUnit.SECONDS);
    } else
      act.finish();

    return root;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // shutdown stops future runs, but a flag reset already posted to the UI thread can still
    // execute afterwards.
    if (scheduleTaskExecutor != null)
      scheduleTaskExecutor.shutdown();
  }

  // Declare variables
  public void declareView(View v) {
    lv_convList = (ListView) v.findViewById(R.id.conversation_list_lv);

    // Get the footer layout
    LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated against the list for its layout params but not attached; addFooterView in
    // setVariables attaches it.
    v_footer = inflater.inflate(R.layout.item_footer_tv, lv_convList, false);

    // Footer views
    footer_tv = (TextView) v_footer.findViewById(R.id.tv_counter);
  }

  // Set variables
  public void setVariables() {
    lv_convList.setOnScrollListener(this);
    // The footer carries no data and is not selectable, so taps on the count row are ignored.
    lv_convList.addFooterView(v_footer, null, false);
    // Create adapter
    if (act.binder.getWholeConvList() != null) {
      convListAdapter = new LTConversationListFragmentAdapter(act, this);
      lv_convList.setAdapter(convListAdapter);
    }
    // app supplies the typefaces that conversationOption applies to its dialog.
    app = (LTGlobalVariable) act.getApplication();
  }

  protected void openConversation(AROConversationListAction acla) {

    Intent convChat = new Intent();
    // The chosen conversation is handed over by storing it in the binder; the Intent itself
    // carries no extras.
    act.binder.putConversation(acla);
    convChat.setClass(getActivity(), LTConversationChatActivity.class);
    getActivity().startActivity(convChat);

  }

  /**
   * An action of 0 builds the clear dialog, and any other value builds the leave dialog.
   */
  public void conversationOption(final AROConversationListAction acla, final int action) {
    final Dialog d_option = new Dialog(act, R.style.AlertDialogStyle);

    d_option.requestWindowFeature(Window.FEATURE_NO_TITLE);
    d_option.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    d_option.setContentView(R.layout.dialog_message_update);

    TextView tv_title = (TextView) d_option.findViewById(R.id.tv_title);
    TextView tv_message = (TextView) d_option.findViewById(R.id.tv_message);
    // The dialog layout is reused: tv_okay becomes the "No" button and tv_update the "Yes" button,
    // and their texts are overwritten below.
    TextView tv_no = (TextView) d_option.findViewById(R.id.tv_okay);
    TextView tv_yes = (TextView) d_option.findViewById(R.id.tv_update);

    if (action == 0) {
      tv_title.setText("Clear conversation");
      tv_message.setText("Are you sure you want to clear the messages from this conversation?");
      tv_yes.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) { // Clear all
          // Clears up to the conversation's lastUpdateGlobal, identified by its native handle.
          act.binder.AROConversation_mergeClearedAction(acla.objectId.getNativeHandle(),
                  acla.lastUpdateGlobal, LTGlobalVariable.gettingConversationActions);
          d_option.dismiss();
        }
      });
    } else {
      tv_title.setText("Leave conversation");
      tv_message.setText("Are you sure you want to no longer participate in the conversation?");
      tv_yes.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) { // Leave
          // Looks up the current user's own contributor entry; its syncId and hash identify which
          // contributor to hide.
          AROConversationContributorAction me = acla.contributorMap.get(act.binder.getUserId());
          act.binder.AROConversation_hideContributor(acla.objectId.getNativeHandle(), me.syncId, me.hash, LTGlobalVariable.gettingConversationActions);
          d_option.dismiss();
        }
      });
    }

    tv_yes.setText("Yes");
    tv_no.setText("No");

    tv_no.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        d_option.dismiss();
      }
    });

    // Set typeface
    tv_title.setTypeface(app.get(act, "opensans_semibold"));
    tv_message.setTypeface(app.get(act, "opensans_light"));
    tv_no.setTypeface(app.get(act, "opensans_light"));
    tv_yes.setTypeface(app.get(act, "opensans_semibold"));

    d_option.show();

  }

  // OnScroll
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

  }

  // Scroll state changed
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Starting a touch scroll clears the selection, so any open options panel closes while the
    // list moves.
    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
      setSelection(null);
  }

  // Set selection
  protected void setSelection(View item) {

    // Swaps the selection: the new item, or null to deselect, is stored first, and only the
    // previous item is animated closed.
    final View temp = act.selectedListItem;
    act.selectedListItem = item;

    if (temp != null) {
      // Declare and define variable
      final LTConversationListFragmentAdapter.ViewHolder holder = (LTConversationListFragmentAdapter.ViewHolder) temp.getTag();

      if (holder != null) {
        holder.rl_convOptions.setVisibility(View.VISIBLE);

        // Slide up animation
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -holder.ll_conv.getMeasuredHeight());
        anim.setDuration(100);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(new AROAnimationListener() {
          @Override
          public void onAnimationEnd(Animation animation) {

            holder.rl_convOptions.setVisibility(View.GONE);

            // Reset brightness and scale
            Integer colorFrom = act.getApplicationContext().getResources().getColor(R.color.grey_light_transparent);
            Integer colorTo = act.getApplicationContext().getResources().getColor(android.R.color.transparent);

            // Fades the row's cover from light grey to transparent in 40 ms.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
              @Override
              public void onAnimationUpdate(ValueAnimator animator) {
                holder.v_msgCover.setBackgroundColor((Integer) animator.getAnimatedValue());
              }
            });
            colorAnimation.addListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                // Forces the final color to plain transparent once the fade ends.
                if (temp != null)
                  holder.v_msgCover.setBackgroundColor(act.getResources().getColor(android.R.color.transparent));
              }
            });
            colorAnimation.setDuration(40);
            colorAnimation.start();

            // Scale animation
            int dpBack = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 4.0f);
            // Equals (W - dpBack) / W. For a 400 px row with dpBack at 8 px (4 dp at density 2), w
            // = 392/400 = 0.98, so the row starts 4 dp smaller in each dimension and grows back
            // about its centre.
            float w = (float) 1 / ((float) holder.rl_conv.getMeasuredWidth() / ((float) holder.rl_conv
                    .getMeasuredWidth() - dpBack));
            float h = (float) 1 / ((float) holder.rl_conv.getMeasuredHeight() / ((float) holder.rl_conv
                    .getMeasuredHeight() - dpBack));
            ScaleAnimation scale = new ScaleAnimation(w, 1.0f, h, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // Waits 100 ms before scaling, so the scale runs from 100 to 200 ms after the slide
            // ends.
            scale.setStartOffset(100);
            scale.setDuration(100);
            holder.rl_conv.startAnimation(scale);

          }
        });
        holder.rl_convOptions.startAnimation(anim);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

  }

  @Override
  public void onStart() {
    super.onStart();
  }

  // Resume
  @Override
  public void onResume() {
    // Refreshes the footer only when the adapter exists, since the footer text depends on it.
    if (convListAdapter != null) {
      if (act.binder.getConversationSize() > 0)
        v_footer.setVisibility(View.VISIBLE);
      else
        v_footer.setVisibility(View.GONE);

      // Gives "1 Conversation" but "0 Conversations" or "2 Conversations"; the count is the
      // binder's, as the adapter's also counts the help row.
      footer_tv.setText(act.binder.getConversationSize() + (act.binder.getConversationSize() == 1 ? " Conversation" : " Conversations"));
    }
    super.onResume();
  }

  // invalidate
  public void invalidate(AROConversationAction convAct) {
    if (convAct != null) {
      // "atyp" marks a typing action; the list is refreshed here only when the conversation is not
      // yet in typingMap, and later typing actions just push the expiry back.
      if (convAct.actionTag.equals("atyp")) {
        if (!typingMap.containsKey(convAct.convId)) {
          for (int i = 0; i < act.binder.getConversationSize(); i++) {
            if (act.binder.getConversation(i).objectId.equals(convAct.convId)) {
              act.binder.getConversation(i).typing = true;
              convListAdapter.notifyDataSetChanged();
            }
          }
        }
        // Timestamps are in microseconds: typing expires after two seconds
        typingMap.put(convAct.convId, convAct.timestamp + 2000000L);
      }
      // Other actions always refresh the list; typing actions have already refreshed it above when
      // needed.
      if (convListAdapter != null) {
        if (!convAct.actionTag.equals("atyp"))
          convListAdapter.notifyDataSetChanged();
      }
    } else if (convListAdapter != null)
      convListAdapter.notifyDataSetChanged();

    // Set text

    if (convListAdapter != null) {
      // Hides the footer when there are no conversations.
      if (act.binder.getConversationSize() > 0)
        v_footer.setVisibility(View.VISIBLE);
      else
        v_footer.setVisibility(View.GONE);

      footer_tv.setText(act.binder.getConversationSize() + (act.binder.getConversationSize() == 1 ? " Conversation" : " Conversations"));
    }
  }

  // Check for typing
  public void checkForTyping() {
    // The catch swallows every exception; without it, a single exception thrown in a run would
    // cancel all later scheduled runs.
    try {
      // Turns milliseconds into microseconds to match the expiry values in typingMap.
      long cTime = System.currentTimeMillis() * 1000L;
      if (convListAdapter != null) {
        Iterator<Map.Entry<AROid, Long>> iterator = typingMap.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<AROid, Long> entry = iterator.next();
          // Example: a typing action stamped 5,000,000 expires at 7,000,000, so the first check at
          // or after that clock value clears it.
          if (cTime >= entry.getValue()) {
            final AROid removeId = entry.getKey();
            act.runOnUiThread(new Runnable() {
              public void run() {
                for (int i = 0; i < act.binder.getConversationSize(); i++) {
                  if (act.binder.getConversation(i).objectId.equals(removeId)) {
                    act.binder.getConversation(i).typing = false;
                    convListAdapter.notifyDataSetChanged();
                  }
                }
              }
            });
            // The entry leaves the map at once on the scheduler thread, while the flag reset runs
            // later on the UI thread; this iterator's remove is supported by ConcurrentHashMap.
            iterator.remove();
          }
        }
      }
    } catch (Exception e) {

    }
  }

}
